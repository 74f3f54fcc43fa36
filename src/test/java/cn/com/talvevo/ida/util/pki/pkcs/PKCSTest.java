/*
 * Tests PKCS#10 requests, certs-only PKCS#7 bundles, PKCS#12 files and PKCS#7 signed data, for
 * both RSA and SM2 keys made by the software library session. Certificates come from Certs.issue
 * and Certs.sm2Cert. RSA signatures are cross-checked with the JDK's SunRsaSign provider, while
 * SM2 ones are checked back through the session. The signedData helper unwraps a ContentInfo after
 * checking its content-type OID.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import static org.junit.Assert.*;

import cn.com.talvevo.android.ida.util.pki.pkcs.PKCS12;
import cn.com.talvevo.ida.util.pki.Certs;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;

import java.io.File;
import java.io.FileInputStream;
import java.security.Signature;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Before;
import org.junit.Test;

public class PKCSTest {

	private Session session;

	@Before
	public void open() throws Exception {
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		session = JCrypto.getInstance().openSession("JSOFT_LIB");
	}

	@Test
	public void p10CarriesItsKeyForRsaAndSm2() throws Exception {
		for (String[] t : new String[][] { { "RSA", "SHA1withRSAEncryption" }, { "SM2", "SM3withSM2Encryption" } }) {
			JKeyPair kp = session.generateKeyPair(new Mechanism(t[0]), 1024);
			// The request comes out as Base64. load must accept it both as is and decoded to DER,
			// and yield the same public key bytes each time.
			byte[] p10 = new PKCS10(session).generateCertificationRequestData_B64(t[1], "CN=test,C=CN", kp.getPublicKey(), null,
					kp.getPrivateKey());
			PKCS10 parsed = new PKCS10(session);
			parsed.load(p10);
			assertArrayEquals(kp.getPublicKey().getKey(), parsed.getPubKey().getKey());
			parsed.load(Base64.decode(p10));
			assertArrayEquals(kp.getPublicKey().getKey(), parsed.getPubKey().getKey());
		}
	}

	@Test
	public void p7bAndPkcs12RoundTripForRsaAndSm2() throws Exception {
		for (String type : new String[] { "RSA", "SM2" }) {
			JKeyPair ca = session.generateKeyPair(new Mechanism(type), 1024);
			JKeyPair user = session.generateKeyPair(new Mechanism(type), 1024);
			// The CA certificate is self-signed: subject and issuer are both CN=ca, and it is
			// signed by the CA's own key.
			byte[] caCert = Certs.issue(session, "CN=ca", Parser.Key2SPKI(ca.getPublicKey()), "CN=ca", ca.getPrivateKey());
			byte[] userCert = Certs.issue(session, "CN=user", Parser.Key2SPKI(user.getPublicKey()), "CN=ca", ca.getPrivateKey());
			X509Cert[] certs = new P7B().parseP7b(Certs.p7b(userCert, caCert));
			assertEquals(2, certs.length);
			// The test does not rely on the order of the parsed certificates; it picks the user
			// one by subject.
			X509Cert issued = certs[0].getSubject().equals("CN=user") ? certs[0] : certs[1];
			assertArrayEquals(userCert, issued.getEncoded());
			assertArrayEquals(caCert, new P7B().parseP7b(Base64.decode(Certs.p7b(caCert)))[0].getEncoded());

			// The temporary file is removed when the JVM exits.
			File f = File.createTempFile("key", ".p12");
			f.deleteOnExit();
			new PKCS12().generatePfxFile(user.getPrivateKey(), issued, "111111".toCharArray(), f.getPath());
			PKCS12 p12 = new PKCS12();
			p12.load(new FileInputStream(f));
			p12.decrypt("111111".toCharArray());
			assertArrayEquals(userCert, p12.getCertificate().getEncoded());
			assertArrayEquals(user.getPrivateKey().getKey(), p12.getPrivateKey().getKey());
			try {
				// A second decrypt on the same object, with the wrong password, must give 8191.
				p12.decrypt("222222".toCharArray());
				fail();
			} catch (PKIException e) {
				assertEquals("8191", e.getErrCode());
			}
		}
	}

	/**
	 * Parses the outer ContentInfo, checks that its content-type OID equals type, and returns the
	 * inner SignedData.
	 */
	private static SignedData signedData(byte[] p7, String type) throws Exception {
		ContentInfo ci = ContentInfo.getInstance(ASN1Object.fromByteArray(p7));
		assertEquals(type, ci.getContentType().getId());
		return SignedData.getInstance(ci.getContent());
	}

	@Test
	public void rsaSignedDataVerifiesWithJcaAttachedAndDetached() throws Exception {
		JKeyPair user = session.generateKeyPair(new Mechanism("RSA"), 1024);
		X509Cert cert = new X509Cert(Certs.issue(session, "CN=u", Parser.Key2SPKI(user.getPublicKey()), "CN=u", user.getPrivateKey()));
		for (String alg : new String[] { "SHA1", "SHA256" }) {
			P7Param param = new P7Param();
			param.SetSignParam(user.getPrivateKey(), new Mechanism(alg + "withRSAEncryption"), new X509Cert[] { cert }, null, null, null);
			for (boolean attach : new boolean[] { true, false }) {
				// Attached output keeps the content inside the SignedData. Detached output leaves
				// it null, as the next assertion checks.
				SignedData sd = signedData(new PKCS7(session).genP7_Sign("dd".getBytes(), new P7Param[] { param }, attach),
						"1.2.840.113549.1.7.2");
				assertEquals(attach, sd.getContentInfo().getContent() != null);
				SignerInfo si = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
				// Verifying over the raw content with SunRsaSign passes only if the signer info's
				// signature covers the content bytes directly.
				Signature v = Signature.getInstance(alg + "withRSA", "SunRsaSign");
				v.initVerify(Parser.convertPublicKey(cert.getPublicKey()));
				v.update("dd".getBytes());
				assertTrue(v.verify(si.getEncryptedDigest().getOctets()));
				// The signer is named by issuer and serial, and the serial must match the signing
				// certificate.
				assertEquals(cert.getSerialNumber(), si.getIssuerAndSerialNumber().getCertificateSerialNumber().getValue());
			}
		}
	}

	@Test
	public void sm2SignedDataUsesGmIdentifiers() throws Exception {
		JKeyPair user = session.generateKeyPair(new Mechanism("SM2"), 256);
		X509Cert cert = new X509Cert(Certs.sm2Cert(session, "CN=u", user, "CN=u", user));
		P7Param param = new P7Param();
		param.SetSignParam(user.getPrivateKey(), new Mechanism("SM3withSM2Encryption"), new X509Cert[] { cert }, null, null, null);
		PKCS7 p7 = new PKCS7(session);
		// Switches the output to the 1.2.156.10197 identifiers expected below, for the SignedData
		// type, the data type and the SM3 digest.
		p7.setIsSMP7(true);
		SignedData sd = signedData(p7.genP7_Sign("dd".getBytes(), new P7Param[] { param }, true), "1.2.156.10197.6.1.4.2.2");
		assertEquals("1.2.156.10197.6.1.4.2.1", sd.getContentInfo().getContentType().getId());
		assertArrayEquals("dd".getBytes(), ASN1OctetString.getInstance(sd.getContentInfo().getContent()).getOctets());
		SignerInfo si = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
		assertEquals("1.2.156.10197.1.401", si.getDigestAlgorithm().getObjectId().getId());
		// The session checks the stored SM2 signature over the raw content with the certificate's
		// public key.
		assertTrue(session.verifySign(new Mechanism("SM3withSM2Encryption"), cert.getPublicKey(), "dd".getBytes(),
				si.getEncryptedDigest().getOctets()));
	}
}
