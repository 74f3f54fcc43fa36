package cn.com.talvevo.ida.util.pki.cipher.softsm;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2 public-key encryption (GM/T 0003-2012 part 4): C1 = kG, C2 = M xor KDF(x2 || y2),
 * C3 = SM3(x2 || M || y2).
 */
public class Cipher {

	private byte[] x2;

	private byte[] y2;

	private int ct;

	private final byte[] key = new byte[32];

	private int keyOff;

	private SM3Digest sm3c3;

	private void reset(ECPoint p2) {
		x2 = Util.byteconvert32(p2.getX().toBigInteger());
		y2 = Util.byteconvert32(p2.getY().toBigInteger());
		sm3c3 = new SM3Digest();
		sm3c3.BlockUpdate(x2, 0, 32);
		ct = 1;
		nextKey();
	}

	private void nextKey() {
		SM3Digest kdf = new SM3Digest();
		kdf.BlockUpdate(x2, 0, 32);
		kdf.BlockUpdate(y2, 0, 32);
		kdf.update((byte) (ct >>> 24));
		kdf.update((byte) (ct >>> 16));
		kdf.update((byte) (ct >>> 8));
		kdf.update((byte) ct);
		kdf.doFinal(key, 0);
		keyOff = 0;
		ct++;
	}

	/**
	 * Picks k and returns C1 = kG; the key stream comes from k times the recipient's key.
	 */
	public ECPoint Init_enc(SM2 sm2, ECPoint userKey) {
		AsymmetricCipherKeyPair keypair = sm2.ecc_key_pair_generator.generateKeyPair();
		BigInteger k = ((ECPrivateKeyParameters) keypair.getPrivate()).getD();
		ECPoint c1 = ((ECPublicKeyParameters) keypair.getPublic()).getQ();
		reset(userKey.multiply(k));
		return c1;
	}

	public void Init_dec(BigInteger userD, ECPoint c1) {
		reset(c1.multiply(userD));
	}

	private void xor(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			if (keyOff == key.length)
				nextKey();
			data[i] ^= key[keyOff++];
		}
	}

	/** Encrypts data in place. */
	public void Encrypt(byte[] data) {
		sm3c3.BlockUpdate(data, 0, data.length);
		xor(data);
	}

	/** Decrypts data in place. */
	public void Decrypt(byte[] data) {
		xor(data);
		sm3c3.BlockUpdate(data, 0, data.length);
	}

	/** Writes C3 (32 bytes). */
	public void Dofinal(byte[] c3) {
		sm3c3.BlockUpdate(y2, 0, 32);
		sm3c3.doFinal(c3, 0);
	}
}
