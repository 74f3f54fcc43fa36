/*
 * Exercises the PKCS#1 and PKCS#7 signers that a PNXClientContext creates, first on the soft store
 * ("STORAGEAREA") and then on the card store ("SDKEY"). One gateway stub is started for the whole
 * class, and each test obtains certificates from it through CertSupport before signing.
 * signAndVerify signs the same fixed data in attached and detached form, and with the default and
 * the SHA256 digest. It checks that verification succeeds, that the entry's subject is right, and
 * that changed input or a changed signature fails. Error cases are judged only by the error code
 * carried on the thrown exception.
 */
package cn.com.talvevo.mctk;

import static org.junit.Assert.*;

import cn.com.talvevo.ida.util.pki.Certs;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.mctk.exception.MCTKException;
import cn.com.talvevo.mctk.process.PKCS1Signer;
import cn.com.talvevo.mctk.process.PKCS7Signer;
import cn.com.talvevo.mctk.test.PKCS1KeySignerTest;
import cn.com.talvevo.mctk.test.PKCS7KeySignerTest;
import cn.com.talvevo.pnxclient.PNXClientContext;
import cn.com.talvevo.pnxclient.cert.CertSupport;
import cn.com.talvevo.pnxclient.cert.CertSupportTest;
import cn.com.talvevo.pnxclient.constant.PNXConfigConstant;
import cn.com.talvevo.pnxclient.exception.PNXClientException;
import cn.com.talvevo.pnxclient.handler.HardCardHandler;

import gateway.Gateway;

import java.nio.file.Files;

import junit.framework.TestCase;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignerTest {

	/**
	 * Fixed two-byte payload; the negative checks verify against "de", which differs from it only
	 * in the second byte.
	 */
	private static final byte[] DATA = "dd".getBytes();

	/**
	 * Shared by every test in the class. startGateway(0) asks for port 0, so tests must read the
	 * real port back with gateway.port() rather than assume one.
	 */
	private static Gateway gateway;

	private PNXClientContext ctx;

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
		// A new temporary directory for each test keeps cache files from earlier tests out of this
		// one; it is set before the context is obtained.
		PNXConfigConstant.CACHEDIR = Files.createTempDirectory("cache").toString();
		ctx = PNXClientContext.getInstance(RuntimeEnvironment.getApplication());
	}

	/** PKCS#1 and PKCS#7 in each form, by default entry and by alias, verified with their signer. */
	private void signAndVerify(String pwd, String alias, String subject) throws Exception {
		PKCS1Signer p1 = ctx.createPKCS1Signer();
		p1.setCertPwd(pwd);
		// Signs with the default entry (no alias) but verifies against the alias, so this expects
		// the default entry to be the certificate just requested.
		byte[] sig = p1.sign(DATA);
		assertTrue(p1.verify(DATA, sig, alias));
		assertEquals(subject, p1.getCertEntry().getSubject());
		// The digest is switched before the alias-based sign, so both the default and the SHA256
		// paths are covered by one signer object.
		p1.setDigestAlg("SHA256");
		sig = p1.sign(DATA, alias);
		assertTrue(p1.verify(DATA, sig, alias));
		// Flipping the lowest bit of the last signature byte must be enough to make verification
		// fail.
		sig[sig.length - 1] ^= 1;
		assertFalse(p1.verify(DATA, sig, alias));

		PKCS7Signer p7 = ctx.createPKCS7Signer();
		p7.setCertPwd(pwd);
		byte[] attached = p7.sign(DATA);
		// An attached signature carries its own content, so null is passed in place of the data.
		assertTrue(p7.verify(attached, null));
		assertEquals(subject, p7.getCertEntry().getSubject());
		// Detached mode needs the content at verify time; the "de" check below proves the content
		// really takes part in verification.
		p7.setSignType("DETACH");
		p7.setDigestAlg("SHA256");
		byte[] detached = p7.sign(DATA, alias);
		assertTrue(p7.verify(detached, DATA));
		assertFalse(p7.verify(detached, "de".getBytes()));
	}

	@Test
	public void softStoreSignsRsaAndSm2() throws Exception {
		ctx.initKeyStore("STORAGEAREA");
		CertSupport certs = ctx.createCertSupport();
		certs.requestCert("test123", "111111", "127.0.0.1", gateway.port());
		// The RSA entry is at index 0 because it is the only certificate in the fresh store.
		signAndVerify("111111", certs.getCertList().get(0).getAilas(), "CN=test123,C=CN");
		certs.requestSM2Cert("demo456", "222222", "127.0.0.1", gateway.port());
		// The SM2 certificate is listed second, after the RSA one requested first.
		String sm2 = certs.getCertList().get(1).getAilas();
		// The two-argument factory sets the sign type and digest up front instead of through
		// setters.
		PKCS7Signer p7 = ctx.createPKCS7Signer("DETACH", "SHA1");
		p7.setCertPwd("222222");
		assertTrue(p7.verify(p7.sign(DATA, sm2), DATA));
		assertEquals("CN=demo456,C=CN", p7.getCertEntry().getSubject());
		PKCS1Signer p1 = ctx.createPKCS1Signer("SHA256");
		p1.setCertPwd("222222");
		assertTrue(p1.verify(DATA, p1.sign(DATA, sm2), sm2));
		// A wrong password on the SM2 entry throws MCTKException with A00110; the RSA
		// wrong-password cases elsewhere report A00202 instead.
		try {
			p1.setCertPwd("999999");
			p1.sign(DATA, sm2);
			fail();
		} catch (MCTKException e) {
			assertEquals("A00110", e.getErrorCode());
		}
	}

	@Test
	public void cardMakesKeysSignsAndChangesPin() throws Exception {
		// The card password is set before the store is initialised with "SDKEY", and the
		// certificate password must match it.
		ctx.setJHardPassword("111111");
		ctx.initKeyStore("SDKEY");
		CertSupport certs = ctx.createCertSupport();
		assertTrue(certs.getCertList().isEmpty());
		try {
			// "000000" does not match the card password "111111", so the request is refused with
			// A00701 before any certificate is stored.
			certs.requestCert("test123", "000000", "127.0.0.1", gateway.port());
			fail();
		} catch (PNXClientException e) {
			assertEquals("A00701", e.getErrorCode());
		}
		assertTrue(certs.requestCert("test123", "111111", "127.0.0.1", gateway.port()));
		String alias = certs.getCertList().get(0).getAilas();
		signAndVerify("111111", alias, "CN=test123,C=CN");
		try {
			// A three-character new PIN is refused with A00702, while the six-digit one below is
			// accepted.
			certs.changeJHardPin("111111", "123");
			fail();
		} catch (PNXClientException e) {
			assertEquals("A00702", e.getErrorCode());
		}
		// A wrong old PIN is reported by returning false, not by throwing.
		assertFalse(certs.changeJHardPin("000000", "654321"));
		assertTrue(certs.changeJHardPin("111111", "654321"));
		PKCS1Signer p1 = ctx.createPKCS1Signer();
		p1.setCertPwd("111111");
		// After the PIN change to "654321", signing with the old "111111" must fail with A00201.
		try {
			p1.sign(DATA);
			fail();
		} catch (MCTKException e) {
			assertEquals("A00201", e.getErrorCode());
		}
		// deleteCert without a password still removes the card entry and leaves the list empty.
		assertTrue(certs.deleteCert(alias));
		assertTrue(certs.getCertList().isEmpty());
	}

	@Test
	public void onDeviceCasesVerifyTheirLiterals() throws Throwable {
		ctx.setJHardPassword("111111");
		ctx.initKeyStore("SDKEY");
		// A separate handler puts the demo certificate on the card before the device test cases
		// run; the null first argument lets saveCert pick where it goes.
		HardCardHandler card = new HardCardHandler();
		card.initialize();
		card.saveCert(null, new X509Cert(Certs.DEMO_CERT.getBytes()));
		// PKCS7KeySignerTest appears twice because two of its methods are run, each chosen by the
		// name at the same index.
		TestCase[] cases = { new PKCS1KeySignerTest(), new PKCS7KeySignerTest(), new PKCS7KeySignerTest() };
		String[] names = { "d_getcert_vsign_p1_sha1_Test", "d_getcert_vsign_attach_sha1_Test", "d_getcert_vsign_detach_sha256_Test" };
		for (int i = 0; i < cases.length; i++) {
			((android.test.AndroidTestCase) cases[i]).setContext(RuntimeEnvironment.getApplication());
			cases[i].setName(names[i]);
			// runBare runs setUp, the named method and tearDown without a TestResult, so any
			// failure reaches this test as a thrown Throwable.
			cases[i].runBare();
		}
		PKCS7Signer p7 = ctx.createPKCS7Signer();
		// The detached literal with one byte changed must no longer verify against "dd".
		assertFalse(p7.verify(changed(), "dd".getBytes()));
	}

	/** PKCS7KeySignerTest's detached SHA1 literal with its signature's last byte changed. */
	private static byte[] changed() throws Exception {
		// The path is relative to the working directory, so this works only when tests run from
		// the module root.
		String src = new String(Files.readAllBytes(java.nio.file.Paths.get(
				"src/main/java/cn/com/talvevo/mctk/test/PKCS7KeySignerTest.java")));
		// Starts just after the opening quote of the first literal with that prefix; the next
		// quote ends it, and the text between is Base64-decoded.
		String lit = src.substring(src.indexOf("\"MIIDawYJ") + 1);
		byte[] p7 = org.bouncycastle.util.encoders.Base64.decode(lit.substring(0, lit.indexOf('"')));
		// Flips the lowest bit of the final byte, in the same way signAndVerify alters its PKCS#1
		// signature.
		p7[p7.length - 1] ^= 1;
		return p7;
	}

	@Test
	public void unknownModeKeepsThePreviousStore() throws Exception {
		ctx.initKeyStore("STORAGEAREA");
		ctx.createCertSupport().requestCert("test123", "111111", "127.0.0.1", gateway.port());
		try {
			// An unknown store mode throws A00000.
			ctx.initKeyStore("XYZ");
			fail();
		} catch (PNXClientException e) {
			assertEquals("A00000", e.getErrorCode());
		}
		// The failed switch leaves the earlier soft store in place, so the certificate requested
		// above is still listed.
		assertEquals(1, ctx.createCertSupport().getCertList().size());
	}
}
