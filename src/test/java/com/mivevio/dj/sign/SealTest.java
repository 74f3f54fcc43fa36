/*
 * Tests seal signing with CASealSign and verification with CASealVerify against a seal server
 * started on a free port. A class-wide gateway issues a fresh certificate with password 111111 in
 * every setUp, and the seal server is configured with the seals listed for that certificate's
 * serial. Each plug-in call runs on a separate looper thread through onBridge, which blocks until
 * it returns; results arrive through doAfter, which stores the callback maps in added and
 * verified. Message boxes are answered by a thread started with pressOkOnMessageBox before the
 * call that shows them.
 */
package com.mivevio.dj.sign;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import cn.com.talvevo.pnxclient.PNXClientContext;
import cn.com.talvevo.pnxclient.cert.CertSupport;
import cn.com.talvevo.pnxclient.cert.CertSupportTest;
import cn.com.talvevo.pnxclient.constant.PNXConfigConstant;
import cn.com.talvevo.pnxclient.pojo.CertEntry;

import com.dj.websign.WebSignClient;
import com.mivevio.dj.sign.entity.SealResult;
import com.mivevio.dj.sign.entity.SealVerify;
import com.mivevio.dj.sign.util.XMLUtil;

import gateway.Gateway;
import sealserver.SealServer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;

@RunWith(RobolectricTestRunner.class)
public class SealTest {

	private static Gateway gateway;

	private SealServer seals;

	private String url;

	private Activity activity;

	private CertEntry cert;

	/**
	 * Set on the bridge thread and read on the test thread; stays null when the add-seal callback
	 * never ran.
	 */
	private final AtomicReference<HashMap<String, Object>> added = new AtomicReference<>();

	private final AtomicReference<HashMap<String, Object>> verified = new AtomicReference<>();

	private final DoAfter doAfter = new DoAfter() {
		@Override
		public void doAddSealAfter(HashMap<String, Object> r) {
			added.set(r);
		}

		@Override
		public void doVerifySealAfter(HashMap<String, Object> r) {
			verified.set(r);
		}
	};

	/** A page's script calls its JavaScript interfaces on the WebView's bridge thread, a looper thread of its own. */
	private Handler bridge;

	@BeforeClass
	public static void start() throws Exception {
		gateway = CertSupportTest.startGateway(0);
	}

	/** Runs the call on the bridge thread; returns when it has returned. */
	private void onBridge(Runnable call) throws Exception {
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		bridge.post(() -> {
			call.run();
			done.countDown();
		});
		assertTrue(done.await(30, java.util.concurrent.TimeUnit.SECONDS));
	}

	@AfterClass
	public static void stop() throws Exception {
		gateway.stop();
	}

	@Before
	public void setUp() throws Exception {
		PNXConfigConstant.CACHEDIR = Files.createTempDirectory("cache").toString();
		// Uncaught exceptions on the paused looper are ignored, so a dialog ending its wait by
		// throwing does not stop the test.
		ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
		android.os.HandlerThread thread = new android.os.HandlerThread("JavaBridge");
		thread.start();
		bridge = new Handler(thread.getLooper());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		PNXClientContext ctx = PNXClientContext.getInstance(activity);
		ctx.initKeyStore("STORAGEAREA");
		CertSupport certs = ctx.createCertSupport();
		certs.requestCert("test123", "111111", "127.0.0.1", gateway.port());
		cert = certs.getCertList().get(0);
		java.util.Properties p = SealServer.load("stubs/sealserver.properties");
		p.setProperty("port", "0");
		// The value lists the seals as id,name pairs separated by semicolons, as in
		// "1,公章;2,合同专用章".
		p.setProperty("seals." + cert.getStringSerialNumber(), "1,公章");
		seals = new SealServer(p).start();
		url = "http://127.0.0.1:" + seals.port();
	}

	@After
	public void tearDown() {
		seals.stop();
	}

	/**
	 * Restarts the server on the port already in url, so later calls still reach it with the new
	 * seal list.
	 */
	private void sealsOnServer(String list) throws Exception {
		seals.stop();
		java.util.Properties p = SealServer.load("stubs/sealserver.properties");
		p.setProperty("port", String.valueOf(new java.net.URL(url).getPort()));
		p.setProperty("seals." + cert.getStringSerialNumber(), list);
		seals = new SealServer(p).start();
	}

	/** Presses OK on the next message box from another thread; returns its message. */
	private AtomicReference<String> pressOkOnMessageBox() {
		AtomicReference<String> message = new AtomicReference<>();
		Thread t = new Thread(() -> {
			for (int i = 0; i < 400; i++) {
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					return;
				}
				android.app.Dialog d = ShadowDialog.getLatestDialog();
				if (d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing()) {
					message.set(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
					((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					return;
				}
			}
		});
		t.start();
		return message;
	}

	private SealResult addSeal(boolean isVerify, String pwd) throws Exception {
		// pwd is the password checked when isVerify is true; "111111" passed to the constructor is
		// the certificate's password.
		onBridge(() -> new CASealSign(activity, cert, isVerify, "111111", doAfter).addSeal(url, "err", "rs", pwd, "1", "100",
				"200", "公章", "合同正文"));
		return added.get() == null ? null : (SealResult) added.get().get("rs");
	}

	private ArrayList<SealVerify> verify(String sealRes, String verifys) throws Exception {
		onBridge(() -> new CASealVerify(activity, doAfter).verifySeal(url, "err", sealRes, verifys));
		return verified.get() == null ? null : (ArrayList<SealVerify>) verified.get().get("list");
	}

	@Test
	public void sealsWithTheOnlySealAndVerifiesIt() throws Exception {
		SealResult r = addSeal(true, "111111");
		// The callback echoes the error and result ids given to addSeal.
		assertEquals("err", added.get().get("errId"));
		assertEquals("rs", added.get().get("rsId"));
		assertEquals("0", r.hasError);
		// The verify input is the seal name and the original text joined by "@@"; "0" means the
		// seal matches, and changed text gives "1".
		ArrayList<SealVerify> list = verify(r.sealRes, "公章@@合同正文");
		assertEquals("err", verified.get().get("errId"));
		assertEquals("0", list.get(0).verifyRes);
		assertEquals("公章", list.get(0).seal_name);
		assertEquals(cert.getStringSerialNumber(), list.get(0).cert_id);
		assertEquals("100", list.get(0).seal_x);
		assertEquals("1", verify(r.sealRes, "公章@@改过的正文").get(0).verifyRes);
	}

	@Test
	public void severalSealsAreChosenInADialog() throws Exception {
		sealsOnServer("1,公章;2,合同专用章");
		onBridge(() -> new CASealSign(activity, cert, false, "111111", doAfter).addSeal(url, "err", "rs", "any", "1", "1", "1",
				"合同专用章", "t"));
		// With two seals the signer shows a choice dialog listing both instead of signing at once.
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, choice.getListView().getCount());
		// Clicking on the bridge thread lets signing continue there, as with addSeal; index 1
		// picks the second seal, whose id 2 appears in the Base64-decoded result XML.
		onBridge(() -> shadowOf(choice).clickOnItem(1));
		SealResult r = (SealResult) added.get().get("rs");
		assertEquals("0", r.hasError);
		assertTrue(new String(org.bouncycastle.util.encoders.Base64.decode(r.sealRes), "UTF-8").contains("<seal_id>2</seal_id>"));
	}

	@Test
	public void wrongPasswordIsRefusedWhenVerifying() throws Exception {
		// With isVerify true a wrong password yields an error result rather than a signature.
		SealResult r = addSeal(true, "999999");
		assertEquals("1", r.hasError);
		assertEquals("证书密码错误！", r.errorMessage);
	}

	@Test
	public void noSealsAndServerErrorShowAMessage() throws Exception {
		// An empty list and the server's no-seal text both show the no-seal message box and never
		// call the callback; a stopped server gives a message starting with "X-".
		sealsOnServer("");
		AtomicReference<String> msg = pressOkOnMessageBox();
		addSeal(false, "111111");
		assertEquals("用户没有可以使用的印章", msg.get());
		assertNull(added.get());
		sealsOnServer("暂无可用印章");
		msg = pressOkOnMessageBox();
		addSeal(false, "111111");
		assertEquals("用户没有可以使用的印章", msg.get());
		assertNull(added.get());
		seals.stop();
		msg = pressOkOnMessageBox();
		addSeal(false, "111111");
		assertTrue(msg.get().startsWith("X-"));
	}

	@Test
	public void unknownSealIdFails() throws Exception {
		// A seal id the server cannot find gives an error result naming that id.
		sealsOnServer("9,无图章");
		SealResult r = addSeal(false, "111111");
		assertEquals("1", r.hasError);
		assertEquals("未找到id为9的印章", r.errorMessage);
	}

	@Test
	public void emptyVerifyInputShowsNoSealInformation() throws Exception {
		// Empty verify input shows a message box and never reaches the callback.
		AtomicReference<String> msg = pressOkOnMessageBox();
		assertNull(verify("", ""));
		assertEquals("没有签章信息", msg.get());
		assertNull(verified.get());
	}

	@Test
	public void addSealReportsTheFirstMissingNode() {
		WebSignClient client = new WebSignClient();
		client.setUrlAddress(url);
		// Builds a complete request, then removes one node at a time, so each case checks the
		// error for the first missing node; non-XML input gets the parse error.
		String full = XMLUtil.createAddSealXml("111111", new com.mivevio.dj.sign.entity.Seal(), "n", "1", "1", "1", "t");
		String[][] cases = { { "<root/>", "缺少info节点" }, { full.replace("<password>111111</password>", ""), "缺少password节点" },
				{ full.replace("<oriData>t</oriData>", ""), "缺少oriData节点" }, { "not xml", "xml格式不合法,无法解析" } };
		for (String[] c : cases) {
			SealResult r = XMLUtil.parseAddSeal(client.addSeal(c[0], cert, activity));
			assertEquals("1", r.hasError);
			assertEquals(c[1], r.errorMessage);
		}
	}
}
