/*
 * Performs cryptographic operations entirely in software behind the Session interface: digests,
 * HMACs, signatures, symmetric and asymmetric encryption, key and random generation, and wrapping
 * keys in a digital envelope. Nearly every method branches on the mechanism type string. SM2, SM3
 * and SM4 names go to the in-package soft SM classes, and every other name is looked up through
 * JCA/JCE with the "BC" provider. Stream variants of the SM2/SM4 operations read the whole input
 * and call the byte-array variants. Other ciphers go through the private doCipher overloads, which
 * hand RSA keys with a modulus above 2048 bits to a raw PKCS#1 engine. Large-data encryption and
 * decryption keep a Cipher inside a JHandle, so callers must call the init method before update
 * and final.
 */
package cn.com.talvevo.ida.util.pki.cipher.lib;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.PKIToolConfig;
import cn.com.talvevo.ida.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JHandle;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;
import cn.com.talvevo.ida.util.pki.cipher.param.PBEParam;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Cipher;
import cn.com.talvevo.ida.util.pki.cipher.softsm.SM2;
import cn.com.talvevo.ida.util.pki.cipher.softsm.SM2Result;
import cn.com.talvevo.ida.util.pki.cipher.softsm.SM3Digest;
import cn.com.talvevo.ida.util.pki.cipher.softsm.SM4;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Sm4_Context;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.jce.provider.JCERSAPrivateCrtKey;
import org.bouncycastle.jce.provider.JCERSAPublicKey;
import org.bouncycastle.math.ec.ECPoint;

public class JSoftLib implements Session  {

	/**
	 * Provider name passed to every getInstance call here; the standard JCA lookup throws
	 * NoSuchProviderException, wrapped as PKIException, unless a provider is registered under this
	 * name before use.
	 */
	public static final String PROVIDER = "BC"; 
    /**
     * Only stored by setCfgTag and handed back by getCfgTag; no operation in this class reads it.
     */
    private PKIToolConfig  cfgTag = null;
	/**
	 * Returned by getCfgTagName; main passes the same string to JCrypto to initialize and open
	 * this session.
	 */
	private String tag = "JSOFT_LIB";
	/**
	 * Constructor. The error code is always zero, so no error is reported.
	 **/
	public JSoftLib() {

		long err=0;
		if( err != 0) System.out.println("FATAL ERROR : Failed to load native Cavium Driver " );
	}
	
    /**
     * 
     *
     * @param mechanism  Mechanism种类
     * @param sourceData  要Digest的资料
     * @return  Return value byte[] is a Digest of input data.
     * 
     * @exception  PKIException Architecture Error
     **/
	@Override
	public byte[] digest(Mechanism mechanism, byte[] sourceData) throws PKIException{
		// SM3 is accepted even when the mechanism does not report itself as digestable, so the SM3
		// name bypasses the isDigestable gate; any other non-digestable type fails with code 8122.
		String mType = mechanism.getMechanismType();
		if( (!mechanism.isDigestable()) &&  ( !mType.equals("SM3")) )
				throw new PKIException( "8122", 
						"文摘操作失败 本操作不支持此种机制类型 " + mType);	
		byte[] digest;
		if( mType.equals("SM3"))
		{
			// SM3 always yields 32 bytes, so the output buffer is sized up front and doFinal fills
			// it from offset 0 after the whole input is fed in one BlockUpdate call.
			SM3Digest sm3=new SM3Digest();
			digest=new byte[32];
			sm3.BlockUpdate(sourceData,0,sourceData.length);
			sm3.doFinal(digest,0);
		}
		else
		{
			try {
				// The mechanism type is used unchanged as the JCA algorithm name, so it must match
				// a digest name the provider knows; an unknown name fails here and is wrapped with
				// code 8122.
				MessageDigest m = MessageDigest.getInstance(mType, PROVIDER);
				m.update(sourceData);
				digest = m.digest();
			} catch (Exception ex) {
				throw new PKIException( "8122", 
						"文摘操作失败", ex);
			}
		}
		return digest;
	}
	
    /**
     * 
     *
     * @param mechanism 签名机制
     * @param key        MAC的密钥
     * @param sourceData 要进行MAC计算的资料
     * @return       Return value byte[] is a MAC code of sourceData. 
     * 
     * @exception PKIException Architecture Error
     **/
	@Override
	public byte[] mac(Mechanism mechanism, JKey key, byte[] sourceData) throws PKIException {
		
		// Only the three HMac names listed pass; the same name is then given to Mac.getInstance,
		// and the JKey is turned into a JCE secret key by Parser.convertSecretKey.
		String mType = mechanism.getMechanismType();
		if( (!mType.equals("HMac-MD2")) && (!mType.equals("HMac-MD5"))
			&&	 ( !mType.equals("HMac-SHA1")) ){
			throw new PKIException( "8123", 
					"MAC操作失败 本操作不支持此种机制类型 " + mType);
		}
		
		try {
			Mac mac = Mac.getInstance(mechanism.getMechanismType(), PROVIDER);
			mac.init(Parser.convertSecretKey(key));
			mac.update(sourceData);
			return mac.doFinal();
		} catch (Exception ex) {
			throw new PKIException( "8123", "MAC操作失败", ex);
		}
	}
	
    /**
     * 
     *
     * @param mechanism      Mechanism加密机制
     * @param key            验证MAC的密钥
     * @param sourceData     要验证MAC计算的资料
     * @param macData        验证MAC计算的MAC值
     * @return               返回True表示计算资料MAC与提供的MAC值相同 否则返回False. 
     * 
     * @exception PKIException Architecture Error
     **/
	@Override
	public boolean verifyMac(Mechanism mechanism, JKey key, byte[] sourceData, byte[] macData) throws PKIException {
		// The type check is repeated here so an unsupported type is reported directly with code
		// 8124 and the type name, instead of surfacing as a wrapped 8123 from mac.
		String mType = mechanism.getMechanismType();
		if( (!mType.equals("HMac-MD2")) && (!mType.equals("HMac-MD5"))
				&&	 ( !mType.equals("HMac-SHA1")) ){
				throw new PKIException( "8124", 
						"验证MAC操作失败 本操作不支持此种机制类型 " + mType);
			}
		try {

			// Recomputes the MAC over the same data and compares it with the supplied value; any
			// failure inside mac, including its own PKIException, is rewrapped with code 8124.
			byte[] tmp = mac(mechanism, key, sourceData);
			return Parser.isEqualArray(tmp, macData);
		} catch (Exception ex) {
			throw new PKIException( "8124",  
					"验证MAC操作失败", ex);
		}
	}
	
    /**
     * 
     *
     * @param mechanism      Mechanism签名机制
     * @param prvKey         签名的私钥
     * @param sourceData     要签名的资料
     * @return               Return value byte[] is a signature of input data and prvKey. 
     * 
     * @exception PKIException Architecture Error
     **/
	@Override
	public byte[] sign(Mechanism mechanism, JKey prvKey, byte[] sourceData) throws PKIException {
		byte[] signData;
		String mType = mechanism.getMechanismType();
		// SM3withSM2Encryption is let through even when isSignable is false, because it is handled
		// by the soft SM2 branch rather than a JCA Signature.
		if( (!mechanism.isSignable())  && (!mType.equals("SM3withSM2Encryption")) )
		{
				throw new PKIException( "8125", 
						"签名操作失败 本操作不支持此种机制类型 " + mType);
		}
		// For this cipher-named mechanism the "signature" is the raw sourceData encrypted with the
		// private key through doCipher, with no hashing, so sourceData must fit in one PKCS#1
		// block: at most the modulus length in bytes minus 11.
		if( mType.equals("RSA/ECB/PKCS1PADDING") ) {
			try {
				signData = doCipher(mechanism, prvKey, true, sourceData);
			} catch (Exception ex) {
				throw new PKIException( "8125", 
						"签名操作失败", ex);
			}
		} 
		else if( mType.equals("SM3withSM2Encryption"))
		{	
			SM2 sm2=SM2.Instance();	
			Mechanism signMech=new Mechanism("SM3");
			try
			{
	    		// The private scalar d comes from the JKey; the public point is then derived as
	    		// G·d because the digest needs the signer's public point and only the private key
	    		// is given.
	    		BigInteger test_d=Util.hardKey2SoftPrivKey(prvKey);//私钥转换
				ECPoint test_p=sm2.ecc_point_g.multiply(test_d);
				// The signature is taken over the 32-byte SM3 value of Z followed by the message,
				// as built by getDigforSign, not over the raw data.
				byte[] md=getDigforSign(sourceData,test_p);//摘要计算
				SM2Result sm2Ret=new SM2Result();
				sm2.Sm2Sign(md,test_d,test_p,sm2Ret);//签名			
				// Sm2Sign fills r and s in sm2Ret; soft2HardSignData turns this pair into the byte
				// form that verifySign later reads back with Hard2softSignData.
				signData=Util.soft2HardSignData(sm2Ret.r,sm2Ret.s); //签名数据转换
			}
			catch(Exception e)
			{
				throw new PKIException("8125","签名操作失败",e);
			}
			
		}
		else {
			try {
				// Any other signable type is used as a JCA Signature algorithm name with the
				// private key converted by Parser.convertPrivateKey, and the whole array is hashed
				// and signed in one update.
				Signature signature = Signature.getInstance(mType, PROVIDER);
				signature.initSign(Parser.convertPrivateKey(prvKey));
				signature.update(sourceData);
				signData = signature.sign();
			} catch (Exception ex) {
				throw new PKIException( "8125", "签名操作失败", ex);
			}
		}
		return signData;
	}
	
    /**
     * 
     *
     * @param mechanism      Mechanism签名机制
     * @param pubKey         验证签名的公钥
     * @param sourceData     要验证签名的资料
     * @param signData        验证签名的签名值
     * @return               返回True验证资料的签名值与sign相同 否则返回False. 
     * 
     * @exception PKIException Architecture Error
     **/
	@Override
	public boolean verifySign(Mechanism mechanism, JKey pubKey, byte[] sourceData, byte[] signData) throws PKIException {
		String mType = mechanism.getMechanismType();
		if( (!mechanism.isSignable())&& (!mType.equals("SM3withSM2Encryption")) )
				throw new PKIException( "8126", 
						"验证签名操作失败 本操作不支持此种机制类型 " + mType);
		// Mirrors the raw RSA signing above: the signature is decrypted with the public key and
		// compared byte for byte with sourceData, so a length mismatch or any differing byte gives
		// false.
		if( mType.equals("RSA/ECB/PKCS1PADDING") ) {
			try {
				byte[] decData;
				decData = doCipher(mechanism, pubKey, false, signData);
				return isEqualArray(decData, sourceData);
			} catch (Exception ex) {
				throw new PKIException( "8125", "签名操作失败", ex);
			}
		} 
		else if( mType.equals("SM3withSM2Encryption") )
		{
			try
			{
				SM2 sm2=SM2.Instance();
				byte[] eccsfpubk=Util.hardKey2SoftPubKey(pubKey);//公钥转换
				// The public key bytes from hardKey2SoftPubKey must be an encoded curve point that
				// decodePoint accepts; otherwise the exception is wrapped with code 8126.
				ECPoint softpub=sm2.ecc_curve.decodePoint(eccsfpubk);
				Mechanism signMech=new Mechanism("SM3");
				byte[] md=getDigforSign(sourceData, softpub);//摘要计算
				SM2Result sm2Ret=Util.Hard2softSignData(signData);//签名转换
				// sm2Ret is both the source of r and s and the output: Sm2Verify stores its
				// recomputed value in R, and the signature is valid only when that R equals the r
				// carried in the signature.
				sm2.Sm2Verify(md,softpub,sm2Ret.r,sm2Ret.s,sm2Ret);//验证签名
		    	return (sm2Ret.r.equals(sm2Ret.R));  
			}
			catch(Exception ex)
			{
					throw new PKIException("8126", "验证签名操作失败", ex);
			}
		}
		else {
			try {
				Signature signature = Signature.getInstance(mechanism.getMechanismType(), PROVIDER);
				signature.initVerify(Parser.convertPublicKey(pubKey));
				signature.update(sourceData);
				return signature.verify(signData);
			} catch (Exception ex) {
				throw new PKIException( "8126", "验证签名操作失败", ex);
			}
		}

	}
	
    /**
     * 
     *
     * @param mechanism      Mechanism加密机制
     * @param enKey           加密密钥
     * @param sourceData     要加密的资料
     * @return               返回输入数据的加密值. 
     * 
     * @exception PKIException Architecture Error
     **/
	@Override
	public byte[] encrypt(Mechanism mechanism, JKey enKey, byte[] sourceData) throws PKIException {
		byte[] encryptedData;
		String mType = mechanism.getMechanismType();
		// SM2 encryption works on a copy, since Encrypt is applied to this buffer and the same
		// buffer is then encoded as the ciphertext body, leaving the caller's array as given.
		if( mType.equals("SM2_RAW"))//SM2加密
		{
			byte[] source=new byte[sourceData.length];
			System.arraycopy(sourceData,0,source,0,sourceData.length);
			// The key type must be exactly "SM2_Public"; any other type fails with code 8120 and
			// no cause.
			if(!enKey.getKeyType().equals("SM2_Public"))
			{
				throw new PKIException( "8120","加密操作失败");	
			}
			else
			{
				try
				{
					Cipher cipher = new Cipher();
					SM2 sm2=SM2.Instance();
					byte[] eccsfpubk=Util.hardKey2SoftPubKey(enKey);//公钥转换
					ECPoint softpub=sm2.ecc_curve.decodePoint(eccsfpubk);
    				// The calls must run in this order: Init_enc fixes the point C1 for this
    				// message, Encrypt processes the data, and Dofinal writes the 32-byte C3 check
    				// value.
    				ECPoint c1=cipher.Init_enc(sm2,softpub);
    				byte wb[]=c1.getEncoded();
    				cipher.Encrypt(source);
    				byte[] c3 = new byte[32];
    				cipher.Dofinal(c3);
    				// The result packs C1, C3 and the processed data together; decrypt pulls them
    				// apart again with Util.getXY and Util.getEnc.
    				encryptedData=Util.encedDataEncode(c1,c3,source);//密文编码 			
				}
				catch(Exception ex)
				{
					throw new PKIException( "8120","加密操作失败",ex);
				}
			}
		} else if( mType.equals("SM4_ECB")||(mType.equals("SM4_CBC")))//SM4加密
		{
			Sm4_Context ctx=new Sm4_Context();
			SM4 sm4=new SM4();
			// The padding flag comes from the mechanism, so decryption must use a mechanism with
			// the same isPad setting or the output length and content will not match.
			ctx.isPadding=mechanism.isPad();
			try
			{
				sm4.sm4_setkey_enc(ctx,enKey.getKey());
				if(mType.equals("SM4_ECB"))//ecb
				{
					encryptedData=sm4.sm4_crypt_ecb(ctx,sourceData);
				}
				else
				{
					byte[] iv = null;
					// The parameter must be a CBCParam or absent; a different type throws
					// ClassCastException inside the try and is reported as 8120, while an absent
					// one leaves iv null.
					CBCParam cbc=(CBCParam)mechanism.getParam(); 
					if(cbc!=null)
						iv=cbc.getIv();
					encryptedData=sm4.sm4_crypt_cbc(ctx,iv,sourceData);//cbc
				}
			}catch(Exception ex)
			{
				throw new PKIException( "8120","加密操作失败",ex);
			}	
		}
		else
		{
			try {
				// Every other mechanism, including RSA and JCE symmetric ciphers, is delegated to
				// doCipher in encrypt mode.
				encryptedData = doCipher(mechanism, enKey, true, sourceData);
			} catch (Exception ex) {
				throw new PKIException( "8120", "加密操作失败", ex);
			}
		}
		return encryptedData;
	}
	
    /**
     * 
     *
     * @param mechanism      Mechanism加密机制
     * @param deKey           解密密钥
     * @param encryptedData     要解密的资料
     * @return               返回输入数据的解密值. 
     * 
     * @exception PKIException Architecture Error
     **/
	@Override
	public byte[] decrypt(Mechanism mechanism, JKey deKey, byte[] encryptedData) throws PKIException {
		byte[] output;
		String mType = mechanism.getMechanismType();
		if( mType.equals("SM2_RAW"))
		{
			// Decryption needs a key of type exactly "SM2_Private"; other types fail with code
			// 8120.
			if(!deKey.getKeyType().equals("SM2_Private"))
			{
				throw new PKIException( "8120","加密操作失败");	
			}
			else{
				try
				{
					byte[] enc=new byte[encryptedData.length];
					System.arraycopy(encryptedData,0,enc,0,encryptedData.length);
					Cipher cipher = new Cipher();
					SM2 sm2=SM2.Instance();
					BigInteger prv=Util.getPrivKeyD(deKey);
					// getXY yields the x and y coordinates of C1 from the encoded ciphertext, and
					// the point is rebuilt on the curve before the shared state is derived with
					// the private scalar.
					List ls=Util.getXY(enc);
					ECPoint c1=sm2.ecc_curve.createPoint((BigInteger)ls.get(0),(BigInteger)ls.get(1),true);
					cipher.Init_dec(prv,c1);
					byte[] c2=Util.getEnc(enc);
					// C2 is copied into output because Decrypt works on the buffer it is given,
					// and the untouched c2 is still needed to rebuild the encoding for the check
					// below.
					output=new byte[c2.length];
					System.arraycopy(c2,0,output,0,c2.length);
					cipher.Decrypt(output);
					byte[] c3_ = new byte[32];
    				cipher.Dofinal(c3_);
    				// The whole encoding is rebuilt from C1, the freshly computed C3 and C2, and
    				// compared with the input using MessageDigest.isEqual; any difference, such as
    				// a wrong key or altered data, fails with 8120.
    				if(!MessageDigest.isEqual(Util.encedDataEncode(c1,c3_,c2),enc))
    				{
    					throw new PKIException( "8120","加密操作失败");
    				}
				}
				catch(Exception ex)
				{
				throw new PKIException( "8120","加密操作失败",ex);
				}
			}
		}
		else if( mType.equals("SM4_ECB")||(mType.equals("SM4_CBC")))
		{
			Sm4_Context ctx=new Sm4_Context();
			SM4 sm4=new SM4();
			ctx.isPadding=mechanism.isPad();
			try
			{
				// SM4 decryption mirrors encryption with a decryption key schedule; the CBC IV and
				// the padding flag must be the ones used when encrypting.
				sm4.sm4_setkey_dec(ctx,deKey.getKey());
				if(mType.equals("SM4_ECB"))//ecb
				{
					output=sm4.sm4_crypt_ecb(ctx,encryptedData);
				}
				else
				{
					byte[] iv = null;
					CBCParam cbc=(CBCParam)mechanism.getParam(); 
					if(cbc!=null)
						iv=cbc.getIv();
					output=sm4.sm4_crypt_cbc(ctx,iv,encryptedData);//cbc
				}
			}catch(Exception ex)
			{
				throw new PKIException( "8120","加密操作失败",ex);
			}
			
		}
		else
		{
			try {
				// Non-SM mechanisms go to doCipher in decrypt mode and failures carry code 8121.
				output = doCipher(mechanism, deKey, false, encryptedData);
			} catch (Exception ex) {
				throw new PKIException( "8121", "解密操作失败", ex);
			}
		}		
		return output;
	}
	
    /**
     * 
     *
     * @param mechanism Mechanism运算机制
     * @param keyLength         Secret长度如DES－56，3DES－168，AES－128
     * @return                  Return value JKey is 对称密钥-tool.JKey type. 
     * 
     * @exception PKIException Architecture Error
     **/
	@Override
	public JKey generateKey(Mechanism mechanism, int keyLength) throws PKIException {
		JKey key;
		String mType = mechanism.getMechanismType();
		// Only these eight algorithm names may be generated; anything else fails at once with
		// 8110.
		if( (!mType.equals("DES")) &&  (!mType.equals("DESede")) &&  
			(!mType.equals("RC2")) &&  (!mType.equals("RC4")) &&
			(!mType.equals("CAST5")) &&  (!mType.equals("IDEA")) &&
			(!mType.equals("SM4")) &&  (!mType.equals("AES"))		)
				throw new PKIException( "8110", 
						"产生对称密钥操作失败 本操作不支持此种机制类型 " + mType);
		try {
			if(mType.equals("SM4")) 
			{	//SM4密钥产生用随机数转成				
				// An SM4 key is simply 16 random bytes (128 bits), so keyLength is ignored on this
				// path.
				byte[] data = generateRandom(new Mechanism("Random"),16);
				key = new JKey("SM4", data);
			}
			else {
				KeyGenerator keyGen = KeyGenerator.getInstance(mechanism.getMechanismType(), PROVIDER);
				// For the other names keyLength goes straight to the JCE KeyGenerator, which
				// enforces its own allowed sizes; the JKey takes the generator's algorithm name as
				// its key type.
				keyGen.init(keyLength);
				SecretKey key1 = keyGen.generateKey();
				key = new JKey(key1.getAlgorithm(), key1.getEncoded()); 
			}
			return key;
		} catch (Exception ex) {
			throw new PKIException( "8110", "产生对称密钥操作失败", ex);
		}
	}
	
    /**
     * 
     *
     * @param mechanism Mechanism运算机制
     * @param keyLength         密钥长度
     * @return                  Return value JKeyPair is 非对称密钥对. 
     * 
     * @exception PKIException Architecture Error
     **/
	@Override
	public JKeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException {

    	JKey jPubKey=null;
    	JKey jPrvKey=null;
		String mType = mechanism.getMechanismType();
		// SM2 bypasses the isKeyPairGenerable gate, and its key length is fixed by the curve, so
		// keyLength is not used on that path.
		if( (!mechanism.isKeyPairGenerable())  && (!mType.equals("SM2")) )
			throw new PKIException( "8111", 
						"产生非对称密钥对失败 本操作不支持此种机制类型 " + mType);
		try {
			if( mType.equals("SM2"))
			{
					SM2 sm2=SM2.Instance();
				    AsymmetricCipherKeyPair keypair=sm2.ecc_key_pair_generator.generateKeyPair();
			     	ECPrivateKeyParameters ecpriv = (ECPrivateKeyParameters)keypair.getPrivate();
			    	ECPublicKeyParameters ecpub = (ECPublicKeyParameters)keypair.getPublic();	  	
			    	// The EC private and public parameters from the curve's generator are packed
			    	// into a JKeyPair by Util.getSM2Key.
			    	return Util.getSM2Key(ecpub,ecpriv);
			}
			else
			{
				KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(mType,PROVIDER);
				// A fresh SecureRandom seeds each generation; the encoded forms kept below are the
				// JCA standard encodings, X.509 for the public key and PKCS#8 for the private key.
				keyPairGen.initialize(keyLength, new SecureRandom());
				KeyPair keyPair = keyPairGen.generateKeyPair();
				PublicKey pubKey = keyPair.getPublic();
				PrivateKey prvKey = keyPair.getPrivate();
				byte[] pubKeyEncoded = pubKey.getEncoded();
				byte[] prvKeyEncoded = prvKey.getEncoded(); 
				
				// The key type strings are chosen from the mechanism name; for a generable type
				// outside these four both JKeys stay null and the pair is built from nulls.
				if (mechanism.getMechanismType().equals("RSA")) {
					
					jPubKey = new JKey("RSA_Public", pubKeyEncoded);
					jPrvKey = new JKey("RSA_Private", prvKeyEncoded);
				}
				else if(mechanism.getMechanismType().equals("DSA")) {
					
					jPubKey = new JKey("DSA_Public", pubKeyEncoded);
					jPrvKey = new JKey("DSA_Private", prvKeyEncoded);
				}
				else if(mechanism.getMechanismType().equals("ECDSA")) {
					
					jPubKey = new JKey("ECDSA_Public", pubKeyEncoded);
					jPrvKey = new JKey("ECDSA_Private", prvKeyEncoded);
				}

				else if(mechanism.getMechanismType().equals("ECIES")) {
					
					jPubKey = new JKey("ECIES_Public", pubKeyEncoded);
					jPrvKey = new JKey("ECIES_Private", prvKeyEncoded);
				}
				JKeyPair sm2Key=new JKeyPair(jPubKey,jPrvKey);
				return sm2Key;
			}
		} catch (Exception e) {
			throw new PKIException( "8111", 
			"产生非对称密钥对失败", e);
		}
	}
	
	/**
	 * 
	 * 
	 * @param mechanism
	 * 				  运算机制
	 * @return
	 * @throws PKIException
	 */
	@Override
	public boolean DestroyKeyPair(Mechanism mechanism ) 
											throws PKIException {
        // Throws an unchecked UnsupportedOperationException on every call, not a PKIException.
        throw new UnsupportedOperationException("Method DestroyKeyPair() not yet implemented in JSOFT_LIB.");
	}
	
    /**
     * 
     *
     * @param mechanism Mechanism运算机制
     * @param password         Secret必须转化为Char数组
     * @return                 PBE密钥      
     * 
     * @exception PKIException Architecture Error
     **/
	@Override
	public JKey generatePBEKey(Mechanism mechanism, char[] password) throws PKIException {

		JKey key = null;
		String mType = mechanism.getMechanismType();
		if( (!mType.equals("PBEWithMD5AndDES"))&& 
			(!mType.equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC"))&& 
			(!mType.equals("PBEWITHSHAAND3-KEYTRIPLEDES-CBC")))
		{
				// "PBE/PKCS5", matched ignoring case, is accepted as an alias and becomes
				// PBEWithMD5AndDES; the three exact names pass unchanged.
				if( mType.equalsIgnoreCase("PBE/PKCS5")) {
					mType = "PBEWithMD5AndDES";
				}
				else
					throw new PKIException( "8112", 
						"产生PBE密钥失败 本操作不支持此种机制类型 " + mType);
		}
		try {
			
			// No key derivation happens here: the password characters are encoded with the
			// platform default charset and stored as key bytes, so the same non-ASCII password can
			// give different bytes on different platforms.
			byte[] keyData =  (new String(password)).getBytes(); 
			// The salt and iteration count are supplied later through PBEParam when doCipher or
			// the init methods set up the cipher.
			if( mType.equals("PBEWithMD5AndDES") ) {
				key = new JKey("PBEWithMD5AndDES",keyData);
			}
			else if( mType.equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC") ) {
				key = new JKey("PBEWITHSHAAND2-KEYTRIPLEDES-CBC",keyData);
			}
			else
			{
				key = new JKey("PBEWITHSHAAND3-KEYTRIPLEDES-CBC",keyData);
			}
		} catch (Exception ex) {
			throw new PKIException( "8112", 
			"产生PBE密钥失败", ex);
		}
		return key;
	}
	
    /**
     * 
     *
     * @param mechanism 运算机制
     * @param length         产生随机数的长度
     * @return                Return value byte[] is a random data. 
     * 
     * @exception PKIException Architecture Error
     **/
	@Override
	public byte[] generateRandom(Mechanism mechanism, int length) throws PKIException {
		
		String mType = mechanism.getMechanismType();
		// Only the "Random" mechanism is accepted.
		if( (!mechanism.getMechanismType().equals("Random")) )
				throw new PKIException( "8113", 
					"产生随机数失败 本操作不支持此种机制类型 " + mType);
		// A new SecureRandom is created on every call; a length of 0 returns an empty array, and a
		// negative length throws NegativeArraySizeException outside any wrapper.
		SecureRandom sRandom = new SecureRandom();
		byte[] data = new byte[length];
		sRandom.nextBytes(data);
		return data;
	}
	
    /**
     * 
     *
     * @param mechanism 操作算法
     * @param jkey           操作的密钥
     * @param isEncrypt         指明要进行加密还是解密
     * @param data             要加密或解密的数据
     * @return                  返回操作结果 
     * @exception Exception 操作失败
     **/
	 private byte[] doCipher(Mechanism mechanism, JKey jkey, boolean isEncrypt, byte[] data) throws Exception  {
		 
		String mType = mechanism.getMechanismType();
		int rsaKeyLen = -1;

		// Only for RSA/ECB/PKCS1PADDING is the modulus size measured; for other key types
		// rsaKeyLen stays -1 and the JCE path is used.
		if (mType.equalsIgnoreCase("RSA/ECB/PKCS1PADDING")) {
			if (jkey.getKeyType().equals("RSA_Public")) {
				RSAPublicKey pubKey = (RSAPublicKey) Parser
						.convertPublicKey(jkey);
				rsaKeyLen = pubKey.getModulus().bitLength();
			} else if (jkey.getKeyType().equals("RSA_Private")) {
				RSAPrivateKey prvKey = (RSAPrivateKey) Parser
						.convertPrivateKey(jkey);
				rsaKeyLen = prvKey.getModulus().bitLength();
			}
			// Moduli over 2048 bits go to the BouncyCastle engine path: a 4096-bit key takes
			// doCipher_RSA_ext, while a 2048-bit key stays on the JCE Cipher below.
			if (rsaKeyLen > 2048) {
				return doCipher_RSA_ext(mechanism, jkey, isEncrypt, data);
			}
		}

		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(
				mType, PROVIDER);
		int cipherMode;
		if (isEncrypt)
			cipherMode = javax.crypto.Cipher.ENCRYPT_MODE;
		else
			cipherMode = javax.crypto.Cipher.DECRYPT_MODE;
		
		// "PBE" is tested first, so a name such as PBEWITHSHAAND3-KEYTRIPLEDES-CBC, which also
		// contains "CBC", gets salt and iteration parameters rather than an IV.
		if( mType.indexOf("PBE") != -1 ){
			
			PBEParam pbeParam = (PBEParam)mechanism.getParam();
            if(pbeParam == null){
                 throw new PKIException("PBE参数为空");
            }
            PBEParameterSpec pbeSpec = new PBEParameterSpec(pbeParam.getSalt(), pbeParam.getIterations());
            cipher.init(cipherMode, Parser.convertKey(jkey), pbeSpec);
		}
		else if( mType.indexOf("CBC") != -1){
			
			CBCParam cbcParam = (CBCParam)mechanism.getParam();
            if(cbcParam == null){
                 throw new PKIException("CBC参数为空");
            }
            IvParameterSpec iv = new IvParameterSpec(cbcParam.getIv());	
            cipher.init(cipherMode, Parser.convertKey(jkey), iv);
		}
		else 
			cipher.init(cipherMode, Parser.convertKey(jkey));
		// The whole input is processed in one doFinal, including padding on encrypt and its
		// removal on decrypt.
		return cipher.doFinal(data);
	}
	
	/**
	 * Demonstrates a PBE round trip through JCrypto: a password key is made, used to encrypt a
	 * sample string, then decrypted again with the same mechanism and PBEParam.
	 */
	public static void main(String[] args) {
		
		System.out.println("OK");
		try {
			JCrypto jcrypto = JCrypto.getInstance();
			jcrypto.initialize("JSOFT_LIB", null);
			Session session = jcrypto.openSession("JSOFT_LIB");
			
			Mechanism keyGen = new Mechanism("PBEWITHSHAAND3-KEYTRIPLEDES-CBC");
			Mechanism mechanism = new Mechanism("PBEWITHSHAAND3-KEYTRIPLEDES-CBC", new PBEParam());
			JKey key = session.generatePBEKey(keyGen, "HELLO".toCharArray());
			 byte[] src = "Demo公司测试".getBytes();
			 byte[] enData = session.encrypt(mechanism, key, src);
			 System.out.println(new String(enData));
			 byte[] deData = session.decrypt(mechanism, key, enData);
			 System.out.println(new String(deData));
			 
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
	}
	
    private byte[] doCipher_RSA_ext(Mechanism mechanism, JKey jkey, 
			boolean isEncrypt, byte[] data) throws Exception
	{
		// PKCS#1 v1.5 padding over the raw RSA engine processes a single block, so the input must
		// fit in it: with a 4096-bit key encryption accepts at most 512 − 11 = 501 bytes.
		AsymmetricBlockCipher eng = new PKCS1Encoding(new RSAEngine());
    	RSAKeyParameters keyParams;
		if(jkey.getKeyType().equals("RSA_Public"))
		{
			// The key must convert to the BouncyCastle JCE key classes named in the casts; any key
			// type other than "RSA_Public" is treated as a CRT private key.
			JCERSAPublicKey pubKey = (JCERSAPublicKey)Parser.convertPublicKey(jkey);
			keyParams = 
            	new RSAKeyParameters(false,pubKey.getModulus(), pubKey.getPublicExponent());
		}
		else 
		{	
			JCERSAPrivateCrtKey prvKey  = (JCERSAPrivateCrtKey)Parser.convertPrivateKey(jkey);
        	keyParams = 
        		new RSAPrivateCrtKeyParameters( prvKey.getModulus(), 
        				prvKey.getPublicExponent(), 
        				prvKey.getPrivateExponent(),
        				prvKey.getPrimeP(),
        				prvKey.getPrimeQ(),
        				prvKey.getPrimeExponentP(),
        				prvKey.getPrimeExponentQ(),
        				prvKey.getCrtCoefficient()
        			);
		}
		
		// The first argument selects encryption; used with a private key this produces the raw
		// signature form that sign and verifySign rely on.
		eng.init(isEncrypt, keyParams);
		byte[] res = eng.processBlock(data, 0, data.length);
		return res;
	}




    /**
     * 
     *
     *
     * @param mechanism Mechanism签名机制
     * @param sourceData        要Digest的资料
     * @return                  Return value byte[] is a Digest of input data. 
     * 
     * @exception PKIException Architecture Error
     **/
	 @Override
	 public byte[] digest(Mechanism mechanism, InputStream sourceData) throws PKIException{
		String mType = mechanism.getMechanismType();
		// Unlike the byte-array digest, this stream version has no SM3 exception to the
		// isDigestable check, so SM3 is reached only if the mechanism reports itself digestable.
		if( (!mechanism.isDigestable()) )
				throw new PKIException( "8122", 
						"文摘操作失败 本操作不支持此种机制类型 " + mType);	
		try {
			
			byte[] digest;
		    if( mType.equals("SM3"))
			{
				SM3Digest sm3=new SM3Digest();
				digest=new byte[32];
				int i;
				byte[] buffer = new byte[1024];
				// Reads the stream in 1 KB chunks until read returns -1; the stream is left open
				// for the caller to close.
				while ((i=sourceData.read(buffer)) > 0) {
					sm3.BlockUpdate(buffer, 0, i);
				}
				sm3.doFinal(digest,0);		    	
			}
			else
			{ 
				MessageDigest  m =
					MessageDigest.getInstance(mType, PROVIDER);
				int i;
				byte[] buffer = new byte[1024];
				while ((i=sourceData.read(buffer)) > 0) {
					m.update(buffer, 0, i);
				}
				digest = m.digest();
			}
			return digest;
		} catch (Exception ex) {
			throw new PKIException( "8122", 
					"文摘操作失败", ex);
		}

	}



    /**
     * 
     *
     *
     * @param mechanism 签名机制
     * @param key        MAC的密钥
     * @param sourceData 要进行MAC计算的资料
     * @return       Return value byte[] is a MAC code of sourceData. 
     * 
     * @exception PKIException Architecture Error
     **/
	 @Override
	 public byte[] mac(Mechanism mechanism, JKey key, InputStream sourceData) throws PKIException {
		String mType = mechanism.getMechanismType();
		if( (!mType.equals("HMac-MD2")) && (!mType.equals("HMac-MD5"))
			&&	 ( !mType.equals("HMac-SHA1")) ){
			throw new PKIException( "8123", 
					"MAC操作失败 本操作不支持此种机制类型 " + mType);
		}
		// Streams the data into the MAC in 1 KB chunks; any failure, including an unsupported name
		// or wrong key, is wrapped with code 8123.
		try {
			Mac mac = Mac.getInstance(mechanism.getMechanismType(), PROVIDER);
			mac.init(Parser.convertSecretKey(key));
			int i;
			byte[] buffer = new byte[1024];
			while ((i=sourceData.read(buffer)) > 0) {
				mac.update(buffer, 0, i);
			}
			return mac.doFinal();
		} catch (Exception ex) {
			throw new PKIException( "8123", 
					"MAC操作失败", ex);
		}	
	}



    /**
     * 
     *
     *
     * @param mechanism      Mechanism加密机制
     * @param key            验证MAC的密钥
     * @param sourceData     要验证MAC计算的资料
     * @param macData        验证MAC计算的MAC值
     * @return               返回True表示计算资料MAC与提供的MAC值相同 否则返回False. 
     * 
     * @exception PKIException Architecture Error
     **/
	@Override
	public boolean verifyMac(Mechanism mechanism, JKey key, 
			InputStream sourceData, byte[] macData) throws PKIException {
		
		String mType = mechanism.getMechanismType();
		if( (!mType.equals("HMac-MD2")) && (!mType.equals("HMac-MD5"))
				&&	 ( !mType.equals("HMac-SHA1")) ){
				throw new PKIException( "8124", 
						"验证MAC操作失败 本操作不支持此种机制类型 " + mType);
			}
		try {

			// The stream is fully consumed by mac, so it cannot be read again afterwards.
			byte[] tmp = mac(mechanism, key, sourceData);
			return Parser.isEqualArray(tmp, macData);
		} catch (Exception ex) {
			throw new PKIException( "8124",  
					"验证MAC操作失败", ex);
		}
	}


    /**
     * 
     *
     *
     * @param mechanism      Mechanism签名机制
     * @param prvKey         签名的私钥
     * @param sourceData     要签名的资料
     * @return               Return value byte[] is a signature of input data and prvKey. 
     * 
     * @exception PKIException Architecture Error
     **/
	@Override
	public byte[] sign(Mechanism mechanism, JKey prvKey, 
			InputStream sourceData) throws PKIException {
		
		String mType = mechanism.getMechanismType();
		// The stream variant has no SM2 exception to the isSignable check.
		if( (!mechanism.isSignable())  )
				throw new PKIException( "8125", 
						"签名操作失败 本操作不支持此种机制类型 " + mType);
		byte[] signData;
		if(mType.equals("SM3withSM2Encryption"))
		{
			// On the SM2 path the signer's public key is taken from the mechanism parameter rather
			// than derived from d; this cast sits outside the try, so a wrong parameter type
			// surfaces as ClassCastException.
			JKey pub=(JKey)mechanism.getParam();
			SM2 sm2=SM2.Instance();
			try
			{
				byte[] eccsfpubk=Util.hardKey2SoftPubKey(pub);
				ECPoint softpub=sm2.ecc_curve.decodePoint(eccsfpubk);   
				ECPoint test_p=softpub;
				// SM2 signing needs the whole message at once to compute Z‖M, so the stream is
				// read fully into memory.
				byte[] md=getDigforSign(sourceData.readAllBytes(),test_p);//摘要计算
				BigInteger sftd=Util.hardKey2SoftPrivKey(prvKey);
				BigInteger test_d=sftd;
				SM2Result sm2Ret=new SM2Result();
				sm2.Sm2Sign(md,test_d,test_p,sm2Ret);//签名值计算			
				signData=Util.soft2HardSignData(sm2Ret.r,sm2Ret.s); //签名值转换
			}
			catch(Exception e)
			{
				throw new PKIException("8125","签名操作失败",e);
			}
			
		}
		else
		{
			try {
				Signature signature = Signature.getInstance(mType, PROVIDER);
				signature.initSign(Parser.convertPrivateKey(prvKey));
				int i;
				byte[] buffer = new byte[1024];
				// Other algorithms stream the data into the Signature 1 KB at a time, keeping
				// memory use flat.
				while ((i=sourceData.read(buffer)) > 0) {
					signature.update(buffer, 0, i);
				}
				signData = signature.sign();
			} catch (Exception ex) {
				throw new PKIException( "8125", 
						"签名操作失败", ex);
			}
		}
		return signData;
	}



    /**
     * 
     *
     *
     * @param mechanism      Mechanism签名机制
     * @param pubKey          验证签名的公钥
     * @param sourceData     要验证签名的资料
     * @param signData        验证签名的签名值
     * @return               返回True验证资料的签名值与sign相同 否则返回False. 
     * 
     * @exception PKIException Architecture Error
     **/
	@Override
	public boolean verifySign(Mechanism mechanism, JKey pubKey, 
			InputStream sourceData, byte[] signData) throws PKIException {

		String mType = mechanism.getMechanismType();
		if( (!mechanism.isSignable()) )
				throw new PKIException( "8126", 
						"验证签名操作失败 本操作不支持此种机制类型 " + mType);
		// The SM2 path reads the whole stream and checks it exactly as the byte-array verifySign
		// does; other algorithms stream into a JCA Signature.
		if( mType.equals("SM3withSM2Encryption"))
		{
			try
			{
				SM2 sm2=SM2.Instance();
				byte[] eccsfpubk=Util.hardKey2SoftPubKey(pubKey);//公钥转换
				ECPoint softpub=sm2.ecc_curve.decodePoint(eccsfpubk);
				byte[] md=getDigforSign(sourceData.readAllBytes(), softpub);//摘要计算
				SM2Result sm2Ret=Util.Hard2softSignData(signData);//签名值转换
				sm2.Sm2Verify(md,softpub,sm2Ret.r,sm2Ret.s,sm2Ret);//验证签名
		    	return (sm2Ret.r.equals(sm2Ret.R));  
			}
			catch(Exception ex)
			{
					throw new PKIException("8126", "验证签名操作失败", ex);
			}
		}
		else
		{
			try {
				Signature signature = 
					Signature.getInstance(mechanism.getMechanismType(), PROVIDER);
					signature.initVerify(Parser.convertPublicKey(pubKey));
					int i;
					byte[] buffer = new byte[1024];
					while ((i=sourceData.read(buffer)) > 0) {
						signature.update(buffer, 0, i);
					}

				return signature.verify(signData);
			} catch (Exception ex) {
				throw new PKIException( "8126", "验证签名操作失败", ex);
			}
		}
	}



    /**
     * 
     *
     *
     * @param mechanism      Mechanism加密机制
     * @param enKey           加密密钥
     * @param sourceData     要加密的资料
     * @return               返回输入数据的加密值. 
     * 
     * @exception PKIException Architecture Error
     **/
	@Override
	public byte[] encrypt(Mechanism mechanism, JKey enKey, 
			InputStream sourceData) throws PKIException {
		
		byte[] encryptedData;
		String mType = mechanism.getMechanismType();
		// SM2 and SM4 have no incremental form here, so the whole stream is read and passed to the
		// byte-array encrypt; nested PKIExceptions are rewrapped as 8120.
		if( mType.equals("SM2_RAW") || mType.equals("SM4_ECB")||(mType.equals("SM4_CBC")))//SM2/SM4加密
		{
			try
			{
				byte[] data=sourceData.readAllBytes();
				encryptedData=encrypt(mechanism,enKey,data);
			}
			catch(Exception ex)
			{
				throw new PKIException( "8120","加密操作失败",ex);
			}
		}
		else
		{
			try {
				// Other mechanisms use the stream doCipher overload, which still gathers the full
				// result in memory before returning it.
				encryptedData = doCipher(mechanism, enKey, true, sourceData);
			} catch (Exception ex) {
				throw new PKIException( "8120", "加密操作失败", ex);
			}
		}
		return encryptedData;
	}



    /**
     * 
     *
     *
     * @param mechanism      Mechanism加密机制
     * @param deKey           解密密钥
     * @param encryptedData     要解密的资料
     * @return               返回输入数据的解密值. 
     * 
     * @exception PKIException Architecture Error
     **/
	@Override
	public byte[] decrypt(Mechanism mechanism, JKey deKey, 
			InputStream encryptedData) throws PKIException {
		byte[] output;
		String mType = mechanism.getMechanismType();
		// Same split as the stream encrypt: SM2/SM4 are decrypted in one piece after reading
		// everything, other mechanisms are streamed through doCipher.
		if(mType.equals("SM2_RAW") || mType.equals("SM4_ECB") ||(mType.equals("SM4_CBC")) )
		{
			try
			{
				byte[] data=encryptedData.readAllBytes();
				output=decrypt(mechanism,deKey,data);
			}
			catch(Exception ex)
			{
				throw new PKIException( "8121","解密操作失败",ex);
			}
		}
		else
		{
			try {
				output = doCipher(mechanism, deKey, false, encryptedData);
			} catch (Exception ex) {
				throw new PKIException( "8121", "解密操作失败", ex);
			}
		}
		
		return output;
	}



    /**
     * 
     *
     *
     * @param mechanism      Mechanism加密机制
     * @param enKey           加密密钥
     * @param sourceData     要加密的资料
     * @param out            加密结果的输出流
     * @return               写出的加密数据长度. 
     * 
     * @exception PKIException Architecture Error
     **/
	@Override
	public long encrypt(Mechanism mechanism, JKey enKey, 
			InputStream sourceData, OutputStream out) throws PKIException {
	
        int len = 0;
		String mType = mechanism.getMechanismType();
		if( mType.equals("SM2_RAW") || mType.equals("SM4_ECB")||(mType.equals("SM4_CBC")))//SM2/SM4加密
		{
			try
			{
				// The SM2/SM4 input is encrypted as one piece and written as a single ciphertext;
				// the return value is the number of bytes written.
				byte[] it = encrypt(mechanism, enKey, sourceData.readAllBytes());
				out.write(it);
				len += it.length;
				
				return len;
			}
			catch(Exception ex)
			{
				throw new PKIException( "8120","加密操作失败",ex);
			}
		}
		else
		{
			try {
				// Other mechanisms write output as it is produced and return the total count from
				// doCipher.
				len = doCipher(mechanism, enKey, true, sourceData, out);
			} catch (Exception ex) {
				throw new PKIException( "8120", "加密操作失败", ex);
			}
		}
		return len;
	}



    /**
     * 
     *
     *
     * @param mechanism      Mechanism加密机制
     * @param deKey           解密密钥
     * @param encryptedData     要解密的资料
     * @param out            解密结果的输出流
     * @return               写出的解密数据长度. 
     * 
     * @exception PKIException Architecture Error
     **/
	@Override
	public long decrypt(Mechanism mechanism, JKey deKey, 
			InputStream encryptedData, OutputStream out) throws PKIException {

        int len = 0;
		String mType = mechanism.getMechanismType();
		if(mType.equals("SM2_RAW") || mType.equals("SM4_ECB") ||(mType.equals("SM4_CBC")) )
		{
			try
			{
				// For SM2_RAW the input may hold several ciphertexts one after another, each a DER
				// object; the ASN1InputStream reads over the same underlying stream.
				ASN1InputStream der = new ASN1InputStream(encryptedData);//SM2: 每段密文为一个DER序列
				DERObject seq;
				byte[] piece;
				// SM2_RAW: each pass reads the next DER object and decrypts its re-encoded bytes,
				// and a null at end of stream yields an empty array that ends the loop; SM4: the
				// first pass reads everything and the second gets an empty array, so only one
				// decrypt runs.
				while ((piece = !mType.equals("SM2_RAW") ? encryptedData.readAllBytes()
						: (seq = der.readObject()) != null ? seq.getEncoded() : new byte[0]).length > 0) {
					byte[] it = decrypt(mechanism, deKey, piece);
					out.write(it);
					// The lengths of all decrypted pieces are summed and returned as the count
					// written to out.
					len += it.length;
				}
				return len;
			}
			catch(Exception ex)
			{
				throw new PKIException( "8120","加密操作失败",ex);
			}
		}
		else
		{
			try {
				len = doCipher(mechanism, deKey, false, encryptedData, out);
			} catch (Exception ex) {
				throw new PKIException( "8121", "解密操作失败", ex);
			}
		}
		
		return len;
	}
	
    /**
     * 
     *
     *
     * @param mechanism 操作算法
     * @param jkey           操作的密钥
     * @param isEncrypt         指明要进行加密还是解密
     * @param data             要加密或解密的数据
     * @return                  返回操作结果 
     * @exception Exception 操作失败
     **/
	 private byte[] doCipher(Mechanism mechanism, JKey jkey, 
			 boolean isEncrypt, InputStream data) throws Exception  {
		 
		String mType = mechanism.getMechanismType();
		int rsaKeyLen = -1;
		
		if (mType.equalsIgnoreCase("RSA/ECB/PKCS1PADDING")) {
			if (jkey.getKeyType().equals("RSA_Public")) {
				RSAPublicKey pubKey = (RSAPublicKey) Parser
						.convertPublicKey(jkey);
				rsaKeyLen = pubKey.getModulus().bitLength();
			} else if (jkey.getKeyType().equals("RSA_Private")) {
				RSAPrivateKey prvKey = (RSAPrivateKey) Parser
						.convertPrivateKey(jkey);
				rsaKeyLen = prvKey.getModulus().bitLength();
			}
			if (rsaKeyLen > 2048) {
				// The large-key RSA path cannot stream, so the whole input is read and the stream
				// is closed here before the single-block operation.
				byte[] bs = data.readAllBytes();
				data.close();
				return doCipher_RSA_ext(mechanism, jkey, isEncrypt, bs);
			}
		}
		
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(
				mType, PROVIDER);
		int cipherMode;
		if (isEncrypt)
			cipherMode = javax.crypto.Cipher.ENCRYPT_MODE;
		else
			cipherMode = javax.crypto.Cipher.DECRYPT_MODE;
		
		// Same parameter rules as the byte-array overload, tested the other way round: the "PBE"
		// exclusion here gives PBE names containing "CBC" salt parameters, not an IV.
		if( mType.indexOf("CBC") != -1 && mType.indexOf("PBE") == -1){
			
			CBCParam cbcParam = (CBCParam)mechanism.getParam();
            if(cbcParam == null){
                 throw new PKIException("CBC参数为空");
            }
            IvParameterSpec iv = new IvParameterSpec(cbcParam.getIv());	
            cipher.init(cipherMode, Parser.convertKey(jkey), iv);
		}
		else if( mType.indexOf("PBE") != -1 ){
			
			PBEParam pbeParam = (PBEParam)mechanism.getParam();
            if(pbeParam == null){
                 throw new PKIException("PBE参数为空");
            }
            PBEParameterSpec pbeSpec = new PBEParameterSpec(pbeParam.getSalt(), pbeParam.getIterations());
            cipher.init(cipherMode, Parser.convertKey(jkey), pbeSpec);
		}
		else 
			cipher.init(cipherMode, Parser.convertKey(jkey));
		
		ByteArrayOutputStream bin = new ByteArrayOutputStream();
		
		int i;
		byte[] buffer = new byte[1024];
		// Cipher.update may return null when a chunk does not finish a block, so only non-null
		// output is appended; doFinal then adds the held-back data and padding.
		while ((i=data.read(buffer)) > 0) {
			byte[] temp = cipher.update(buffer, 0, i);
			if (temp != null)
				bin.write(temp);
		}
		
		byte[] res = cipher.doFinal();
		bin.write(res);
		return bin.toByteArray();
	}
	
    private int doCipher(Mechanism mechanism, JKey jkey, 
			boolean isEncrypt, InputStream data, OutputStream out) throws Exception  {
		 
		String mType = mechanism.getMechanismType();
		int rsaKeyLen = -1;
		
		if (mType.equalsIgnoreCase("RSA/ECB/PKCS1PADDING")) {
			if (jkey.getKeyType().equals("RSA_Public")) {
				RSAPublicKey pubKey = (RSAPublicKey) Parser
						.convertPublicKey(jkey);
				rsaKeyLen = pubKey.getModulus().bitLength();
			} else if (jkey.getKeyType().equals("RSA_Private")) {
				RSAPrivateKey prvKey = (RSAPrivateKey) Parser
						.convertPrivateKey(jkey);
				rsaKeyLen = prvKey.getModulus().bitLength();
			}
			// The large-key RSA result is written to out in one piece and its length returned, and
			// the input stream is closed as in the other overload.
			if (rsaKeyLen > 2048) {
				byte[] bs = data.readAllBytes();
				data.close();
				byte[] temp = doCipher_RSA_ext(mechanism, jkey, isEncrypt, bs);
				out.write(temp);
				return temp.length;
			}
		}
		
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(
				mType, PROVIDER);
		int cipherMode;
		if (isEncrypt)
			cipherMode = javax.crypto.Cipher.ENCRYPT_MODE;
		else
			cipherMode = javax.crypto.Cipher.DECRYPT_MODE;
		
		if( mType.indexOf("CBC") != -1 && mType.indexOf("PBE") == -1){
			
			CBCParam cbcParam = (CBCParam)mechanism.getParam();
            if(cbcParam == null){
                 throw new PKIException("CBC参数为空");
            }
            IvParameterSpec iv = new IvParameterSpec(cbcParam.getIv());	
            cipher.init(cipherMode, Parser.convertKey(jkey), iv);
		}
		else if( mType.indexOf("PBE") != -1 ){
			
			PBEParam pbeParam = (PBEParam)mechanism.getParam();
            if(pbeParam == null){
                 throw new PKIException("PBE参数为空");
            }
            PBEParameterSpec pbeSpec = new PBEParameterSpec(pbeParam.getSalt(), pbeParam.getIterations());
            cipher.init(cipherMode, Parser.convertKey(jkey), pbeSpec);
		}
		else 
			cipher.init(cipherMode, Parser.convertKey(jkey));
		
		int len = 0;
		int i;
		byte[] aa;
		byte[] buffer = new byte[1024];
		// Output is written as soon as update produces it. For example, 1030 bytes of
		// AES/CBC/PKCS7Padding encryption give 1024 bytes from the first chunk and 16 from doFinal
		// (6 bytes plus 10 padding), returning 1040.
		while ((i=data.read(buffer)) > 0) {
			aa = cipher.update(buffer, 0, i);
			if (aa == null)
				continue;
			out.write(aa);
			len += aa.length;
		}
		
		aa = cipher.doFinal();
		out.write(aa);
		len += aa.length;
		return len;
	}

	/**
	 * 大数据解密算法结束
	 * 
     * 用对称密钥解密数据 <BR>
     *
     * 参数: <BR>
     * @param handle
     *            操作句柄实例
     * @param mechanism
     *            Mechanism解密机制
     * @param sourceData
     *            要解密完成的最后一段输入数据
     * @return <CODE>byte[]</CODE> 解密完成后输出的最后一段数据
     * 
     * @exception PKIException 解密失败
     **/
    @Override
    public byte[] decryptFinal(JHandle handle, Mechanism mechanism, byte[] sourceData) throws PKIException {

    	try {
    		// Finishes the Cipher kept in the handle, processing the last chunk and removing
    		// padding; per JCE, doFinal resets the cipher to its just-initialized state.
    		byte[] res = handle.getSoftLibHandle().doFinal(sourceData);
			return res;
			
		} catch (Exception ex) {
			throw new PKIException( "8121", "解密操作失败", ex);
		}

    }

    /**
     * 大数据解密初始化算法
     * 
     * 初始化解密引擎 <BR>
     *
     * 参数: <BR>
     * @param mechanism
     *            算法类型
     * @param deKey
     *            密钥对象
     * @return <CODE>JHandle</CODE> 要返回的操作句柄
     * 
     * @exception PKIException 初始化失败
     **/
    @Override
    public JHandle decryptInit(Mechanism mechanism, JKey deKey) throws PKIException {

    	try {
    		String mType = mechanism.getMechanismType();
    		// Builds a Cipher in decrypt mode with the same parameter rules as the byte-array
    		// doCipher, PBE before CBC, but with no switch for large RSA keys.
    		javax.crypto.Cipher largeDataCipher =
    			javax.crypto.Cipher.getInstance(mType, PROVIDER);;
			int cipherMode = javax.crypto.Cipher.DECRYPT_MODE;
			if(mType.indexOf("PBE") != -1){
    		
	    		PBEParam pbeParam = (PBEParam)mechanism.getParam();
	            if(pbeParam == null){
	                 throw new PKIException("PBE参数为空");
	            }
	            PBEParameterSpec pbeSpec = new PBEParameterSpec(
	             pbeParam.getSalt(), pbeParam.getIterations());
	
				largeDataCipher.init(cipherMode, Parser.convertKey(deKey), pbeSpec);
    		}
    		else if( mType.indexOf("CBC") != -1){
    			
    			CBCParam cbcParam = (CBCParam)mechanism.getParam();
                if(cbcParam == null){
                     throw new PKIException("CBC参数为空");
                }
                IvParameterSpec iv = new IvParameterSpec(cbcParam.getIv());	
                largeDataCipher.init(cipherMode, Parser.convertKey(deKey), iv);
    		}
    		else 
    			largeDataCipher.init(cipherMode, Parser.convertKey(deKey));

			// The Cipher is stored in a new handle; decryptUpdate and decryptFinal get it back
			// through getSoftLibHandle, so this call must come first.
			JHandle handle = new JHandle(0, largeDataCipher);
			return handle;
			
		} catch (Exception ex) {
			throw new PKIException( "8120", "解密操作失败", ex);
		}

    }

    /**
     * 大数据解密算法过程
     * 
     * 用句柄中的解密引擎处理一段数据 <BR>
     *
     * 参数: <BR>
     * @param handle
     *            操作句柄实例
     * @param mechanism
     *            Mechanism解密机制
     * @param sourceData
     *            要解密的一段数据
     * @return <CODE>byte[]</CODE> 本段解密输出的数据
     * 
     * @exception PKIException 解密失败
     **/
    @Override
    public byte[] decryptUpdate(JHandle handle, Mechanism mechanism, byte[] sourceData) throws PKIException {

    	try {
    		// Per JCE, update returns null when the chunk is too short to complete a block, so
    		// callers must allow a null result.
    		byte[] res = handle.getSoftLibHandle().update(sourceData);
			return res;
			
		} catch (Exception ex) {
			throw new PKIException( "8121", "解密操作失败", ex);
		}

    }

    /**
     * 大数据加密结束算法
     * 
     * 用对称密钥加密数据 <BR>
     *
     * 参数: <BR>
     * @param handle
     *            操作句柄实例
     * @param mechanism
     *            Mechanism加密机制
     * @param sourceData
     *            要加密完成的最后一段输入数据
     * @return <CODE>byte[]</CODE> 加密完成后输出的最后一段数据
     * 
     * @exception PKIException 加密失败
     **/
    @Override
    public byte[] encryptFinal(JHandle handle, Mechanism mechanism, byte[] sourceData) throws PKIException {

    	try {
    		// Completes the encryption held in the handle and appends any final block and padding.
    		byte[] res = handle.getSoftLibHandle().doFinal(sourceData);
			return res;
			
		} catch (Exception ex) {
			throw new PKIException( "8121", "解密操作失败", ex);
		}

    }

    /**
     * 大数据加密初始化算法
     * 
     * 初始化加密引擎 <BR>
     *
     * 参数: <BR>
     * @param mechanism
     *            算法类型
     * @param enKey
     *            密钥对象
     * @return <CODE>JHandle</CODE> 要返回的操作句柄
     * 
     * @exception PKIException 初始化失败
     **/
    @Override
    public JHandle encryptInit(Mechanism mechanism, JKey enKey) throws PKIException {

    	try {
    		String mType = mechanism.getMechanismType();
    		// Set up like decryptInit but in encrypt mode; the returned handle carries the Cipher
    		// for later encryptUpdate and encryptFinal calls.
    		javax.crypto.Cipher largeDataCipher =
			javax.crypto.Cipher.getInstance(mType, PROVIDER);
			int cipherMode = javax.crypto.Cipher.ENCRYPT_MODE;
			
    		if(mType.indexOf("PBE") != -1){
    		
	    		PBEParam pbeParam = (PBEParam)mechanism.getParam();
	            if(pbeParam == null){
	                 throw new PKIException("PBE参数为空");
	            }
	            PBEParameterSpec pbeSpec = new PBEParameterSpec(
	             pbeParam.getSalt(), pbeParam.getIterations());
	
				largeDataCipher.init(cipherMode, Parser.convertKey(enKey), pbeSpec);
    		}
    		else if( mType.indexOf("CBC") != -1){
    			
    			CBCParam cbcParam = (CBCParam)mechanism.getParam();
                if(cbcParam == null){
                     throw new PKIException("CBC参数为空");
                }
                IvParameterSpec iv = new IvParameterSpec(cbcParam.getIv());	
                largeDataCipher.init(cipherMode, Parser.convertKey(enKey), iv);
    		}
    		else 
    			largeDataCipher.init(cipherMode, Parser.convertKey(enKey));

			JHandle handle = new JHandle(0, largeDataCipher);
			return handle;
			
		} catch (Exception ex) {
			throw new PKIException( "8120", "解密操作失败", ex);
		}

    }

    /**
     * 大数据加密算法过程
     * 
     * 用句柄中的加密引擎处理一段数据 <BR>
     *
     * 参数: <BR>
     * @param handle
     *            操作句柄实例
     * @param mechanism
     *            Mechanism加密机制
     * @param sourceData
     *            要加密的一段数据
     * @return <CODE>byte[]</CODE> 本段加密输出的数据
     * 
     * @exception PKIException 加密失败
     **/
    @Override
    public byte[] encryptUpdate(JHandle handle, Mechanism mechanism, byte[] sourceData) throws PKIException {

    	try {
    		// Encrypts one chunk with the handle's Cipher; output may lag input by up to one block
    		// until encryptFinal.
    		byte[] res = handle.getSoftLibHandle().update(sourceData);
			return res;
			
		} catch (Exception ex) {
			throw new PKIException( "8121", "解密操作失败", ex);
		}

    }
    
    /**
     * 更新密钥对, 本实现不支持, 总是抛出异常
     *
     * @param mechanism 运算机制
     * @param pubKey         密钥的公钥
     * @param prvKey         密钥的私钥
     * @param hardPos        密钥位置
     * 
     * @throws PKIException 不支持此操作
     **/
    @Override
    public boolean updateKeyPair(Mechanism mechanism, 
    		JKey pubKey, JKey prvKey, int hardPos) throws PKIException {
		// Key pair update is not supported by this session and always fails with code 8128195.
		throw new PKIException ("8128195",
				"PKIERRORNO "+"updateKeyPair() JSoftLib didn't support Stream-Operation yet. ");
    }
    
	/**
     * Description:</BR>
     * @param a 参数a
     * @param b 参数b
     * @return true: 相等; false: 不相等;
     */
    private boolean isEqualArray(byte[] a, byte[] b) {
    	
    	// Arrays of different lengths are unequal at once; otherwise the first differing byte
    	// returns false. Null arguments throw NullPointerException.
    	if(a.length != b.length) return false;
    	for(int i = 0; i < a.length; i++)
    		if(a[i] != b[i]) return false;
    	return true;
    }

	@Override
	public String getCfgTagName() throws PKIException {
		return tag;
	}

	@Override
	public void setCfgTag(PKIToolConfig cfg) throws PKIException {
		cfgTag = cfg;
	}

	@Override
	public PKIToolConfig getCfgTag() throws PKIException {
		return cfgTag;
	}

	@Override
	public boolean createCertObject(byte[] dn, byte[] certData, byte[] keyId)
			throws PKIException {
		// Certificate objects are not stored by this session, so creation and destruction report
		// false and lookup returns null.
		return false;
	}

	@Override
	public boolean destroyCertObject(byte[] dn, byte[] keyId) throws PKIException {
		return false;
	}

	@Override
	public byte[] getCertObject(byte[] keyId) throws PKIException {
		return null;
	}

	//使用数字信封保护会话密钥
	@Override
	public List WrapKeyEnc(JKey pubKey,JKey sysKey,Mechanism pubEncMech,Mechanism sysEncMech,byte[] data) throws PKIException
	{
		String pubEncType=pubEncMech.getMechanismType();
		String sysEnctype=sysEncMech.getMechanismType();
		// The envelope's symmetric cipher must be one of these ECB/CBC names, and the public-key
		// cipher must be RSA PKCS#1 or SM2_RAW; anything else fails with code 8190.
		if(!(sysEnctype.equals("DES/CBC/PKCS7Padding")||sysEnctype.equals("DES/ECB/PKCS7Padding")||//对称算法只支持C/E模式
				sysEnctype.equals("DESede/ECB/PKCS7Padding")||sysEnctype.equals("DESede/CBC/PKCS7Padding")||
				sysEnctype.equals("AES/ECB/PKCS7Padding")||sysEnctype.equals("AES/CBC/PKCS7Padding")||
				sysEnctype.equals("SM4_CBC")||sysEnctype.equals("SM4_ECB")))
		{
			throw new PKIException("8190",
					"加密操作失败 本操作不支持此种机制类型 " + sysEnctype);	
		}
		if(!(pubEncType.equals("RSA/ECB/PKCS1PADDING")|| pubEncType.equals("SM2_RAW")))
		{
			throw new PKIException("8190",
					"加密操作失败 本操作不支持此种机制类型 " + pubEncType);	
		}
		byte[] iv = null;
		CBCParam cbc=(CBCParam)sysEncMech.getParam();
		if(!(cbc==null))
			iv=cbc.getIv();
		// With no session key supplied, a fresh one is generated: "AES/CBC/PKCS7Padding", for
		// example, maps to mechanism "AES" with 128 bits.
		if(sysKey==null)//产生对称密钥
		{
			Mechanism mech=encMech2genMech(sysEncMech);
			int sysKeyLen=getSysKeyLen(sysEncMech);
			sysKey=generateKey(mech, sysKeyLen);
		}
		// The data is encrypted with the session key, then the raw key bytes are encrypted with
		// the recipient public key; the list holds the encrypted data first and the encrypted key
		// second.
		byte[] encData=encrypt(sysEncMech,sysKey,data);
		byte[] encedKey=encrypt(pubEncMech,pubKey,sysKey.getKey());//用pubKey公钥对系统对称密钥进行加密
		List ls=new ArrayList();
		ls.add(encData);
		ls.add(encedKey);
		return ls;
	}
	/**
	 * Both signing and verification must use the same fixed ID string and the signer's public
	 * point, because Z computed from them is hashed ahead of the message.
	 */
	private byte[] getDigforSign(byte[] source,ECPoint pub) throws PKIException
	{
		SM3Digest sm3=new SM3Digest();
		SM2 sm2=SM2.Instance();
		byte[] z=sm2.Sm2GetZ("1234567812345678".getBytes(),pub);
		sm3.BlockUpdate(z,0,z.length);
		sm3.BlockUpdate(source,0,source.length);
		byte[] md=new byte[32];
		sm3.doFinal(md,0);
		return md;
	}
	/**
	 * Maps an encryption mechanism name to the name used for generating its key; null input or an
	 * unlisted name gives null.
	 */
	public Mechanism encMech2genMech(Mechanism encMech) throws PKIException
	{
		Mechanism mechanism=null;
		if(!(encMech==null))
		{
			String mech=encMech.getMechanismType();
			if(mech.equals("SF33_ECB")||mech.equals("SF33_CBC"))
				mechanism=new Mechanism("SF33");
			else if(mech.equals("DES/ECB/PKCS7Padding")||mech.equals("DES/CBC/PKCS7Padding"))
				mechanism=new Mechanism("DES");
			else if(mech.equals("DESede/ECB/PKCS7Padding")||mech.equals("DESede/CBC/PKCS7Padding"))
				mechanism=new Mechanism("DESede");	
			else if(mech.equals("AES/ECB/PKCS7Padding")||mech.equals("AES/CBC/PKCS7Padding"))
				mechanism=new Mechanism("AES");
			else if(mech.equals("SCB2_ECB")||mech.equals("SCB2_CBC"))
				mechanism=new Mechanism("SCB2");
			else if(mech.equals("SM4_ECB")||mech.equals("SM4_CBC"))
				mechanism=new Mechanism("SM4");
			else if(mech.equals("RSA/ECB/PKCS1PADDING"))
				mechanism=new Mechanism("RSA");
			else if(mech.equals("SM2_RAW"))
				mechanism=new Mechanism("SM2");
		}
		return mechanism;
	}
	/**
	 * Returns the key size in bits for generateKey: 64 for DES, 192 for DESede, 128 for the others
	 * listed, and 0 for null or unlisted names.
	 */
	private int getSysKeyLen(Mechanism encMech) throws PKIException
	{
		int i=0;
		if(!(encMech==null))
		{
			String mech=encMech.getMechanismType();
			if(mech.equals("SF33_ECB")||mech.equals("SF33_CBC"))
				i=128;
			else if(mech.equals("DES/ECB/PKCS7Padding")||mech.equals("DES/CBC/PKCS7Padding"))
				i=64;
			else if(mech.equals("DESede/ECB/PKCS7Padding")||mech.equals("DESede/CBC/PKCS7Padding"))
				i=192;	
			else if(mech.equals("AES/ECB/PKCS7Padding")||mech.equals("AES/CBC/PKCS7Padding"))
				i=128;
			else if(mech.equals("SCB2_ECB")||mech.equals("SCB2_CBC"))
				i=128;
			else if(mech.equals("SM4_ECB")||mech.equals("SM4_CBC"))
				i=128;
		}
		return i;
	}
	/**
	 * Only SM4_ECB produces an envelope; for any other mechanism this returns null.
	 */
	private byte[] getSM2EnvedKey(Mechanism sysEncMech,byte[] encedSysKey,byte[] pubkey,byte[] encedPriKey) throws PKIException
	{	
		byte[] bs=null;
		if(sysEncMech.getMechanismType().equals("SM4_ECB"))//ECB
		{
			DERObjectIdentifier oid = PKCSObjectIdentifiers.gm_SM4;
			AlgorithmIdentifier algo = new AlgorithmIdentifier( oid, new DERNull() );
			ASN1EncodableVector v;
			ByteArrayInputStream bis=new ByteArrayInputStream(encedSysKey);
			ASN1InputStream stream=new ASN1InputStream(bis);
			try
			{
				// The encrypted session key must decode as an ASN.1 SEQUENCE; an IOException is
				// wrapped as 8120, while a non-sequence object fails the cast.
				ASN1Sequence sysKey=(ASN1Sequence)stream.readObject();
				DERBitString bitPriKey=new DERBitString(encedPriKey);
				DERBitString bitPubKey=new DERBitString(pubkey);
				v = new ASN1EncodableVector();
				v.add( algo );
				v.add(sysKey);
				v.add(bitPubKey);	
				v.add(bitPriKey);
			}
			catch(IOException e)
			{
				throw new PKIException("8120", "加密操作失败",e);
			}
			// The envelope is a BER SEQUENCE of the SM4 algorithm identifier, the encrypted
			// session key, the public key as a BIT STRING and the encrypted private key as a BIT
			// STRING.
			bs=Parser.writeDERObj2Bytes(new BERSequence(v));
		}
		else
		{
			//CBC方式无法提供
		}
		return bs;
	}
	@Override
	public byte[] WrapPriKey(JKey pubKey,JKey sysKey,Mechanism pubEncMech,Mechanism sysEncMech,JKey priKey) throws PKIException
	{
		BigInteger sftd;
		try
		{
			byte[] eccsfpubk=Util.hardKey2SoftPubKey(pubKey);//公钥转换
			sftd=Util.hardKey2SoftPrivKey(priKey);
		}
		catch(Exception ex)
		{
			throw new PKIException( "8190",ex.getMessage());
		}
		// The private scalar is written as 32 bytes and placed after 32 zero bytes, giving a
		// 64-byte plaintext, a whole number of 16-byte SM4 blocks.
		byte[] pridata=Util.byteconvert32(sftd);
		byte[] data=new byte[pridata.length+32];
		for(int i=0;i<32;i++)
			data[i]=0;
		System.arraycopy(pridata,0,data,32,32);
		// Padding is turned off because 64 bytes already fill four blocks; this changes the
		// caller's mechanism object.
		sysEncMech.setPad(false);//不填充
		List ls=WrapKeyEnc(pubKey,sysKey,pubEncMech,sysEncMech,data);			
		byte[] encedPriKey=(byte[])ls.get(0);
		byte[] encedSysKey=(byte[])ls.get(1);
		SM2 sm2=SM2.Instance();
		// The public point stored in the envelope is recomputed as G·d from the wrapped private
		// key, not taken from pubKey, which is only the envelope's recipient key.
		return getSM2EnvedKey(sysEncMech, encedSysKey, sm2.ecc_point_g.multiply(sftd).getEncoded(), encedPriKey);
	}
}
