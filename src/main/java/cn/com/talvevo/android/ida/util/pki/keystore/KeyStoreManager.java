/*
 * Keeps private keys and their certificates in a key store file, loading the whole store from the
 * path, changing it in memory and writing it back on each change. A new key is made in a
 * soft-library session: genP10Request4UpdateWithSoftLib stores it under a self-signed placeholder
 * certificate and returns a certification request. setKeyCertWithSoftLib later finds that entry
 * again by recomputing the alias from the issued certificate's public key, then replaces the
 * placeholder. The key-password switch and password are instance state, so the same settings must
 * be in place when a key is stored and when it is read back.
 */
package cn.com.talvevo.android.ida.util.pki.keystore;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Util;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECPrivateKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Base64;

/**
 * A key store file (BKS by default, through the BC provider). Entries are named by the Base64
 * SHA-1 of their public key; with UserPrivateKeyPassWord each private key is protected by the
 * password last given to setPrivateKeyPassWord, else by the store password.
 */
public class KeyStoreManager {

	/**
	 * Store type passed to KeyStore.getInstance with the BC provider; set it before any call,
	 * since every load builds its store from this value.
	 */
	private String storeType = "BKS";

	/**
	 * Set only by UserPrivateKeyPassWord and never cleared, so once on, every later put and getKey
	 * on this instance uses privateKeyPassWord.
	 */
	private boolean userPrivateKeyPassWord;

	private String privateKeyPassWord;

	public void setStoreType(String storeType) {
		this.storeType = storeType;
	}

	public void UserPrivateKeyPassWord() {
		userPrivateKeyPassWord = true;
	}

	public void setPrivateKeyPassWord(String pwd) {
		privateKeyPassWord = pwd;
	}

	/**
	 * With the switch on and no password set, toCharArray is called on null and throws
	 * NullPointerException.
	 */
	private char[] keyPassword(String storePwd) {
		return (userPrivateKeyPassWord ? privateKeyPassWord : storePwd).toCharArray();
	}

	/**
	 * Initializes the soft library with no config and opens a new session on every call;
	 * initialize registers BouncyCastleProvider when it is absent, which is why load calls this
	 * before KeyStore.getInstance asks for "BC".
	 */
	private Session session() throws PKIException {
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		return JCrypto.getInstance().openSession("JSOFT_LIB");
	}

	/** The store in the file, or an empty one when there is no file. */
	private KeyStore load(String path, String pwd) throws Exception {
		session();
		KeyStore ks = KeyStore.getInstance(storeType, "BC");
		// A missing file gives an empty store, so the first save to a new path creates the file.
		if (new File(path).exists()) {
			FileInputStream in = new FileInputStream(path);
			ks.load(in, pwd.toCharArray());
			in.close();
		} else {
			ks.load(null, null);
		}
		return ks;
	}

	private void save(KeyStore ks, String path, String pwd) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		ks.store(out, pwd.toCharArray());
		out.close();
	}

	/**
	 * The alias is the Base64 of the SHA-1 digest of the public key bytes: 20 digest bytes give a
	 * 28-character alias, and the same key always maps to the same alias.
	 */
	private String alias(JKey pubKey) throws PKIException {
		return new String(Base64.encode(session().digest(new Mechanism("SHA1"), pubKey.getKey())));
	}

	/**
	 * setKeyEntry needs a java.security.cert.Certificate, so the X509Cert is re-encoded and parsed
	 * by the BC factory; an existing entry under the alias is overwritten, key and chain together.
	 */
	private void put(KeyStore ks, String alias, JKey prvKey, X509Cert cert, String pwd) throws Exception {
		PrivateKey key = Parser.convertPrivateKey(prvKey);
		ks.setKeyEntry(alias, key, keyPassword(pwd), new Certificate[] { CertificateFactory.getInstance("X.509", "BC")
				.generateCertificate(new ByteArrayInputStream(cert.getEncoded())) });
	}

	/** A JCA private key as "SM2_Private" (EC keys) or "RSA_Private". */
	private static JKey toJKey(Key key) {
		// EC keys keep only their private value S, made 32 bytes by Util.byteconvert32 to match
		// the SM2_Private form; any other key is taken as its getEncoded bytes.
		if (key instanceof ECPrivateKey)
			return new JKey("SM2_Private", Util.byteconvert32(((ECPrivateKey) key).getS()));
		return new JKey("RSA_Private", key.getEncoded());
	}

	public List<KeyEntry> getKeyEntryList(String path, String pwd) throws Exception {
		KeyStore ks = load(path, pwd);
		List<KeyEntry> list = new ArrayList<KeyEntry>();
		// Only key entries are listed; trusted-certificate entries are skipped.
		for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
			String alias = (String) e.nextElement();
			if (ks.isKeyEntry(alias)) {
				KeyEntry entry = new KeyEntry();
				entry.setAilas(alias);
				entry.setCert(new X509Cert(ks.getCertificate(alias).getEncoded()));
				list.add(entry);
			}
		}
		return list;
	}

	/** A new store holding a fresh key pair; returns the P10 (Base64) for it. */
	public String genP10RequestWithSoftLib(String path, String pwd, String subject, String keyType, int keySize)
			throws Exception {
		// Deleting the file first makes load start from an empty store, so the new key becomes its
		// only entry.
		new File(path).delete();
		return genP10Request4UpdateWithSoftLib(path, pwd, subject, keyType, keySize);
	}

	/**
	 * Adds a fresh key pair to the store, under a self-signed placeholder certificate until
	 * setKeyCertWithSoftLib stores the issued one; returns the P10 (Base64) for it.
	 */
	public String genP10Request4UpdateWithSoftLib(String path, String pwd, String subject, String keyType, int keySize)
			throws Exception {
		KeyStore ks = load(path, pwd);
		Session session = session();
		JKeyPair kp = session.generateKeyPair(new Mechanism(keyType), keySize);
		// Any key type other than "SM2" is signed with SHA1withRSAEncryption, both for the
		// placeholder and for the request.
		boolean sm2 = "SM2".equals(keyType);
		String mech = sm2 ? "SM3withSM2Encryption" : "SHA1withRSAEncryption";
		V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
		AlgorithmIdentifier alg = sm2 ? new AlgorithmIdentifier(PKCSObjectIdentifiers.sm2_with_sm3)
				: new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, new DERNull());
		// The serial is the current time in milliseconds.
		gen.setSerialNumber(new DERInteger(BigInteger.valueOf(System.currentTimeMillis())));
		gen.setSignature(alg);
		gen.setSubject(new X509Name(subject));
		gen.setIssuer(new X509Name(subject));
		gen.setStartDate(new Time(new Date()));
		// Start and end are both the current time; this certificate only fills the entry's chain
		// until setKeyCertWithSoftLib replaces it.
		gen.setEndDate(new Time(new Date()));
		gen.setSubjectPublicKeyInfo(Parser.Key2SPKI(kp.getPublicKey()));
		TBSCertificateStructure tbs = gen.generateTBSCertificate();
		// Builds the Certificate sequence by hand: the TBS part, the same algorithm identifier,
		// then the new private key's signature over the DER-encoded TBS.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbs);
		v.add(alg);
		v.add(new DERBitString(session.sign(new Mechanism(mech), kp.getPrivateKey(), Parser.writeDERObj2Bytes(tbs))));
		put(ks, alias(kp.getPublicKey()), kp.getPrivateKey(), new X509Cert(Parser.writeDERObj2Bytes(new DERSequence(v))), pwd);
		// The store is saved before the request is built, so the new key is kept even if building
		// the request fails.
		save(ks, path, pwd);
		return new String(new PKCS10(session).generateCertificationRequestData_B64(mech, subject, kp.getPublicKey(),
				null, kp.getPrivateKey()));
	}

	/** Puts the issued certificate in place of its key's placeholder. */
	public void setKeyCertWithSoftLib(String path, String pwd, X509Cert cert) throws Exception {
		KeyStore ks = load(path, pwd);
		String alias = alias(cert.getPublicKey());
		// An absent alias makes getKey return null and raises 8193; a wrong key password makes
		// getKey throw instead.
		Key key = ks.getKey(alias, keyPassword(pwd));
		if (key == null)
			throw new PKIException("8193", "密钥库中没有该证书的密钥");
		// The private key is read back, turned into a JKey and stored again with the issued
		// certificate, because setKeyEntry replaces key and chain together.
		put(ks, alias, toJKey(key), cert, pwd);
		save(ks, path, pwd);
	}

	public void addKeyCertWithPfx(String path, String pwd, JKey prvKey, X509Cert[] certs) throws Exception {
		KeyStore ks = load(path, pwd);
		// Only the first certificate is stored, and its public key gives the alias; the rest of
		// the array is not used.
		put(ks, alias(certs[0].getPublicKey()), prvKey, certs[0], pwd);
		save(ks, path, pwd);
	}

	public boolean delAlias(String path, String pwd, String alias) throws Exception {
		KeyStore ks = load(path, pwd);
		// Returns false without writing the file when the alias is absent.
		if (!ks.containsAlias(alias))
			return false;
		ks.deleteEntry(alias);
		save(ks, path, pwd);
		return true;
	}

	public X509Cert getCertEntry(String path, String pwd, String alias) throws Exception {
		// An unknown alias makes getCertificate return null, so getEncoded throws
		// NullPointerException.
		return new X509Cert(load(path, pwd).getCertificate(alias).getEncoded());
	}

	/** The private key; a wrong key password fails. */
	public JKey getJKey(String path, String pwd, String alias) throws Exception {
		// An unknown alias gives null from getKey, and toJKey then throws on key.getEncoded.
		return toJKey(load(path, pwd).getKey(alias, keyPassword(pwd)));
	}
}
