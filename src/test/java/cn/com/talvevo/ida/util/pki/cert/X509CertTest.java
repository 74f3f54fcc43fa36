/*
 * Checks that X509Cert parses one certificate the same way from raw DER, Base64 text, PEM and a
 * stream, and reads back its fields and extensions. A fixed RSA certificate from Certs supplies
 * known values. A BouncyCastle generator builds a self-signed certificate carrying many standard
 * extensions, the JIT-specific ones and three custom OIDs, and the test reads each one back. The
 * last test checks error codes: 8161 for input that is not a certificate, 8517 when an extension
 * holds the wrong ASN.1 type, and 8516 for a malformed OID.
 */
package cn.com.talvevo.ida.util.pki.cert;

import static org.junit.Assert.*;

import cn.com.talvevo.ida.util.pki.Certs;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

public class X509CertTest {

	/**
	 * Decoded once from the Base64 constant, and every parse form is compared against these bytes.
	 * Touching Certs also runs its static block, which registers the BC provider that the generate
	 * calls below ask for by name.
	 */
	private static final byte[] DER = Base64.decode(Certs.DEMO_CERT);

	@Test
	public void parsesDerBase64PemAndStreamAlike() throws Exception {
		// Breaks the Base64 after 64 characters with CRLF, so the parser must drop the armour
		// lines and the inner line break before decoding.
		String pem = "-----BEGIN CERTIFICATE-----\r\n" + Certs.DEMO_CERT.substring(0, 64) + "\r\n"
				+ Certs.DEMO_CERT.substring(64) + "\r\n-----END CERTIFICATE-----\r\n";
		// Four input forms: raw DER, bare Base64 text, PEM bytes and a PEM stream. Each must
		// re-encode to exactly the original DER.
		X509Cert[] certs = { new X509Cert(DER), new X509Cert(Certs.DEMO_CERT.getBytes()), new X509Cert(pem.getBytes()),
				new X509Cert(new ByteArrayInputStream(pem.getBytes())) };
		for (X509Cert c : certs)
			assertArrayEquals(DER, c.getEncoded());
	}

	@Test
	public void readsFieldsAndExtensionsOfDemoCert() throws Exception {
		X509Cert c = new X509Cert(DER);
		assertEquals(3, c.getVersion());
		assertEquals("C=CN,O=JIT,CN=androidtest0917", c.getSubject());
		assertEquals("C=CN,O=JIT,CN=DemoCA", c.getIssuer());
		assertEquals(new BigInteger("55351ab6d8bc52d3", 16), c.getSerialNumber());
		assertEquals("55351AB6D8BC52D3", c.getStringSerialNumber());
		assertEquals("SHA1withRSAEncryption", c.getSignatureAlgName());
		assertEquals("1.2.840.113549.1.1.5", c.getSignatureAlgOID());
		assertEquals("RSA_Public", c.getPublicKey().getKeyType());
		// 128 bytes is the length of an RSA signature under a 1024-bit modulus.
		assertEquals(128, c.getSignature().length);
		assertEquals(c.getCertStructure().getTBSCertificate().getDEREncoded().length, c.getTBSCertificate().length);
		// checkValidity accepts both bounds. One second past notAfter is the first instant that
		// fails, because certificate times carry whole seconds.
		assertTrue(c.checkValidity(c.getNotBefore()));
		assertTrue(c.checkValidity(c.getNotAfter()));
		assertFalse(c.checkValidity(new Date(c.getNotAfter().getTime() + 1000)));
		// Only the first two bytes of the identifier, in hex, are compared.
		assertEquals("9617", new String(org.bouncycastle.util.encoders.Hex.encode(c.getSubjectKeyIdentifier().getKeyIdentifier())).substring(0, 4));
		assertEquals(20, c.getAuthorityKeyIdentifier().getKeyIdentifier().length);
		assertEquals(0xf0, c.getKeyUsage().getKeyUsage());
		assertEquals("http://127.0.0.1/crl0.crl", c.getCRLDistributionPoints().getDistributionPoints()[0]);
		// The demo certificate has none of these, so each getter returns null rather than
		// throwing. An OID that is not present behaves the same way.
		assertNull(c.getBasicConstraints());
		assertNull(c.getSubjectAltName());
		assertNull(c.getIdentifyCode());
		assertNull(c.getSelfDefExtension("1.2.3.4"));
		assertNull(c.getSubjectUniqueId());
	}

	@Test
	public void readsEachExtensionOfAMadeCert() throws Exception {
		KeyPair kp = Certs.rsaKeyPair();
		X509V3CertificateGenerator gen = Certs.rsaGenerator("CN=sub", "CN=ca", kp);
		// Unique IDs are bit strings packed high bit first. true, false, true and five false give
		// 0xa0, and the subject's lone second bit gives 0x40, as checked below.
		gen.setIssuerUniqueID(new boolean[] { true, false, true, false, false, false, false, false });
		gen.setSubjectUniqueID(new boolean[] { false, true, false, false, false, false, false, false });
		gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
		gen.addExtension(X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
		gen.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "a.example")));
		gen.addExtension(X509Extensions.IssuerAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, "ca@example")));
		gen.addExtension(X509Extensions.CertificatePolicies, false, new DERSequence(new PolicyInformation(new DERObjectIdentifier("1.2.3"))));
		// The anonymous vector subclass adds its two OIDs in an instance initializer. The outer
		// sequence holds that single pair, which is read back as 1.2.3=1.2.4.
		gen.addExtension(X509Extensions.PolicyMappings, false, new DERSequence(new DERSequence(new ASN1EncodableVector() {
			{
				add(new DERObjectIdentifier("1.2.3"));
				add(new DERObjectIdentifier("1.2.4"));
			}
		})));
		// An implicit tag 0 around the integer 2 is reported as the string 0:2.
		gen.addExtension(X509Extensions.PolicyConstraints, false, new DERSequence(new DERTaggedObject(false, 0, new DERInteger(2))));
		gen.addExtension(X509Extensions.NameConstraints, false, new NameConstraints(
				new java.util.Vector(java.util.Collections.singletonList(new GeneralSubtree(new GeneralName(GeneralName.dNSName, "example")))), null));
		gen.addExtension(X509Extensions.AuthorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
				new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1/ocsp")));
		gen.addExtension(X509Extensions.JIT_InsuranceNumber, false, new DERPrintableString("INS1"));
		gen.addExtension(X509Extensions.JIT_ICRegistrationNumber, false, new DERPrintableString("IC1"));
		gen.addExtension(X509Extensions.JIT_OrganizationCode, false, new DERPrintableString("ORG1"));
		gen.addExtension(X509Extensions.JIT_TaxationNumber, false, new DERPrintableString("TAX1"));
		gen.addExtension(X509Extensions.JIT_IdentifyCode, false, new DERSet(new DERPrintableString("ID1")));
		// The three custom OIDs hold a UTF-8 string, a boolean and a sequence. getSelfDefExtension
		// has no type name for the sequence, so it reports User Defined with a hex value.
		gen.addExtension("1.2.3.1", false, new DERUTF8String("自定义"));
		gen.addExtension("1.2.3.2", false, new DERBoolean(true));
		gen.addExtension("1.2.3.3", false, new DERSequence(new DERInteger(5)));
		// Self-signed with the subject key, since only parsing is under test here.
		X509Cert c = new X509Cert(gen.generate(kp.getPrivate(), "BC").getEncoded());

		assertArrayEquals(new byte[] { (byte) 0xa0 }, c.getIssuerUniqueId());
		assertArrayEquals(new byte[] { 0x40 }, c.getSubjectUniqueId());
		assertTrue(c.getBasicConstraints().isCA());
		// This is the standard client-authentication purpose OID, returned in dotted form.
		assertEquals("1.3.6.1.5.5.7.3.2", c.getExtendedKeyUsage().getKeyPurposeIds()[0]);
		assertEquals("a.example", c.getSubjectAltName().getNames()[0]);
		assertEquals("ca@example", c.getIssuerAlternativeNames().getNames()[0]);
		assertEquals("1.2.3", c.getCertificatePolicies().getPolicyIds()[0]);
		assertEquals("1.2.3=1.2.4", c.getPolicyMappings().getMappings()[0]);
		assertEquals("0:2", c.getPolicyConstraints().getConstraints()[0]);
		assertEquals("example", c.getNameConstraints().getPermittedSubtrees()[0]);
		assertEquals("1.3.6.1.5.5.7.48.1=http://127.0.0.1/ocsp", c.getAuthorityInfoAccess().getAccessDescriptions()[0]);
		assertEquals("INS1", c.getInsuranceNumber().getInsuranceNumber());
		assertEquals("IC1", c.getICRegistrationNumber().getICRegistrationNumber());
		assertEquals("ORG1", c.getOrganizationCode().getOrganizationCode());
		assertEquals("TAX1", c.getTaxationNumber().getTaxationNumber());
		assertEquals("ID1", c.getIdentifyCode().getIdentifyCodes()[0]);
		assertEquals("自定义", c.getSelfDefExtension("1.2.3.1").getValue());
		assertEquals("UTF-8 String", c.getSelfDefExtension("1.2.3.1").getType());
		assertEquals("Boolean", c.getSelfDefExtension("1.2.3.2").getType());
		assertEquals("User Defined", c.getSelfDefExtension("1.2.3.3").getType());
		// SEQUENCE { INTEGER 5 } encodes as 30 03 02 01 05: sequence tag, length 3, then integer
		// tag, length 1, value 5.
		assertEquals("3003020105", c.getSelfDefExtension("1.2.3.3").getValue());
	}

	@Test
	public void badInputGives8161AndWrongExtensionTypeItsCode() throws Exception {
		// Plain text, PEM with a too-short body, and raw bytes that are not a certificate must all
		// fail with the same parse code.
		for (byte[] bad : new byte[][] { "short".getBytes(), "-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----".getBytes(),
				new byte[] { 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } }) {
			try {
				new X509Cert(bad);
				fail();
			} catch (PKIException e) {
				assertEquals("8161", e.getErrCode());
			}
		}
		KeyPair kp = Certs.rsaKeyPair();
		X509V3CertificateGenerator gen = Certs.rsaGenerator("CN=sub", "CN=ca", kp);
		// The key-identifier extension holds an INTEGER instead of an octet string. The
		// certificate still parses, and the error appears only when the getter decodes the
		// extension.
		gen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new DERInteger(1));
		X509Cert c = new X509Cert(gen.generate(kp.getPrivate(), "BC").getEncoded());
		try {
			c.getSubjectKeyIdentifier();
			fail();
		} catch (PKIException e) {
			assertEquals("8517", e.getErrCode());
		}
		try {
			// A string that is not a dotted OID gives 8516 rather than null.
			c.getSelfDefExtension("not an oid");
			fail();
		} catch (PKIException e) {
			assertEquals("8516", e.getErrCode());
		}
	}
}
