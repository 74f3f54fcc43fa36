/*
 * Checks seals on a signed document and reports through DoAfter. verifySeal shows a dialog and
 * returns when either input is empty. Otherwise it splits the verify string on "@@" and builds
 * request XML from the seal result and those parts. Inside a DlgPro wait it sends the XML to the
 * server with WebSignClient, parses the reply into SealVerify entries, and passes them with errId
 * under "list" to doVerifySealAfter.
 */
package com.mivevio.dj.sign;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import cn.com.talvevo.pnxclient.PNXClientContext;

import com.dj.websign.WebSignClient;
import com.mivevio.dj.sign.entity.SealVerify;
import com.mivevio.dj.sign.ui.DlgPro;
import com.mivevio.dj.sign.ui.MessageBox;
import com.mivevio.dj.sign.util.XMLUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 验证印章
 */
public class CASealVerify {
	private Context context;
	private DoAfter da;
	private HashMap<String, Object> map;
	// 接口调取对象
	private WebSignClient client;
	private String sealServerUrl;
	private String sr;
	private String[] vers;
	private String verifySealXml;
	private ArrayList<SealVerify> sealVerifyList;

	public CASealVerify(Context context,DoAfter da) {
		// 初始化远程证书环境
		PNXClientContext.getInstance(context);
		
		// Requires an Activity context; any other Context fails this cast.
		this.context = (Activity) context;
		this.da = da;
		client = new WebSignClient();
	}

	/**
	 * 验证印章
	 * @param serverUrl
	 *            服务后台地址
	 * @param errId
	 *            错误返回id
	 * @param sealResult
	 *            签章结果
	 * @param verifys
	 *            验证结果
	 */
	@JavascriptInterface
	public void verifySeal(String serverUrl, String errId, String sealResult,
			String verifys) {
		// Empty input produces only the dialog; doVerifySealAfter is not called.
		if (sealResult == null || sealResult.length() == 0 || verifys == null
				|| verifys.length() == 0) {
			new MessageBox().ShowDialog(context, "提示", "没有签章信息");
		} else {
			map = new HashMap<String, Object>();
			map.put("errId", errId);

			this.sealServerUrl = serverUrl;
			sr = sealResult;
			// For example "a@@b" yields {"a", "b"}, each passed into the request XML.
			vers = verifys.split("@@");
			
			client.setUrlAddress(sealServerUrl);
			// 验证
			new DlgPro().showWait(context, "正在验章。。。", new DlgPro.WaitDo() {
				@Override
				public void waitDo() {
					verifySealXml=client.verifyDoc(XMLUtil.createSealVerifyXml(sr, vers),context);
					sealVerifyList=XMLUtil.parseSealVerify(verifySealXml);
					map.put("list", sealVerifyList);
					da.doVerifySealAfter(map);
				}
			});
		}
	}
}
