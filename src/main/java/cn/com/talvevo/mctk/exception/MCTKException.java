package cn.com.talvevo.mctk.exception;

/**
 * Failure of a signer, with the SDK's error code where there is one.
 */
public class MCTKException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public MCTKException(String errorCode, String message, Throwable cause) {
		super("[" + errorCode + "] " + message, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
