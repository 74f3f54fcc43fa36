/*
 * Exercises the software crypto library through a Session: SM3, SM4, SM2, RSA, DESede, AES, PBE,
 * HMAC, random bytes, key wrapping and certificate verification. Before each test, JCrypto
 * initializes the JSOFT_LIB library and opens a fresh session. Most cases check a round trip, or
 * compare against a fixed vector or the JDK's own providers. Array, stream and split-stream inputs
 * are mixed, so the stream paths must give the same results as the array ones. Expected failures
 * are checked by PKIException error code through assertCode.
 */
package cn.com.talvevo.ida.util.pki.cipher.lib;

import static org.junit.Assert.*;

import cn.com.talvevo.ida.util.pki.Certs;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JHandle;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;
import cn.com.talvevo.ida.util.pki.cipher.param.PBEParam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.Signature;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;

public class JSoftLibTest {

	/**
	 * getBytes uses the platform charset. In UTF-8 this is 4 + 4×3 + 5 = 21 bytes, which padded
	 * SM4 rounds up to the 32 asserted below.
	 */
	private static final byte[] DATA = "Demo公司测试 data".getBytes();

	private Session session;

	/**
	 * Runs before every test, so each test works on its own session. initialize is called again
	 * each time with the same library name.
	 */
	@Before
	public void open() throws Exception {
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		session = JCrypto.getInstance().openSession("JSOFT_LIB");
	}

	/**
	 * Lets lambdas that throw checked exceptions be passed to assertCode.
	 */
	private interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only when the call throws PKIException with exactly this code. Any other exception
	 * escapes and fails the test.
	 */
	private static void assertCode(String code, Call c) throws Exception {
		try {
			c.run();
			fail("no " + code);
		} catch (PKIException e) {
			assertEquals(code, e.getErrCode());
		}
	}

	@Test
	public void sm3AndSm4MatchStandardVectors() throws Exception {
		// The expected value is the fixed SM3 hash of abc, checked for both the array and the
		// stream form.
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				new String(Hex.encode(session.digest(new Mechanism("SM3"), "abc".getBytes()))));
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				new String(Hex.encode(session.digest(new Mechanism("SM3"), new ByteArrayInputStream("abc".getBytes())))));
		// Key and plaintext are the same 16 bytes. Padding is off, so one block in gives exactly
		// one block out, which must equal the expected ciphertext.
		byte[] k = Hex.decode("0123456789abcdeffedcba9876543210");
		Mechanism ecb = new Mechanism("SM4_ECB");
		ecb.setPad(false);
		assertEquals("681edf34d206965e86b3e94f536e4246", new String(Hex.encode(session.encrypt(ecb, new JKey("SM4", k), k))));
		assertArrayEquals(k, session.decrypt(ecb, new JKey("SM4", k), Hex.decode("681edf34d206965e86b3e94f536e4246")));
	}

	@Test
	public void sm4CbcPaddedRoundTripsInArrayAndStreamForms() throws Exception {
		// 128 bits gives a 16-byte key.
		JKey key = session.generateKey(new Mechanism("SM4"), 128);
		assertEquals(16, key.getKey().length);
		// Zero 16-byte IV. The same Mechanism object is reused for encrypt and decrypt, so both
		// sides use the same IV.
		Mechanism cbc = new Mechanism("SM4_CBC", new CBCParam(new byte[16]));
		byte[] enc = session.encrypt(cbc, key, DATA);
		assertEquals(32, enc.length);
		assertArrayEquals(DATA, session.decrypt(cbc, key, enc));
		// streamedRoundTrip encrypts with the public key and decrypts with the private key, so the
		// one symmetric key fills both slots.
		assertArrayEquals(KB, streamedRoundTrip(cbc, new JKeyPair(key, key)));
		// inPieces makes a read stop at the halfway point, so the stream forms must keep reading
		// instead of trusting a single read.
		byte[] whole = session.encrypt(cbc, key, inPieces(KB));
		assertArrayEquals(KB, session.decrypt(cbc, key, inPieces(whole)));
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		session.decrypt(cbc, key, new ByteArrayInputStream(whole), back);
		assertArrayEquals(KB, back.toByteArray());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		session.encrypt(cbc, key, inPieces(KB), out);
		assertArrayEquals(KB, session.decrypt(cbc, key, out.toByteArray()));
	}

	/** The bytes as a stream that has only its first half available at once. */
	private static java.io.InputStream inPieces(byte[] b) {
		// For 3000 bytes this gives two streams of 1500. SequenceInputStream drains the first
		// before moving on, so no single read crosses the middle.
		int half = b.length / 2;
		return new java.io.SequenceInputStream(new ByteArrayInputStream(b, 0, half),
				new ByteArrayInputStream(b, half, b.length - half));
	}

	/**
	 * 3000 bytes is 187 blocks of 16 plus 8 bytes, so the last block is partial and padding
	 * matters.
	 */
	private static final byte[] KB = new byte[3000];

	static {
		// Seed 1 fills the same bytes on every run.
		new java.util.Random(1).nextBytes(KB);
	}

	/** Streamed encrypt, then streamed decrypt, of KB. */
	private byte[] streamedRoundTrip(Mechanism m, JKeyPair kp) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		session.encrypt(m, kp.getPublicKey(), new ByteArrayInputStream(KB), out);
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		session.decrypt(m, kp.getPrivateKey(), new ByteArrayInputStream(out.toByteArray()), back);
		return back.toByteArray();
	}

	@Test
	public void sm2SignVerifyAndTamper() throws Exception {
		JKeyPair kp = session.generateKeyPair(new Mechanism("SM2"), 256);
		// A 256-bit SM2 public key comes back as 64 bytes, two 32-byte coordinates.
		assertEquals(64, kp.getPublicKey().getKey().length);
		Mechanism m = new Mechanism("SM3withSM2Encryption");
		byte[] sig = session.sign(m, kp.getPrivateKey(), DATA);
		assertTrue(session.verifySign(m, kp.getPublicKey(), DATA, sig));
		assertFalse(session.verifySign(m, kp.getPublicKey(), "other".getBytes(), sig));
		// The streamed signing form carries the public key in the mechanism. Its signature still
		// verifies under the plain mechanism, so both forms must sign the same way.
		Mechanism streamed = new Mechanism("SM3withSM2Encryption", kp.getPublicKey());
		byte[] sig2 = session.sign(streamed, kp.getPrivateKey(), new ByteArrayInputStream(DATA));
		assertTrue(session.verifySign(m, kp.getPublicKey(), DATA, sig2));
		assertTrue(session.verifySign(m, kp.getPublicKey(), new ByteArrayInputStream(DATA), sig));
		assertFalse(session.verifySign(m, kp.getPublicKey(), new ByteArrayInputStream("other".getBytes()), sig));
	}

	@Test
	public void sm2EncryptDecryptAndTamper() throws Exception {
		JKeyPair kp = session.generateKeyPair(new Mechanism("SM2"), 256);
		Mechanism m = new Mechanism("SM2_RAW");
		byte[] enc = session.encrypt(m, kp.getPublicKey(), DATA);
		assertArrayEquals(DATA, session.decrypt(m, kp.getPrivateKey(), enc));
		assertArrayEquals(KB, streamedRoundTrip(m, kp));
		// Flipping the low bit of the last ciphertext byte makes decryption fail with 8120. The
		// test expects the same code when encrypting under a private key.
		enc[enc.length - 1] ^= 1;
		assertCode("8120", () -> session.decrypt(m, kp.getPrivateKey(), enc));
		assertCode("8120", () -> session.encrypt(m, kp.getPrivateKey(), DATA));
	}

	@Test
	public void rsaSignaturesAgreeWithJca() throws Exception {
		JKeyPair kp = session.generateKeyPair(new Mechanism("RSA"), 1024);
		// Only the public key is converted to a JCA key; the null private half is never used.
		KeyPair jca = new KeyPair(cn.com.talvevo.ida.util.pki.Parser.convertPublicKey(kp.getPublicKey()), null);
		for (String[] alg : new String[][] { { "SHA1withRSAEncryption", "SHA1withRSA" }, { "SHA256withRSAEncryption", "SHA256withRSA" } }) {
			byte[] sig = session.sign(new Mechanism(alg[0]), kp.getPrivateKey(), DATA);
			// SunRsaSign checks the signature independently of the library under test.
			Signature v = Signature.getInstance(alg[1], "SunRsaSign");
			v.initVerify(jca.getPublic());
			v.update(DATA);
			assertTrue(v.verify(sig));
			assertTrue(session.verifySign(new Mechanism(alg[0]), kp.getPublicKey(), new ByteArrayInputStream(DATA), sig));
		}
		// The raw PKCS#1 mechanism serves as a sign/verify pair here. Below, it also encrypts data
		// that SunJCE must decrypt with the 3072-bit private key.
		Mechanism raw = new Mechanism("RSA/ECB/PKCS1PADDING");
		byte[] sig = session.sign(raw, kp.getPrivateKey(), DATA);
		assertTrue(session.verifySign(raw, kp.getPublicKey(), DATA, sig));
		assertFalse(session.verifySign(raw, kp.getPublicKey(), "x".getBytes(), sig));
		JKeyPair big = session.generateKeyPair(new Mechanism("RSA"), 3072);
		javax.crypto.Cipher jcaRsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		jcaRsa.init(javax.crypto.Cipher.DECRYPT_MODE, cn.com.talvevo.ida.util.pki.Parser.convertPrivateKey(big.getPrivateKey()));
		assertArrayEquals(DATA, jcaRsa.doFinal(session.encrypt(raw, big.getPublicKey(), DATA)));
	}

	@Test
	public void symmetricCiphersInAllForms() throws Exception {
		JKey des3 = session.generateKey(new Mechanism("DESede"), 192);
		Mechanism cbc = new Mechanism("DESede/CBC/PKCS7Padding", new CBCParam(new byte[8]));
		byte[] enc = session.encrypt(cbc, des3, DATA);
		assertArrayEquals(DATA, session.decrypt(cbc, des3, new ByteArrayInputStream(enc)));
		JKey aes = session.generateKey(new Mechanism("AES"), 128);
		Mechanism ecb = new Mechanism("AES/ECB/PKCS7Padding");
		// Update and final each take DATA, so the output is DATA encrypted twice. A fresh handle's
		// decryptFinal alone then returns both copies, checked as a doubled string.
		JHandle h = session.encryptInit(ecb, aes);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(session.encryptUpdate(h, ecb, DATA));
		out.write(session.encryptFinal(h, ecb, DATA));
		JHandle d = session.decryptInit(ecb, aes);
		byte[] back = session.decryptFinal(d, ecb, out.toByteArray());
		assertEquals(new String(DATA) + new String(DATA), new String(back));
		ByteArrayOutputStream streamed = new ByteArrayOutputStream();
		session.encrypt(ecb, aes, new ByteArrayInputStream(DATA), streamed);
		// ECB uses no IV, so streamed and array encryption under one key give identical bytes.
		assertArrayEquals(session.encrypt(ecb, aes, DATA), streamed.toByteArray());
		// Two bytes fill less than one 16-byte block, so the stream path must handle input shorter
		// than a block.
		byte[] shortData = "ab".getBytes();
		streamed.reset();
		session.encrypt(ecb, aes, new ByteArrayInputStream(shortData), streamed);
		assertArrayEquals(session.encrypt(ecb, aes, shortData), streamed.toByteArray());
		assertArrayEquals(shortData, session.decrypt(ecb, aes, new ByteArrayInputStream(streamed.toByteArray())));
	}

	@Test
	public void pbeMacRandomAndMain() throws Exception {
		// Password-based key. The test expects its type to come back as PBEWithMD5AndDES.
		JKey pbe = session.generatePBEKey(new Mechanism("PBE/PKCS5"), "HELLO".toCharArray());
		assertEquals("PBEWithMD5AndDES", pbe.getKeyType());
		Mechanism m = new Mechanism("PBEWithMD5AndDES", new PBEParam());
		assertArrayEquals(DATA, session.decrypt(m, pbe, session.encrypt(m, pbe, DATA)));
		// The triple-DES key is derived through the same mechanism object that later encrypts with
		// it.
		Mechanism cbc = new Mechanism("PBEWITHSHAAND3-KEYTRIPLEDES-CBC", new PBEParam());
		JKey des3 = session.generatePBEKey(cbc, "HELLO".toCharArray());
		assertArrayEquals(KB, streamedRoundTrip(cbc, new JKeyPair(des3, des3)));
		assertArrayEquals(DATA, session.decrypt(cbc, des3, new ByteArrayInputStream(session.encrypt(cbc, des3, DATA))));
		JKey macKey = new JKey("HMac-SHA1", "secret".getBytes());
		byte[] mac = session.mac(new Mechanism("HMac-SHA1"), macKey, DATA);
		// HMAC-SHA1 output is the 20-byte SHA-1 digest size.
		assertEquals(20, mac.length);
		assertTrue(session.verifyMac(new Mechanism("HMac-SHA1"), macKey, new ByteArrayInputStream(DATA), mac));
		assertFalse(session.verifyMac(new Mechanism("HMac-SHA1"), macKey, "x".getBytes(), mac));
		assertEquals(24, session.generateRandom(new Mechanism("Random"), 24).length);
		// Runs the library's main with no arguments; the test only requires that it does not
		// throw.
		JSoftLib.main(new String[0]);
	}

	@Test
	public void wrapsKeysUnderSm2() throws Exception {
		JKeyPair kp = session.generateKeyPair(new Mechanism("SM2"), 256);
		// The two decrypts below show the list layout: index 0 is the data under a fresh SM4 key,
		// and index 1 is that key encrypted under SM2.
		List ls = session.WrapKeyEnc(kp.getPublicKey(), null, new Mechanism("SM2_RAW"), new Mechanism("SM4_ECB"), DATA);
		JKey sysKey = new JKey("SM4", session.decrypt(new Mechanism("SM2_RAW"), kp.getPrivateKey(), (byte[]) ls.get(1)));
		assertArrayEquals(DATA, session.decrypt(new Mechanism("SM4_ECB"), sysKey, (byte[]) ls.get(0)));
		JKeyPair inner = session.generateKeyPair(new Mechanism("SM2"), 256);
		byte[] env = session.WrapPriKey(kp.getPublicKey(), null, new Mechanism("SM2_RAW"), new Mechanism("SM4_ECB"), inner.getPrivateKey());
		// 0x30 is the DER SEQUENCE tag, so the wrapped private key comes out as a DER structure.
		assertEquals(0x30, env[0]);
	}

	@Test
	public void unsupportedMechanismsGiveTheirCodes() throws Exception {
		// k is eight zero bytes, used only as an argument. Each operation reports the unknown
		// mechanism with its own code, from 8110 to 8126.
		JKey k = new JKey("DES", new byte[8]);
		assertCode("8110", () -> session.generateKey(new Mechanism("XYZ"), 1));
		assertCode("8111", () -> session.generateKeyPair(new Mechanism("XYZ"), 1));
		assertCode("8112", () -> session.generatePBEKey(new Mechanism("XYZ"), new char[1]));
		assertCode("8113", () -> session.generateRandom(new Mechanism("XYZ"), 1));
		assertCode("8120", () -> session.encrypt(new Mechanism("XYZ"), k, DATA));
		assertCode("8121", () -> session.decrypt(new Mechanism("XYZ"), k, DATA));
		assertCode("8122", () -> session.digest(new Mechanism("XYZ"), DATA));
		assertCode("8123", () -> session.mac(new Mechanism("XYZ"), k, DATA));
		assertCode("8124", () -> session.verifyMac(new Mechanism("XYZ"), k, DATA, DATA));
		assertCode("8125", () -> session.sign(new Mechanism("XYZ"), k, DATA));
		assertCode("8126", () -> session.verifySign(new Mechanism("XYZ"), k, DATA, DATA));
	}

	@Test
	public void certificateVerifiesUnderItsIssuerAndFailsWhenChanged() throws Exception {
		KeyPair ca = Certs.rsaKeyPair();
		byte[] der = Certs.rsaGenerator("CN=sub", "CN=ca", ca).generate(ca.getPrivate(), "BC").getEncoded();
		X509Cert cert = new X509Cert(der);
		assertTrue(cert.verify(cert.getPublicKey(), session));
		// ISO-8859-1 maps each byte to one char, so the index of the first sub is its byte offset.
		// Overwriting that byte changes the certificate, so the stored signature no longer
		// matches.
		der[new String(der, "ISO-8859-1").indexOf("sub")] = 'x';
		assertFalse(new X509Cert(der).verify(cert.getPublicKey(), session));

		JKeyPair sm2Ca = session.generateKeyPair(new Mechanism("SM2"), 256);
		JKeyPair user = session.generateKeyPair(new Mechanism("SM2"), 256);
		// Issued by the SM2 CA key. The certificate must keep the user's exact key bytes and
		// verify only under the CA's key.
		X509Cert sm2 = new X509Cert(Certs.sm2Cert(session, "CN=user", user, "CN=sm2ca", sm2Ca));
		assertEquals("SM2_Public", sm2.getPublicKey().getKeyType());
		assertArrayEquals(user.getPublicKey().getKey(), sm2.getPublicKey().getKey());
		assertEquals("SM3withSM2Encryption", sm2.getSignatureAlgName());
		assertTrue(sm2.verify(sm2Ca.getPublicKey(), session));
		assertFalse(sm2.verify(user.getPublicKey(), session));
	}
}
