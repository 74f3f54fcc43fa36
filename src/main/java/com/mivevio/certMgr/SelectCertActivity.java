/*
 * Lets the user pick a device certificate and enter its password, then checks the binding with a
 * server and logs in to the gateway. initData copies paths and flags from app and parses the
 * passed cert info. If that parse succeeds and verification is "false", initView preselects the
 * cert and runs select itself. select posts the cert serial and device ID to the bind-verify
 * service; on code "0" it calls authLogin and posts a log record. The shared flag and err fields
 * carry the outcome out of the wait callback. On success it either opens ScanActivity in QR mode
 * or shows success and calls back, which returns the cert JSON when a password was stored.
 */
package com.mivevio.certMgr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import cn.com.talvevo.pnxclient.exception.PNXClientException;

import com.mivevio.dj.sign.ui.MessageBox;
import com.mivevio.view.CertView;
import com.mivevio.view.DlgWait;
import com.mivevio.vo.CertInfo;
import com.mivevio.vo.PNXSelectCertItem;
import com.mivevio.vo.ReturnValue;
import com.mivevio.wg.certutil.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

/**
 * 证书登录
 */
@SuppressLint("DefaultLocale")
public class SelectCertActivity extends BaseActivity implements CertView.ISelectCert {
	CertView v_cert;
	EditText et_pwd;

	PNXSelectCertItem cert = null;

	List<PNXSelectCertItem> itemsList = null;
	public CertInfo ci = null;// 开始页面传来的证书信息
	String certinfo = null; // 证书信息
	String certPwd = null; // 登录密码
	//是否走网关密码认证，默认不走
	String isVerify = "false";
	String mtVerifyPath = "";
	String mtLogPath = "";
	String wgPath="";
	/**
	 * Formats the log record's "time" field to the second.
	 */
	SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	protected void initData() {
		super.initData();
		itemsList = app.certlist;
		certinfo = app.certinfo;// 获取网关传递的证书信息
		isVerify = app.isVerify;//是否走网关密码
		mtVerifyPath = app.mtVerifyPath;//绑定服务地址
		mtLogPath = app.mtLogPath;//日志服务地址
		wgPath = app.wgPath;
		// A parse failure leaves ci null, so initView shows the form without auto-login.
		if (certinfo != null && certinfo.length() > 0) {
			// 若传递的证书数据数据有效，则取出证书 数据和登录时密码
			try {
				ci = new CertInfo(certinfo);
			} catch (Exception e) {
				ci = null;
			}
		}
	}

	private final int RS_SCAN = 1000002;
	@Override
	protected void initView() {
		super.initView();
		setContentView(EUExUtil.getResLayoutID("plugin_uex_sxca_select_cert_view"));
		v_cert = (CertView) findViewById(EUExUtil.getResIdID("v_cert"));
		et_pwd = (EditText) findViewById(EUExUtil.getResIdID("et_pwd"));
		v_cert.setCertList(itemsList);

		// Auto-login needs both a parsed CertInfo and the flag string "false".
		if (ci != null && isVerify.equals("false")) {
			
			// Looks up the installed cert by the alias from the passed info; if none matches, the
			// user must choose and submit by hand.
			cert = app.getItem(ci.certAilas);
			if (cert != null) {
				v_cert.selectCert(cert);
				et_pwd.setText(ci.certPwd);
				// The view argument is not used by select, so null is accepted.
				select(null);
			}

		}
	}
	
	
	/**
	 * Written inside waitDo and read after showWait returns; reset at the end of each submit.
	 */
	boolean flag = false;
	String err = "";
	
	public void select(View view) {
		if (cert == null) {
			showToast("选择证书不能为空");
			return;
		}
		final String pwd = et_pwd.getText().toString().trim();
		// Trimmed first, so a password of only spaces counts as empty.
		if (pwd.length() == 0) {
			showToast("密码不能为空");
		} else {
			new DlgWait().showWait(context, "正在进行安全认证",
					new DlgWait.WaitDo() {
						@Override
						public void waitDo() {
							try {
								// 验证证书
								HashMap<String, String> vmap = new HashMap<String, String>();
								// Sent as the form field "data" holding a JSON object with the
								// cert serial and the device ID.
								String data = "{\"certsn\":\""+ cert.getCertEntry().getStringSerialNumber() +"\",\"equcode\":\"" + certUtil.getDeviceID(context) + "\"}";
								vmap.put("data", data);
								String rs = new HttpUtil().post(app.mtVerifyPath,vmap);
								ReturnValue rv = new ReturnValue(rs, "mt");
								// Any code other than "0" is a binding failure; its message is
								// kept in err for the dialog.
								if (!rv.getCode().equals("0")) {
									flag = false;
									Log.i(tag,"证书绑定验证失败");
									err = rv.getErrMsg();
								} else {
									// Any exception from the gateway login jumps to the catch
									// blocks below, so flag becomes true only after a normal
									// return.
									authAskSupport.authLogin(app.wgPath, cert.getAilas(), pwd);
									flag = true;

									// 记录日志
									HashMap<String, String> logmap = new HashMap<String, String>();
									String logdata = "";
									// The "app" value is "CAQR" in QR mode and "CALogin"
									// otherwise; both records carry serial, subject and time.
									if (app.isQr) {
										logdata = "{\"certsn\":\""+ cert.getCertEntry().getStringSerialNumber() +"\",\"certsub\":\""
												+ cert.getSubject() + "\",\"app\":\"CAQR\",\"time\":\""+time.format(new Date())+"\"}";

									} else {
										logdata = "{\"certsn\":\""+ cert.getCertEntry().getStringSerialNumber() +"\",\"certsub\":\""
												+ cert.getSubject() + "\",\"app\":\"CALogin\",\"time\":\""+time.format(new Date())+"\"}";
									}
									logmap.put("data", logdata);
									// The log post's response is ignored; a thrown exception here
									// still lands in the catch and sets flag false.
									new HttpUtil().post(app.mtLogPath, logmap);
								}

							} catch (PNXClientException e) {
								e.printStackTrace();
								flag = false;
								// Client exceptions supply their own description; any other
								// exception gets a generic network message.
								err = e.getErrorDesc();
							} catch (Exception e) {
								e.printStackTrace();
								flag = false;
								err= "网络连接异常，请检查网络连接！";
							}
						}
					});
			// The password is stored in certPwd only here, which is what lets back() return a
			// result.
			if (flag) {
				// 认证成功，保存证书和密码
				app.cert = cert;
				app.certPwd = pwd;
				certPwd = pwd;
				if (app.isQr) {
					Intent intent = new Intent(context, ScanActivity.class);
					startActivityForResult(intent, RS_SCAN);
				} else {
					new MessageBox().ShowDialog(context, "提示", "身份认证成功！");
					back(null);
				}

			} else {

				// A null err, the literal "null", the gateway-connection text or an empty string
				// all fall back to the generic network message.
				if (err != null && !err.equals("null")&& !err.equals("连接网关失败！") && err.length() != 0) {
					new MessageBox().ShowDialog(context, "提示", err);
				} else {
					new MessageBox().ShowDialog(context, "提示", "网络连接异常，请检查网络连接或联系管理员！");
				}
			}
			flag = false;
			err="";
		}
	}

	@Override
	public void selectOtherCert(PNXSelectCertItem cert) {
		// Called by CertView when the user taps another cert; select uses it on the next submit.
		this.cert = cert;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ism = false;
		// Back is routed through back() so a result is set before exit whenever login succeeded.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
			ism = true;
		} else {
			ism = super.onKeyDown(keyCode, event);
		}
		return ism;
	}

	public void back(View view) {
		// With no stored password the activity exits without RESULT_OK, so EUExCertMgr fires no
		// callback.
		if (certPwd != null && certPwd.length() != 0) {
			String jsonCertInfo = new CertInfo(cert, certPwd).toString();
			Intent intent = new Intent(getIntent().getAction());
			intent.putExtra("certinfo", jsonCertInfo);
			setResult(Activity.RESULT_OK, intent);
			app.exitApp();
		} else {
			app.exitApp();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful RS_SCAN result is handled; other codes are ignored.
		if (requestCode == RS_SCAN && resultCode == Activity.RESULT_OK) {
			if(!app.isQr){
				//如果是认证结束返回
				back(null);
			}else{
				//如果二维码扫描成功则返回
				app.exitApp();
			}
		}
	}
}
