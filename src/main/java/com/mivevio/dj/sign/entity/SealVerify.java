/*
 * Holds one seal verification result as strings. parseSealVerify creates one on each Seal start
 * tag, fills the fields as their tags arrive and adds it to its list on the Seal end tag. The
 * eleven-argument constructor sets every field in declared order.
 */
package com.mivevio.dj.sign.entity;

/**
 * 印章验证结果
 *
 */

public class SealVerify {

	/**
	 * Each field name matches the tag that parseSealVerify reads into it; every value is kept as
	 * trimmed text.
	 */
	public String cert_id;

	public String seal_x;

	public String seal_y;

	public String user_id;

	public String seal_id;

	public String seal_name;

	public String seal_time;

	public String seal_position;

	public String seal_picture;

	public String verifyRes;

	public String errorMsg;

	public SealVerify(String cert_id, String seal_x, String seal_y, String user_id, String seal_id, String seal_name,
			String seal_time, String seal_position, String seal_picture, String verifyRes, String errorMsg) {
		super();
		this.cert_id = cert_id;
		this.seal_x = seal_x;
		this.seal_y = seal_y;
		this.user_id = user_id;
		this.seal_id = seal_id;
		this.seal_name = seal_name;
		this.seal_time = seal_time;
		this.seal_position = seal_position;
		this.seal_picture = seal_picture;
		this.verifyRes = verifyRes;
		this.errorMsg = errorMsg;
	}

	/**
	 * Fields stay null until the parser fills them, and any tag missing from the response leaves
	 * its field null.
	 */
	public SealVerify() {
	}

}
