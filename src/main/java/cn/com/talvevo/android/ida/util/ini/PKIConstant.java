package cn.com.talvevo.android.ida.util.ini;

/**
 * The hardware card's password (PIN), set by the caller before the card is used.
 */
public class PKIConstant {

	private static String jHardPassword;

	public static void setJHardPassword(String password) {
		jHardPassword = password;
	}

	public static String getJHardPassword() {
		return jHardPassword;
	}
}
