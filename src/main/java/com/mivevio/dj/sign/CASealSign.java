/*
 * Places a seal with a certificate through WebSignClient and reports the outcome to a DoAfter
 * callback. addSeal records the caller's error and result ids, then checks the password if
 * verification is on. It stores placement parameters and fetches the user's seal list inside a
 * DlgPro wait. A Handler message then shows an error dialog or calls chooseSeal. With one seal it
 * signs at once; with several, a single-choice dialog's RadioOnClick picks one and calls signSeal.
 * signSeal builds the request XML, parses the reply into a SealResult and hands the map to
 * doAddSealAfter under "rs".
 */
package com.mivevio.dj.sign;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.widget.ListView;

import cn.com.talvevo.pnxclient.PNXClientContext;
import cn.com.talvevo.pnxclient.pojo.CertEntry;

import com.dj.websign.WebSignClient;
import com.mivevio.dj.sign.entity.Seal;
import com.mivevio.dj.sign.entity.SealList;
import com.mivevio.dj.sign.entity.SealResult;
import com.mivevio.dj.sign.ui.DlgPro;
import com.mivevio.dj.sign.ui.MessageBox;
import com.mivevio.dj.sign.util.XMLUtil;

import java.util.HashMap;

/**
 * 盖章
 */
public class CASealSign {
	private Activity context;
	private CertEntry cert;
	private String certPwd;
	private String sealServerUrl;
	private String sealX;
	private String sealY;
	private String sealPosition;
	private String sealName;
	private String sealTxt;
	private DoAfter da;
	private boolean isVerify;
	/**
	 * Holds "errId", "rsId" and later "rs" for the callback; replaced on each addSeal call.
	 */
	private HashMap<String, Object> map;
	// 接口调取对象
	private WebSignClient client;
	// 获取印章列表数据
	private String sealListXml;
	private SealList seallist;
	// 获取盖章数据
	private String getSignSealXml;
	private SealResult sealResult;
	// 选择
	private String[] sealnames;
	private ListView areaListView;
	private Seal chooseSeal;

	private Handler getSealsHandler = null;

	public CASealSign(Activity context, CertEntry cert, boolean isVerify,
			String certPwd, DoAfter da) {
		// 初始化远程证书环境
		PNXClientContext.getInstance(context);

		this.context = context;
		this.cert = cert;
		this.certPwd = certPwd;
		this.da = da;
		this.isVerify = isVerify;
		client = new WebSignClient();
	}

	/**
	 * 盖章
	 * 
	 * @param serverUrl
	 *            服务后台地址
	 * @param errId
	 *            错误返回id
	 * @param rsId
	 *            印章结果id
	 * @param pwd
	 *            证书密码
	 * @param sealPosition
	 *            定位方式
	 * @param sealX
	 *            X轴坐标
	 * @param sealY
	 *            Y轴坐标
	 * @param sealName
	 *            关键字定位名称
	 * @param sealTxt
	 *            关键字定位文本
	 */
	@JavascriptInterface
	public void addSeal(String serverUrl, String errId, String rsId,
			String pwd, String sealPosition, String sealX, String sealY,
			String sealName, String sealTxt) {

		map = new HashMap<String, Object>();
		map.put("errId", errId);
		map.put("rsId", rsId);

		// Only when verification is on, a mismatched password returns result code "1" without
		// contacting the server.
		if (isVerify && !certPwd.equals(pwd)) {
			map.put("rs", new SealResult("1", "证书密码错误！", null));
			da.doAddSealAfter(map);
			return;
		}

		this.sealServerUrl = serverUrl;
		this.sealPosition = sealPosition;
		this.sealX = sealX;
		this.sealY = sealY;
		this.sealName = sealName;
		this.sealTxt = sealTxt;
		// Set before the fetch so both getSealList and the later addSeal use this server.
		client.setUrlAddress(sealServerUrl);

		// Checks run in order: no parsed list, server error flag "1", then an empty seal list;
		// only a non-empty list reaches chooseSeal.
		getSealsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 选择印章
				if (seallist == null) {
					new MessageBox().ShowDialog(context, "提示", "印章列表获取失败！");
				} else if (seallist.hasError.equals("1")) {
					new MessageBox().ShowDialog(context, "提示",
							seallist.errorMessage);
				} else if (seallist.seallist == null
						|| seallist.seallist.size() == 0) {
					new MessageBox().ShowDialog(context, "提示", "用户没有可以使用的印章");
				} else {
					chooseSeal();
				}
			}
		};

		new DlgPro().showWait(context, "正在获取印章", new DlgPro.WaitDo() {
			@Override
			public void waitDo() {
				sealListXml = client.getSealList(cert.getStringSerialNumber());
				seallist = XMLUtil.parseGetSealList(sealListXml);
				// The message value is not read by the handler; the message only signals that
				// parsing has finished.
				getSealsHandler.sendEmptyMessage(1);
			}
		});
	}

	/**
	 * 选择印章
	 */
	private void chooseSeal() {
		// 只有一个印章，直接用，否则选择
		if (seallist.seallist.size() != 1) {
			// 弹出选择对话框
			// 初始化
			sealnames = new String[seallist.seallist.size()];
			for (int i = 0; i < seallist.seallist.size(); i++) {
				sealnames[i] = seallist.seallist.get(i).sealName;
			}
			// The dialog opens with the first item checked, but signing starts only when an item
			// is tapped.
			final RadioOnClick radioClick = new RadioOnClick(0);
			AlertDialog ad = new AlertDialog.Builder(context).setTitle("选择印章")
					.setSingleChoiceItems(sealnames, radioClick.getIndex(),
							radioClick).create();
			this.areaListView = ad.getListView();
			ad.show();
		} else {
			// Exactly one seal: it is used without showing the dialog.
			chooseSeal = seallist.seallist.get(0);
			signSeal();
		}

	}

	/**
	 * 签章
	 */
	private void signSeal() {
		new DlgPro().showWait(context, "正在盖章。。。", new DlgPro.WaitDo() {
			@Override
			public void waitDo() {
				// Combines the stored password and the placement settings given to addSeal with
				// the chosen seal.
				String xml = XMLUtil.createAddSealXml(certPwd, chooseSeal, sealName,
						sealPosition, sealX, sealY, sealTxt);
				getSignSealXml = client.addSeal(xml, cert, context);
				sealResult = XMLUtil.parseAddSeal(getSignSealXml);
				map.put("rs", sealResult);
				da.doAddSealAfter(map);
			}
		});
	}

	/**
	 * 选择印章对话框适配器
	 */
	class RadioOnClick implements DialogInterface.OnClickListener {
		private int index;

		public RadioOnClick(int index) {
			this.index = index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			setIndex(which);
			dialog.dismiss();
			// The tapped position indexes the same list used to build sealnames, so tapping the
			// second name picks seallist.get(1).
			chooseSeal = seallist.seallist.get(which);
			signSeal();
		}
	}
}
