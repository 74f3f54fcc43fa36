/*
 * Converts between the toolkit's JKey form and JCA keys or ASN.1 SubjectPublicKeyInfo, with small
 * helpers for DER encoding and Base64 text. SM2 keys are handled apart everywhere: public keys are
 * 64 raw bytes of X||Y and private keys a 32-byte value, so they are rebuilt on the SM2 curve
 * rather than parsed from X.509 or PKCS#8. Other asymmetric keys take their JCA algorithm name
 * from the JKey type's text before the underscore and are decoded through the BC provider.
 */
package cn.com.talvevo.ida.util.pki;

import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.softsm.SM2;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Util;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;

/**
 * Conversions between encodings, ASN.1 structures and keys.
 */
public class Parser {

	/** The SM2 curve, also used as the algorithm of SM2 keys. */
	public static final DERObjectIdentifier SM2_CURVE = new DERObjectIdentifier("1.2.156.10197.1.301");

	/**
	 * Alphabet checked by isBase64Encode; '=' is in it so padding counts as a character.
	 */
	private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

	/**
	 * True when the data holds only Base64 characters and line breaks, in whole groups of four.
	 */
	public static boolean isBase64Encode(byte[] data) {
		// Counts non-blank characters: four letters, a line break and four more give 8 and pass,
		// while six letters give 6 and fail.
		int n = 0;
		for (int i = 0; i < data.length; i++) {
			if (data[i] == '\r' || data[i] == '\n' || data[i] == ' ' || data[i] == '\t')
				continue;
			// indexOf takes the byte as a character code; negative bytes never match, so any
			// non-ASCII byte rejects the data.
			if (BASE64.indexOf(data[i]) < 0)
				return false;
			n++;
		}
		// Empty or all-blank input is rejected; where '=' stands is not checked.
		return n > 0 && n % 4 == 0;
	}

	/**
	 * Drops the line breaks and blanks of Base64 text.
	 */
	public static byte[] convertBase64(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i++) {
			// Removes exactly the four blanks isBase64Encode skips, so the result has the length
			// counted there.
			if (data[i] != '\r' && data[i] != '\n' && data[i] != ' ' && data[i] != '\t')
				out.write(data[i]);
		}
		return out.toByteArray();
	}

	public static byte[] writeDERObj2Bytes(DEREncodable obj) throws PKIException {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			new DEROutputStream(bout).writeObject(obj);
			return bout.toByteArray();
		} catch (Exception e) {
			throw new PKIException("8163", "DER编码失败", e);
		}
	}

	/**
	 * SM2 keys (on the SM2 curve) give "SM2_Public" with X||Y; RSA, DSA and EC keys give
	 * "RSA_Public", "DSA_Public", "ECDSA_Public" with their X.509 encoding.
	 */
	public static JKey SPKI2Key(SubjectPublicKeyInfo spki) throws PKIException {
		AlgorithmIdentifier alg = spki.getAlgorithmId();
		DERObjectIdentifier oid = alg.getObjectId();
		try {
			// An SM2 key is recognised either by the curve identifier as the algorithm, or by
			// id_ecPublicKey with the curve as parameter, the form Key2SPKI writes.
			if (oid.equals(SM2_CURVE) || (oid.equals(X9ObjectIdentifiers.id_ecPublicKey)
					&& SM2_CURVE.equals(alg.getParameters()))) {
				byte[] point = spki.getPublicKeyData().getBytes();
				// Keeps the last 64 bytes of the point, so an uncompressed 65-byte 04||X||Y gives
				// X||Y.
				return new JKey("SM2_Public", Arrays.copyOfRange(point, point.length - 64, point.length));
			}
			String type;
			if (oid.equals(PKCSObjectIdentifiers.rsaEncryption))
				type = "RSA";
			else if (oid.equals(X9ObjectIdentifiers.id_dsa))
				type = "DSA";
			else if (oid.equals(X9ObjectIdentifiers.id_ecPublicKey))
				type = "ECDSA";
			else
				throw new PKIException("8164", "不支持的公钥算法:" + oid.getId());
			// Decoding through the BC key factory checks the encoding; the JKey then holds the
			// key's X.509 encoding.
			PublicKey key = KeyFactory.getInstance(type, "BC")
					.generatePublic(new X509EncodedKeySpec(writeDERObj2Bytes(spki)));
			return new JKey(type + "_Public", key.getEncoded());
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("8164", "主题公钥信息转换为公钥失败", e);
		}
	}

	/**
	 * The inverse of SPKI2Key.
	 */
	public static SubjectPublicKeyInfo Key2SPKI(JKey key) throws PKIException {
		try {
			// SM2 keys pass their X||Y to Util.hardKey2SoftPubKey for the key bits; any other key
			// must already hold SubjectPublicKeyInfo DER.
			if (key.getKeyType().equals("SM2_Public"))
				return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, SM2_CURVE),
						Util.hardKey2SoftPubKey(key));
			return new SubjectPublicKeyInfo((ASN1Sequence) ASN1Object.fromByteArray(key.getKey()));
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("8164", "公钥转换为主题公钥信息失败", e);
		}
	}

	/**
	 * The algorithm is the type's prefix, e.g. "RSA_Public" gives "RSA"; the bytes must be an
	 * X.509 encoding.
	 */
	public static PublicKey convertPublicKey(JKey key) throws Exception {
		return KeyFactory.getInstance(algorithm(key), "BC").generatePublic(new X509EncodedKeySpec(key.getKey()));
	}

	/**
	 * SM2 keys become EC keys on the SM2 curve.
	 */
	public static PrivateKey convertPrivateKey(JKey key) throws Exception {
		if (key.getKeyType().equals("SM2_Private")) {
			SM2 sm2 = SM2.Instance();
			// The 32-byte value goes through Util.hardKey2SoftPrivKey, and the curve, base point
			// and order come from the SM2 singleton.
			return KeyFactory.getInstance("EC", "BC").generatePrivate(new ECPrivateKeySpec(Util.hardKey2SoftPrivKey(key),
					new ECParameterSpec(sm2.ecc_curve, sm2.ecc_point_g, sm2.ecc_n)));
		}
		return KeyFactory.getInstance(algorithm(key), "BC").generatePrivate(new PKCS8EncodedKeySpec(key.getKey()));
	}

	/**
	 * A PBE key from its password bytes; any other secret key as its raw bytes.
	 */
	public static SecretKey convertSecretKey(JKey key) throws Exception {
		// The prefix test ignores case; the key bytes are read as password text in the platform
		// charset.
		if (key.getKeyType().toUpperCase().startsWith("PBE"))
			return SecretKeyFactory.getInstance(key.getKeyType(), "BC")
					.generateSecret(new PBEKeySpec(new String(key.getKey()).toCharArray()));
		// The key type itself is the algorithm name, e.g. "DES" or "SM4".
		return new SecretKeySpec(key.getKey(), key.getKeyType());
	}

	public static Key convertKey(JKey key) throws Exception {
		// Only the suffix decides: types ending in _Public or _Private go to the asymmetric
		// converters, everything else is taken as a secret key.
		if (key.getKeyType().endsWith("_Public"))
			return convertPublicKey(key);
		if (key.getKeyType().endsWith("_Private"))
			return convertPrivateKey(key);
		return convertSecretKey(key);
	}

	public static boolean isEqualArray(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	private static String algorithm(JKey key) {
		// Text before the first underscore; a type with none gives indexOf -1 and substring
		// throws.
		return key.getKeyType().substring(0, key.getKeyType().indexOf('_'));
	}
}
