package com.mivevio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivevio.vo.PNXSelectCertItem;

import java.util.List;

import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

/**
 * 证书显示控件
 *
 */

public class CertView extends RelativeLayout {

	/** 证书显示控件前翻按钮 **/
	View btn_pre;

	/** 证书显示控件后翻按钮 **/
	View btn_later;

	/** 提示无证书的信息 **/
	TextView tv_nocert;

	/** 证书信息第一行 **/
	TextView tv_cert_1;

	/** 证书信息第二行 **/
	TextView tv_cert_2;

	/** selectCertListener 选择证书的接口 **/
	ISelectCert selectCertListener = null;

	/** 当前Activity中可显示的证书列表 **/
	List<PNXSelectCertItem> items = null;

	/** 当前选中的证书序号 **/
	int certno = -1;

	/** 证书CN（不含括号部分） **/
	String commonName = null;

	/** 证书第二个OU **/
	String orgUnit = null;

	/** 证书CN中括号起的部分 **/
	String nameSuffix = null;

	/**
	 * 	证书显示控件 有构造方法
	 *	@param context 上下文
	 */
	public CertView(Context context) {
		this(context, null);
	}

	/**
	 * 	证书显示控件 有构造方法
	 *	@param context 上下文
	 *	@param attrs 属性集
	 */
	public CertView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * 	证书显示控件 有构造方法
	 *	@param context 上下文
	 *	@param attrs 属性集
	 *	@param defStyle 样式模板
	 */
	public CertView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (isInEditMode())
			return;

		// The hosting context must implement ISelectCert, or this cast throws.
		this.selectCertListener = (ISelectCert) context;
		/* 加载界面 */
		LayoutInflater
				.from(context)
				.inflate(
						EUExUtil.getResLayoutID("plugin_uex_sxca_certlist_view"),
						this, true);
		btn_pre = findViewById(EUExUtil.getResIdID("btn_pre"));
		btn_later = findViewById(EUExUtil.getResIdID("btn_later"));

		tv_nocert = (TextView) this.findViewById(EUExUtil
				.getResIdID("tv_nocert"));
		tv_cert_1 = (TextView) this.findViewById(EUExUtil
				.getResIdID("tv_cert_1"));
		tv_cert_2 = (TextView) this.findViewById(EUExUtil
				.getResIdID("tv_cert_2"));

		btn_pre.setOnClickListener(myListener);
		btn_later.setOnClickListener(myListener);

	}

	/**
	 * 	设置证书列表
	 *	@param items1 当前Activity中可显示的证书列表 
	 */
	public void setCertList(List<PNXSelectCertItem> items1) {
		items = items1;

		// A null or empty list clears both lines, resets certno and notifies the listener with null.
		if (items != null && items.size() > 0) {
			tv_nocert.setVisibility(View.GONE);
			certno = 0;
			selectCert();
		} else {
			certno = -1;
			tv_cert_1.setText("");
			tv_cert_2.setText("");
			tv_nocert.setVisibility(View.VISIBLE);
			selectCertListener.selectOtherCert(null);
		}
	}

	/**
	 * 	当前选中证书
	 *	 
	 */
	private void selectCert() {

		// The subject is split on commas. For example, CN=张三(001),OU=A,OU=B x gives line one 张三
		// and line two B(001). A subject without a second OU or a "(" in its CN leaves that part
		// blank.
		String[] arr = items.get(certno).getSubject().split(",");

		int i = 0;
		int ouCount = 0;
		orgUnit = nameSuffix = "";

		try {
			while (i < arr.length) {
				if (arr[i].contains("CN=")) {
					commonName = arr[i].replace("CN=", "");
					nameSuffix = commonName.indexOf("(") < 0 ? "" : commonName
							.substring(commonName.indexOf("("));
					commonName = commonName.replace(nameSuffix, "");
				}
				if (arr[i].contains("OU=")) {
					/* 取第二个OU */
					if (ouCount++ > 0) {
						orgUnit = arr[i].replace("OU=", "").split(" ")[0];
						break;
					}
				}
				i++;
			}
		} catch (Exception e) {
			orgUnit = "";
			nameSuffix = "";
		}

		tv_cert_1.setText(commonName);
		tv_cert_2.setText(orgUnit+nameSuffix);

		/* 通知更换证书 */
		selectCertListener.selectOtherCert(items.get(certno));
	}

	/**
	 * 	选择证书列表
	 *	@param item 当前可显示的证书item 
	 */
	public void selectCert(PNXSelectCertItem item) {

		// Same parsing as selectCert(); certno moves to the item, so the arrows continue from it.
		certno = items.indexOf(item);
		String[] arr = item.getSubject().split(",");

		int i = 0;
		int ouCount = 0;
		orgUnit = nameSuffix = "";

		try {
			while (i < arr.length) {
				if (arr[i].contains("CN=")) {
					commonName = arr[i].replace("CN=", "");
					nameSuffix = commonName.indexOf("(") < 0 ? "" : commonName
							.substring(commonName.indexOf("("));
					commonName = commonName.replace(nameSuffix, "");
				}
				if (arr[i].contains("OU=")) {
					/* 取第二个OU */
					if (ouCount++ > 0) {
						orgUnit = arr[i].replace("OU=", "").split(" ")[0];
						break;
					}
				}
				i++;
			}
		} catch (Exception e) {
			orgUnit = "";
			nameSuffix = "";
		}

		tv_cert_1.setText(commonName);
		tv_cert_2.setText(orgUnit+nameSuffix);

		/* 通知更换证书 */
		selectCertListener.selectOtherCert(item);

	}

	/* 按钮事件处理 */
	private OnClickListener myListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			if (items == null || items.size() == 0)
				return;

			int all = items.size();

			if (v.getId() == btn_pre.getId()) { // 前一个
				// Wraps around. With three certificates, going back from 0 gives 2, and going
				// forward from 2 gives 0.
				certno = certno - 1 < 0 ? all - 1 : certno - 1;
				selectCert();
			} else if (v.getId() == btn_later.getId()) { // 后一个
				certno = certno + 1 == all ? 0 : certno + 1;
				selectCert();
			}
		}
	};
	@Override
	public void setEnabled(boolean enabled) {

		// Only the click listeners are switched; the view's own enabled state is left as it is.
		if (enabled) {
			btn_pre.setOnClickListener(myListener);
			btn_later.setOnClickListener(myListener);
		} else {
			btn_pre.setOnClickListener(null);
			btn_later.setOnClickListener(null);
		}
		
	}
	
	/**
	 * 	返回当前选择的证书
	 */
	public PNXSelectCertItem getSelectCert() {

		// certno is -1 until a non-empty list has been set.
		return certno < 0 ? null : items.get(certno);

	}

	/**
	 * 	选择证书的接口
	 *	
	 */
	public interface ISelectCert {
		public void selectOtherCert(PNXSelectCertItem item);
	}

}
