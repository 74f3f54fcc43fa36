/*
 * Tests SoftKeyStoreHandler directly, without a gateway. setUp gives each test a fresh cache
 * directory and initialises the handler with the Robolectric application. It then creates a
 * 1024-bit RSA pair that acts as a local CA. enrol makes a PKCS#10 request under a password,
 * issues a certificate for its public key with that CA, stores it and returns the entry's alias.
 * The tests then read entries back, change their passwords, delete them and import a PKCS#12 file.
 */
package cn.com.talvevo.pnxclient.handler;

import static org.junit.Assert.*;

import cn.com.talvevo.android.ida.util.pki.pkcs.PKCS12;
import cn.com.talvevo.ida.util.pki.Certs;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;
import cn.com.talvevo.pnxclient.constant.PNXConfigConstant;
import cn.com.talvevo.pnxclient.exception.PNXClientException;
import cn.com.talvevo.pnxclient.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyStoreHandlerTest {

	private SoftKeyStoreHandler handler;

	private Session session;

	/**
	 * Signs every certificate the tests issue; it is never stored in the handler.
	 */
	private JKeyPair ca;

	@Before
	public void setUp() throws Exception {
		PNXConfigConstant.CACHEDIR = Files.createTempDirectory("cache").toString();
		handler = new SoftKeyStoreHandler();
		handler.setContext(RuntimeEnvironment.getApplication());
		handler.initialize();
		session = handler.getSession();
		ca = session.generateKeyPair(new Mechanism("RSA"), 1024);
	}

	/** Makes a P10 under the password and stores the certificate the test CA issues for it. */
	private String enrol(String cn, String pwd) throws Exception {
		// Set before genP10Request; the new entry is later read back with this same password.
		handler.setPrivateKeyPassWord(pwd);
		String p10 = handler.genP10Request("CN=" + cn + ",C=CN", "RSA", 1024).getP10Request();
		// The Base64 request is parsed only to take the subject public key for the issued
		// certificate.
		CertificationRequest req = new CertificationRequest((ASN1Sequence) ASN1Object.fromByteArray(Base64.decode(p10)));
		// The issued subject is "CN=" plus the name, without the request's C=CN, and the
		// assertions read this issued subject back.
		X509Cert cert = new X509Cert(Certs.issue(session, "CN=" + cn, req.getCertificationRequestInfo().getSubjectPublicKeyInfo(),
				"CN=ca", ca.getPrivateKey()));
		// The null first argument leaves the choice of where the certificate goes to saveCert.
		handler.saveCert(null, cert);
		PKCS10 parsed = new PKCS10(session);
		parsed.load(p10.getBytes());
		// The alias is Base64 of the SHA1 digest of the request's public key bytes, and
		// getKeyEntry accepts exactly this value.
		return new String(Base64.encode(session.digest(new Mechanism("SHA1"), parsed.getPubKey().getKey())));
	}

	@Test
	public void storeFlowFromP10ToIssuedCertificate() throws Exception {
		// A store with no entries lists null, while one emptied by deletes lists an empty list.
		assertNull(handler.getKeyEntryList());
		String first = enrol("one", "111111");
		String second = enrol("two", "222222");
		assertEquals(2, handler.getKeyEntryList().size());
		KeyEntry e = handler.getKeyEntry(first, "111111");
		assertEquals("CN=one", e.getCert().getSubject());
		assertEquals("CN=ca", e.getCert().getIssuer());
		assertEquals("RSA_Private", e.getKey().getKeyType());
		try {
			// Each entry has its own password, so the first entry's password is refused for the
			// second with A00202.
			handler.getKeyEntry(second, "111111");
			fail();
		} catch (PNXClientException ex) {
			assertEquals("A00202", ex.getErrorCode());
		}
		assertTrue(handler.changePassword(second, "222222", "333333"));
		assertEquals("CN=two", handler.getKeyEntry(second, "333333").getCert().getSubject());
		try {
			// After the change, the old password is refused for deletion too.
			handler.delKeyEntry(second, "222222");
			fail();
		} catch (PNXClientException ex) {
			assertEquals("A00202", ex.getErrorCode());
		}
		assertTrue(handler.delKeyEntry(second, "333333"));
		// Deleting without a password returns true once, and false when the entry is already gone.
		assertTrue(handler.delKeyEntry(first));
		assertFalse(handler.delKeyEntry(first));
		assertTrue(handler.getKeyEntryList().isEmpty());
	}

	@Test
	public void storesKeyWithCertificateAndLoadsP12() throws Exception {
		JKeyPair user = session.generateKeyPair(new Mechanism("RSA"), 1024);
		X509Cert cert = new X509Cert(Certs.issue(session, "CN=imp", cn.com.talvevo.ida.util.pki.Parser.Key2SPKI(user.getPublicKey()),
				"CN=ca", ca.getPrivateKey()));
		File p12 = new File(PNXConfigConstant.CACHEDIR, "imp.p12");
		// Writes a PKCS#12 file under the password "pfx" for import.
		new PKCS12().generatePfxFile(user.getPrivateKey(), cert, "pfx".toCharArray(), p12.getPath());
		KeyEntry entry = FileUtil.loadP12File(new FileInputStream(p12), "pfx".toCharArray());
		// The store password must be set before saveKeyCert, since the entry is read back with
		// "111111".
		handler.setPrivateKeyPassWord("111111");
		handler.saveKeyCert(entry);
		String alias = handler.getKeyEntryList().get(0).getAilas();
		assertArrayEquals(user.getPrivateKey().getKey(), handler.getKeyEntry(alias, "111111").getKey().getKey());
		try {
			// A wrong PKCS#12 password gives A00110.
			FileUtil.loadP12File(new FileInputStream(p12), "bad".toCharArray());
			fail();
		} catch (PNXClientException ex) {
			assertEquals("A00110", ex.getErrorCode());
		}
	}
}
