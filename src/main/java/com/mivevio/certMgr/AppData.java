/*
 * Holds process-wide state for the certificate screens in one lazily created instance:
 * configuration strings set in the constructor, the client and support objects built by initCert,
 * the wrapped certificate list and the selected certificate, and the activities registered for a
 * group finish. Screens call newInstance, then initCert, then read the shared public fields
 * directly.
 */
package com.mivevio.certMgr;

import android.app.Activity;
import android.util.Log;

import cn.com.talvevo.pnxclient.PNXClientContext;
import cn.com.talvevo.pnxclient.auth.AuthAskSupport;
import cn.com.talvevo.pnxclient.cert.CertSupport;
import cn.com.talvevo.pnxclient.exception.PNXClientException;
import cn.com.talvevo.pnxclient.pojo.CertEntry;

import com.mivevio.vo.PNXSelectCertItem;
import com.mivevio.wg.certutil.PNXCertUtil;

import java.util.ArrayList;
import java.util.List;

public class AppData {
	
	private static AppData appData = null;
	private String tag = AppData.class.getSimpleName();
	
	/**
	 * 界面屏幕方向
	 */
	public int screen = 1;
	
	/**
	 * 保存所有的活动页面的list
	 */
	public List<Activity> list_activity;
	
	/**
	 * 证书列表
	 */
	public List<PNXSelectCertItem> certlist = null;
	
	/**
	 * 所选择的证书
	 */
	public PNXSelectCertItem cert = null;
	
	/**
	 * 是否扫描 二维码
	 */
	public boolean isQr = false;
	
	/**
	 * 需要签名的信息
	 */
	public String certinfo = null;
	
	/**
	 * Field initializers below run before this body, so the values assigned here replace them;
	 * caPath is the only one that differs from its initializer.
	 */
	private AppData() {
		caPath = "https://203.0.113.10:8082/pms/";
		bindMtPath = "";
		certPwd = null;
		isVerify = "false";
		mtVerifyPath = "";
		mtLogPath = "";
		wgPath = "";
		keystore = "STORAGEAREA";
	}
	/**
	 * 应用程序数据存储对象实例化
	 * @return 单例对象
	 */
	public static AppData newInstance() {
		if (appData == null) {
			appData = new AppData();
		}
		return appData;
	}
	
	/*==========程序配置参数==========*/
	
	/**
	 * ca平台路径（指下载证书的路径）
	 */
	public String caPath = "";
	
	/**
	 * 设备绑定地址
	 */
	public String bindMtPath = "";
	
	/**
	 * 证书默认密码
	 */
	public String certPwd = null;
	
	/**
	 * 是否进行实名验证
	 */
	public String isVerify = "false";
	
	/**
	 * 获取手机verifycode地址
	 */
	public String mtVerifyPath = "";
	
	/**
	 * 获取手机签名接口地址
	 */
	public String mtLogPath = "";
	
	/**
	 * 卫 官接口地址
	 */
	public String wgPath = "";
	
	/**
	 * 密钥库名称
	 */
	public String keystore = "STORAGEAREA";
	
	/*==========PNXClient初始化对象====== 账户证书所需的相关对象*/
	
	public PNXClientContext pnxclient = null;
	public CertSupport certSupport = null;
	public AuthAskSupport authAskSupport = null;
	
	public PNXCertUtil certUtil = null;
	
	/**
	 * 证书初始化，是否强制初始化
	 */
	public void initCert(Activity context,boolean isinit){
		// Rebuilds only when forced or when no list has been loaded yet; for example,
		// initCert(ctx, false) after a successful load does nothing.
		if(isinit||certlist==null){
			pnxclient = PNXClientContext.getInstance(context);
			
			try {
				// Opens the key store named by keystore before creating the support objects and
				// reading the certificates.
				pnxclient.initKeyStore(keystore);
				certSupport =  pnxclient.createCertSupport();
				authAskSupport = pnxclient.createAuthAskSupport();
				
				certUtil = new PNXCertUtil(caPath);
				List<CertEntry> list = certUtil.getCertList();
				// A null result leaves certlist as it was, possibly still null; otherwise certlist
				// is replaced by a new list wrapping each entry in the same order.
				if (list != null) {
					certlist = new ArrayList<PNXSelectCertItem>();
					for(CertEntry cert : list){
						certlist.add(new PNXSelectCertItem(cert));
					}
					Log.i(tag, "证书初始化完成，发现"+list.size()+"张证书。"+certlist.size());
				}
			} catch (PNXClientException e) {
				// Failure is only logged: fields assigned before the exception keep their new
				// values, and certlist keeps its previous one.
				e.printStackTrace();
				Log.i(tag, "证书初始化失败");
			}
			
		}
	}

	/**
	 * Drops the static reference so the next newInstance builds a new object with default
	 * settings; code already holding this instance keeps using it.
	 */
	public void clear(){
		appData = null;
	}
	
	/**
	 * Creates the list on first use; the same activity can be added more than once.
	 */
	public void addActivity(Activity object){
		if (list_activity == null) {
			list_activity = new ArrayList<Activity>();
		}
		list_activity.add(object);
	}
	
	/**
	 * Finishes every non-null registered activity, then empties the list so that a second call
	 * does nothing.
	 */
	public void exitApp(){
		if (list_activity != null) {
			Activity ac = null;
			for (int i = 0; i < list_activity.size(); i++) {
				ac = list_activity.get(i);
				if (ac != null) {
					ac.finish();
				}
			}
			list_activity.clear();
		}	}
	
	/**
	 * Linear search returning the first item whose alias equals the argument, or null when the
	 * argument or list is null or nothing matches.
	 */
	public PNXSelectCertItem getItem(String ailas){
		if(ailas!=null&&certlist!=null){
			for(int j=0;j<certlist.size();j++){
				if(certlist.get(j).getAilas().equals(ailas)){
					return certlist.get(j);
				}
			}
		}
		return null;
	}
}
