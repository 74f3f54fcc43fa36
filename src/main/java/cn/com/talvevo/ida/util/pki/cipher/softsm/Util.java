/*
 * Converts SM2 values between the BigInteger and point forms used by the software routines and the
 * byte layouts of JKey objects and DER encodings. byteconvert32 fixes every coordinate and scalar
 * at 32 bytes. The DER helpers build and read the sequences for signatures and ciphertexts.
 */
package cn.com.talvevo.ida.util.pki.cipher.softsm;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Conversions of SM2 keys, signatures and ciphertexts. Keys: public X||Y (64 bytes) or the point
 * 04||X||Y (65 bytes), private d (32 bytes). Signature: DER SEQUENCE { r, s }. Ciphertext: DER
 * SEQUENCE { x, y, C3, C2 }.
 */
public class Util {

	public static byte[] byteconvert32(BigInteger n) {
		// toByteArray may add a leading sign byte or be shorter than 32. The low 32 bytes are kept
		// right-aligned, so a 33-byte result drops its first byte and a 31-byte one gains a
		// leading zero.
		byte[] b = n.toByteArray();
		byte[] out = new byte[32];
		int len = Math.min(b.length, 32);
		System.arraycopy(b, b.length - len, out, 32 - len, len);
		return out;
	}

	/** The 65-byte uncompressed point of an SM2 public key. */
	public static byte[] hardKey2SoftPubKey(JKey pubKey) throws PKIException {
		byte[] k = pubKey.getKey();
		// A 65-byte key starting with 04 is returned as is; a 64-byte X||Y gets the 04 prefix.
		if (k.length == 65 && k[0] == 4)
			return k;
		if (k.length != 64)
			throw new PKIException("8190", "SM2公钥格式错误");
		byte[] p = new byte[65];
		p[0] = 4;
		System.arraycopy(k, 0, p, 1, 64);
		return p;
	}

	public static BigInteger hardKey2SoftPrivKey(JKey prvKey) {
		// Read as unsigned, so a set top bit does not give a negative d.
		return new BigInteger(1, prvKey.getKey());
	}

	public static BigInteger getPrivKeyD(JKey prvKey) {
		return hardKey2SoftPrivKey(prvKey);
	}

	public static JKeyPair getSM2Key(ECPublicKeyParameters pub, ECPrivateKeyParameters prv) {
		byte[] xy = new byte[64];
		System.arraycopy(byteconvert32(pub.getQ().getX().toBigInteger()), 0, xy, 0, 32);
		System.arraycopy(byteconvert32(pub.getQ().getY().toBigInteger()), 0, xy, 32, 32);
		// Both coordinates and d are padded to 32 bytes, giving a 64-byte public key and a 32-byte
		// private key.
		return new JKeyPair(new JKey("SM2_Public", xy), new JKey("SM2_Private", byteconvert32(prv.getD())));
	}

	public static byte[] soft2HardSignData(BigInteger r, BigInteger s) throws PKIException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(r));
		v.add(new DERInteger(s));
		return Parser.writeDERObj2Bytes(new DERSequence(v));
	}

	public static SM2Result Hard2softSignData(byte[] signData) throws Exception {
		// Expects a DER SEQUENCE of two INTEGERs, r then s, as written by soft2HardSignData.
		ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(signData);
		SM2Result ret = new SM2Result();
		ret.r = DERInteger.getInstance(seq.getObjectAt(0)).getValue();
		ret.s = DERInteger.getInstance(seq.getObjectAt(1)).getValue();
		return ret;
	}

	public static byte[] encedDataEncode(ECPoint c1, byte[] c3, byte[] c2) throws PKIException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		// getXY and getEnc read back the order x, y, C3, C2 by position.
		v.add(new DERInteger(c1.getX().toBigInteger()));
		v.add(new DERInteger(c1.getY().toBigInteger()));
		v.add(new DEROctetString(c3));
		v.add(new DEROctetString(c2));
		return Parser.writeDERObj2Bytes(new DERSequence(v));
	}

	/** x and y of C1. */
	public static List getXY(byte[] enc) throws Exception {
		ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(enc);
		List ls = new ArrayList();
		ls.add(DERInteger.getInstance(seq.getObjectAt(0)).getValue());
		ls.add(DERInteger.getInstance(seq.getObjectAt(1)).getValue());
		return ls;
	}

	/** C2. */
	public static byte[] getEnc(byte[] enc) throws Exception {
		ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(enc);
		// Element 3 holds C2.
		return DEROctetString.getInstance(seq.getObjectAt(3)).getOctets();
	}
}
