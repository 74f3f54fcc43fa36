/*
 * Declares what a crypto library session offers: digests, MACs, signatures, encryption, key
 * generation and certificate objects, on byte arrays or streams. JCrypto.openSession hands back a
 * new implementation with its library's config already set through setCfgTag. Streamed encryption
 * is split into Init, Update and Final steps, with the JHandle from Init carrying the state
 * between them.
 */
package cn.com.talvevo.ida.util.pki.cipher;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.PKIToolConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The operations of a crypto library, opened by JCrypto.openSession.
 */
public interface Session {

	/**
	 * The mechanism names a digest such as "SHA1" or "SM3"; KeyStoreManager uses SHA1 here to
	 * build its aliases.
	 */
	byte[] digest(Mechanism mechanism, byte[] sourceData) throws PKIException;

	byte[] mac(Mechanism mechanism, JKey key, byte[] sourceData) throws PKIException;

	boolean verifyMac(Mechanism mechanism, JKey key, byte[] sourceData, byte[] macData) throws PKIException;

	/**
	 * The mechanism is a signature name, e.g. SM3withSM2Encryption or SHA1withRSAEncryption as
	 * KeyStoreManager uses for placeholders and requests.
	 */
	byte[] sign(Mechanism mechanism, JKey prvKey, byte[] sourceData) throws PKIException;

	boolean verifySign(Mechanism mechanism, JKey pubKey, byte[] sourceData, byte[] signData) throws PKIException;

	byte[] encrypt(Mechanism mechanism, JKey enKey, byte[] sourceData) throws PKIException;

	byte[] decrypt(Mechanism mechanism, JKey deKey, byte[] encryptedData) throws PKIException;

	JKey generateKey(Mechanism mechanism, int keyLength) throws PKIException;

	/**
	 * The mechanism names the key type, one of those Mechanism.isKeyPairGenerable accepts.
	 */
	JKeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException;

	boolean DestroyKeyPair(Mechanism mechanism) throws PKIException;

	JKey generatePBEKey(Mechanism mechanism, char[] password) throws PKIException;

	byte[] generateRandom(Mechanism mechanism, int length) throws PKIException;

	byte[] digest(Mechanism mechanism, InputStream sourceData) throws PKIException;

	byte[] mac(Mechanism mechanism, JKey key, InputStream sourceData) throws PKIException;

	boolean verifyMac(Mechanism mechanism, JKey key, InputStream sourceData, byte[] macData) throws PKIException;

	byte[] sign(Mechanism mechanism, JKey prvKey, InputStream sourceData) throws PKIException;

	boolean verifySign(Mechanism mechanism, JKey pubKey, InputStream sourceData, byte[] signData) throws PKIException;

	byte[] encrypt(Mechanism mechanism, JKey enKey, InputStream sourceData) throws PKIException;

	byte[] decrypt(Mechanism mechanism, JKey deKey, InputStream encryptedData) throws PKIException;

	long encrypt(Mechanism mechanism, JKey enKey, InputStream sourceData, OutputStream out) throws PKIException;

	long decrypt(Mechanism mechanism, JKey deKey, InputStream encryptedData, OutputStream out) throws PKIException;

	byte[] decryptFinal(JHandle handle, Mechanism mechanism, byte[] sourceData) throws PKIException;

	/**
	 * The returned handle must be passed to every decryptUpdate and to decryptFinal, with the same
	 * mechanism, in that order.
	 */
	JHandle decryptInit(Mechanism mechanism, JKey deKey) throws PKIException;

	byte[] decryptUpdate(JHandle handle, Mechanism mechanism, byte[] sourceData) throws PKIException;

	byte[] encryptFinal(JHandle handle, Mechanism mechanism, byte[] sourceData) throws PKIException;

	/**
	 * Same order as decryption: Init first, then Update calls, then Final with the handle from
	 * Init.
	 */
	JHandle encryptInit(Mechanism mechanism, JKey enKey) throws PKIException;

	byte[] encryptUpdate(JHandle handle, Mechanism mechanism, byte[] sourceData) throws PKIException;

	boolean updateKeyPair(Mechanism mechanism, JKey pubKey, JKey prvKey, int hardPos) throws PKIException;

	String getCfgTagName() throws PKIException;

	/**
	 * JCrypto calls this once on each new session before returning it.
	 */
	void setCfgTag(PKIToolConfig cfg) throws PKIException;

	PKIToolConfig getCfgTag() throws PKIException;

	boolean createCertObject(byte[] dn, byte[] certData, byte[] keyId) throws PKIException;

	boolean destroyCertObject(byte[] dn, byte[] keyId) throws PKIException;

	byte[] getCertObject(byte[] keyId) throws PKIException;

	List WrapKeyEnc(JKey pubKey, JKey sysKey, Mechanism pubEncMech, Mechanism sysEncMech, byte[] data) throws PKIException;

	byte[] WrapPriKey(JKey pubKey, JKey sysKey, Mechanism pubEncMech, Mechanism sysEncMech, JKey priKey) throws PKIException;
}
