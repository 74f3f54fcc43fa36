package cn.com.talvevo.ida.util.pki;

import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Session;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Certificates for tests, made with the served library (RSA) or signed through a session (SM2).
 */
public class Certs {

	/** The signer certificate inside PKCS7KeySignerTest's first literal (RSA, issued by DemoCA). */
	public static final String DEMO_CERT = "MIICWTCCAcKgAwIBAgIIVTUatti8UtMwDQYJKoZIhvcNAQEFBQAwLDELMAkGA1UEBhMCQ04xDDAKBgNVBAoMA0pJVDEPMA0GA1UEAwwGRGVtb0NBMB4XDTE0MDkxNzAyMzEyN1oXDTE1MDkxNzAyMzEyN1owNTELMAkGA1UEBhMCQ04xDDAKBgNVBAoMA0pJVDEYMBYGA1UEAwwPYW5kcm9pZHRlc3QwOTE3MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCnSWlpghPOC6NKoNcFg5LYCssMG4nv6rvsdQon67BBmpOY8q0086rCvvrqXF0l6vK2QR+ixGWU/iC8KTMksMFzoSybp1gOiS8oJUBDDn4+CQs+7ZIzCq53QnOE+8RHJYm7D/Tc1tRn/sU6z0dPXHZRnaPxPFy/f6NMBgX5YIJ9vQIDAQABo3sweTAfBgNVHSMEGDAWgBSalCQrX2FuO2KhsTfNQqSxr2HdQTAdBgNVHQ4EFgQUlhdN/U/sSEcX3yOCjbXf76ZhtLYwCwYDVR0PBAQDAgTwMCoGA1UdHwQjMCEwH6AdoBuGGWh0dHA6Ly8xMjcuMC4wLjEvY3JsMC5jcmwwDQYJKoZIhvcNAQEFBQADgYEAapH6pGbWm0O1PcgBQlt5idVcW3/FLWxCyo/TPdD22uQUKGzuaXkjVHSCZDaa1U2BA/aqq6zltQiDY32FRf4ZP0iNZmkg+BC9C5n4kPe1boTFeTcehRonm2S69q/akpB7YKMuwWuZCV25aI5Vwj3PfCODg25RCFc9A8R8558LOjs=";

	static {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	public static KeyPair rsaKeyPair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	/** A certificate generator with subject, issuer, a day either side of now and serial 2587. */
	public static X509V3CertificateGenerator rsaGenerator(String subject, String issuer, KeyPair subjectKeys) {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(2587));
		gen.setSubjectDN(new X509Name(subject));
		gen.setIssuerDN(new X509Name(issuer));
		gen.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(subjectKeys.getPublic());
		gen.setSignatureAlgorithm("SHA1withRSA");
		return gen;
	}

	/** An SM2 certificate for the key pair, signed sm2-with-sm3 by the issuer key through the session. */
	public static byte[] sm2Cert(Session session, String subject, JKeyPair keys, String issuer, JKeyPair issuerKeys)
			throws Exception {
		return issue(session, subject, Parser.Key2SPKI(keys.getPublicKey()), issuer, issuerKeys.getPrivateKey());
	}

	/** A certificate for the key, signed through the session by an SM2 (sm2-with-sm3) or RSA (SHA1) issuer key. */
	public static byte[] issue(Session session, String subject, SubjectPublicKeyInfo spki, String issuer, JKey issuerKey)
			throws Exception {
		return gateway.Gateway.issue(session, subject, spki, issuer, issuerKey, java.math.BigInteger.valueOf(7));
	}

	/** A certs-only PKCS#7 of the certificates, Base64. */
	public static byte[] p7b(byte[]... certs) throws Exception {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (byte[] c : certs)
			v.add(ASN1Object.fromByteArray(c));
		SignedData sd = new SignedData(new DERInteger(1), new DERSet(), new ContentInfo(PKCSObjectIdentifiers.data, null),
				new DERSet(v), null, new DERSet());
		return Base64.encode(Parser.writeDERObj2Bytes(new ContentInfo(PKCSObjectIdentifiers.signedData, sd)));
	}
}
