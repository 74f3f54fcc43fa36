/*
 * Base screen that, on creation, forces a certificate reload through the shared AppData under a
 * wait dialog and copies the resulting client objects into its own fields. It then applies the
 * stored orientation and registers itself so that AppData.exitApp can finish it.
 */
package com.mivevio.certMgr;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import cn.com.talvevo.pnxclient.PNXClientContext;
import cn.com.talvevo.pnxclient.auth.AuthAskSupport;
import cn.com.talvevo.pnxclient.cert.CertSupport;

import com.mivevio.view.DlgWait;
import com.mivevio.wg.certutil.PNXCertUtil;

public class BaseActivity extends Activity {

	protected String tag = getClass().getName();
	
	protected Activity context;
	protected String caPath;
	
	protected PNXClientContext pnxclient = null;
	protected CertSupport certSupport = null;
	protected AuthAskSupport authAskSupport = null;
	protected PNXCertUtil certUtil; 
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// initData must run first because initView reads app, which initData assigns.
		initData();
		initView();
		app.addActivity(this);
	}
	
	protected AppData app;

	protected void initData(){
		context = this;
		app = AppData.newInstance();
		new DlgWait().showWait(this, "正在初始化证书...",
				new DlgWait.WaitDo() {
					@Override
					public void waitDo() {
						// Every creation of a subclass screen forces a full reload, not only the
						// first one.
						app.initCert(context, true);
					}
				});
		// These copies hold the reloaded objects only if waitDo has finished by the time showWait
		// returns.
		pnxclient = app.pnxclient;
		certSupport = app.certSupport;
		authAskSupport = app.authAskSupport;
		// A separate PNXCertUtil built from the same caPath, distinct from app.certUtil.
		certUtil = new PNXCertUtil(app.caPath);
	}
	
	protected void initView() {
		setRequestedOrientation(app.screen);
	}
	
	public void showToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
}
