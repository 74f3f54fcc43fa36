/*
 * Builds an authentication credential string. The manager's PKCS#7 signature over a random
 * original is Base64-encoded and wrapped with the application id by `MessageAssembly`. The
 * four-argument form can Base64-encode the whole credential once more.
 */
package cn.com.talvevo.pnxclient.auth;

import org.bouncycastle.util.encoders.Base64;
import cn.com.talvevo.pnxclient.PNXClientSupport;
import cn.com.talvevo.pnxclient.exception.PNXClientException;
import cn.com.talvevo.pnxclient.log.Log;
import cn.com.talvevo.pnxclient.net.MessageAssembly;

public class AuthenticationSupport extends PNXClientSupport<AuthenticationManager> {

    public AuthenticationSupport() {
        super(new AuthenticationManager());
    }
    
    /**
     * create AuthCredential
     * @param alias
     * @param certPWD
     * @param appId
     * @return AuthCredential
     * @throws PNXClientException
     */
    public String createAuthCredential(String alias,String certPWD,String appId) throws PNXClientException{
        String authCredential;
        byte[] certSingData  =pnxManager.getCertSignData(alias, certPWD);
        // This is reached only when signing returns null without throwing. The description of any
        // code the manager recorded is logged, and A00201 is thrown.
        if(certSingData == null){
           Log.w("A00201", getErrorDesc());
            throw new PNXClientException(
                    "A00201");
        }
        String singData_encode = new String(Base64.encode(certSingData));
        authCredential = MessageAssembly.createAttachRequest(
                        singData_encode, appId);
        // Only the length is logged, not the credential content.
        Log.d("AuthCredential OUTPARAM ", "length " + authCredential.length());
        return authCredential;
    }
    
    /**
     * createAuthCredential, rebase64
     * @param alias
     * @param certPWD
     * @param appId
     * @param rebase64
     * @return
     * @throws PNXClientException
     */
    public String createAuthCredential(String alias,String certPWD,String appId,boolean rebase64) throws PNXClientException {
        String authCredential = createAuthCredential(alias, certPWD, appId);
        if(rebase64){
            // The credential is encoded with the platform default charset before the second Base64
            // pass. With `rebase64` false the string is returned as built.
            authCredential = new String(Base64.encode(authCredential.getBytes()));
        }
        return authCredential;
    }

}
