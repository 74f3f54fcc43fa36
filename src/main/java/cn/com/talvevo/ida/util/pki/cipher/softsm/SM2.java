/*
 * Holds the SM2 curve's fixed domain parameters in one shared instance. Its key-pair generator
 * supplies the random k for signing and for Cipher's encryption. Sm2GetZ hashes the signer's
 * identity and public key, and the caller folds Z and the message into the digest passed to
 * Sm2Sign and Sm2Verify. Verification only computes R, and the caller compares it with r.
 */
package cn.com.talvevo.ida.util.pki.cipher.softsm;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2 (GM/T 0003-2012) on the recommended curve: Z value, signature and its verification.
 */
public class SM2 {

	public final BigInteger ecc_p = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);

	/**
	 * a is derived as p minus 3 rather than written out.
	 */
	public final BigInteger ecc_a = ecc_p.subtract(BigInteger.valueOf(3));

	public final BigInteger ecc_b = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);

	public final BigInteger ecc_n = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);

	public final BigInteger ecc_gx = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);

	public final BigInteger ecc_gy = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);

	public final ECCurve ecc_curve = new ECCurve.Fp(ecc_p, ecc_a, ecc_b);

	public final ECPoint ecc_point_g = new ECPoint.Fp(ecc_curve, new ECFieldElement.Fp(ecc_p, ecc_gx),
			new ECFieldElement.Fp(ecc_p, ecc_gy));

	/**
	 * Bundles the curve, generator and order for the Bouncy Castle key generator.
	 */
	public final ECDomainParameters ecc_bc_spec = new ECDomainParameters(ecc_curve, ecc_point_g, ecc_n);

	public final ECKeyPairGenerator ecc_key_pair_generator = new ECKeyPairGenerator();

	private static final SM2 instance = new SM2();

	private SM2() {
		// Seeded with a SecureRandom, so each generated key pair, and hence each signing nonce, is
		// fresh.
		ecc_key_pair_generator.init(new ECKeyGenerationParameters(ecc_bc_spec, new SecureRandom()));
	}

	public static SM2 Instance() {
		return instance;
	}

	/**
	 * Z = SM3(ENTL || ID || a || b || Gx || Gy || xA || yA).
	 */
	public byte[] Sm2GetZ(byte[] userId, ECPoint userKey) {
		SM3Digest sm3 = new SM3Digest();
		// ENTL is the identity's length in bits, written as two big-endian bytes: a 16-byte id
		// gives 128, that is bytes 0x00 0x80.
		int len = userId.length * 8;
		sm3.update((byte) (len >> 8));
		sm3.update((byte) len);
		sm3.BlockUpdate(userId, 0, userId.length);
		BigInteger[] parts = { ecc_a, ecc_b, ecc_gx, ecc_gy, userKey.getX().toBigInteger(),
				userKey.getY().toBigInteger() };
		// Each field element is left-padded to exactly 32 bytes before hashing.
		for (BigInteger v : parts) {
			byte[] b = Util.byteconvert32(v);
			sm3.BlockUpdate(b, 0, b.length);
		}
		byte[] z = new byte[32];
		sm3.doFinal(z, 0);
		return z;
	}

	/**
	 * Signs the digest e (Z already hashed in) with the private key d; r and s go to the result.
	 */
	public void Sm2Sign(byte[] md, BigInteger userD, ECPoint userKey, SM2Result sm2Ret) {
		BigInteger e = new BigInteger(1, md);
		BigInteger r, s;
		do {
			BigInteger k;
			do {
				// k comes from a generated private key, so it lies in 1..n-1.
				k = ((ECPrivateKeyParameters) ecc_key_pair_generator.generateKeyPair().getPrivate()).getD();
				// r = (e + x1) mod n; an r of zero, or r + k equal to n, forces a new k.
				r = e.add(ecc_point_g.multiply(k).getX().toBigInteger()).mod(ecc_n);
			} while (r.signum() == 0 || r.add(k).equals(ecc_n));
			// s = (1 + d)^-1 · (k − r·d) mod n; a zero s restarts with a new k.
			s = userD.add(BigInteger.ONE).modInverse(ecc_n).multiply(k.subtract(r.multiply(userD))).mod(ecc_n);
		} while (s.signum() == 0);
		sm2Ret.r = r;
		sm2Ret.s = s;
	}

	/**
	 * Sets sm2Ret.R to (e + x1) mod n, which equals r for a good signature; R stays null when r or s
	 * is out of range.
	 */
	public void Sm2Verify(byte[] md, ECPoint userKey, BigInteger r, BigInteger s, SM2Result sm2Ret) {
		sm2Ret.R = null;
		// Both r and s must lie in 1..n-1.
		if (r.signum() <= 0 || r.compareTo(ecc_n) >= 0 || s.signum() <= 0 || s.compareTo(ecc_n) >= 0)
			return;
		BigInteger t = r.add(s).mod(ecc_n);
		// t = (r + s) mod n; a zero t is rejected.
		if (t.signum() == 0)
			return;
		// (x1, y1) = sG + tP; the point at infinity fails verification.
		ECPoint x1y1 = ecc_point_g.multiply(s).add(userKey.multiply(t));
		if (x1y1.isInfinity())
			return;
		sm2Ret.R = new BigInteger(1, md).add(x1y1.getX().toBigInteger()).mod(ecc_n);
	}
}
