package cn.com.talvevo.pnxclient.auth;

import cn.com.talvevo.pnxclient.PNXClientSupport;
import cn.com.talvevo.pnxclient.exception.PNXClientException;
import cn.com.talvevo.pnxclient.pojo.AppInfo;
import cn.com.talvevo.pnxclient.pojo.AuthResult;

/**
 * Public gateway API. Each instance owns its own AuthAskManager, so login state is never shared
 * between instances.
 */
public class AuthAskSupport extends PNXClientSupport<AuthAskManager> {

    public AuthAskSupport() {
        super(new AuthAskManager());
    }

    /**
     * AuthLogin
     * 
     * @param gateway_ip
     * @param gateway_port
     * @param cert_alias
     * @param cert_pwd
     * @return
     * @throws PNXClientException
     */
    public boolean authLogin(String gateway_ip, int gateway_port,
            String cert_alias, String cert_pwd) throws PNXClientException {
        // Returns true or throws. Failures are A00502 on timeout and A00501 for a rejected or
        // failed login.
        return pnxManager.authLogin(gateway_ip, gateway_port, cert_alias,
                cert_pwd);
    }
    
    /**
     * AuthLogin on port 443
     * @param gateway_ip
     * @param cert_alias
     * @param cert_pwd
     * @return
     * @throws PNXClientException
     */
    public boolean authLogin(String gateway_ip,String cert_alias,
            String cert_pwd) throws PNXClientException {
        // Same as the four-argument form with the port fixed at 443.
        return authLogin(gateway_ip,443,cert_alias,cert_pwd);
    }
    
    /**
     * fetchAppAttribute
     * 
     * @param appServerAddress
     * @param appServerPort
     * @param appAttributeKey
     * @return
     * @throws PNXClientException
     */
    public byte[] fetchAppAttribute(String appServerAddress, int appServerPort,
            String appAttributeKey) throws PNXClientException {
        // Throws A00503 unless authLogin succeeded on this instance.
        return pnxManager.getAppAttribute(appServerAddress, appServerPort,
                appAttributeKey);
    }
    
    /**
     * createProxyServer
     * 
     * @param appServerAddress
     * @param appServerPort
     * @return local proxy IP:port
     * @throws PNXClientException
     */
    public String createProxyServer(String appServerAddress, int appServerPort)
            throws PNXClientException {
        return pnxManager.createLocalProxyServer(appServerAddress,
                appServerPort);
    }

    /**
     * get Current selected AppInfo
     * 
     * @return
     */
    public AppInfo getSelectedAppInfo() {
        // Null until a successful login on this instance.
        return pnxManager.getSelectedAppInfo();
    }

    public AuthResult getAuthResult() {
        return pnxManager.getAuthResult();
    }

    /**
     * closeProxyServer
     * 
     * @param strLocalServer
     * @return
     * @throws PNXClientException
     */
    public int closeProxyServer(String strLocalServer)
            throws PNXClientException {
        // Delegated without a login check.
        return pnxManager.closeLocalProxyServer(strLocalServer);
    }

}
