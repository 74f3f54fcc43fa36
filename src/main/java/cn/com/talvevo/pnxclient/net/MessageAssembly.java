package cn.com.talvevo.pnxclient.net;

/**
 * The request bodies sent to the gateway, as plain XML.
 */
public class MessageAssembly {

	private static void element(StringBuffer sb, String name, String value) {
		if (value != null)
			sb.append('<').append(name).append('>').append(value).append("</").append(name).append('>');
	}

	/**
	 * A certificate request to the CA service: the credential (authorization code), the P10 and,
	 * when given, the P10 of an encryption key.
	 */
	public static StringBuffer appendCABodyRequest(String credential, String p10, String doubleP10) {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>");
		element(sb, "credential", credential);
		element(sb, "p10", p10);
		element(sb, "doubleP10", doubleP10);
		return sb.append("</request>");
	}

	/**
	 * The credential handed to an application: the Base64 PKCS#7 signature and the application id.
	 */
	public static String createAttachRequest(String signData, String appId) {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?><attachRequest>");
		element(sb, "appId", appId);
		element(sb, "signData", signData);
		return sb.append("</attachRequest>").toString();
	}
}
