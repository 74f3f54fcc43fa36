/*
 * Runs a challenge-response login against a gateway and gates the later gateway calls on its
 * outcome. `authLogin` fetches a Base64 original from the gateway and signs its decoded bytes with
 * the key found for the alias. It then sends back the certificate, the signature and the algorithm
 * names, and records whether the gateway reply carried error code 0. The `isAuthPass` flag is
 * shared state. Until a login passes, attribute lookup and proxy creation throw A00503 and the
 * result getters return null. Each new attempt clears the flag first. Failures set the inherited
 * error code before the exception propagates.
 */
package cn.com.talvevo.pnxclient.auth;

import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import org.bouncycastle.util.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.pnxclient.BaseManager;
import cn.com.talvevo.pnxclient.exception.PNXClientException;
import cn.com.talvevo.pnxclient.log.Log;
import cn.com.talvevo.pnxclient.pojo.AppInfo;
import cn.com.talvevo.pnxclient.pojo.AuthRequest;
import cn.com.talvevo.pnxclient.pojo.AuthResult;
import cn.com.talvevo.pnxclient.service.AuthService;
import cn.com.talvevo.pnxclient.util.CommonUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class AuthAskManager extends BaseManager {

    /**
     * This flag becomes true only when `isAuthPass` accepts a gateway reply. `reset` and every
     * failed `authLogin` set it back to false.
     */
    private boolean isAuthPass = false;

    /**
     * The same service instance is used for the whole session, so the auth result and selected app
     * read later come from the last login.
     */
    private AuthService authService = new AuthService();

    AuthAskManager() {
    }

    protected boolean authLogin(String gateway_ip, int gateway_port,
            String cert_alias, String cert_pwd) throws PNXClientException {
        // Clearing the flag and error code first means a failed attempt never leaves an earlier
        // success in place.
        reset();
        long beginTime = System.currentTimeMillis();
        
        try {
            // 1  connect Gateway and get Original String.
            String original = authService.askGWServer(gateway_ip, gateway_port);

            // 2  user selects Certificate to sign the Original String
            String[] result = genCertSignData(cert_alias, original, cert_pwd);

            // 3  construct Authentication Request info.
            AuthRequest request = createAuthRequest(result, original);
            
            // 4  request the Gateway and get the authresultinfo class object.
            AuthResult authinfo = authService.authGWServer(request);
            
            // 5 check the result; throws Exception when authentication failed
            isAuthPass = isAuthPass(authinfo);
        } catch (SocketTimeoutException e) {
            // A socket timeout anywhere in the sequence is reported as A00502, kept apart from the
            // generic A00501 used for other unexpected errors.
            isAuthPass = false;
            Log.e("authLogin exception", e.toString(), e);
            this.setErrorCode("A00502");
            throw new PNXClientException(
                    "A00502", e);
        } catch(PNXClientException e){
            isAuthPass = false;
            Log.e("authLogin exception", e.toString(), e);
            // Coded exceptions from signing or result checking keep their own code, for example
            // A00202 or A00701 from `genCertSignData`.
            this.setErrorCode(e.getErrorCode());
            throw e;
        }catch (Exception e) {
            isAuthPass = false;
            Log.e("authLogin exception", e.toString(), e);
            this.setErrorCode("A00501");
            throw new PNXClientException(
                    "A00501", e);
        }
        // The timing is logged only on success, since every failure path throws above.
        Log.d("authLogin END Time", String.valueOf(System.currentTimeMillis()
                - beginTime));
        return isAuthPass;
    }

    private String[] genCertSignData(String alias, String original,
            String pwd) throws PNXClientException {
        long beginTime = System.currentTimeMillis();
        // RSA with SHA1 is the default. All three names switch to the SM2/SM3 set when the
        // certificate is SM2.
        String mechanismType = "SHA1withRSAEncryption";
        String signalGid = "RSA";
        String algid = "SHA1";
        
        try {
            // query KeyEntry
            KeyEntry keyEntry = this.queryKeyEntry(alias, pwd);
            
            // check if it is sm2 cert.
            if (CommonUtil.isSM2Cert(keyEntry.getCert())) {
                mechanismType = "SM3withSM2Encryption";
                signalGid = "SM2";
                algid = "SM3";
            } 

            // Base64-decode the original, and sign the byte[] format
            byte[] srcByte = Base64.decode(original);
            
            // get Session
            Session session = keyStoreHandler.getSession();          
            
            // sign
            byte[] signedData = session.sign(new Mechanism(mechanismType),
                    keyEntry.getKey(), srcByte);
            
            // base64 Encode
            String[] result = { new String(Base64.encode(keyEntry.getCert()
                    .getEncoded())), new String(Base64.encode(signedData)),
                    signalGid, algid };
            Log.d("getCertSingData END Time", String.valueOf(System
                    .currentTimeMillis()
                    - beginTime));
            // The order here is certificate, signature, signature algorithm, digest algorithm.
            // `createAuthRequest` reads these positions by index.
            return result;
        } catch (PNXClientException e) {
            throw e;
        } catch (IOException e) {
            // I/O failures map to A00001. This method does not set the error code itself;
            // `authLogin` records the code carried by the exception.
            throw new PNXClientException(
                    "A00001", e);
        } catch (Exception e) {
            // Any other failure maps to A00701 when the handler's store mode is SDKEY and to
            // A00202 otherwise.
            String s= isHardCard() ? "A00701"
                    : "A00202";
            throw new PNXClientException(s, e);
        }
    }

    /**
     * Assembly AuthRequest
     * @param certSingData
     * @param original
     * @return
     */
    private AuthRequest createAuthRequest(String[] certSingData, String original){
        AuthRequest authreq = new AuthRequest();
        // Fields are filled from `genCertSignData`'s array by position. The mode and the client
        // address are fixed literals.
        authreq.setAuthmode("2");
        authreq.setCERTB64(certSingData[0]);
        authreq.setSINGDATA(certSingData[1]);
        authreq.setSIGNALGID(certSingData[2]);
        authreq.setALGID(certSingData[3]);
        authreq.setORIGINAL(original);
        authreq.setClientip("10.0.2.2");
        return authreq;
    }

    /**
     * Check if AuthPass
     * 
     * @param authinfo
     * @return
     * @throws PNXClientException
     */
    private boolean isAuthPass(AuthResult authinfo) throws PNXClientException {
        // The method never returns false; a rejected reply throws instead. A reply with error code
        // "5" and message "denied" becomes A00501 with "[5] denied".
        boolean isPass = true;
        if (authinfo == null) {
            throw new PNXClientException(
                    "A00501");
        } else if (!"0".equals(authinfo.getErrorcode())) {
            String message = CommonUtil.buildString("[", authinfo.getErrorcode(),
                            "] ", authinfo.getErrormsg());
            throw new PNXClientException(
                    "A00501",
                    message);
        }
        return isPass;
    }

    protected byte[] getAppAttribute(String strServerAddress, int serverPort,
            String strAttributeKey) throws PNXClientException {
        // Calls made before a successful `authLogin` fail with A00503 without contacting the
        // server.
        if (!isAuthPass) {
            throw new PNXClientException("A00503");
        }else{
            return authService.getAppAttribute(strServerAddress, serverPort,
                    strAttributeKey);
        }
    }

    protected String createLocalProxyServer(String appServerAddress,
            int appServerPort) throws PNXClientException {
        if (!isAuthPass) {
            throw new PNXClientException("A00503");
        }else{
            return authService.createAppProxyService(appServerAddress, appServerPort);
        }
    }

    protected AuthResult getAuthResult() {
        if(!isAuthPass)
            return null;
        return authService.getAuthResult();
    }

    protected AppInfo getSelectedAppInfo() {
        if(!isAuthPass)
            return null;
        return authService.getSelectedAppInfo();
    }

    /**
     * Unlike the other gateway calls, closing is not gated on the login flag.
     */
    protected int closeLocalProxyServer(String strLocalServer)
            throws PNXClientException {
       return authService.closeAppProxyService(strLocalServer);
    }
    
    @Override
    protected void reset(){
        super.reset();
        isAuthPass = false;
    }

}
