/*
 * Tests PKCS#7 signing and verification through signers made by a shared client context, first
 * with a software key store and then with keys held by a card handler. setUp runs before every
 * test: it gets the context instance, sets a hardware password, initializes the key store and
 * initializes the card handler. Each configuration has a signing test, a verifying test and a
 * verify-then-read-certificate test. Signing tests only check that output exists, while verifying
 * tests decode a fixed Base64 PKCS#7 blob. Detached blobs are verified against PLANDATA as the
 * second argument to verify; attached blobs get null because the content is inside the blob.
 */
package cn.com.talvevo.mctk.test;

import android.content.Context;
import android.test.AndroidTestCase;
import android.util.Log;

import org.bouncycastle.util.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.exception.MCTKException;
import cn.com.talvevo.mctk.process.PKCS7Signer;
import cn.com.talvevo.pnxclient.PNXClientContext;
import cn.com.talvevo.pnxclient.handler.HardCardHandler;
import cn.com.talvevo.pnxclient.pojo.CertEntry;

/**
 * Test methods here share no state except what setUp builds. Each one asks the client context for
 * its own PKCS7Signer, so digest, sign type and password set in one test do not carry into
 * another.
 */
public class PKCS7KeySignerTest extends AndroidTestCase {
	/**
	 * Log tag for every Log.i call, so signatures and certificate details can be filtered from
	 * device logs.
	 */
	private final String TAG = "PKCS7KeySignerTest";
	/**
	 * Assigned in setUp before each test and used by every test as the only factory for signers.
	 */
	private PNXClientContext pnxclient;
	private Context context;
	/**
	 * Plaintext for all signing tests and the detached content for detached verification.
	 * String.getBytes uses the platform default charset. A detached signature verifies only if
	 * these bytes equal the content that was originally signed, so changing this value breaks the
	 * detached verify tests.
	 */
	private final byte[] PLANDATA = "dd".getBytes(); 
	private final String PIN = "111111";
	/**
	 * Built and initialized in setUp. Only the hardware tests read it, and they use it to look up
	 * a key alias.
	 */
	private HardCardHandler hard = null;

	/**
	 * Runs before every test method, so the key store and card handler are set up again for each
	 * test instead of once per class.
	 */
	@Override
	protected void setUp() throws Exception {
		// Base class setup runs first, as AndroidTestCase expects, before getContext is used.
		super.setUp();
		// The context is supplied to the test case by the Android test runner. The client context
		// needs it to initialize.
		context = getContext();
		// Every test reaches the signer factory through this one context object.
		pnxclient = PNXClientContext.getInstance(context);
		// Password and key store are configured before any signer is created. Signers made later
		// in the test use this configuration when they sign.
		pnxclient.setJHardPassword("111111");
		// The key store type string is passed through unchanged. The software tests sign with
		// whatever this store provides, because they give no alias.
		pnxclient.initKeyStore("SDKEY");
		// The handler is constructed and then initialized. initialize must come before
		// getKeyEntryList in the hardware tests.
		hard = new HardCardHandler();
		hard.initialize();
	}

	/**
	 * 软证书环境下 进行pkcs7外部签名 附加签名
	 * 
	 * @throws MCTKException
	 */

	public void d_sign_attach_sha1_Test() throws MCTKException {
		// A fresh signer with no digest or sign type set, so the signer's own defaults decide the
		// output format.
		PKCS7Signer signer = pnxclient.createPKCS7Signer();
		// Certificate password used when the signer opens the private key. It is set before sign
		// because sign needs it.
		signer.setCertPwd("111111");
		// One-argument sign gives no alias, so the key comes from the key store chosen in setUp.
		byte[] signData = signer.sign(PLANDATA);
		// Logs the signature as Base64 text so it can be copied into a verify test. Base64 output
		// is ASCII, so the default-charset String conversion keeps it intact.
		Log.i(TAG, new String(Base64.encode(signData)));
		// Only checks that a result exists. The signature is not verified in this test.
		assertNotNull(signData);

	}

	/**
	 * 验证软证书环境SHA1内部签名 进行pkcs7的验签操作
	 * 
	 * @throws MCTKException
	 */
	public void d_vsign_attach_sha1_Test() throws MCTKException {
		// Verification needs no password or alias. Only the blob and, for detached blobs, the
		// content are passed.
		PKCS7Signer signer = pnxclient.createPKCS7Signer();
		// CR and LF are stripped so a wrapped Base64 paste still decodes. getBytes supplies the
		// ASCII bytes that Base64.decode(byte[]) reads. The second argument is null because an
		// attached blob carries its own content.
		boolean isSuccess = signer
				.verify(Base64.decode("MIIDcQYJKoZIhvcNAQcCoIIDYjCCA14CAQExCTAHBgUrDgMCGjARBgkqhkiG9w0BBwGgBAQCZGSgggJdMIICWTCCAcKgAwIBAgIIVTUatti8UtMwDQYJKoZIhvcNAQEFBQAwLDELMAkGA1UEBhMCQ04xDDAKBgNVBAoMA0pJVDEPMA0GA1UEAwwGRGVtb0NBMB4XDTE0MDkxNzAyMzEyN1oXDTE1MDkxNzAyMzEyN1owNTELMAkGA1UEBhMCQ04xDDAKBgNVBAoMA0pJVDEYMBYGA1UEAwwPYW5kcm9pZHRlc3QwOTE3MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCnSWlpghPOC6NKoNcFg5LYCssMG4nv6rvsdQon67BBmpOY8q0086rCvvrqXF0l6vK2QR+ixGWU/iC8KTMksMFzoSybp1gOiS8oJUBDDn4+CQs+7ZIzCq53QnOE+8RHJYm7D/Tc1tRn/sU6z0dPXHZRnaPxPFy/f6NMBgX5YIJ9vQIDAQABo3sweTAfBgNVHSMEGDAWgBSalCQrX2FuO2KhsTfNQqSxr2HdQTAdBgNVHQ4EFgQUlhdN/U/sSEcX3yOCjbXf76ZhtLYwCwYDVR0PBAQDAgTwMCoGA1UdHwQjMCEwH6AdoBuGGWh0dHA6Ly8xMjcuMC4wLjEvY3JsMC5jcmwwDQYJKoZIhvcNAQEFBQADgYEAapH6pGbWm0O1PcgBQlt5idVcW3/FLWxCyo/TPdD22uQUKGzuaXkjVHSCZDaa1U2BA/aqq6zltQiDY32FRf4ZP0iNZmkg+BC9C5n4kPe1boTFeTcehRonm2S69q/akpB7YKMuwWuZCV25aI5Vwj3PfCODg25RCFc9A8R8558LOjsxgdkwgdYCAQEwODAsMQswCQYDVQQGEwJDTjEMMAoGA1UECgwDSklUMQ8wDQYDVQQDDAZEZW1vQ0ECCFU1GrbYvFLTMAcGBSsOAwIaMAsGCSqGSIb3DQEBAQSBgKHwyy8J94XhyrNs9FF/Y6S01ZyG0T7xkzlksk6mkcifQec3JE4gLHYFU2IkX9VJnFPSZU/e+FgkjcimRZIlDsSnRE4ExuiaJHiWkkiJoChdQIUDl1Ldl3SgNRim+6XzmYNQvy1XGl6xya3vFVrOEXK7DJv+Grq9KYbrzrXgelX0"
						.replaceAll("\r", "").replaceAll("\n", "").getBytes()),
						null);
		// Logs the boolean result before the assertion, so a failure still leaves a trace in the
		// log.
		Log.i(TAG, String.valueOf(isSuccess));
		assertEquals(isSuccess, true);

	}

	/**
	 * 验证软证书环境SHA1内部签名 进行pkcs7的验签操作 并且获取验签证书
	 * 
	 * @throws MCTKException
	 */
	public void d_getcert_vsign_attach_sha1_Test() throws MCTKException {
		// Starts as null so that a failed verify leaves nothing for the assertion below to accept.
		CertEntry certentry = null;
		// Uses a new signer, separate from the verify-only test, so the certificate read below
		// comes from this verify call alone.
		PKCS7Signer signer = pnxclient.createPKCS7Signer();
		boolean isSuccess = signer
				.verify(Base64.decode("MIIDcQYJKoZIhvcNAQcCoIIDYjCCA14CAQExCTAHBgUrDgMCGjARBgkqhkiG9w0BBwGgBAQCZGSgggJdMIICWTCCAcKgAwIBAgIIVTUatti8UtMwDQYJKoZIhvcNAQEFBQAwLDELMAkGA1UEBhMCQ04xDDAKBgNVBAoMA0pJVDEPMA0GA1UEAwwGRGVtb0NBMB4XDTE0MDkxNzAyMzEyN1oXDTE1MDkxNzAyMzEyN1owNTELMAkGA1UEBhMCQ04xDDAKBgNVBAoMA0pJVDEYMBYGA1UEAwwPYW5kcm9pZHRlc3QwOTE3MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCnSWlpghPOC6NKoNcFg5LYCssMG4nv6rvsdQon67BBmpOY8q0086rCvvrqXF0l6vK2QR+ixGWU/iC8KTMksMFzoSybp1gOiS8oJUBDDn4+CQs+7ZIzCq53QnOE+8RHJYm7D/Tc1tRn/sU6z0dPXHZRnaPxPFy/f6NMBgX5YIJ9vQIDAQABo3sweTAfBgNVHSMEGDAWgBSalCQrX2FuO2KhsTfNQqSxr2HdQTAdBgNVHQ4EFgQUlhdN/U/sSEcX3yOCjbXf76ZhtLYwCwYDVR0PBAQDAgTwMCoGA1UdHwQjMCEwH6AdoBuGGWh0dHA6Ly8xMjcuMC4wLjEvY3JsMC5jcmwwDQYJKoZIhvcNAQEFBQADgYEAapH6pGbWm0O1PcgBQlt5idVcW3/FLWxCyo/TPdD22uQUKGzuaXkjVHSCZDaa1U2BA/aqq6zltQiDY32FRf4ZP0iNZmkg+BC9C5n4kPe1boTFeTcehRonm2S69q/akpB7YKMuwWuZCV25aI5Vwj3PfCODg25RCFc9A8R8558LOjsxgdkwgdYCAQEwODAsMQswCQYDVQQGEwJDTjEMMAoGA1UECgwDSklUMQ8wDQYDVQQDDAZEZW1vQ0ECCFU1GrbYvFLTMAcGBSsOAwIaMAsGCSqGSIb3DQEBAQSBgKHwyy8J94XhyrNs9FF/Y6S01ZyG0T7xkzlksk6mkcifQec3JE4gLHYFU2IkX9VJnFPSZU/e+FgkjcimRZIlDsSnRE4ExuiaJHiWkkiJoChdQIUDl1Ldl3SgNRim+6XzmYNQvy1XGl6xya3vFVrOEXK7DJv+Grq9KYbrzrXgelX0"
						.replaceAll("\r", "").replaceAll("\n", "").getBytes()),
						null);
		// getCertEntry is read from the same signer after verify, and only when verify returned
		// true. Otherwise certentry stays null and the assertion fails.
		if (isSuccess) {
			certentry = signer.getCertEntry();
		}
		// Guards the Log call below, because certentry is only set when verify succeeded.
		assertNotNull(certentry);
		// Logs subject, serial number as a string, and issuer of the certificate that the signer
		// returns after verification.
		Log.i(TAG, "Subject:" + certentry.getSubject() + ";SerialNumber:"
				+ certentry.getStringSerialNumber() + ";Issuer:"
				+ certentry.getIssuer());

	}

	/**
	 * 软证书环境下 进行pkcs7外部签名 附加签名 SHA256摘要
	 * 
	 * @throws MCTKException
	 */

	public void d_sign_attach_sha256_Test() throws MCTKException {
		// Default signer, with the digest changed below before signing.
		PKCS7Signer signer = pnxclient.createPKCS7Signer();
		signer.setCertPwd("111111");
		// The digest name is set before sign so that sign uses it. The sign type keeps its
		// default.
		signer.setDigestAlg("SHA256");
		// The same one-argument sign as the SHA1 test; only the digest setting differs.
		byte[] signData = signer.sign(PLANDATA);
		Log.i(TAG, new String(Base64.encode(signData)));
		assertNotNull(signData);
	}

	/**
	 * 验证软证书环境SHA256内部签名 进行pkcs7的验签操作
	 * 
	 * @throws MCTKException
	 */
	public void d_vsign_attach_sha256_Test() throws MCTKException {
		// No digest is set on this signer. The test expects verify to accept this SHA256 blob with
		// a default signer, so verification does not rely on setDigestAlg.
		PKCS7Signer signer = pnxclient.createPKCS7Signer();
		boolean isSuccess = signer
				.verify(Base64.decode("MIIDeQYJKoZIhvcNAQcCoIIDajCCA2YCAQExDTALBglghkgBZQMEAgEwEQYJKoZIhvcNAQcBoAQEAmRkoIICXTCCAlkwggHCoAMCAQICCFU1GrbYvFLTMA0GCSqGSIb3DQEBBQUAMCwxCzAJBgNVBAYTAkNOMQwwCgYDVQQKDANKSVQxDzANBgNVBAMMBkRlbW9DQTAeFw0xNDA5MTcwMjMxMjdaFw0xNTA5MTcwMjMxMjdaMDUxCzAJBgNVBAYTAkNOMQwwCgYDVQQKDANKSVQxGDAWBgNVBAMMD2FuZHJvaWR0ZXN0MDkxNzCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAp0lpaYITzgujSqDXBYOS2ArLDBuJ7+q77HUKJ+uwQZqTmPKtNPOqwr766lxdJerytkEfosRllP4gvCkzJLDBc6Esm6dYDokvKCVAQw5+PgkLPu2SMwqud0JzhPvERyWJuw/03NbUZ/7FOs9HT1x2UZ2j8Txcv3+jTAYF+WCCfb0CAwEAAaN7MHkwHwYDVR0jBBgwFoAUmpQkK19hbjtiobE3zUKksa9h3UEwHQYDVR0OBBYEFJYXTf1P7EhHF98jgo213++mYbS2MAsGA1UdDwQEAwIE8DAqBgNVHR8EIzAhMB+gHaAbhhlodHRwOi8vMTI3LjAuMC4xL2NybDAuY3JsMA0GCSqGSIb3DQEBBQUAA4GBAGqR+qRm1ptDtT3IAUJbeYnVXFt/xS1sQsqP0z3Q9trkFChs7ml5I1R0gmQ2mtVNgQP2qqus5bUIg2N9hUX+GT9IjWZpIPgQvQuZ+JD3tW6ExXk3HoUaJ5tkuvav2pKQe2CjLsFrmQlduWiOVcI9z3wjg4NuUQhXPQPEfOefCzo7MYHdMIHaAgEBMDgwLDELMAkGA1UEBhMCQ04xDDAKBgNVBAoMA0pJVDEPMA0GA1UEAwwGRGVtb0NBAghVNRq22LxS0zALBglghkgBZQMEAgEwCwYJKoZIhvcNAQEBBIGAlc0VwIhmz/8zYtJuQZWLAeXzBlJbVWJwXe1+6qiYNJ4c0mtmoiVluQEjTQNiYM9sBiQhRGJKOGRnozwDhaX+BGz7LbFw9Nw5DpHknDgyBbjqtCv5kH9zTgG7KYDMoSaryfTn2OUYzIkB7hCsTs5fEwxDHjGxc9hi726KSXMGHN0="
						.replaceAll("\r", "").replaceAll("\n", "").getBytes()),
						null);
		Log.i(TAG, String.valueOf(isSuccess));
		// Fails unless verify returned true.
		assertEquals(isSuccess, true);

	}

	/**
	 * 验证软证书环境SHA256内部签名 进行pkcs7的验签操作 并且获取验签证书
	 * 
	 * @throws MCTKException
	 */
	public void d_getcert_vsign_attach_sha256_Test() throws MCTKException {
		// Stays null unless verify succeeds, as in the SHA1 version.
		CertEntry certentry = null;
		PKCS7Signer signer = pnxclient.createPKCS7Signer();
		boolean isSuccess = signer
				.verify(Base64.decode("MIIDeQYJKoZIhvcNAQcCoIIDajCCA2YCAQExDTALBglghkgBZQMEAgEwEQYJKoZIhvcNAQcBoAQEAmRkoIICXTCCAlkwggHCoAMCAQICCFU1GrbYvFLTMA0GCSqGSIb3DQEBBQUAMCwxCzAJBgNVBAYTAkNOMQwwCgYDVQQKDANKSVQxDzANBgNVBAMMBkRlbW9DQTAeFw0xNDA5MTcwMjMxMjdaFw0xNTA5MTcwMjMxMjdaMDUxCzAJBgNVBAYTAkNOMQwwCgYDVQQKDANKSVQxGDAWBgNVBAMMD2FuZHJvaWR0ZXN0MDkxNzCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAp0lpaYITzgujSqDXBYOS2ArLDBuJ7+q77HUKJ+uwQZqTmPKtNPOqwr766lxdJerytkEfosRllP4gvCkzJLDBc6Esm6dYDokvKCVAQw5+PgkLPu2SMwqud0JzhPvERyWJuw/03NbUZ/7FOs9HT1x2UZ2j8Txcv3+jTAYF+WCCfb0CAwEAAaN7MHkwHwYDVR0jBBgwFoAUmpQkK19hbjtiobE3zUKksa9h3UEwHQYDVR0OBBYEFJYXTf1P7EhHF98jgo213++mYbS2MAsGA1UdDwQEAwIE8DAqBgNVHR8EIzAhMB+gHaAbhhlodHRwOi8vMTI3LjAuMC4xL2NybDAuY3JsMA0GCSqGSIb3DQEBBQUAA4GBAGqR+qRm1ptDtT3IAUJbeYnVXFt/xS1sQsqP0z3Q9trkFChs7ml5I1R0gmQ2mtVNgQP2qqus5bUIg2N9hUX+GT9IjWZpIPgQvQuZ+JD3tW6ExXk3HoUaJ5tkuvav2pKQe2CjLsFrmQlduWiOVcI9z3wjg4NuUQhXPQPEfOefCzo7MYHdMIHaAgEBMDgwLDELMAkGA1UEBhMCQ04xDDAKBgNVBAoMA0pJVDEPMA0GA1UEAwwGRGVtb0NBAghVNRq22LxS0zALBglghkgBZQMEAgEwCwYJKoZIhvcNAQEBBIGAlc0VwIhmz/8zYtJuQZWLAeXzBlJbVWJwXe1+6qiYNJ4c0mtmoiVluQEjTQNiYM9sBiQhRGJKOGRnozwDhaX+BGz7LbFw9Nw5DpHknDgyBbjqtCv5kH9zTgG7KYDMoSaryfTn2OUYzIkB7hCsTs5fEwxDHjGxc9hi726KSXMGHN0="
						.replaceAll("\r", "").replaceAll("\n", "").getBytes()),
						null);
		// The certificate is read only after a successful verify on the same signer.
		if (isSuccess) {
			certentry = signer.getCertEntry();
		}
		assertNotNull(certentry);
		Log.i(TAG, "Subject:" + certentry.getSubject() + ";SerialNumber:"
				+ certentry.getStringSerialNumber() + ";Issuer:"
				+ certentry.getIssuer());

	}

	/**
	 * 软证书环境下 进行pkcs7外部签名 分离签名
	 * 
	 * @throws MCTKException
	 */

	public void d_sign_detach_sha1_Test() throws MCTKException {
		// Default digest, with the sign type changed below.
		PKCS7Signer signer = pnxclient.createPKCS7Signer();
		signer.setCertPwd("111111");
		// DETACH is set before sign. Output of this kind is checked with the content passed
		// separately to verify, as the detached verify tests do.
		signer.setSignType("DETACH");
		// PLANDATA is signed, and in detached form a verifier must supply these same bytes.
		byte[] signData = signer.sign(PLANDATA);
		Log.i(TAG, new String(Base64.encode(signData)));
		assertNotNull(signData);

	}

	/**
	 * 验证软证书环境SHA1分离签名 进行pkcs7的验签操作
	 * 
	 * @throws MCTKException
	 */
	public void d_vsign_detach_sha1_Test() throws MCTKException {
		// Detached verification needs the original content, so PLANDATA is passed as the second
		// argument instead of null.
		PKCS7Signer signer = pnxclient.createPKCS7Signer();
		boolean isSuccess = signer
				.verify(Base64.decode("MIIDawYJKoZIhvcNAQcCoIIDXDCCA1gCAQExCTAHBgUrDgMCGjALBgkqhkiG9w0BBwGgggJdMIICWTCCAcKgAwIBAgIIVTUatti8UtMwDQYJKoZIhvcNAQEFBQAwLDELMAkGA1UEBhMCQ04xDDAKBgNVBAoMA0pJVDEPMA0GA1UEAwwGRGVtb0NBMB4XDTE0MDkxNzAyMzEyN1oXDTE1MDkxNzAyMzEyN1owNTELMAkGA1UEBhMCQ04xDDAKBgNVBAoMA0pJVDEYMBYGA1UEAwwPYW5kcm9pZHRlc3QwOTE3MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCnSWlpghPOC6NKoNcFg5LYCssMG4nv6rvsdQon67BBmpOY8q0086rCvvrqXF0l6vK2QR+ixGWU/iC8KTMksMFzoSybp1gOiS8oJUBDDn4+CQs+7ZIzCq53QnOE+8RHJYm7D/Tc1tRn/sU6z0dPXHZRnaPxPFy/f6NMBgX5YIJ9vQIDAQABo3sweTAfBgNVHSMEGDAWgBSalCQrX2FuO2KhsTfNQqSxr2HdQTAdBgNVHQ4EFgQUlhdN/U/sSEcX3yOCjbXf76ZhtLYwCwYDVR0PBAQDAgTwMCoGA1UdHwQjMCEwH6AdoBuGGWh0dHA6Ly8xMjcuMC4wLjEvY3JsMC5jcmwwDQYJKoZIhvcNAQEFBQADgYEAapH6pGbWm0O1PcgBQlt5idVcW3/FLWxCyo/TPdD22uQUKGzuaXkjVHSCZDaa1U2BA/aqq6zltQiDY32FRf4ZP0iNZmkg+BC9C5n4kPe1boTFeTcehRonm2S69q/akpB7YKMuwWuZCV25aI5Vwj3PfCODg25RCFc9A8R8558LOjsxgdkwgdYCAQEwODAsMQswCQYDVQQGEwJDTjEMMAoGA1UECgwDSklUMQ8wDQYDVQQDDAZEZW1vQ0ECCFU1GrbYvFLTMAcGBSsOAwIaMAsGCSqGSIb3DQEBAQSBgKHwyy8J94XhyrNs9FF/Y6S01ZyG0T7xkzlksk6mkcifQec3JE4gLHYFU2IkX9VJnFPSZU/e+FgkjcimRZIlDsSnRE4ExuiaJHiWkkiJoChdQIUDl1Ldl3SgNRim+6XzmYNQvy1XGl6xya3vFVrOEXK7DJv+Grq9KYbrzrXgelX0"
						.replaceAll("\r", "").replaceAll("\n", "").getBytes()),
						PLANDATA);
		Log.i(TAG, String.valueOf(isSuccess));
		// True only when the blob's signature matches PLANDATA; other content would make verify
		// return false.
		assertEquals(isSuccess, true);

	}

	/**
	 * 验证软证书环境SHA1分离签名 进行pkcs7的验签操作 并且获取验签证书
	 * 
	 * @throws MCTKException
	 */
	public void d_getcert_vsign_detach_sha1_Test() throws MCTKException {
		// Same pattern as the attached certificate tests, but the verify call below supplies the
		// detached content.
		CertEntry certentry = null;
		PKCS7Signer signer = pnxclient.createPKCS7Signer();
		boolean isSuccess = signer
				.verify(Base64.decode("MIIDawYJKoZIhvcNAQcCoIIDXDCCA1gCAQExCTAHBgUrDgMCGjALBgkqhkiG9w0BBwGgggJdMIICWTCCAcKgAwIBAgIIVTUatti8UtMwDQYJKoZIhvcNAQEFBQAwLDELMAkGA1UEBhMCQ04xDDAKBgNVBAoMA0pJVDEPMA0GA1UEAwwGRGVtb0NBMB4XDTE0MDkxNzAyMzEyN1oXDTE1MDkxNzAyMzEyN1owNTELMAkGA1UEBhMCQ04xDDAKBgNVBAoMA0pJVDEYMBYGA1UEAwwPYW5kcm9pZHRlc3QwOTE3MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCnSWlpghPOC6NKoNcFg5LYCssMG4nv6rvsdQon67BBmpOY8q0086rCvvrqXF0l6vK2QR+ixGWU/iC8KTMksMFzoSybp1gOiS8oJUBDDn4+CQs+7ZIzCq53QnOE+8RHJYm7D/Tc1tRn/sU6z0dPXHZRnaPxPFy/f6NMBgX5YIJ9vQIDAQABo3sweTAfBgNVHSMEGDAWgBSalCQrX2FuO2KhsTfNQqSxr2HdQTAdBgNVHQ4EFgQUlhdN/U/sSEcX3yOCjbXf76ZhtLYwCwYDVR0PBAQDAgTwMCoGA1UdHwQjMCEwH6AdoBuGGWh0dHA6Ly8xMjcuMC4wLjEvY3JsMC5jcmwwDQYJKoZIhvcNAQEFBQADgYEAapH6pGbWm0O1PcgBQlt5idVcW3/FLWxCyo/TPdD22uQUKGzuaXkjVHSCZDaa1U2BA/aqq6zltQiDY32FRf4ZP0iNZmkg+BC9C5n4kPe1boTFeTcehRonm2S69q/akpB7YKMuwWuZCV25aI5Vwj3PfCODg25RCFc9A8R8558LOjsxgdkwgdYCAQEwODAsMQswCQYDVQQGEwJDTjEMMAoGA1UECgwDSklUMQ8wDQYDVQQDDAZEZW1vQ0ECCFU1GrbYvFLTMAcGBSsOAwIaMAsGCSqGSIb3DQEBAQSBgKHwyy8J94XhyrNs9FF/Y6S01ZyG0T7xkzlksk6mkcifQec3JE4gLHYFU2IkX9VJnFPSZU/e+FgkjcimRZIlDsSnRE4ExuiaJHiWkkiJoChdQIUDl1Ldl3SgNRim+6XzmYNQvy1XGl6xya3vFVrOEXK7DJv+Grq9KYbrzrXgelX0"
						.replaceAll("\r", "").replaceAll("\n", "").getBytes()),
						PLANDATA);
		// The certificate is read only when verification against PLANDATA succeeded.
		if (isSuccess) {
			certentry = signer.getCertEntry();
		}
		assertNotNull(certentry);
		Log.i(TAG, "Subject:" + certentry.getSubject() + ";SerialNumber:"
				+ certentry.getStringSerialNumber() + ";Issuer:"
				+ certentry.getIssuer());

	}

	/**
	 * 软证书环境下 进行pkcs7外部签名 分离签名 SHA256摘要
	 * 
	 * @throws MCTKException
	 */

	public void d_sign_detach_sha256_Test() throws MCTKException {
		// Sign type and digest are given to the factory instead of through setters. The result is
		// the same configuration the setter-based tests build step by step.
		PKCS7Signer signer = pnxclient.createPKCS7Signer("DETACH", "SHA256");
		// The password must still be set even when the factory chose type and digest.
		signer.setCertPwd("111111");
		byte[] signData = signer.sign(PLANDATA);
		Log.i(TAG, new String(Base64.encode(signData)));
		assertNotNull(signData);

	}

	/**
	 * 验证软证书环境SHA256分离签名 进行pkcs7的验签操作
	 * 
	 * @throws MCTKException
	 */
	public void d_vsign_detach_sha256_Test() throws MCTKException {
		// A default signer verifies a SHA256 detached blob. Only the content argument separates
		// this from attached verification.
		PKCS7Signer signer = pnxclient.createPKCS7Signer();
		boolean isSuccess = signer
				.verify(Base64.decode("MIIDcwYJKoZIhvcNAQcCoIIDZDCCA2ACAQExDTALBglghkgBZQMEAgEwCwYJKoZIhvcNAQcBoIICXTCCAlkwggHCoAMCAQICCFU1GrbYvFLTMA0GCSqGSIb3DQEBBQUAMCwxCzAJBgNVBAYTAkNOMQwwCgYDVQQKDANKSVQxDzANBgNVBAMMBkRlbW9DQTAeFw0xNDA5MTcwMjMxMjdaFw0xNTA5MTcwMjMxMjdaMDUxCzAJBgNVBAYTAkNOMQwwCgYDVQQKDANKSVQxGDAWBgNVBAMMD2FuZHJvaWR0ZXN0MDkxNzCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAp0lpaYITzgujSqDXBYOS2ArLDBuJ7+q77HUKJ+uwQZqTmPKtNPOqwr766lxdJerytkEfosRllP4gvCkzJLDBc6Esm6dYDokvKCVAQw5+PgkLPu2SMwqud0JzhPvERyWJuw/03NbUZ/7FOs9HT1x2UZ2j8Txcv3+jTAYF+WCCfb0CAwEAAaN7MHkwHwYDVR0jBBgwFoAUmpQkK19hbjtiobE3zUKksa9h3UEwHQYDVR0OBBYEFJYXTf1P7EhHF98jgo213++mYbS2MAsGA1UdDwQEAwIE8DAqBgNVHR8EIzAhMB+gHaAbhhlodHRwOi8vMTI3LjAuMC4xL2NybDAuY3JsMA0GCSqGSIb3DQEBBQUAA4GBAGqR+qRm1ptDtT3IAUJbeYnVXFt/xS1sQsqP0z3Q9trkFChs7ml5I1R0gmQ2mtVNgQP2qqus5bUIg2N9hUX+GT9IjWZpIPgQvQuZ+JD3tW6ExXk3HoUaJ5tkuvav2pKQe2CjLsFrmQlduWiOVcI9z3wjg4NuUQhXPQPEfOefCzo7MYHdMIHaAgEBMDgwLDELMAkGA1UEBhMCQ04xDDAKBgNVBAoMA0pJVDEPMA0GA1UEAwwGRGVtb0NBAghVNRq22LxS0zALBglghkgBZQMEAgEwCwYJKoZIhvcNAQEBBIGAlc0VwIhmz/8zYtJuQZWLAeXzBlJbVWJwXe1+6qiYNJ4c0mtmoiVluQEjTQNiYM9sBiQhRGJKOGRnozwDhaX+BGz7LbFw9Nw5DpHknDgyBbjqtCv5kH9zTgG7KYDMoSaryfTn2OUYzIkB7hCsTs5fEwxDHjGxc9hi726KSXMGHN0="
						.replaceAll("\r", "").replaceAll("\n", "").getBytes()),
						PLANDATA);
		Log.i(TAG, String.valueOf(isSuccess));
		// Passes only when the detached SHA256 signature matches PLANDATA.
		assertEquals(isSuccess, true);

	}

	/**
	 * 验证软证书环境SHA256分离签名 进行pkcs7的验签操作 并且获取验签证书
	 * 
	 * @throws MCTKException
	 */
	public void d_getcert_vsign_detach_sha256_Test() throws MCTKException {
		// Stays null unless the detached verify below succeeds.
		CertEntry certentry = null;
		PKCS7Signer signer = pnxclient.createPKCS7Signer();
		boolean isSuccess = signer
				.verify(Base64.decode("MIIDcwYJKoZIhvcNAQcCoIIDZDCCA2ACAQExDTALBglghkgBZQMEAgEwCwYJKoZIhvcNAQcBoIICXTCCAlkwggHCoAMCAQICCFU1GrbYvFLTMA0GCSqGSIb3DQEBBQUAMCwxCzAJBgNVBAYTAkNOMQwwCgYDVQQKDANKSVQxDzANBgNVBAMMBkRlbW9DQTAeFw0xNDA5MTcwMjMxMjdaFw0xNTA5MTcwMjMxMjdaMDUxCzAJBgNVBAYTAkNOMQwwCgYDVQQKDANKSVQxGDAWBgNVBAMMD2FuZHJvaWR0ZXN0MDkxNzCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAp0lpaYITzgujSqDXBYOS2ArLDBuJ7+q77HUKJ+uwQZqTmPKtNPOqwr766lxdJerytkEfosRllP4gvCkzJLDBc6Esm6dYDokvKCVAQw5+PgkLPu2SMwqud0JzhPvERyWJuw/03NbUZ/7FOs9HT1x2UZ2j8Txcv3+jTAYF+WCCfb0CAwEAAaN7MHkwHwYDVR0jBBgwFoAUmpQkK19hbjtiobE3zUKksa9h3UEwHQYDVR0OBBYEFJYXTf1P7EhHF98jgo213++mYbS2MAsGA1UdDwQEAwIE8DAqBgNVHR8EIzAhMB+gHaAbhhlodHRwOi8vMTI3LjAuMC4xL2NybDAuY3JsMA0GCSqGSIb3DQEBBQUAA4GBAGqR+qRm1ptDtT3IAUJbeYnVXFt/xS1sQsqP0z3Q9trkFChs7ml5I1R0gmQ2mtVNgQP2qqus5bUIg2N9hUX+GT9IjWZpIPgQvQuZ+JD3tW6ExXk3HoUaJ5tkuvav2pKQe2CjLsFrmQlduWiOVcI9z3wjg4NuUQhXPQPEfOefCzo7MYHdMIHaAgEBMDgwLDELMAkGA1UEBhMCQ04xDDAKBgNVBAoMA0pJVDEPMA0GA1UEAwwGRGVtb0NBAghVNRq22LxS0zALBglghkgBZQMEAgEwCwYJKoZIhvcNAQEBBIGAlc0VwIhmz/8zYtJuQZWLAeXzBlJbVWJwXe1+6qiYNJ4c0mtmoiVluQEjTQNiYM9sBiQhRGJKOGRnozwDhaX+BGz7LbFw9Nw5DpHknDgyBbjqtCv5kH9zTgG7KYDMoSaryfTn2OUYzIkB7hCsTs5fEwxDHjGxc9hi726KSXMGHN0="
						.replaceAll("\r", "").replaceAll("\n", "").getBytes()),
						PLANDATA);
		// The certificate comes from the same signer, and only after a successful verify.
		if (isSuccess) {
			certentry = signer.getCertEntry();
		}
		assertNotNull(certentry);
		Log.i(TAG, "Subject:" + certentry.getSubject() + ";SerialNumber:"
				+ certentry.getStringSerialNumber() + ";Issuer:"
				+ certentry.getIssuer());

	}

	/************************ 以下为Pkcs7硬证书签名****************************/	
	
	/**
	 * 调用硬证书环境下 进行pkcs7外部签名 attach 摘要算法为SHA1
	 * 
	 * @throws Exception
	 */

	public void p_sign_attach_sha1_Test() throws Exception {
		// Hardware signing still creates its signer from the client context. The card handler only
		// provides the key alias.
		PKCS7Signer signer = pnxclient.createPKCS7Signer();
		// The certificate password is set as in the software tests before signing.
		signer.setCertPwd("111111");
		// Takes index 1, which is the second entry of the handler's key list, so the handler must
		// hold at least two entries when the test runs.
		KeyEntry e = hard.getKeyEntryList().get(1);
		// The two-argument sign passes the alias to pick the key. Digest and type keep the
		// signer's defaults.
		byte[] signData = signer.sign(PLANDATA,e.getAilas());
		Log.i(TAG, new String(Base64.encode(signData)));
		assertNotNull(signData);

	}

	/**
	 * 验证硬证书环境pkcs7 attach类型 SHA1摘要 验签操作
	 * 
	 * @throws MCTKException
	 */
	public void p_vsign_attach_sha1_Test() throws MCTKException {
		// Verifying a hardware-made signature uses the same client path as the software tests,
		// with no handler or alias involved.
		PKCS7Signer signer = pnxclient.createPKCS7Signer();
		boolean isSuccess = signer
				.verify(Base64.decode("MIIDagYJKoZIhvcNAQcCoIIDWzCCA1cCAQExCTAHBgUrDgMCGjARBgkqhkiG9w0BBwGgBAQCZGSgggJWMIICUjCCAbugAwIBAgIIXE3vYY7P3rgwDQYJKoZIhvcNAQEFBQAwLDELMAkGA1UEBhMCQ04xDDAKBgNVBAoMA0pJVDEPMA0GA1UEAwwGRGVtb0NBMB4XDTE0MDkxNzAyMzk1OFoXDTE1MDkxNzAyMzk1OFowLjELMAkGA1UEBhMCQ04xDDAKBgNVBAoMA0pJVDERMA8GA1UEAwwIdGVzdDA5MTcwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAOP/D0z6W+VqdCMaeOKLSzPjanIogvCpmA3KG09ppYABGn02zN2jZcPN39UF6rwqmS9I4zet1HLcK6t4YZ7TD+Kavjn3CUQ4s83K3J/nqIEf+FShTXamGv6Xyj7G6C+kD+VAJ6RE12wtBdK5wKi5YNchYWZ0xkcCo05kW5TeGCvLAgMBAAGjezB5MB8GA1UdIwQYMBaAFJqUJCtfYW47YqGxN81CpLGvYd1BMB0GA1UdDgQWBBRAdnHG93RCx93Ja9M7Mflj/9QWeDALBgNVHQ8EBAMCBPAwKgYDVR0fBCMwITAfoB2gG4YZaHR0cDovLzEyNy4wLjAuMS9jcmwwLmNybDANBgkqhkiG9w0BAQUFAAOBgQAJQQhCeOaVGuPyachRS2i4C+r/lhpjdulsrZeji4jJNwsWoaGpr7yA/YMTQ5UDdnirIaS3GlPakAJ/8mxD6/qnIterMUQXguBynOVyAETACFw7qw+O/QF7uOw4XTVZ6UU20OFiJnnEAZSexmStTkhDZfUOsvqAp9iwR1JxEepSwTGB2TCB1gIBATA4MCwxCzAJBgNVBAYTAkNOMQwwCgYDVQQKDANKSVQxDzANBgNVBAMMBkRlbW9DQQIIXE3vYY7P3rgwBwYFKw4DAhowCwYJKoZIhvcNAQEBBIGA17t+L5v+DwRJNvIQFNvQxQlC5hD4OP7HoGHZW95QdSKSjXzMTducbqKCsEK+7wMQFoj+7c6SMV1iqN2MRW1BFV1FCI8aeE1hFdJGZewdiCMFi7hUoHJbWEpSPQK83MxjhXtuwHxZdlR+MS6V7q1iIFuTLPuuvkdPf4d9l7RSEX0="
						.replaceAll("\r", "").replaceAll("\n", "").getBytes()),
						null);
		// Logged before the assertion so that a false result is still recorded.
		Log.i(TAG, String.valueOf(isSuccess));
		assertEquals(isSuccess, true);

	}

	/**
	 * 验证硬证书环境Attach类型 SHA1内部签名 进行pkcs7的验签操作 并且获取验签证书
	 * 
	 * @throws MCTKException
	 */
	public void p_getcert_vsign_attach_sha1_Test() throws MCTKException {
		// Null until a successful verify sets it, which makes the assertion below fail when verify
		// returns false.
		CertEntry certentry = null;
		// Uses a new signer whose certificate state comes from this test's verify call.
		PKCS7Signer signer = pnxclient.createPKCS7Signer();
		boolean isSuccess = signer
				.verify(Base64.decode("MIIDagYJKoZIhvcNAQcCoIIDWzCCA1cCAQExCTAHBgUrDgMCGjARBgkqhkiG9w0BBwGgBAQCZGSgggJWMIICUjCCAbugAwIBAgIIXE3vYY7P3rgwDQYJKoZIhvcNAQEFBQAwLDELMAkGA1UEBhMCQ04xDDAKBgNVBAoMA0pJVDEPMA0GA1UEAwwGRGVtb0NBMB4XDTE0MDkxNzAyMzk1OFoXDTE1MDkxNzAyMzk1OFowLjELMAkGA1UEBhMCQ04xDDAKBgNVBAoMA0pJVDERMA8GA1UEAwwIdGVzdDA5MTcwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAOP/D0z6W+VqdCMaeOKLSzPjanIogvCpmA3KG09ppYABGn02zN2jZcPN39UF6rwqmS9I4zet1HLcK6t4YZ7TD+Kavjn3CUQ4s83K3J/nqIEf+FShTXamGv6Xyj7G6C+kD+VAJ6RE12wtBdK5wKi5YNchYWZ0xkcCo05kW5TeGCvLAgMBAAGjezB5MB8GA1UdIwQYMBaAFJqUJCtfYW47YqGxN81CpLGvYd1BMB0GA1UdDgQWBBRAdnHG93RCx93Ja9M7Mflj/9QWeDALBgNVHQ8EBAMCBPAwKgYDVR0fBCMwITAfoB2gG4YZaHR0cDovLzEyNy4wLjAuMS9jcmwwLmNybDANBgkqhkiG9w0BAQUFAAOBgQAJQQhCeOaVGuPyachRS2i4C+r/lhpjdulsrZeji4jJNwsWoaGpr7yA/YMTQ5UDdnirIaS3GlPakAJ/8mxD6/qnIterMUQXguBynOVyAETACFw7qw+O/QF7uOw4XTVZ6UU20OFiJnnEAZSexmStTkhDZfUOsvqAp9iwR1JxEepSwTGB2TCB1gIBATA4MCwxCzAJBgNVBAYTAkNOMQwwCgYDVQQKDANKSVQxDzANBgNVBAMMBkRlbW9DQQIIXE3vYY7P3rgwBwYFKw4DAhowCwYJKoZIhvcNAQEBBIGA17t+L5v+DwRJNvIQFNvQxQlC5hD4OP7HoGHZW95QdSKSjXzMTducbqKCsEK+7wMQFoj+7c6SMV1iqN2MRW1BFV1FCI8aeE1hFdJGZewdiCMFi7hUoHJbWEpSPQK83MxjhXtuwHxZdlR+MS6V7q1iIFuTLPuuvkdPf4d9l7RSEX0="
						.replaceAll("\r", "").replaceAll("\n", "").getBytes()),
						null);
		// The certificate is read only after verify returns true.
		if (isSuccess) {
			certentry = signer.getCertEntry();
		}
		// Guards the Log call below against a null certificate entry.
		assertNotNull(certentry);
		Log.i(TAG, "Subject:" + certentry.getSubject() + ";SerialNumber:"
				+ certentry.getStringSerialNumber() + ";Issuer:"
				+ certentry.getIssuer());

	}

	/**
	 * 调用硬证书环境下 进行pkcs7外部签名 SHA256摘要算法 attach类型
	 * 
	 * @throws Exception
	 */

	public void p_sign_attach_sha256_Test() throws Exception {
		// Same path as the hardware SHA1 signing test, with the digest changed before sign.
		PKCS7Signer signer = pnxclient.createPKCS7Signer();
		signer.setCertPwd("111111");
		// The digest is set before sign so the device signature uses SHA256.
		signer.setDigestAlg("SHA256");
		// The second key entry again, so this test depends on the same key list as the other
		// hardware tests.
		KeyEntry e = hard.getKeyEntryList().get(1);
		// The alias chooses the hardware key, and the setters above chose the digest.
		byte[] signData = signer.sign(PLANDATA,e.getAilas());
		Log.i(TAG, new String(Base64.encode(signData)));
		assertNotNull(signData);

	}

	/**
	 * 验证硬证书环境pkcs7 attach类型 SHA256摘要 验签操作
	 * 
	 * @throws MCTKException
	 */
	public void p_vsign_attach_sha256_Test() throws MCTKException {
		// A default signer verifies the hardware SHA256 attached blob, with no digest set.
		PKCS7Signer signer = pnxclient.createPKCS7Signer();
		boolean isSuccess = signer
				.verify(Base64.decode("MIIDcgYJKoZIhvcNAQcCoIIDYzCCA18CAQExDTALBglghkgBZQMEAgEwEQYJKoZIhvcNAQcBoAQEAmRkoIICVjCCAlIwggG7oAMCAQICCFxN72GOz964MA0GCSqGSIb3DQEBBQUAMCwxCzAJBgNVBAYTAkNOMQwwCgYDVQQKDANKSVQxDzANBgNVBAMMBkRlbW9DQTAeFw0xNDA5MTcwMjM5NThaFw0xNTA5MTcwMjM5NThaMC4xCzAJBgNVBAYTAkNOMQwwCgYDVQQKDANKSVQxETAPBgNVBAMMCHRlc3QwOTE3MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDj/w9M+lvlanQjGnjii0sz42pyKILwqZgNyhtPaaWAARp9Nszdo2XDzd/VBeq8KpkvSOM3rdRy3CureGGe0w/imr459wlEOLPNytyf56iBH/hUoU12phr+l8o+xugvpA/lQCekRNdsLQXSucCouWDXIWFmdMZHAqNOZFuU3hgrywIDAQABo3sweTAfBgNVHSMEGDAWgBSalCQrX2FuO2KhsTfNQqSxr2HdQTAdBgNVHQ4EFgQUQHZxxvd0QsfdyWvTOzH5Y//UFngwCwYDVR0PBAQDAgTwMCoGA1UdHwQjMCEwH6AdoBuGGWh0dHA6Ly8xMjcuMC4wLjEvY3JsMC5jcmwwDQYJKoZIhvcNAQEFBQADgYEACUEIQnjmlRrj8mnIUUtouAvq/5YaY3bpbK2Xo4uIyTcLFqGhqa+8gP2DE0OVA3Z4qyGktxpT2pACf/JsQ+v6pyLXqzFEF4LgcpzlcgBEwAhcO6sPjv0Be7jsOF01WelFNtDhYiZ5xAGUnsZkrU5IQ2X1DrL6gKfYsEdScRHqUsExgd0wgdoCAQEwODAsMQswCQYDVQQGEwJDTjEMMAoGA1UECgwDSklUMQ8wDQYDVQQDDAZEZW1vQ0ECCFxN72GOz964MAsGCWCGSAFlAwQCATALBgkqhkiG9w0BAQEEgYCKSIXNuZxvpPO0gMO9jjEcpWBBj0NKhQHIp7vAG8laG/WZMH6dduMyjKeEa2xb3sPaeI8w+J6zw/pBxEcO6t0TWJCINL8x3sCdvSTw5y4xjYQEXNBAe9d1620XOHWVxLoq1nMLHBMvEImCZTqqMtdpgAipEspb43DBL/H2Y+905Q=="
						.replaceAll("\r", "").replaceAll("\n", "").getBytes()),
						null);
		Log.i(TAG, String.valueOf(isSuccess));
		// Passes only when verify returned true.
		assertEquals(isSuccess, true);

	}

	/**
	 * 验证硬证书环境Attach类型 SHA256内部签名 进行pkcs7的验签操作 并且获取验签证书
	 * 
	 * @throws MCTKException
	 */
	public void p_getcert_vsign_attach_sha256_Test() throws MCTKException {
		// Stays null unless verification succeeds.
		CertEntry certentry = null;
		PKCS7Signer signer = pnxclient.createPKCS7Signer();
		boolean isSuccess = signer
				.verify(Base64.decode("MIIDcgYJKoZIhvcNAQcCoIIDYzCCA18CAQExDTALBglghkgBZQMEAgEwEQYJKoZIhvcNAQcBoAQEAmRkoIICVjCCAlIwggG7oAMCAQICCFxN72GOz964MA0GCSqGSIb3DQEBBQUAMCwxCzAJBgNVBAYTAkNOMQwwCgYDVQQKDANKSVQxDzANBgNVBAMMBkRlbW9DQTAeFw0xNDA5MTcwMjM5NThaFw0xNTA5MTcwMjM5NThaMC4xCzAJBgNVBAYTAkNOMQwwCgYDVQQKDANKSVQxETAPBgNVBAMMCHRlc3QwOTE3MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDj/w9M+lvlanQjGnjii0sz42pyKILwqZgNyhtPaaWAARp9Nszdo2XDzd/VBeq8KpkvSOM3rdRy3CureGGe0w/imr459wlEOLPNytyf56iBH/hUoU12phr+l8o+xugvpA/lQCekRNdsLQXSucCouWDXIWFmdMZHAqNOZFuU3hgrywIDAQABo3sweTAfBgNVHSMEGDAWgBSalCQrX2FuO2KhsTfNQqSxr2HdQTAdBgNVHQ4EFgQUQHZxxvd0QsfdyWvTOzH5Y//UFngwCwYDVR0PBAQDAgTwMCoGA1UdHwQjMCEwH6AdoBuGGWh0dHA6Ly8xMjcuMC4wLjEvY3JsMC5jcmwwDQYJKoZIhvcNAQEFBQADgYEACUEIQnjmlRrj8mnIUUtouAvq/5YaY3bpbK2Xo4uIyTcLFqGhqa+8gP2DE0OVA3Z4qyGktxpT2pACf/JsQ+v6pyLXqzFEF4LgcpzlcgBEwAhcO6sPjv0Be7jsOF01WelFNtDhYiZ5xAGUnsZkrU5IQ2X1DrL6gKfYsEdScRHqUsExgd0wgdoCAQEwODAsMQswCQYDVQQGEwJDTjEMMAoGA1UECgwDSklUMQ8wDQYDVQQDDAZEZW1vQ0ECCFxN72GOz964MAsGCWCGSAFlAwQCATALBgkqhkiG9w0BAQEEgYCKSIXNuZxvpPO0gMO9jjEcpWBBj0NKhQHIp7vAG8laG/WZMH6dduMyjKeEa2xb3sPaeI8w+J6zw/pBxEcO6t0TWJCINL8x3sCdvSTw5y4xjYQEXNBAe9d1620XOHWVxLoq1nMLHBMvEImCZTqqMtdpgAipEspb43DBL/H2Y+905Q=="
						.replaceAll("\r", "").replaceAll("\n", "").getBytes()),
						null);
		// The certificate is read only after a successful verify on this signer.
		if (isSuccess) {
			certentry = signer.getCertEntry();
		}
		assertNotNull(certentry);
		Log.i(TAG, "Subject:" + certentry.getSubject() + ";SerialNumber:"
				+ certentry.getStringSerialNumber() + ";Issuer:"
				+ certentry.getIssuer());

	}

	/**
	 * 调用硬证书环境下 进行pkcs7外部签名 detach类型 SHA256摘要算法
	 * 
	 * @throws Exception
	 */

	public void p_sign_detach_sha256_Test() throws Exception {
		// Builds the detached SHA256 configuration with setters. The factory overload in the last
		// test produces the same configuration.
		PKCS7Signer signer = pnxclient.createPKCS7Signer();
		signer.setCertPwd("111111");
		signer.setDigestAlg("SHA256");
		// Both digest and type are set before sign, and the order of the two setters does not
		// matter as long as both come before sign.
		signer.setSignType("DETACH");
		// Uses the same second key entry as the other hardware signing tests.
		KeyEntry e = hard.getKeyEntryList().get(1);
		// The two-argument sign with an alias, producing a detached signature of PLANDATA.
		byte[] signData = signer.sign(PLANDATA,e.getAilas());
		Log.i(TAG, new String(Base64.encode(signData)));
		assertNotNull(signData);

	}

	/**
	 * 验证硬证书环境pkcs7 detach类型 SHA256摘要 验签操作
	 * 
	 * @throws MCTKException
	 */
	public void p_vsign_detach_sha256_Test() throws MCTKException {
		// Detached blob verified with PLANDATA as the content argument.
		PKCS7Signer signer = pnxclient.createPKCS7Signer();
		boolean isSuccess = signer
				.verify(Base64.decode("MIIDbAYJKoZIhvcNAQcCoIIDXTCCA1kCAQExDTALBglghkgBZQMEAgEwCwYJKoZIhvcNAQcBoIICVjCCAlIwggG7oAMCAQICCFxN72GOz964MA0GCSqGSIb3DQEBBQUAMCwxCzAJBgNVBAYTAkNOMQwwCgYDVQQKDANKSVQxDzANBgNVBAMMBkRlbW9DQTAeFw0xNDA5MTcwMjM5NThaFw0xNTA5MTcwMjM5NThaMC4xCzAJBgNVBAYTAkNOMQwwCgYDVQQKDANKSVQxETAPBgNVBAMMCHRlc3QwOTE3MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDj/w9M+lvlanQjGnjii0sz42pyKILwqZgNyhtPaaWAARp9Nszdo2XDzd/VBeq8KpkvSOM3rdRy3CureGGe0w/imr459wlEOLPNytyf56iBH/hUoU12phr+l8o+xugvpA/lQCekRNdsLQXSucCouWDXIWFmdMZHAqNOZFuU3hgrywIDAQABo3sweTAfBgNVHSMEGDAWgBSalCQrX2FuO2KhsTfNQqSxr2HdQTAdBgNVHQ4EFgQUQHZxxvd0QsfdyWvTOzH5Y//UFngwCwYDVR0PBAQDAgTwMCoGA1UdHwQjMCEwH6AdoBuGGWh0dHA6Ly8xMjcuMC4wLjEvY3JsMC5jcmwwDQYJKoZIhvcNAQEFBQADgYEACUEIQnjmlRrj8mnIUUtouAvq/5YaY3bpbK2Xo4uIyTcLFqGhqa+8gP2DE0OVA3Z4qyGktxpT2pACf/JsQ+v6pyLXqzFEF4LgcpzlcgBEwAhcO6sPjv0Be7jsOF01WelFNtDhYiZ5xAGUnsZkrU5IQ2X1DrL6gKfYsEdScRHqUsExgd0wgdoCAQEwODAsMQswCQYDVQQGEwJDTjEMMAoGA1UECgwDSklUMQ8wDQYDVQQDDAZEZW1vQ0ECCFxN72GOz964MAsGCWCGSAFlAwQCATALBgkqhkiG9w0BAQEEgYCKSIXNuZxvpPO0gMO9jjEcpWBBj0NKhQHIp7vAG8laG/WZMH6dduMyjKeEa2xb3sPaeI8w+J6zw/pBxEcO6t0TWJCINL8x3sCdvSTw5y4xjYQEXNBAe9d1620XOHWVxLoq1nMLHBMvEImCZTqqMtdpgAipEspb43DBL/H2Y+905Q=="
						.replaceAll("\r", "").replaceAll("\n", "").getBytes()),
						PLANDATA);
		Log.i(TAG, String.valueOf(isSuccess));
		// True only when the supplied content matches the signed bytes.
		assertEquals(isSuccess, true);

	}

	/**
	 * 验证硬证书环境Detach类型 SHA256分离签名 进行pkcs7的验签操作 并且获取验签证书
	 * 
	 * @throws MCTKException
	 */
	public void p_getcert_vsign_detach_sha256_Test() throws MCTKException {
		// Null until a successful detached verify sets it.
		CertEntry certentry = null;
		PKCS7Signer signer = pnxclient.createPKCS7Signer();
		boolean isSuccess = signer
				.verify(Base64.decode("MIIDbAYJKoZIhvcNAQcCoIIDXTCCA1kCAQExDTALBglghkgBZQMEAgEwCwYJKoZIhvcNAQcBoIICVjCCAlIwggG7oAMCAQICCFxN72GOz964MA0GCSqGSIb3DQEBBQUAMCwxCzAJBgNVBAYTAkNOMQwwCgYDVQQKDANKSVQxDzANBgNVBAMMBkRlbW9DQTAeFw0xNDA5MTcwMjM5NThaFw0xNTA5MTcwMjM5NThaMC4xCzAJBgNVBAYTAkNOMQwwCgYDVQQKDANKSVQxETAPBgNVBAMMCHRlc3QwOTE3MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDj/w9M+lvlanQjGnjii0sz42pyKILwqZgNyhtPaaWAARp9Nszdo2XDzd/VBeq8KpkvSOM3rdRy3CureGGe0w/imr459wlEOLPNytyf56iBH/hUoU12phr+l8o+xugvpA/lQCekRNdsLQXSucCouWDXIWFmdMZHAqNOZFuU3hgrywIDAQABo3sweTAfBgNVHSMEGDAWgBSalCQrX2FuO2KhsTfNQqSxr2HdQTAdBgNVHQ4EFgQUQHZxxvd0QsfdyWvTOzH5Y//UFngwCwYDVR0PBAQDAgTwMCoGA1UdHwQjMCEwH6AdoBuGGWh0dHA6Ly8xMjcuMC4wLjEvY3JsMC5jcmwwDQYJKoZIhvcNAQEFBQADgYEACUEIQnjmlRrj8mnIUUtouAvq/5YaY3bpbK2Xo4uIyTcLFqGhqa+8gP2DE0OVA3Z4qyGktxpT2pACf/JsQ+v6pyLXqzFEF4LgcpzlcgBEwAhcO6sPjv0Be7jsOF01WelFNtDhYiZ5xAGUnsZkrU5IQ2X1DrL6gKfYsEdScRHqUsExgd0wgdoCAQEwODAsMQswCQYDVQQGEwJDTjEMMAoGA1UECgwDSklUMQ8wDQYDVQQDDAZEZW1vQ0ECCFxN72GOz964MAsGCWCGSAFlAwQCATALBgkqhkiG9w0BAQEEgYCKSIXNuZxvpPO0gMO9jjEcpWBBj0NKhQHIp7vAG8laG/WZMH6dduMyjKeEa2xb3sPaeI8w+J6zw/pBxEcO6t0TWJCINL8x3sCdvSTw5y4xjYQEXNBAe9d1620XOHWVxLoq1nMLHBMvEImCZTqqMtdpgAipEspb43DBL/H2Y+905Q=="
						.replaceAll("\r", "").replaceAll("\n", "").getBytes()),
						PLANDATA);
		// The certificate is read from this signer only after verify returns true.
		if (isSuccess) {
			certentry = signer.getCertEntry();
		}
		assertNotNull(certentry);
		Log.i(TAG, "Subject:" + certentry.getSubject() + ";SerialNumber:"
				+ certentry.getStringSerialNumber() + ";Issuer:"
				+ certentry.getIssuer());

	}
	
	/**
	 * 调用硬证书环境下 进行pkcs7外部签名 detach类型 SHA256摘要算法 其中摘要算法和签名方式指定为参数 否则使用初始化时设定的参数
	 * 
	 * @throws Exception
	 */

	public void p_sign_detach_sha256_param_Test() throws Exception {
		// The factory sets type and digest, which the javadoc above says take the place of the
		// defaults set at initialization.
		PKCS7Signer signer = pnxclient.createPKCS7Signer("DETACH", "SHA256");
		// The password is still set separately, since the factory arguments cover only type and
		// digest.
		signer.setCertPwd("111111");
		// Index 1 again, so at least two key entries must be present on the handler.
		KeyEntry e = hard.getKeyEntryList().get(1);
		// Signs PLANDATA with the alias-selected key, and only a non-null result is checked.
		byte[] signData = signer.sign(PLANDATA,e.getAilas());
		Log.i(TAG, new String(Base64.encode(signData)));
		assertNotNull(signData);

	}

}
