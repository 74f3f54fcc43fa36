/*
 * Exercises PKCS#1 signing and verification on a hardware key store through the client context.
 * Before each test, setUp stores the password, opens the SDKEY store and initialises a
 * HardCardHandler. Each test then builds a fresh PKCS1Signer and gives it the certificate
 * password. It either signs PLANDATA and logs the Base64 result, or checks a fixed Base64
 * signature against PLANDATA using a key entry's alias. D-side verify tests read key entry 0 and
 * P-side tests read entry 1. SHA256 is chosen either by setDigestAlg or by the factory argument,
 * and SHA1 tests set no digest.
 */
package cn.com.talvevo.mctk.test;

import android.content.Context;
import android.test.AndroidTestCase;
import android.util.Log;

import org.bouncycastle.util.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.exception.MCTKException;
import cn.com.talvevo.mctk.process.PKCS1Signer;
import cn.com.talvevo.pnxclient.PNXClientContext;
import cn.com.talvevo.pnxclient.handler.HardCardHandler;
import cn.com.talvevo.pnxclient.pojo.CertEntry;

import java.util.List;

public class PKCS1KeySignerTest extends AndroidTestCase {
	private Context context;
	private PNXClientContext pnxclient;
	private final String TAG = "PKCS1KeySignerTest";
	
	private final String PIN = "111111";
	/**
	 * The bytes that every signing and verifying test works on; each fixed signature below is
	 * asserted to verify over exactly these two bytes.
	 */
	private final byte[] PLANDATA = "dd".getBytes();
	/**
	 * Created and initialised in setUp; its key entry list supplies the aliases that pick the
	 * certificate for verification and the key for P-side signing.
	 */
	private HardCardHandler hard =null;
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		context = getContext();
		pnxclient = PNXClientContext.getInstance(context);
		//初始化密码  hard key必须让调用者初始化此密码
		pnxclient.setJHardPassword(PIN);
		pnxclient.initKeyStore("SDKEY");
		hard = new HardCardHandler();
		// getKeyEntryList is called by the tests after this; setUp runs before every test method,
		// so each test gets a freshly initialised handler.
		hard.initialize();
	}
	
	/**
	 * D 端签名方法 SHA1
	 * @throws MCTKException 
	 */
	public void d_sign_p1_sha1_Test() throws MCTKException{
		PKCS1Signer pg = pnxclient.createPKCS1Signer();
		// The PIN is reused as the certificate password. sign(data) is given no alias, so the key
		// choice is left to the signer.
		pg.setCertPwd(PIN);
		// Base64 only makes the raw signature printable in the log; the assertion checks that a
		// result came back, not its value.
		byte[] bs = pg.sign(PLANDATA);
		Log.i(TAG,new String(Base64.encode(bs)));
		assertNotNull(bs);
	}
	
	/**
	 * D 端验证签名方法 SHA1
	 * @throws Exception 
	 */
	public void d_vsign_p1_sha1_Test() throws Exception{
		PKCS1Signer pg = pnxclient.createPKCS1Signer();
		pg.setCertPwd(PIN);
		// Fixed SHA1 signature that this test asserts will verify against the certificate of key
		// entry 0.
		String data = "ofDLLwn3heHKs2z0UX9jpLTVnIbRPvGTOWSyTqaRyJ9B5zckTiAsdgVTYiRf1UmcU9JlT974WCSNyKZFkiUOxKdETgTG6JokeJaSSImgKF1AhQOXUt2XdKA1GKb7pfOZg1C/LVcaXrHJre8VWs4RcrsMm/4aur0phuvOteB6VfQ=";
		// Strips carriage returns and newlines so a signature pasted with line wrapping decodes as
		// one Base64 run; this literal has none, so both calls leave it unchanged.
		data = data.replaceAll("\r", "");
		data = data.replaceAll("\n", "");
		// Index 0 needs at least one entry in the store, or get throws IndexOutOfBoundsException.
		// The entry's alias tells verify which certificate to check against.
		KeyEntry ke = hard.getKeyEntryList().get(0);
		// The cleaned string is decoded back to raw signature bytes before verify compares them
		// with PLANDATA.
		boolean isTrue = pg.verify(PLANDATA, Base64.decode(data.getBytes()), ke.getAilas());
		Log.i(TAG,String.valueOf(isTrue));		
		assertEquals(isTrue, true);
	}
	
	/**
	 * D 端验证签名并取出证书 SHA1
	 * @throws Exception 
	 */
	public void d_getcert_vsign_p1_sha1_Test() throws Exception {
		CertEntry ce = null;
		PKCS1Signer pg = pnxclient.createPKCS1Signer();
		pg.setCertPwd(PIN);
		String data = "ofDLLwn3heHKs2z0UX9jpLTVnIbRPvGTOWSyTqaRyJ9B5zckTiAsdgVTYiRf1UmcU9JlT974WCSNyKZFkiUOxKdETgTG6JokeJaSSImgKF1AhQOXUt2XdKA1GKb7pfOZg1C/LVcaXrHJre8VWs4RcrsMm/4aur0phuvOteB6VfQ=";
		data = data.replaceAll("\r", "");
		data = data.replaceAll("\n", "");
		KeyEntry ke = hard.getKeyEntryList().get(0);
		boolean isTrue = pg.verify(PLANDATA, Base64.decode(data.getBytes()), ke.getAilas());
		// getCertEntry is read only after a successful verify. If verify fails, ce stays null and
		// assertNotNull fails the test before the log line can dereference it.
		if(isTrue){
			ce = pg.getCertEntry();
		}
		assertNotNull(ce);
		Log.i(TAG,"Subject:"+ce.getSubject()+";SerialNumber:"+ce.getStringSerialNumber()+";Issuer:"+ce.getIssuer());
	}
	
	/**
	 * D 端签名方法 SHA2 256
	 * @throws MCTKException 
	 */
	public void d_sign_p1_sha256_Test() throws MCTKException{
		PKCS1Signer pg = pnxclient.createPKCS1Signer();
		pg.setCertPwd(PIN);
		// The digest is switched to SHA256 before signing, so the SHA256 verify tests use
		// different fixed signatures from the SHA1 ones.
		pg.setDigestAlg("SHA256");
		byte[] bs = pg.sign(PLANDATA);
		Log.i(TAG,new String(Base64.encode(bs)));
		assertNotNull(bs);
	}
	
	/**
	 * D 端验证签名方法 SHA2 256
	 * @throws Exception 
	 */
	public void d_vsign_p1_sha256_Test() throws Exception{
		PKCS1Signer pg = pnxclient.createPKCS1Signer();
		pg.setCertPwd(PIN);
		pg.setDigestAlg("SHA256");
		// Fixed SHA256 signature, asserted to verify against entry 0 with the same digest setting.
		String data = "lc0VwIhmz/8zYtJuQZWLAeXzBlJbVWJwXe1+6qiYNJ4c0mtmoiVluQEjTQNiYM9sBiQhRGJKOGRnozwDhaX+BGz7LbFw9Nw5DpHknDgyBbjqtCv5kH9zTgG7KYDMoSaryfTn2OUYzIkB7hCsTs5fEwxDHjGxc9hi726KSXMGHN0=";
		data = data.replaceAll("\r", "");
		data = data.replaceAll("\n", "");
		KeyEntry ke = hard.getKeyEntryList().get(0);
		boolean isTrue = pg.verify(PLANDATA, Base64.decode(data.getBytes()), ke.getAilas());
		Log.i(TAG,String.valueOf(isTrue));
		assertEquals(isTrue, true);
	}
	
	/**
	 * D 端验证签名并取出证书 SHA2 256
	 * @throws Exception 
	 */
	public void d_getcert_vsign_p1_sha256_Test() throws Exception {
		CertEntry ce = null;
		PKCS1Signer pg = pnxclient.createPKCS1Signer();
		pg.setCertPwd(PIN);
		pg.setDigestAlg("SHA256");
		String data = "lc0VwIhmz/8zYtJuQZWLAeXzBlJbVWJwXe1+6qiYNJ4c0mtmoiVluQEjTQNiYM9sBiQhRGJKOGRnozwDhaX+BGz7LbFw9Nw5DpHknDgyBbjqtCv5kH9zTgG7KYDMoSaryfTn2OUYzIkB7hCsTs5fEwxDHjGxc9hi726KSXMGHN0=";
		data = data.replaceAll("\r", "");
		data = data.replaceAll("\n", "");
		KeyEntry ke = hard.getKeyEntryList().get(0);
		boolean isTrue = pg.verify(PLANDATA, Base64.decode(data.getBytes()), ke.getAilas());
		if(isTrue){
			ce = pg.getCertEntry();
		}
		assertNotNull(ce);
		Log.i(TAG,"Subject:"+ce.getSubject()+";SerialNumber:"+ce.getStringSerialNumber()+";Issuer:"+ce.getIssuer());
	}
	
	/**
	 * D 端带参数签名方法 sign(byte[] data)
	 * @throws MCTKException 
	 */
	public void d_sign_p1_sha256_param_Test() throws MCTKException{
		// Here the digest is chosen through the factory argument instead of a later setDigestAlg
		// call.
		PKCS1Signer pg = pnxclient.createPKCS1Signer("SHA256");
		pg.setCertPwd(PIN);
		byte[] bs = pg.sign(PLANDATA);
		Log.i(TAG,new String(Base64.encode(bs)));
		assertNotNull(bs);
	}
	
	/**
	 * P 端签名方法 SHA1
	 * @throws Exception 
	 */
	public void p_sign_p1_sha1_Test() throws Exception{
		PKCS1Signer pg = pnxclient.createPKCS1Signer();
		pg.setCertPwd(PIN);
		// P-side signing names the key explicitly by the alias of entry 1, so the store must hold
		// at least two entries, or get throws.
		KeyEntry ke = hard.getKeyEntryList().get(1);
		byte[] bs = pg.sign(PLANDATA,ke.getAilas());
		Log.i(TAG,new String(Base64.encode(bs)));
		assertNotNull(bs);
	}
	/**
	 * P 端验证签名方法 SHA1
	 * @throws Exception 
	 */
	public void p_vsign_p1_sha1_Test() throws Exception{
		PKCS1Signer pg = pnxclient.createPKCS1Signer();
		pg.setCertPwd(PIN);
		// Fixed SHA1 signature asserted to verify against entry 1, unlike the D-side literal
		// checked against entry 0.
		String data = "17t+L5v+DwRJNvIQFNvQxQlC5hD4OP7HoGHZW95QdSKSjXzMTducbqKCsEK+7wMQFoj+7c6SMV1iqN2MRW1BFV1FCI8aeE1hFdJGZewdiCMFi7hUoHJbWEpSPQK83MxjhXtuwHxZdlR+MS6V7q1iIFuTLPuuvkdPf4d9l7RSEX0=";
		data = data.replaceAll("\r", "");
		data = data.replaceAll("\n", "");
		// The list is kept in a local, but only entry 1 is used, as in the other P-side tests.
		List<KeyEntry> ls = hard.getKeyEntryList();
		KeyEntry ke = ls.get(1);
		boolean isTrue = pg.verify(PLANDATA, Base64.decode(data.getBytes()), ke.getAilas());
		Log.i(TAG,String.valueOf(isTrue));
		assertEquals(isTrue, true);
	}
	
	/**
	 * 验证签名并取出证书
	 * @throws Exception 
	 */
	public void p_getcert_vsign_p1_sha1_Test() throws Exception {
		CertEntry ce = null;
		PKCS1Signer pg = pnxclient.createPKCS1Signer();
		pg.setCertPwd(PIN);
		String data = "17t+L5v+DwRJNvIQFNvQxQlC5hD4OP7HoGHZW95QdSKSjXzMTducbqKCsEK+7wMQFoj+7c6SMV1iqN2MRW1BFV1FCI8aeE1hFdJGZewdiCMFi7hUoHJbWEpSPQK83MxjhXtuwHxZdlR+MS6V7q1iIFuTLPuuvkdPf4d9l7RSEX0=";
		data = data.replaceAll("\r", "");
		data = data.replaceAll("\n", "");
		KeyEntry ke = hard.getKeyEntryList().get(1);
		boolean isTrue = pg.verify(PLANDATA, Base64.decode(data.getBytes()), ke.getAilas());
		if(isTrue){
			// As on the D side, the certificate is taken only once verify has returned true for
			// entry 1.
			ce = pg.getCertEntry();
		}
		assertNotNull(ce);
		Log.i(TAG,"Subject:"+ce.getSubject()+";SerialNumber:"+ce.getStringSerialNumber()+";Issuer:"+ce.getIssuer());
	}
	
	/**
	 * P 端签名方法 SHA2 256
	 * @throws Exception 
	 */
	public void p_sign_p1_sha256_Test() throws Exception{
		PKCS1Signer pg = pnxclient.createPKCS1Signer();
		pg.setCertPwd(PIN);
		pg.setDigestAlg("SHA256");
		// Signs with entry 1's key under SHA256 set just above; the result is only logged and
		// checked for null.
		KeyEntry ke = hard.getKeyEntryList().get(1);
		byte[] bs = pg.sign(PLANDATA,ke.getAilas());
		Log.i(TAG,new String(Base64.encode(bs)));
		assertNotNull(bs);
	}
	/**
	 * P 端验证签名方法 SHA2 256
	 * @throws Exception 
	 */
	public void p_vsign_p1_sha256_Test() throws Exception{
		PKCS1Signer pg = pnxclient.createPKCS1Signer();
		pg.setCertPwd(PIN);
		pg.setDigestAlg("SHA256");
		// Fixed SHA256 signature asserted to verify against entry 1.
		String data = "ikiFzbmcb6TztIDDvY4xHKVgQY9DSoUByKe7wBvJWhv1mTB+nXbjMoynhGtsW97D2niPMPies8P6QcRHDurdE1iQiDS/Md7Anb0k8OcuMY2EBFzQQHvXdettFzh1lcS6KtZzCxwTLxCJgmU6qjLXaYAIqRLKW+NwwS/x9mPvdOU=";
		data = data.replaceAll("\r", "");
		data = data.replaceAll("\n", "");
		List<KeyEntry> ls = hard.getKeyEntryList();
		KeyEntry ke = ls.get(1);
		boolean isTrue = pg.verify(PLANDATA, Base64.decode(data.getBytes()), ke.getAilas());
		Log.i(TAG,String.valueOf(isTrue));
		assertEquals(isTrue, true);
	}
	
	
	/**
	 * 验证签名及取出证书
	 * @throws Exception 
	 */
	public void p_getcert_vsign_p1_sha256_Test() throws Exception {
		CertEntry ce = null;
		PKCS1Signer pg = pnxclient.createPKCS1Signer();
		pg.setCertPwd(PIN);
		pg.setDigestAlg("SHA256");
		String data = "ikiFzbmcb6TztIDDvY4xHKVgQY9DSoUByKe7wBvJWhv1mTB+nXbjMoynhGtsW97D2niPMPies8P6QcRHDurdE1iQiDS/Md7Anb0k8OcuMY2EBFzQQHvXdettFzh1lcS6KtZzCxwTLxCJgmU6qjLXaYAIqRLKW+NwwS/x9mPvdOU=";
		data = data.replaceAll("\r", "");
		data = data.replaceAll("\n", "");
		KeyEntry ke = hard.getKeyEntryList().get(1);
		boolean isTrue = pg.verify(PLANDATA, Base64.decode(data.getBytes()), ke.getAilas());
		if(isTrue){
			// A null ce here means verify failed, which the next assertion turns into a test
			// failure.
			ce = pg.getCertEntry();
		}
		assertNotNull(ce);
		Log.i(TAG,"Subject:"+ce.getSubject()+";SerialNumber:"+ce.getStringSerialNumber()+";Issuer:"+ce.getIssuer());
	}
	
	/**
	 * P 端带参数签名方法 sign(byte[] data,String alias)
	 * @throws Exception 
	 */
	public void p_sign_p1_sha256_param_Test() throws Exception{
		// Mirrors the D-side factory test, but also passes entry 1's alias to sign, so the key is
		// named rather than left to the signer.
		PKCS1Signer pg = pnxclient.createPKCS1Signer("SHA256");
		pg.setCertPwd(PIN);
		KeyEntry ke = hard.getKeyEntryList().get(1);
		byte[] bs = pg.sign(PLANDATA,ke.getAilas());
		Log.i(TAG,new String(Base64.encode(bs)));
		assertNotNull(bs);
	}

}
