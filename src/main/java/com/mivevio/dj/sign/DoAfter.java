package com.mivevio.dj.sign;

import java.util.HashMap;

/**
 * 结果回来后回调方法
 * 
 */
public abstract class DoAfter {
	/**
	 * 盖章
	 * 
	 * @param addSealResult
	 *            返回结果
	 * 
	 */
	public abstract void doAddSealAfter(HashMap<String, Object> addSealResult);

	/**
	 * 验证印章
	 * 
	 * @param verifySealResult
	 *            返回结果
	 * 
	 */
	public abstract void doVerifySealAfter(
			HashMap<String, Object> verifySealResult);
}
