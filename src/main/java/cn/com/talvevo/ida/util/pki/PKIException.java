package cn.com.talvevo.ida.util.pki;

/**
 * Error of the PKI toolkit: a numeric code as text, its description and the cause.
 */
public class PKIException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String errCode;

	private final String errDesc;

	public PKIException(String errCode, String errDesc, Throwable cause) {
		super(errCode + ":" + errDesc, cause);
		this.errCode = errCode;
		this.errDesc = errDesc;
	}

	public PKIException(String errCode, String errDesc) {
		this(errCode, errDesc, null);
	}

	public PKIException(String errDesc) {
		this(null, errDesc, null);
	}

	public String getErrCode() {
		return errCode;
	}

	public String getErrDesc() {
		return errDesc;
	}
}
