/*
 * Loads the EncFile native library once at class initialization, then exposes seal decoding, seal
 * creation and file decryption as native methods.
 */
package dallaVex;

public class DallaVexUtil {
	private static String dllname = "EncFile";
	static {
		System.loadLibrary(dllname);
	}
	
	public native String decSeal(String esData, String signString,String keyPwd);
	public native String createSeal(int version, String certP10, String jiaoyanma, String yinjianshujubao, int dpi,int type);
	public native int decFile(String decname, String dir,String libhome);
}
