/*
 * Carries the outcome of a sealing request as text: the error flag, error message and seal result
 * that parseAddSeal fills from the response tags.
 */
package com.mivevio.dj.sign.entity;

/**
 * 盖章后的对象
 *
 */

public class SealResult {

	/**
	 * 是否出错
	 */
	public String hasError;

	/**
	 * 错误信息
	 */
	public String errorMessage;

	/**
	 * 返回印章结果
	 */
	public String sealRes;

	public SealResult(String hasError, String errorMessage, String sealRes) {
		super();
		this.hasError = hasError;
		this.errorMessage = errorMessage;
		this.sealRes = sealRes;
	}

	public SealResult() {
	}
}
