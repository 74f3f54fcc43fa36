/*
 * Reads and writes PKCS#12 files holding one private key and its certificate. load only buffers
 * the raw bytes; decrypt then checks the HMAC-SHA1 over the authenticated safe with the password,
 * walks every bag, and fills the two fields the getters return. generatePfxFile goes the other
 * way: it encodes the key as PrivateKeyInfo, encrypts it with three-key Triple DES, puts key and
 * certificate bags in one plain data safe and adds the MAC. Key encryption and MAC both derive
 * their keys through the same PKCS#12 SHA-1 generator.
 */
package cn.com.talvevo.android.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.MacData;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.sec.ECPrivateKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;

/**
 * PKCS#12 files holding one private key, RSA or SM2 (an EC key on the SM2 curve), with its
 * certificate: the key shrouded with pbeWithSHAAnd3-KeyTripleDES-CBC, an HMAC-SHA1 over the whole.
 */
public class PKCS12 {

	/**
	 * Iteration count for both the key encryption and the MAC of written files; files being read
	 * use the counts they carry.
	 */
	private static final int ITERATIONS = 2048;

	/**
	 * Raw file bytes; load must fill this before decrypt is called.
	 */
	private byte[] data;

	private X509Cert certificate;

	private JKey privateKey;

	public void load(InputStream in) throws PKIException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads until read returns zero or -1, then closes the caller's stream here, so the
			// stream cannot be reused afterwards.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			data = out.toByteArray();
		} catch (Exception e) {
			throw new PKIException("8190", "读取PKCS12失败", e);
		}
	}

	/**
	 * PKCS#12 key derivation over SHA-1; PKCS12PasswordToBytes turns the password into big-endian
	 * UTF-16 bytes with a two-byte zero terminator.
	 */
	private static PKCS12ParametersGenerator generator(char[] password, byte[] salt, int iterations) {
		PKCS12ParametersGenerator gen = new PKCS12ParametersGenerator(new SHA1Digest());
		gen.init(PBEParametersGenerator.PKCS12PasswordToBytes(password), salt, iterations);
		return gen;
	}

	/**
	 * Derives a 160-bit MAC key from password and salt, giving a 20-byte HMAC-SHA1 of the content.
	 */
	private static byte[] mac(char[] password, byte[] salt, int iterations, byte[] content) {
		HMac mac = new HMac(new SHA1Digest());
		mac.init(generator(password, salt, iterations).generateDerivedMacParameters(160));
		mac.update(content, 0, content.length);
		byte[] out = new byte[20];
		mac.doFinal(out, 0);
		return out;
	}

	/**
	 * Derives a 192-bit key and a 64-bit IV; CBC mode with PKCS#7 padding. When decrypting,
	 * getOutputSize counts the padding that doFinal strips, so the result is trimmed to the bytes
	 * produced, e.g. 48 encrypted bytes may yield 41.
	 */
	private static byte[] cipher(boolean encrypt, char[] password, byte[] salt, int iterations, byte[] in) throws Exception {
		BufferedBlockCipher c = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()));
		c.init(encrypt, generator(password, salt, iterations).generateDerivedParameters(192, 64));
		byte[] out = new byte[c.getOutputSize(in.length)];
		int n = c.processBytes(in, 0, in.length, out, 0);
		n += c.doFinal(out, n);
		byte[] res = new byte[n];
		System.arraycopy(out, 0, res, 0, n);
		return res;
	}

	/** Opens the loaded file; a wrong password fails. */
	public void decrypt(char[] password) throws PKIException {
		try {
			// The structure is parsed afresh from data on every call.
			Pfx pfx = new Pfx((ASN1Sequence) ASN1Object.fromByteArray(data));
			byte[] content = ((ASN1OctetString) pfx.getAuthSafe().getContent()).getOctets();
			MacData md = pfx.getMacData();
			// The MAC is checked before anything is decrypted, so a wrong password fails here with
			// 8191.
			if (!MessageDigest.isEqual(md.getMac().getDigest(),
					mac(password, md.getSalt(), md.getIterationCount().intValue(), content)))
				throw new PKIException("8191", "PKCS12口令错误");
			// Each safe's content is taken as an octet string holding a sequence of SafeBags, the
			// data form this class writes; other content types fail the cast and end as 8191.
			ContentInfo[] safes = new AuthenticatedSafe((ASN1Sequence) ASN1Object.fromByteArray(content)).getContentInfo();
			for (ContentInfo ci : safes) {
				ASN1Sequence bags = (ASN1Sequence) ASN1Object.fromByteArray(((ASN1OctetString) ci.getContent()).getOctets());
				for (int i = 0; i < bags.size(); i++) {
					SafeBag bag = new SafeBag((ASN1Sequence) bags.getObjectAt(i));
					// A later bag of the same kind overwrites an earlier one, so with several, the
					// last certificate and the last key are kept.
					if (bag.getBagId().equals(PKCSObjectIdentifiers.certBag)) {
						CertBag cb = new CertBag((ASN1Sequence) bag.getBagValue());
						certificate = new X509Cert(((ASN1OctetString) cb.getCertValue()).getOctets());
					} else if (bag.getBagId().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag)) {
						EncryptedPrivateKeyInfo ek = new EncryptedPrivateKeyInfo((ASN1Sequence) bag.getBagValue());
						// The PBE parameters carry the salt (read through getIV) and the iteration
						// count from which the decryption key is derived.
						PKCS12PBEParams p = new PKCS12PBEParams((ASN1Sequence) ek.getEncryptionAlgorithm().getParameters());
						PrivateKeyInfo pki = new PrivateKeyInfo((ASN1Sequence) ASN1Object.fromByteArray(
								cipher(false, password, p.getIV(), p.getIterations().intValue(), ek.getEncryptedData())));
						// An EC key becomes SM2_Private holding its private value made 32 bytes;
						// any other key stays as the whole PrivateKeyInfo DER, the PKCS#8 form
						// Parser.convertPrivateKey decodes for RSA.
						privateKey = pki.getAlgorithmId().getObjectId().equals(X9ObjectIdentifiers.id_ecPublicKey)
								? new JKey("SM2_Private", Util.byteconvert32(new ECPrivateKeyStructure(
										(ASN1Sequence) pki.getPrivateKey()).getKey()))
								: new JKey("RSA_Private", Parser.writeDERObj2Bytes(pki));
					}
				}
			}
			if (certificate == null || privateKey == null)
				throw new PKIException("8191", "PKCS12中没有证书或私钥");
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("8191", "解密PKCS12失败", e);
		}
	}

	public X509Cert getCertificate() {
		return certificate;
	}

	public JKey getPrivateKey() {
		return privateKey;
	}

	public void generatePfxFile(JKey prvKey, X509Cert cert, char[] password, String fileName) throws PKIException {
		try {
			SecureRandom random = new SecureRandom();
			byte[] salt = new byte[8];
			random.nextBytes(salt);
			// SM2 keys are wrapped as PrivateKeyInfo with id_ecPublicKey and the SM2 curve as
			// parameter, the form decrypt recognises; other keys must already hold PKCS#8 DER.
			DERObject keyInfo = prvKey.getKeyType().equals("SM2_Private")
					? new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, Parser.SM2_CURVE),
							new ECPrivateKeyStructure(Util.hardKey2SoftPrivKey(prvKey)).toASN1Object()).toASN1Object()
					: ASN1Object.fromByteArray(prvKey.getKey());
			EncryptedPrivateKeyInfo ek = new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(
					PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC, new PKCS12PBEParams(salt, ITERATIONS)),
					cipher(true, password, salt, ITERATIONS, Parser.writeDERObj2Bytes(keyInfo)));
			// localKeyId is the SHA-1 of the certificate's public key bytes, set on both bags so a
			// reader can pair key and certificate.
			DERSet attrs = new DERSet(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId,
					new DERSet(new DEROctetString(MessageDigest.getInstance("SHA1").digest(cert.getPublicKey().getKey())))));
			DERSequence bags = new DERSequence(new SafeBag[] {
					new SafeBag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, ek.toASN1Object(), attrs),
					new SafeBag(PKCSObjectIdentifiers.certBag, new CertBag(PKCSObjectIdentifiers.x509Certificate,
							new DEROctetString(cert.getEncoded())).toASN1Object(), attrs) });
			// A single unencrypted data safe holds both bags; only the key inside it is encrypted.
			ContentInfo safe = new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(Parser.writeDERObj2Bytes(bags)));
			byte[] content = Parser.writeDERObj2Bytes(new AuthenticatedSafe(new ContentInfo[] { safe }));
			// The bags were already DER-encoded into content above, so reusing the array for a
			// fresh salt changes only the MAC's salt.
			random.nextBytes(salt);
			MacData md = new MacData(new DigestInfo(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, new DERNull()), mac(password, salt,
					ITERATIONS, content)), salt, ITERATIONS);
			Pfx pfx = new Pfx(new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(content)), md);
			// An existing file at fileName is overwritten; any failure, writing included, becomes
			// 8192.
			FileOutputStream out = new FileOutputStream(fileName);
			out.write(Parser.writeDERObj2Bytes(pfx));
			out.close();
		} catch (Exception e) {
			throw new PKIException("8192", "生成PKCS12文件失败", e);
		}
	}
}
