/*
 * Carries an error code with its description and builds the message as "[code] description".
 * Constructors given only a code look the description up in MessageCodeDec, while the others take
 * the caller's text as it is.
 */
package cn.com.talvevo.pnxclient.exception;

import cn.com.talvevo.pnxclient.constant.MessageCodeDec;
import cn.com.talvevo.pnxclient.util.CommonUtil;

public class PNXClientException extends Exception {
	private static final long serialVersionUID = -2297398861298075800L;
	
	private String errorCode;
	private String errorDesc;

	/**
	 * The code must name a MessageCodeDec constant, or the lookup inside super(...) throws before
	 * this exception is created; for example, "A00202" yields "[A00202] 证书密码错误！".
	 */
	public PNXClientException(String errorCode) {
		super("["+errorCode+"] " + MessageCodeDec.getDec(errorCode));
		this.errorCode = errorCode;
		this.errorDesc = MessageCodeDec.getDec(errorCode);
	}

	/**
	 * Copies the code and resolved description of the wrapped exception and keeps that exception
	 * as the cause.
	 */
	public PNXClientException(PNXClientException e) {
		super("["+e.getErrorCode()+"] " + e.getErrorDesc(), e);
		this.errorCode = e.getErrorCode();
		this.errorDesc = e.getErrorDesc();
	}

	public PNXClientException(String errorCode, Throwable t) {
		super("["+errorCode+"] " + MessageCodeDec.getDec(errorCode), t);
		this.errorCode = errorCode;
		this.errorDesc = MessageCodeDec.getDec(errorCode);
	}
	
	public PNXClientException(String errorCode, String errorDesc) {
		super("["+errorCode+"] " + errorDesc);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	public PNXClientException(String errorCode, String errorDesc, Throwable t) {
		super("["+errorCode+"] " + errorDesc, t);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * Changing the code afterwards leaves getMessage as it was, because the message text is fixed
	 * at construction.
	 */
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Falls back to the enum text when the description is empty but a code is present, for example
	 * after setErrorDesc(null); an unknown code then makes valueOf throw.
	 */
	public String getErrorDesc() {
		if(CommonUtil.isEmpty(this.errorDesc) && !CommonUtil.isEmpty(this.errorCode)){
			return MessageCodeDec.getDec(this.errorCode);
		}else{
			return this.errorDesc;
		}
	}

	public void setErrorDesc(String errorDesc) {
		this.errorDesc = errorDesc;
	}

}
