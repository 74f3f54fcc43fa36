/*
 * Certificate management screen: it lists the certificates from AppData and, through pop-up
 * dialogs, changes the password of the selected certificate, downloads a new one by authorization
 * code, renews the selected one, or shows its details. All dialogs share the single alert field,
 * so opening one first dismisses any other. Each long operation runs inside DlgWait.showWait; its
 * callback reports back only through the shared flag and err fields, which the click handler reads
 * right after showWait and then resets. A successful download or update forces AppData.initCert
 * and pushes the rebuilt list into the CertView. The back key finishes every registered activity.
 */
package com.mivevio.certMgr;

import android.app.Dialog;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.talvevo.pnxclient.exception.PNXClientException;
import cn.com.talvevo.pnxclient.pojo.CertEntry;

import com.mivevio.dj.sign.ui.MessageBox;
import com.mivevio.view.CertView;
import com.mivevio.view.DlgWait;
import com.mivevio.view.TimerView;
import com.mivevio.vo.CertDevice;
import com.mivevio.vo.PNXSelectCertItem;
import com.mivevio.vo.ReturnValue;
import com.mivevio.wg.certutil.HttpUtil;
import com.mivevio.vo.ResultValue;

import java.util.HashMap;
import java.util.List;

import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

/**
@cells {{视图信息}}
	@cell 视图名称：证书管理界面
		描述：显示证书并进行相关操作
		参数@parameters{NULL}
		交互@interactives{NULL}
		协调@coordination{查询证书返回后发生协调}
*/
public class CertMgrActivity extends BaseActivity implements 
		CertView.ISelectCert{
	/**
	 * Shows the time details of the certificate chosen in the list.
	 */
	TimerView v_time;
	CertView v_cert;
	Dialog alert;
	/**
	 * Set only by selectOtherCert; while null, the change-password, update and detail actions do
	 * nothing.
	 */
	PNXSelectCertItem cert = null;
	/**
	 * Same list object as app.certlist at the time it is read, not a copy.
	 */
	List<PNXSelectCertItem> itemsList = null;
	/**
	 * Result channel written inside waitDo callbacks and read after showWait; both are reset to
	 * false and empty after each use.
	 */
	boolean flag = false;
	String err = "";
	
	/**
	 * Looked up from the dialog at click time, because the dialog views exist only after
	 * inflation.
	 */
	EditText et_oldPwd,et_newPwd,ed_rePwd;
	
	EditText et_authcode,et_down_pwd,ed_down_rePwd;
	EditText ed_update_pwd;
	
	@Override
	protected void initData() {
		// super.initData assigns app, so it must run before app.certlist is read; the list may
		// still be null if loading failed.
		super.initData();
		itemsList = app.certlist;
	}
	@Override
	protected void initView() {
		// super.initView sets the orientation; the layout is then loaded, which must happen before
		// findViewById can find v_time and v_cert.
		super.initView();
		setContentView(EUExUtil.getResLayoutID("plugin_uex_sxca_certmanager_view"));

		v_time = (TimerView) findViewById(EUExUtil.getResIdID("v_time"));
		v_cert = (CertView) findViewById(EUExUtil.getResIdID("v_cert"));
		
		v_cert.setCertList(itemsList);
		
		findViewById(EUExUtil.getResIdID("main")).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the main area closes the open dialog; returning false lets the
				// event carry on to the views beneath.
				if (alert != null) {
					alert.dismiss();
				}
				return false;
			}
		});
	}
	
	/**
	@cells {{操作步骤}}
		@cell 步骤名称：修改密码
			描述：显示修改密码画面
			输入:@input{NULL}
			输出:@output{已选中显示的}
			协调：@coordination{NULL}
	*/
	public void showchange(View view){
		if (cert != null) {
			// Only one dialog reference is kept, so the previous dialog is closed before it is
			// replaced.
			if (alert != null) {
				alert.dismiss();
			}
			alert = new Dialog(this);
			LayoutInflater factory = LayoutInflater.from(this);
			View about = factory.inflate(EUExUtil.getResLayoutID("plugin_uex_sxca_change_pwd"), null);
			alert.setContentView(about);
			alert.setCanceledOnTouchOutside(true);
			about.findViewById(EUExUtil.getResIdID("btn_cancel")).setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					alert.dismiss();
				}
			});
			about.findViewById(EUExUtil.getResIdID("btn_change")).setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					et_oldPwd = (EditText)alert.findViewById(EUExUtil.getResIdID("et_oldPwd"));
					et_newPwd = (EditText)alert.findViewById(EUExUtil.getResIdID("et_newPwd"));
					ed_rePwd = (EditText)alert.findViewById(EUExUtil.getResIdID("ed_rePwd"));
					
					// Input is trimmed, so a field holding only spaces counts as empty.
					final String oldpwd = et_oldPwd.getText().toString().trim();
					final String newpwd = et_newPwd.getText().toString().trim();
					String repwd = ed_rePwd.getText().toString().trim();
					// Checks run in order: empty fields, then mismatch, then length; for example,
					// "abc12" typed twice passes the first two checks and is rejected because 5 <
					// 6.
					if (oldpwd.equals("")||newpwd.equals("")||repwd.equals("")) {
						showToast("所填内容不能为空");
					}else {
						if (!newpwd.equals(repwd)) {
							showToast("两次输入的密码不一致");
						}else {
							if ((newpwd.length()<6)) {
								showToast("密码的长度需要6位以上");
							}else {
								new DlgWait().showWait(context, "正在修改密码", 
										new DlgWait.WaitDo() {
									
									@Override
									public void waitDo() {
										try {
										// The boolean from changePwd becomes the result; an
										// exception sets it to false and puts its description in
										// err.
										flag = certUtil.changePwd(cert.getAilas(), oldpwd, newpwd);
										}catch (PNXClientException e) {
											Log.i(tag, "修改证书密码失败");
											e.printStackTrace();
											err = e.getErrorDesc();
											flag = false;
										}
										
									}
								});
								// Reads the result the wait callback left; the dialog stays open
								// on failure so the user can retry.
								if (flag) {
									new MessageBox().ShowDialog(context, 
											"提示", "修改证书密码成功");
									alert.dismiss();
								}else {
									new MessageBox().ShowDialog(context, 
											"提示", err);
								}
								flag= false;
								err = "";
							}
						}
					}
				}
			});
			// Transparent window background with centred gravity; the negative y moves the dialog
			// up from the centre.
			Window win = alert.getWindow();
			win.setBackgroundDrawableResource(android.R.color.transparent);  
			WindowManager.LayoutParams lp = win.getAttributes();
			win.setGravity(Gravity.CENTER);  
			lp.y = -20;
			win.setAttributes(lp);
			alert.show();
		}
	}
	
	/**
	@cells {{操作步骤}}
		@cell 步骤名称：下载证书
			描述：显示下载证书界面
			输入:@input{NULL}
			输出:@output{已选择的证书}
			协调：@coordination{NULL}
	*/
	public void download(View view){
		// Unlike the other actions, downloading needs no selected certificate.
		if (alert != null) {
			alert.dismiss();
		}
		alert = new Dialog(this);
		LayoutInflater factory = LayoutInflater.from(this);
		View about = factory.inflate(EUExUtil.getResLayoutID("plugin_uex_sxca_cert_download"), null);
		alert.setContentView(about);
		alert.setCanceledOnTouchOutside(true);
		about.findViewById(EUExUtil.getResIdID("btn_cancel")).setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});
		about.findViewById(EUExUtil.getResIdID("btn_download")).setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				et_authcode = (EditText)alert.findViewById(EUExUtil.getResIdID("et_authcode"));
				et_down_pwd = (EditText)alert.findViewById(EUExUtil.getResIdID("et_down_pwd"));
				ed_down_rePwd = (EditText)alert.findViewById(EUExUtil.getResIdID("ed_down_rePwd"));
				
				final String authcode = et_authcode.getText().toString().trim();
				final String down_pwd = et_down_pwd.getText().toString().trim();
				final String down_rePwd = ed_down_rePwd.getText().toString().trim();
				
				// Empty fields are checked first, then mismatch; no minimum length is applied
				// here, unlike the password change.
				if (authcode.length() ==0 || down_pwd.length() ==0 || down_rePwd.length()==0) {
					showToast("所填内容不能为空");
				}else {
					if (!down_pwd.equals(down_rePwd)) {
						showToast("两次输入的密码不一致");
					}else {
						new DlgWait().showWait(context, "正在下载证书", 
								new DlgWait.WaitDo() {
							
							@Override
							public void waitDo() {
								try {
									// Downloads with the authorization code and the new password,
									// then refreshes the local certificate store.
									CertEntry certEntry = certUtil.downCert(context, 
											authcode, down_pwd);
									certUtil.refreshCert();
									
									//绑定设备
									HashMap<String, String> hmap = new HashMap<String,String>();
									// The bind request sends one form field, "data", holding the
									// text of a CertDevice built from the certificate subject and
									// serial number plus the device ID and phone information.
									hmap.put("data",new CertDevice(certEntry.getSubject(), certEntry.getStringSerialNumber(),
											certUtil.getDeviceID(context),certUtil.getPhoneInfo()).toString());
									Log.i(tag, "证书下载成功+++");
									String rmsg = new HttpUtil().post(app.bindMtPath, hmap);
									// A reply code of "0" counts as a bound device; any other code
									// takes the error text from the reply.
									ReturnValue rv = new ReturnValue(rmsg, "mt");
									boolean bound = true;
									if (!rv.getCode().equals("0")) {
										flag  = false;
										Log.i(tag, "证书绑定失败");
										err = rv.getErrMsg();
										bound = false;
									}
									
									// The list is reloaded even when binding failed, so the
									// downloaded certificate still appears; the reported result is
									// the binding outcome.
									app.initCert(context, true);
									flag = bound;
								} catch (PNXClientException e) {
									e.printStackTrace();
									flag  = false;
									Log.i(tag, "证书下载失败");
									err = e.getErrorDesc();
								}catch (Exception e) {
									e.printStackTrace();
									flag  = false;
									Log.i(tag, "证书绑定失败");
									err = "网络连接中断，证书未绑定，请将此证书进行丢失补发。";
								}
							}
						});
						if (flag) {
							new MessageBox().ShowDialog(context, "提示", "证书下载成功");
							// Takes the rebuilt list from AppData, since initCert replaced
							// app.certlist with a new object.
							itemsList = app.certlist;
							alert.dismiss();
							v_cert.setCertList(itemsList);
						}else {
							new MessageBox().ShowDialog(context, "提示", err);
						}
						flag= false;
						err = "";
					}
				}
			}
		});
		Window win = alert.getWindow();
		win.setBackgroundDrawableResource(android.R.color.transparent);  
		WindowManager.LayoutParams lp = win.getAttributes();
		win.setGravity(Gravity.CENTER);  
		lp.y = -20;
		win.setAttributes(lp);
		alert.show();
		
	}
	
	/**
	@cells {{操作步骤}}
		@cell 步骤名称：更新证书
			描述：显示更新证书界面
			输入:@input{NULL}
			输出:@output{已选择的证书}
			协调：@coordination{NULL}
	*/
	public void update(View view){
		if (cert != null) {
			if (alert!=null) {
				alert.dismiss();
			}
			alert = new Dialog(this);
			LayoutInflater factory = LayoutInflater.from(this);
			View about = factory.inflate(EUExUtil.getResLayoutID("plugin_uex_sxca_cert_update"), null);
			alert.setContentView(about);
			alert.setCanceledOnTouchOutside(true);
			
			about.findViewById(EUExUtil.getResIdID("btn_cancel")).setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					alert.dismiss();
				}
			});
			about.findViewById(EUExUtil.getResIdID("btn_update")).setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ed_update_pwd = (EditText)alert.findViewById(EUExUtil.getResIdID("ed_update_pwd"));
					
					final String update_pwd = ed_update_pwd.getText().toString().trim();
					if (update_pwd.length() == 0) {
						showToast("密码不能为空");
					}else {
						new DlgWait().showWait(context, "正在更新证书", 
								new DlgWait.WaitDo() {
							
							@Override
							public void waitDo() {
								try {
									// Three outcomes: a flag of "0" fails with the server's
									// message; a feeflag of "0" means the request was filed but is
									// unpaid; otherwise the returned authorization code is used to
									// download the renewed certificate with the same password.
									ResultValue rs = certUtil.updateCert(context, 
											cert.getCertEntry(), 
											update_pwd);
									if (rs.getFlag().equals("0")) {
										flag = false;
										err = rs.getErrorMsg();
										// Returning here skips the block after the try, so err
										// keeps this server message instead of the generic failure
										// text.
										return;
									}else {
										if(rs.getFeeflag().equals("0")){
											flag = false;
											err = "已提交更新申请，请缴费后使用授权码下载证书。";
											return;
										}
										String authcode = rs.getAuthcode();
										certUtil.downCert(context, authcode, update_pwd);
										certUtil.refreshCert();
									}
									flag = true;
								} catch (PNXClientException e) {
									e.printStackTrace();
									flag =false;
									err = e.getErrorDesc();
									// Also returns early, keeping the exception description as the
									// error shown.
									return;
								}
								// Reached only after the download path completes, and then the
								// list is rebuilt so that the renewed certificate appears.
								if (flag) {
									app.initCert(context, true);
								}else {
									err = "证书更新失败！";
								}
							}
						});
						if (flag) {
							new MessageBox().ShowDialog(context, "提示", "证书更新成功");
							itemsList = app.certlist;
							v_cert.setCertList(itemsList);
							alert.dismiss();
						}else {
							new MessageBox().ShowDialog(context, "提示", err);
						}
						flag = false;
						err = "";
						// The password field is cleared after every attempt, whether it succeeded
						// or failed.
						ed_update_pwd.setText("");
					}
				}
			});
			Window win = alert.getWindow();
			win.setBackgroundDrawableResource(android.R.color.transparent);  
			WindowManager.LayoutParams lp = win.getAttributes();
			win.setGravity(Gravity.CENTER);  
			lp.y = -20;
			win.setAttributes(lp);
			alert.show();
		}
	}
	
	/**
	@cells {{操作步骤}}
		@cell 步骤名称：证书详细信息
			描述：显示证书详细信息
			输入:@input{NULL}
			输出:@output{已选择的证书}
			协调：@coordination{NULL}
	*/
	public void checkinfo(View view){
		// The detail dialog only displays values from the selected item and its CertEntry; nothing
		// is changed.
		if (cert != null) {
			if(alert!=null){
				alert.dismiss();
			}
			alert = new Dialog(this);
			LayoutInflater factory = LayoutInflater.from(this);
			View about = factory.inflate(EUExUtil.getResLayoutID("plugin_uex_sxca_cert_info"), null);
			alert.setContentView(about);
			alert.setCanceledOnTouchOutside(true);
			about.findViewById(EUExUtil.getResIdID("btn_cancel")).setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					alert.dismiss();
				}
			});
			((TextView) about.findViewById(EUExUtil.getResIdID("tv_certsub"))).setText(cert.getSubject());
			((TextView) about.findViewById(EUExUtil.getResIdID("tv_certissue"))).setText(cert.getIssuer());
			((TextView) about.findViewById(EUExUtil.getResIdID("tv_certno"))).setText(cert.getCertEntry().getStringSerialNumber());
			((TextView) about.findViewById(EUExUtil.getResIdID("tv_certstart"))).setText(cert.getStartTime());
			((TextView) about.findViewById(EUExUtil.getResIdID("tv_certend"))).setText(cert.getEndTime());
			Window win = alert.getWindow();
			win.setBackgroundDrawableResource(android.R.color.transparent);  
			WindowManager.LayoutParams lp = win.getAttributes();
			win.setGravity(Gravity.CENTER);  
			lp.y = -20;
			win.setAttributes(lp);
			alert.show();
		}
	}

	/**
	@cells {{操作步骤}}
		@cell 步骤名称：选择证书
			描述：获取用户选择的证书，并初始化证书信息
			输入:@input{NULL}
			输出:@output{已选择的证书}
			协调：@coordination{回调画面中查询证书ui协调}
	*/
	@Override
	public void selectOtherCert(PNXSelectCertItem cert) {
		// Callback from CertView when the user picks a certificate; the choice is kept for the
		// other actions and shown in the timer view.
		this.cert = cert;
		v_time.setTime(cert);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here and never reaches super; all other keys get the default
		// handling.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
		}else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	public void back(View view){
		// Finishes every activity registered in AppData, not only this screen.
		app.exitApp();
	}
}
