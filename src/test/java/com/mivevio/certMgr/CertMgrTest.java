package com.mivevio.certMgr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.talvevo.pnxclient.constant.PNXConfigConstant;
import cn.com.talvevo.pnxclient.cert.CertSupportTest;

import gateway.Gateway;
import gateway.MobileServices;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

@RunWith(RobolectricTestRunner.class)
public class CertMgrTest {

	private static Gateway gateway;

	private static MobileServices services;

	private Activity host;

	private EUExCertMgr plugin;

	private String ca, bind;

	@BeforeClass
	public static void start() throws Exception {
		gateway = CertSupportTest.startGateway(0);
		java.util.Properties p = Gateway.load("stubs/mobile.properties");
		p.setProperty("port", "0");
		p.setProperty("authcodes", "A1,A2,A3,A4,A5,A6");
		services = new MobileServices(gateway, p).start();
	}

	@AfterClass
	public static void stop() throws Exception {
		services.stop();
		gateway.stop();
	}

	@Before
	public void setUp() throws Exception {
		PNXConfigConstant.CACHEDIR = Files.createTempDirectory("cache").toString();
		Screens.start();
		AppData.newInstance().clear();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		plugin = new EUExCertMgr(host, new EBrowserView());
		ca = "http://127.0.0.1:" + services.port() + "/pms";
		bind = "http://127.0.0.1:" + services.port() + "/mt/bind";
	}

	private CertMgrActivity openManager() {
		plugin.openCertMgrView(new String[] { ca, bind });
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(CertMgrActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(CertMgrActivity.class, started).setup().get();
	}

	private static void fill(Dialog d, String id, String text) {
		((EditText) d.findViewById(EUExUtil.getResIdID(id))).setText(text);
	}

	private static void click(Dialog d, String id) {
		d.findViewById(EUExUtil.getResIdID(id)).performClick();
	}

	private void download(CertMgrActivity a, String code, String pwd, String rePwd) {
		Screens.byText(a.getWindow().getDecorView(), "下载证书").performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		fill(d, "et_authcode", code);
		fill(d, "et_down_pwd", pwd);
		fill(d, "ed_down_rePwd", rePwd);
		click(d, "btn_download");
	}

	private static String text(Activity a, String id) {
		return ((TextView) a.findViewById(EUExUtil.getResIdID(id))).getText().toString();
	}

	@Test
	public void downloadsBindsAndListsWithDaysLeft() throws Exception {
		CertMgrActivity a = openManager();
		assertNull(a.itemsList);
		download(a, "", "111111", "111111");
		assertEquals("所填内容不能为空", ShadowToast.getTextOfLatestToast());
		download(a, "A1", "111111", "222222");
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		download(a, "WRONG", "111111", "111111");
		assertEquals("授权码错误", Screens.last());
		download(a, "A1", "111111", "111111");
		assertEquals("证书下载成功", Screens.last());
		assertEquals(1, a.itemsList.size());
		assertEquals("CN=A1,C=CN", a.itemsList.get(0).getSubject());
		assertEquals("365", text(a, "tv_time"));
		assertEquals("A1", text(a, "tv_cert_1"));
	}
}
