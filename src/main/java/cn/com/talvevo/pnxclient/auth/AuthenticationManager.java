/*
 * Produces PKCS#7 signatures for authentication using the key stored under an alias.
 * `getCertSignData` signs a freshly generated random original, while `getP7SignData` signs text
 * supplied by the caller. Both use RSA with SHA1 unless the certificate is SM2, in which case SM3
 * with SM2 and the SM form of PKCS#7 are selected. Every failure records an error code on the
 * manager before throwing, so the support wrapper can report it.
 */
package cn.com.talvevo.pnxclient.auth;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS7;
import cn.com.talvevo.pnxclient.BaseManager;
import cn.com.talvevo.pnxclient.exception.PNXClientException;
import cn.com.talvevo.pnxclient.log.Log;
import cn.com.talvevo.pnxclient.util.CommonUtil;

import java.io.IOException;

public class AuthenticationManager extends BaseManager {

    AuthenticationManager() {
    }

    protected byte[] getCertSignData(String alias, String certPWD)
            throws PNXClientException {
        // random original string
        String original = CommonUtil.genOriginal();

        // sign with PKCS7
        return getP7SignData(alias, original, certPWD);
    }

    protected byte[] getP7SignData(String alias, String original, String certPWD)
            throws PNXClientException {
        byte[] result = null;
        // Clearing the error code first means a successful call leaves it empty for
        // `getErrorCode`.
        reset();
        String mechanismType = "SHA1withRSAEncryption";
        boolean isSM2 = false;
        try {
            // get KeyEntry from certStore
            KeyEntry keyEntry = queryKeyEntry(alias, certPWD);
            // check if it is sm2 cert.
            if (CommonUtil.isSM2Cert(keyEntry.getCert())) {
                mechanismType = "SM3withSM2Encryption";
                isSM2 = true;
            }
            // get Session
            Session session = keyStoreHandler.getSession();

            // define P7 Sign Algorithm
            Mechanism cryptoM = new Mechanism(mechanismType);

            // setSign parameter
            PKCS7 p7 = new PKCS7(session);
            // set the certificate is SM2 Certificate.
            p7.setIsSMP7(isSM2);
            P7Param param = new P7Param();
            // The signer's own certificate is the only one placed in the chain.
            param.SetSignParam(keyEntry.getKey(), cryptoM,
                    new X509Cert[] { keyEntry.getCert() }, null, null, null);

            // PKCS7 Sign
            result = p7.genP7_Sign(original.getBytes(),
                    new P7Param[] { param }, true);
        } catch (PNXClientException e) {
            // Codes from the key lookup are kept as they are. I/O errors become A00001.
            this.setErrorCode(e.getErrorCode());
            throw e;
        } catch (IOException e) {
            Log.e("CertSign exception", e.toString(), e);
            this.setErrorCode("A00001");
            throw new PNXClientException(
                    "A00001", e);
        } catch (Exception e) {
            Log.e("CertSign exception", e.toString(), e);
            // Other failures map to A00701 in SDKEY store mode and to A00202 otherwise.
            String s= isHardCard() ? "A00701"
                    : "A00202";
            this.setErrorCode(s);
            throw new PNXClientException(s, e);
        } 
        return result;
    }
}
