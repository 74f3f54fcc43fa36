/*
 * Tests login to the gateway stub with an RSA or an SM2 certificate, the reading of application
 * attributes after login, the local HTTP proxy, and the signed authentication credential. setUp
 * gives each test a fresh cache directory and a soft store. Into that store it requests two
 * certificates with the same CN: RSA with password 111111 and SM2 with 222222. It then creates a
 * new AuthAskSupport, so no login state carries over between tests. Failures are asserted through
 * expect, which requires a PNXClientException with a given code.
 */
package cn.com.talvevo.pnxclient.auth;

import static org.junit.Assert.*;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.pnxclient.PNXClientContext;
import cn.com.talvevo.pnxclient.cert.CertSupport;
import cn.com.talvevo.pnxclient.cert.CertSupportTest;
import cn.com.talvevo.pnxclient.constant.PNXConfigConstant;
import cn.com.talvevo.pnxclient.exception.PNXClientException;
import cn.com.talvevo.pnxclient.util.CommonUtil;

import com.sun.net.httpserver.HttpServer;

import gateway.Gateway;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.util.encoders.Base64;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthAskSupportTest {

	private static Gateway gateway;

	private PNXClientContext ctx;

	private AuthAskSupport auth;

	/**
	 * Aliases of the RSA and SM2 certificates from setUp; the indexes assume the list keeps the
	 * order in which they were requested.
	 */
	private String rsa, sm2;

	@BeforeClass
	public static void start() throws Exception {
		gateway = CertSupportTest.startGateway(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		gateway.stop();
	}

	@Before
	public void setUp() throws Exception {
		PNXConfigConstant.CACHEDIR = Files.createTempDirectory("cache").toString();
		ctx = PNXClientContext.getInstance(RuntimeEnvironment.getApplication());
		ctx.initKeyStore("STORAGEAREA");
		CertSupport certs = ctx.createCertSupport();
		certs.requestCert("test123", "111111", "127.0.0.1", gateway.port());
		certs.requestSM2Cert("test123", "222222", "127.0.0.1", gateway.port());
		rsa = certs.getCertList().get(0).getAilas();
		sm2 = certs.getCertList().get(1).getAilas();
		auth = ctx.createAuthAskSupport();
	}

	/**
	 * Unlike Runnable, this lets the lambdas passed to expect throw checked exceptions.
	 */
	private interface Call {
		void run() throws Exception;
	}

	/**
	 * fail() throws an AssertionError, which is not a PNXClientException, so it escapes the catch
	 * and the test fails when no exception is raised.
	 */
	private void expect(String code, Call c) throws Exception {
		try {
			c.run();
			fail();
		} catch (PNXClientException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	@Test
	public void logsInWithRsaAndSm2AndReadsApps() throws Exception {
		// Before any login, an attribute fetch fails with A00503 and there is no auth result.
		expect("A00503", () -> auth.fetchAppAttribute("127.0.0.1", 8080, "role"));
		assertNull(auth.getAuthResult());
		assertTrue(auth.authLogin("127.0.0.1", gateway.port(), rsa, "111111"));
		assertEquals("0", auth.getAuthResult().getErrorcode());
		assertEquals("admin", new String(auth.fetchAppAttribute("127.0.0.1", 8080, "role")));
		assertNull(auth.fetchAppAttribute("127.0.0.1", 8080, "none"));
		// The fetch above also selected the matched application, here the one with alias "web".
		assertEquals("web", auth.getSelectedAppInfo().getAlias());
		expect("A00602", () -> auth.fetchAppAttribute("127.0.1.1", 8080, "role"));
		// The same support object can log in again, this time with the SM2 certificate.
		assertTrue(auth.authLogin("127.0.0.1", gateway.port(), sm2, "222222"));
		assertEquals("CN=test123,C=CN", auth.getAuthResult().getUsername());
	}

	@Test
	public void logsInOnDefaultPort443() throws Exception {
		// The overloads without a port go to 443, so a second gateway is started there beside the
		// class one.
		Gateway on443 = CertSupportTest.startGateway(443);
		try {
			Gateway own = gateway;
			assertFalse(own == on443);
			// certificates of another gateway's CA are refused
			try {
				// The RSA certificate was issued by the class gateway, so the one on 443 refuses
				// it. The code and the gateway's description appear on the exception, and the code
				// is also kept on auth.
				auth.authLogin("127.0.0.1", rsa, "111111");
				fail();
			} catch (PNXClientException e) {
				assertEquals("A00501", e.getErrorCode());
				assertEquals("[2001] certificate not issued by this gateway", e.getErrorDesc());
				assertEquals("A00501", auth.getErrorCode());
			}
			CertSupport certs = ctx.createCertSupport();
			// A certificate issued by the gateway on 443 is accepted by it for login.
			certs.requestCert("test123", "333333", "127.0.0.1");
			String alias = certs.getCertList().get(1).getAilas().equals(rsa) ? certs.getCertList().get(0).getAilas()
					: certs.getCertList().get(1).getAilas();
			assertTrue(auth.authLogin("127.0.0.1", alias, "333333"));
		} finally {
			on443.stop();
		}
	}

	@Test
	public void wrongPasswordGivesA00202() throws Exception {
		// A wrong password gives A00202 for the RSA entry and A00110 for the SM2 one, and
		// getErrorCode keeps the last code.
		expect("A00202", () -> auth.authLogin("127.0.0.1", gateway.port(), rsa, "999999"));
		assertEquals("A00202", auth.getErrorCode());
		expect("A00110", () -> auth.authLogin("127.0.0.1", gateway.port(), sm2, "999999"));
	}

	@Test
	public void proxiesRequestsToAnAppServer() throws Exception {
		// Before any proxy exists, closing one throws A00601; after login an unknown URL only
		// returns -1.
		expect("A00601", () -> auth.closeProxyServer("http://127.0.0.1:1"));
		HttpServer app = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		// Answers every path with a fixed body of known length, then closes the exchange.
		app.createContext("/", ex -> {
			byte[] b = "hello from app".getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		app.start();
		try {
			auth.authLogin("127.0.0.1", gateway.port(), rsa, "111111");
			// The returned URL points at a local listener that forwards to the app server; the
			// request for "/x" reaches the app's "/" context.
			String url = auth.createProxyServer("127.0.0.1", app.getAddress().getPort());
			assertTrue(url.startsWith("http://127.0.0.1:"));
			try (InputStream in = new URL(url + "/x").openStream()) {
				assertEquals("hello from app", new String(in.readAllBytes()));
			}
			assertEquals(-1, auth.closeProxyServer("http://127.0.0.1:1"));
			// Closing the real proxy returns 0. After that its port refuses connections, and a
			// second close returns -1.
			assertEquals(0, auth.closeProxyServer(url));
			try (java.net.Socket s = new java.net.Socket("127.0.0.1", new URL(url).getPort())) {
				fail("connected after close");
			} catch (java.net.ConnectException refused) {
			}
			assertEquals(-1, auth.closeProxyServer(url));
		} finally {
			app.stop(0);
		}
	}

	@Test
	public void appMatchingRulesAtTheirEdges() throws Exception {
		// Starts from the stub properties and changes only the listen port and the address and
		// port ranges of app 1.
		Properties p = Gateway.load("stubs/gateway.properties");
		p.setProperty("port", "0");
		p.setProperty("app.1.ips", "127.0.1.5-127.0.1.9");
		p.setProperty("app.1.ports", "8000-8080");
		Gateway edges = new Gateway(p).start();
		try {
			CertSupport certs = ctx.createCertSupport();
			certs.requestCert("test123", "444444", "127.0.0.1", edges.port());
			String alias = certs.getCertList().get(0).getAilas().equals(rsa) ? certs.getCertList().get(1).getAilas()
					: certs.getCertList().get(0).getAilas();
			assertTrue(auth.authLogin("127.0.0.1", edges.port(), alias, "444444"));
			// Both ends of each range and a middle value are accepted, so the ranges are
			// inclusive.
			for (String ok : new String[] { "127.0.1.5:8000", "127.0.1.9:8080", "127.0.1.7:8040" })
				assertEquals("admin", new String(auth.fetchAppAttribute(ok.split(":")[0], Integer.parseInt(ok.split(":")[1]), "role")));
			// Addresses just outside the range (.4, .10), ports just outside it (7999, 8081), and
			// addresses that differ in another octet are all refused. The range therefore compares
			// whole addresses, not only the last octet.
			for (String no : new String[] { "127.0.1.10:8000", "127.0.1.4:8000", "127.0.1.7:7999", "127.0.1.7:8081", "127.0.0.7:8000",
					"127.0.10.7:8000" })
				expect("A00602", () -> auth.fetchAppAttribute(no.split(":")[0], Integer.parseInt(no.split(":")[1]), "role"));
		} finally {
			edges.stop();
		}
	}

	@Test
	public void credentialIsAPkcs7OverAValidOriginal() throws Exception {
		AuthenticationSupport support = ctx.createAuthenticationSupport();
		for (String[] entry : new String[][] { { rsa, "111111" }, { sm2, "222222" } }) {
			String credential = support.createAuthCredential(entry[0], entry[1], "app1");
			// These regexes use "." without DOTALL, so they only extract values when the
			// credential has no line breaks.
			assertEquals("app1", credential.replaceAll(".*<appId>(.*)</appId>.*", "$1"));
			byte[] p7 = Base64.decode(credential.replaceAll(".*<signData>(.*)</signData>.*", "$1"));
			// signData is Base64 of a PKCS#7 ContentInfo whose SignedData embeds the signed
			// original.
			SignedData sd = SignedData.getInstance(ContentInfo.getInstance(ASN1Object.fromByteArray(p7)).getContent());
			byte[] original = ASN1OctetString.getInstance(sd.getContentInfo().getContent()).getOctets();
			// The embedded original must pass CommonUtil.verifyOriginal.
			assertTrue(CommonUtil.verifyOriginal(new String(original)));
			// Takes the first certificate and the first signer, then checks the signer's encrypted
			// digest directly against the original with the soft library.
			X509Cert cert = new X509Cert(X509CertificateStructure.getInstance(sd.getCertificates().getObjectAt(0)));
			SignerInfo si = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
			JCrypto.getInstance().initialize("JSOFT_LIB", null);
			Session s = JCrypto.getInstance().openSession("JSOFT_LIB");
			// The reference comparison works because entry[0] holds the very String object held in
			// sm2.
			assertTrue(s.verifySign(new Mechanism(entry[0] == sm2 ? "SM3withSM2Encryption" : "SHA1withRSAEncryption"),
					cert.getPublicKey(), original, si.getEncryptedDigest().getOctets()));
			// With the extra true argument the whole result is Base64, and its decoded text begins
			// with an XML declaration.
			String twice = support.createAuthCredential(entry[0], entry[1], "app1", true);
			assertTrue(new String(Base64.decode(twice)).startsWith("<?xml"));
		}
		try {
			support.createAuthCredential(rsa, "999999", "app1");
			fail();
		} catch (PNXClientException e) {
			assertEquals("A00202", e.getErrorCode());
		}
	}
}
