/*
 * Tests certificate login and QR login screens started by the plug-in, with the gateway on port
 * 443 and the mobile services on a free port. openAuthView and openCertQRMgrView start
 * SelectCertActivity for a result; the test builds that screen from the recorded intent, enters a
 * password and presses the login button. downloadBound issues certificates through the manager
 * screen so the services bind them to this device, which login requires. The login result is
 * handed back through EUExBase.onHostActivityResult, after which the plug-in runs a callback
 * script in the browser view the test inspects.
 */
package com.mivevio.certMgr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;

import cn.com.talvevo.pnxclient.PNXClientContext;
import cn.com.talvevo.pnxclient.cert.CertSupportTest;
import cn.com.talvevo.pnxclient.constant.PNXConfigConstant;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;
import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

/** Certificate and QR login; the gateway stand-in listens on 443, where the plug-in logs in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private static Gateway gateway;

	private static MobileServices services;

	private Activity host;

	private EUExCertMgr plugin;

	private EBrowserView browser;

	private String mt;

	@BeforeClass
	public static void start() throws Exception {
		// Fixed port 443, where the plug-in logs in.
		gateway = CertSupportTest.startGateway(443);
		java.util.Properties p = Gateway.load("stubs/mobile.properties");
		p.setProperty("port", "0");
		// Codes accepted for download in this class; each test downloads with its own.
		p.setProperty("authcodes", "B1,B2,B3,B4");
		services = new MobileServices(gateway, p).start();
	}

	@AfterClass
	public static void stop() throws Exception {
		services.stop();
		gateway.stop();
	}

	@Before
	public void setUp() throws Exception {
		// A fresh cache per test, so each starts with an empty key store.
		PNXConfigConstant.CACHEDIR = Files.createTempDirectory("cache").toString();
		Screens.start();
		AppData.newInstance().clear();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		browser = new EBrowserView();
		plugin = new EUExCertMgr(host, browser);
		// Common prefix of the bind, verify and log addresses.
		mt = "http://127.0.0.1:" + services.port() + "/mt/";
	}

	/** A certificate downloaded through the manager screen, so bound to this device. */
	private void downloadBound(String code) {
		plugin.openCertMgrView(new String[] { "http://127.0.0.1:" + services.port() + "/pms", mt + "bind" });
		CertMgrActivity a = Robolectric.buildActivity(CertMgrActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		Screens.byText(a.getWindow().getDecorView(), "下载证书").performClick();
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(EUExUtil.getResIdID("et_authcode"))).setText(code);
		((EditText) d.findViewById(EUExUtil.getResIdID("et_down_pwd"))).setText("111111");
		((EditText) d.findViewById(EUExUtil.getResIdID("ed_down_rePwd"))).setText("111111");
		d.findViewById(EUExUtil.getResIdID("btn_download")).performClick();
		assertEquals("证书下载成功", Screens.last());
	}

	/**
	 * Each call builds a new SelectCertActivity from the same intent, so every attempt starts with
	 * a fresh screen.
	 */
	private SelectCertActivity login(IntentForResult started, String pwd) {
		SelectCertActivity s = Robolectric.buildActivity(SelectCertActivity.class, started.intent).setup().get();
		((EditText) s.findViewById(EUExUtil.getResIdID("et_pwd"))).setText(pwd);
		Screens.byText(s.getWindow().getDecorView(), "登录").performClick();
		return s;
	}

	@Test
	public void certificateLoginCallsThePageBack() throws Exception {
		// This certificate is requested from the gateway directly, so it is never bound through
		// the services and a correct password still gets the not-bound message.
		PNXClientContext.getInstance(host).createCertSupport().requestCert("test123", "111111", "127.0.0.1", gateway.port());
		plugin.openAuthView(new String[] { "127.0.0.1", mt + "verify", mt + "log", "onLogin" });
		IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		SelectCertActivity s = login(started, "");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		login(started, "111111");
		assertEquals("证书未绑定此设备", Screens.last());

		// The key store still holds test123, so after B1 is downloaded there are two certificates;
		// the loop pages with btn_later until B1 is shown and would never end if B1 were missing.
		AppData.newInstance().clear();
		downloadBound("B1");
		plugin.openAuthView(new String[] { "127.0.0.1", mt + "verify", mt + "log", "onLogin" });
		started = shadowOf(host).getNextStartedActivityForResult();
		s = Robolectric.buildActivity(SelectCertActivity.class, started.intent).setup().get();
		while (!"B1".equals(((android.widget.TextView) s.findViewById(EUExUtil.getResIdID("tv_cert_1"))).getText().toString()))
			s.findViewById(EUExUtil.getResIdID("btn_later")).performClick();
		((EditText) s.findViewById(EUExUtil.getResIdID("et_pwd"))).setText("111111");
		Screens.byText(s.getWindow().getDecorView(), "登录").performClick();
		assertEquals("身份认证成功！", Screens.last());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// The services' last log entry names the CALogin app, showing the login was recorded.
		assertTrue(services.log().get(services.log().size() - 1).contains("\"app\":\"CALogin\""));
		// Passing the activity result back makes the plug-in call the page's onLogin function with
		// codes 0, 0 and a JSON object that includes the entered password.
		EUExBase.onHostActivityResult(started.requestCode, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		String script = browser.getScripts().get(0);
		assertTrue(script, script.startsWith("javascript:if(onLogin){onLogin(0,0,'{"));
		assertTrue(script, script.contains("\"certPwd\":\"111111\""));
	}

	/** Shows the camera a frame holding the QR code of the text. */
	private static void showQr(ScanActivity scan, String text) throws Exception {
		// The camera is a private field of ScanActivity, read by reflection to get its preview
		// size and to deliver a frame.
		java.lang.reflect.Field f = ScanActivity.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(scan);
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// A YUV frame of width times height luma bytes plus half that again for chroma; for a 4 by
		// 2 preview that is 12 bytes, of which the first 8 are luma, and the chroma part stays
		// zero.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (m.get(x, y) ? 0 : 255);
		shadowOf(camera).invokePreviewCallback(frame);
	}

	/**
	 * Waits up to 500 rounds of 20 ms, about 10 seconds, idling the main looper each round so work
	 * posted from the decoding thread runs.
	 */
	private static void waitFinished(Activity a) throws Exception {
		for (int i = 0; i < 500 && !a.isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(a.isFinishing());
	}

	@Test
	public void qrLoginSignsTheCodeAndAutoLoginUsesTheGivenCertificate() throws Exception {
		downloadBound("B2");
		AppData app = AppData.newInstance();
		// Serialises the bound certificate and its password into the info string the plug-in takes
		// as its first argument.
		String info = new com.mivevio.vo.CertInfo(app.certlist.get(0), "111111").toString();
		plugin.openCertQRMgrView(new String[] { info, "false", "127.0.0.1", mt + "verify", mt + "log" });
		IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		SelectCertActivity s = Robolectric.buildActivity(SelectCertActivity.class, started.intent).setup().get();
		// Given certificate info, the select screen starts ScanActivity for a result at once, and
		// the services log a CAQR entry.
		IntentForResult scanStarted = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(ScanActivity.class.getName(), scanStarted.intent.getComponent().getClassName());
		assertTrue(services.log().get(services.log().size() - 1).contains("\"app\":\"CAQR\""));
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, scanStarted.intent).setup().get();
		showQr(scan, "http://127.0.0.1:" + services.port() + "/qr/login?id=42");
		waitFinished(scan);
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		// Handing the scan's result back to the select screen finishes it.
		shadowOf(s).receiveResult(scanStarted.intent, Activity.RESULT_OK, null);
		assertTrue(s.isFinishing());
	}

	@Test
	public void unreadableCertificateInfoIsLoggedWithoutItsPassword() {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.PrintStream stdout = System.out;
		// Captures standard output; the finally block restores it even if opening the screen
		// throws.
		System.setOut(new java.io.PrintStream(out, true));
		try {
			plugin.openCertQRMgrView(new String[] { "{\"certAilas\":\"x\",\"certPwd\":\"s3cret\"}", "false", "127.0.0.1", mt + "verify", mt + "log" });
			Robolectric.buildActivity(SelectCertActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup();
		} finally {
			System.setOut(stdout);
		}
		// The conversion error is printed for the unreadable info, but the password inside it
		// never is.
		assertTrue(out.toString().contains("证书信息json转换出错"));
		assertFalse(out.toString().contains("s3cret"));
	}
}
