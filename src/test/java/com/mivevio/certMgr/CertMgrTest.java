/*
 * Drives the certificate-manager plug-in end to end under Robolectric against a gateway and a
 * mobile-services HTTP server, both started once per class on free ports. Each test opens the
 * manager screen through the plug-in, fills and clicks its dialogs, and checks toasts, the message
 * boxes recorded by Screens, and the activity's certificate list. setUp gives every test a fresh
 * cache directory and cleared AppData, so certificates from one test are not seen by the next. The
 * server settings are shared by all tests, and one test changes feeflag on them while the services
 * run.
 */
package com.mivevio.certMgr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.pnxclient.constant.PNXConfigConstant;
import cn.com.talvevo.pnxclient.handler.SoftKeyStoreHandler;
import cn.com.talvevo.pnxclient.cert.CertSupportTest;
import cn.com.talvevo.pnxclient.util.CommonUtil;

import com.mivevio.vo.PNXSelectCertItem;
import com.mivevio.wg.certutil.HttpUtil;

import gateway.Gateway;
import gateway.MobileServices;

import java.nio.file.Files;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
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

	/**
	 * Kept in a field so a test can change a property, as the fee-flag test does, after the
	 * services have started with it.
	 */
	private static java.util.Properties settings;

	private Activity host;

	private EUExCertMgr plugin;

	/**
	 * Rebuilt in setUp, because the services' port is only known once they have started.
	 */
	private String ca, bind;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 asks for any free port; the services are built on this gateway, so it must start
		// first.
		gateway = CertSupportTest.startGateway(0);
		settings = Gateway.load("stubs/mobile.properties");
		settings.setProperty("port", "0");
		// Only these codes are accepted for download; each test uses its own code (A1 to A4), and
		// "WRONG" is refused.
		settings.setProperty("authcodes", "A1,A2,A3,A4,A5,A6,A7,A8,A9");
		services = new MobileServices(gateway, settings).start();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Stopped in reverse order of starting, since the services were built on the gateway.
		services.stop();
		gateway.stop();
	}

	@Before
	public void setUp() throws Exception {
		// A new temporary directory per test keeps the key store empty, which is why itemsList
		// starts out null.
		PNXConfigConstant.CACHEDIR = Files.createTempDirectory("cache").toString();
		// Installs the nested-loop watcher and clears the recorded messages, so Screens.last()
		// reports only this test's message boxes.
		Screens.start();
		AppData.newInstance().clear();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		plugin = new EUExCertMgr(host, new EBrowserView());
		ca = "http://127.0.0.1:" + services.port() + "/pms";
		bind = "http://127.0.0.1:" + services.port() + "/mt/bind";
	}

	/**
	 * Robolectric records the intent the plug-in starts instead of launching it, so the test
	 * checks its target and builds CertMgrActivity from that intent itself.
	 */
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

	/**
	 * Validation failures come back as toasts and server answers as message boxes, so callers
	 * check ShadowToast or Screens.last() depending on which case they provoke.
	 */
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
		// Before any download the list is null, not an empty list.
		assertNull(a.itemsList);
		download(a, "", "111111", "111111");
		assertEquals("所填内容不能为空", ShadowToast.getTextOfLatestToast());
		download(a, "A1", "111111", "222222");
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		// An unknown code passes the local checks and is refused by the services, so the answer is
		// a message box, not a toast.
		download(a, "WRONG", "111111", "111111");
		assertEquals("授权码错误", Screens.last());
		download(a, "A1", "111111", "111111");
		assertEquals("证书下载成功", Screens.last());
		assertEquals(1, a.itemsList.size());
		assertEquals("CN=A1,C=CN", a.itemsList.get(0).getSubject());
		// A freshly issued certificate shows 365 in the days-left field and its common name, A1,
		// in the card.
		assertEquals("365", text(a, "tv_time"));
		assertEquals("A1", text(a, "tv_cert_1"));
		assertTrue(a.itemsList.get(0).getCertEntry().getSerialNumber().bitLength() > 64);
		// A second key-store handler reads the same cache directory and finds the key under the
		// item's alias with the download password; its public key is 2048-bit RSA.
		SoftKeyStoreHandler store = new SoftKeyStoreHandler();
		store.initialize();
		JKey key = store.getKeyEntry(a.itemsList.get(0).getAilas(), "111111").getCert().getPublicKey();
		assertEquals(2048, ((RSAPublicKey) Parser.convertPublicKey(key)).getModulus().bitLength());
		// With the list emptied there is no selected certificate, so getSelectCert returns null
		// rather than failing.
		a.v_cert.setCertList(new ArrayList<>());
		assertNull(a.v_cert.getSelectCert());
	}

	private Dialog press(Activity a, String button) {
		Screens.byText(a.getWindow().getDecorView(), button).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void updatesByFeeFlagAndRefusesAWrongPassword() throws Exception {
		CertMgrActivity a = openManager();
		download(a, "A2", "111111", "111111");
		// The serial before the update, to tell the old certificate from the new one afterwards.
		String old = a.itemsList.get(0).getCertEntry().getStringSerialNumber();
		Dialog d = press(a, "更新证书");
		// The same dialog stays open after each failed attempt, so later steps refill it instead
		// of pressing the button again.
		fill(d, "ed_update_pwd", "999999");
		click(d, "btn_update");
		assertEquals("密码验证失败", Screens.last());
		// With feeflag 0 the update is only submitted and no new certificate is stored; with 1 a
		// second certificate with the same subject is added next to the old one.
		settings.setProperty("feeflag", "0");
		fill(d, "ed_update_pwd", "111111");
		click(d, "btn_update");
		assertEquals("已提交更新申请，请缴费后使用授权码下载证书。", Screens.last());
		settings.setProperty("feeflag", "1");
		fill(d, "ed_update_pwd", "111111");
		click(d, "btn_update");
		assertEquals("证书更新成功", Screens.last());
		assertEquals(2, a.itemsList.size());
		assertEquals("CN=A2,C=CN", a.itemsList.get(0).getSubject());
		assertEquals("CN=A2,C=CN", a.itemsList.get(1).getSubject());
		// Asks the services to verify each serial with this device's MAC address; only the
		// pre-update serial answers code "1", the new one answers "0".
		for (PNXSelectCertItem item : a.itemsList) {
			String data = "{\"certsn\":\"" + item.getCertEntry().getStringSerialNumber() + "\",\"equcode\":\""
					+ CommonUtil.getLocalMacAddress(a) + "\"}";
			String rs = new HttpUtil().post("http://127.0.0.1:" + services.port() + "/mt/verify", Map.of("data", data));
			assertEquals(item.getCertEntry().getStringSerialNumber().equals(old) ? "1" : "0", new JSONObject(rs).getString("code"));
		}
	}

	@Test
	public void changesPasswordShowsDetailsAndSteps() throws Exception {
		CertMgrActivity a = openManager();
		// Two certificates are needed so that the next/previous buttons change the shown card.
		download(a, "A3", "111111", "111111");
		download(a, "A4", "111111", "111111");
		Dialog d = press(a, "修改密码");
		click(d, "btn_change");
		assertEquals("所填内容不能为空", ShadowToast.getTextOfLatestToast());
		fill(d, "et_oldPwd", "111111");
		fill(d, "et_newPwd", "222222");
		fill(d, "ed_rePwd", "333333");
		click(d, "btn_change");
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		// A 3-character new password is refused by the local length check even when both entries
		// match.
		fill(d, "et_newPwd", "222");
		fill(d, "ed_rePwd", "222");
		click(d, "btn_change");
		assertEquals("密码的长度需要6位以上", ShadowToast.getTextOfLatestToast());
		// Wrong old password with otherwise valid fields reaches the key store and fails with a
		// message box.
		fill(d, "et_oldPwd", "999999");
		fill(d, "et_newPwd", "222222");
		fill(d, "ed_rePwd", "222222");
		click(d, "btn_change");
		assertEquals("修改密码失败", Screens.last());
		// Only the old password is corrected; the new and repeated fields still hold 222222 from
		// the step before.
		fill(d, "et_oldPwd", "111111");
		click(d, "btn_change");
		assertEquals("修改证书密码成功", Screens.last());

		String first = text(a, "tv_cert_1");
		Screens.byText(a.getWindow().getDecorView(), "下一张").performClick();
		String second = text(a, "tv_cert_1");
		assertNotEquals(first, second);
		Screens.byText(a.getWindow().getDecorView(), "上一张").performClick();
		assertEquals(first, text(a, "tv_cert_1"));
		// The details dialog shows the selected card's subject, the issuing CA's name and the
		// serial of v_cert's selected certificate.
		d = press(a, "证书详情");
		assertEquals("CN=" + first + ",C=CN", ((TextView) d.findViewById(EUExUtil.getResIdID("tv_certsub"))).getText().toString());
		assertEquals("CN=Gateway RSA CA,C=CN", ((TextView) d.findViewById(EUExUtil.getResIdID("tv_certissue"))).getText().toString());
		assertEquals(a.v_cert.getSelectCert().getCertEntry().getStringSerialNumber(),
				((TextView) d.findViewById(EUExUtil.getResIdID("tv_certno"))).getText().toString());
		// The back button finishes the manager activity.
		press(a, "返回");
		assertTrue(a.isFinishing());
	}

	@Test
	public void cleanCacheAndWrongArgumentsDoNothingMore() {
		// cleanCache replaces the AppData instance, so newInstance() afterwards returns a
		// different object.
		AppData before = AppData.newInstance();
		plugin.cleanCache(new String[0]);
		assertNotSame(before, AppData.newInstance());
		// Calls with too few arguments or null start no screen at all.
		plugin.openCertMgrView(new String[] { ca });
		plugin.openAuthView(null);
		plugin.openCertQRMgrView(new String[] { "x" });
		assertNull(shadowOf(host).getNextStartedActivity());
	}
}
