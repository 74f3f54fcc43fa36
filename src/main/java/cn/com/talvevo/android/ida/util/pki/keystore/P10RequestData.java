package cn.com.talvevo.android.ida.util.pki.keystore;

/**
 * A P10 request (Base64) and, on a card, the id of the key container it was made in.
 */
public class P10RequestData {

	private String p10Request;

	private String ckid;

	public String getP10Request() {
		return p10Request;
	}

	public void setP10Request(String p10Request) {
		this.p10Request = p10Request;
	}

	public String getCKID() {
		return ckid;
	}

	public void setCKID(String ckid) {
		this.ckid = ckid;
	}
}
