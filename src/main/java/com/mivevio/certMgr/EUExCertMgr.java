/*
 * Exposes three script-callable entry points that fill a fresh AppData object from a string array
 * and then open either CertMgrActivity or SelectCertActivity. Each method returns silently if the
 * array is null or has the wrong length. openAuthView alone keeps a callback name. When
 * SelectCertActivity returns with RESULT_OK under RS_SELECT, onActivityResult passes its
 * "certinfo" extra to that callback through jsCallback.
 */
package com.mivevio.certMgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

public class EUExCertMgr extends EUExBase {

	/**
	 * 选择证书的调取码
	 */
	private final int RS_SELECT = 10000001;
	
	/**
	 * Only openAuthView sets a name here. The other openers reset it to null so a result from
	 * their activity fires no script callback.
	 */
	private String callbackfunc=null;
	
	
	
	/**
	 * 缓存数据对象
	 */
	protected AppData app;
	
	public EUExCertMgr(Context context, EBrowserView inParent) {
		super(context, inParent);
	}
	
	@Override
	protected boolean clean() {
		return true;
	}

	
	
	/**
	 * 打开证书管理
	 * 
	 * @param parm
	 *            CA服务端地址，绑定服务端地址
	 */
	public void openCertMgrView(String[] parm) {
		if(parm == null || parm.length != 2){
			return;
		}
		app = AppData.newInstance();
		app.caPath = parm[0];
		app.bindMtPath = parm[1];
		callbackfunc = null;
		Intent intent = new Intent(mContext, CertMgrActivity.class);
		startActivity(intent);
	}

	

	/**
	 * 打开网关授权（渲染二维码功能）
	 * @param parm
	 *             证书信息
	 *             是否需要验证网关密码
	 *             网关服务端地址
	 *             绑定服务端地址
	 *             日志服务端地址
	 */
	public void openCertQRMgrView(String[] parm) {
		// Expects exactly five entries, in order: cert info, verify flag, gateway path,
		// bind-verify path and log path.
		if(parm == null || parm.length != 5){
			return;
		}
		app = AppData.newInstance();
		app.certinfo=parm[0];
		app.isVerify=parm[1];
		app.wgPath = parm[2];
		app.mtVerifyPath = parm[3];
		app.mtLogPath = parm[4];
		callbackfunc = null;
		app.isQr=true;
		Intent intent = new Intent(mContext, SelectCertActivity.class);
		startActivityForResult(intent, RS_SELECT);
	}
	
	
	/**
	 * 打开授权
	 * @param parm
	 * 网关授权服务端地址，绑定服务端地址，日志服务端地址，回调函数名
	 */
	public void openAuthView(String[] parm) {
		if(parm == null || parm.length != 4){
			return;
		}
		app = AppData.newInstance();
		app.wgPath = parm[0];
		app.mtVerifyPath = parm[1];
		app.mtLogPath = parm[2];
		callbackfunc=parm[3];
		// Stored as a string; SelectCertActivity skips auto-login unless this equals "false", so
		// the auth flow always shows the password form.
		app.isVerify="true";
		app.isQr=false;//若是走密码认证，则把此参数设为false
		Intent intent = new Intent(mContext, SelectCertActivity.class);
		startActivityForResult(intent, RS_SELECT);
	}
	
	
	/**
	 * 清除缓存
	 */
	public void cleanCache(String[] parm){
		app = AppData.newInstance();
		app.clear();
	}
	
	
	/**
	 * 获取activity返回值
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RS_SELECT
				&& resultCode == Activity.RESULT_OK) {
			// A null or empty callback name means the result is dropped.
			if(callbackfunc != null && callbackfunc.length()>0){
				String rs = data.getStringExtra("certinfo");
				jsCallback(callbackfunc, 0, 0, rs);
			}
		}
	}
	
}
