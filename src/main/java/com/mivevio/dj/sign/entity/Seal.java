package com.mivevio.dj.sign.entity;

/**
 * 印章实体类
 *
 */

public class Seal {

	/**
	 * 印章编号
	 */
	public String sealId;

	/**
	 * 印章名称
	 */
	public String sealName;

	public Seal(String sealId, String sealName) {
		super();
		this.sealId = sealId;
		this.sealName = sealName;
	}

	/**
	 * Left empty so parseGetSealList can create it on a seal start tag and fill the fields
	 * afterwards.
	 */
	public Seal() {
	}


}
