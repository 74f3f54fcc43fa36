/*
 * Drives a client session against an SSL VPN gateway and sets up local proxies to applications
 * behind it. askGWServer must run first: it stores the gateway address and port in fields and
 * returns the challenge text ("original") taken from the gateway's reply, which the caller signs
 * and sends back through authGWServer. authGWServer reuses the stored address, and the AuthResult
 * it keeps holds the application list, token and proxy port that findApp, getAppAttribute and
 * createAppProxyService all read. The last application matched is cached in selectedAppInfo, and
 * proxies are created and closed through one ForwardProxyService built on first use.
 */
package cn.com.talvevo.pnxclient.service;

import cn.com.talvevo.pnxclient.exception.PNXClientException;
import cn.com.talvevo.pnxclient.log.Log;
import cn.com.talvevo.pnxclient.net.ConnectFactory;
import cn.com.talvevo.pnxclient.net.ConnectParam;
import cn.com.talvevo.pnxclient.net.GwResponseParse;
import cn.com.talvevo.pnxclient.pojo.AppAddress;
import cn.com.talvevo.pnxclient.pojo.AppInfo;
import cn.com.talvevo.pnxclient.pojo.AskInfo;
import cn.com.talvevo.pnxclient.pojo.AuthRequest;
import cn.com.talvevo.pnxclient.pojo.AuthResult;
import cn.com.talvevo.pnxclient.pojo.CertPlugin;
import cn.com.talvevo.pnxclient.pojo.IpAddress;
import cn.com.talvevo.pnxclient.pojo.PortScope;
import cn.com.talvevo.pnxclient.pojo.ProxyServerRequest;
import cn.com.talvevo.pnxclient.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * SSL VPN认证服务.
 * <p>
 * 主要由两部分组成：
 * <li>认证部分：向SSL VPN网关服务器发送认证请求，获取SSL VPN 网关服务器返回的认证信息；</li>
 * <li>创建代理服务:通过SSL VPN认证信息与指定的应用服务器进行安全通讯，并返回其访问路径；</li>
 * <p>
 */
public class AuthService {
    /**
     * Gateway host set by askGWServer and reused by authGWServer and by each proxy request.
     */
    private String strGWIP;
    /**
     * Stays at 443 only until askGWServer overwrites it with the caller's port.
     */
    private int gwPort = 443;
    /**
     * Result of the last authGWServer call that got a reply; findApp dereferences it, so
     * application lookups need authentication first.
     */
    private AuthResult authResult;
    /**
     * Application last found by findApp; it is checked before the full list is scanned.
     */
    private AppInfo selectedAppInfo = null;
    /**
     * Created on the first createAppProxyService call; while it is still null,
     * closeAppProxyService throws A00601.
     */
    private ForwardProxyService proxyService;

    /**
     * Sends the client ask request and returns the original to be signed. It throws A00501 when
     * the reply cannot be parsed, carries an error code other than "0", or holds no original.
     */
    public String askGWServer(String strGWIP, int gwPort) throws Exception {
        long beginTime = System.currentTimeMillis();

        this.strGWIP = strGWIP;
        this.gwPort = gwPort;

        Log.d("AskGWServer INPARAM: ", "gw_ip=" + strGWIP + ", gw_port=" + gwPort);

        ConnectParam param = new ConnectParam(strGWIP, gwPort, "/clientAsk", 1);
        Map<String, String> headerParams = new HashMap<String, String>();
        // The Service-Type header names the gateway service being called; the login request below
        // sends a different value in the same header.
        headerParams.put("Service-Type", "clientAskService");
        param.setHeaderParams(headerParams);
        param.setAbort(false);

        byte[] ret = ConnectFactory.getConnect("httpclient").connServer(param);

        Log.d("AskGWServer OUTPARAM: ", new String(ret, "UTF-8"));

        //解析并保存；
        AskInfo ask = GwResponseParse.getAskInfo(ret);
        if (ask == null) {
            throw new PNXClientException("A00501");
        }
        // The error text is built as "[code] msg", e.g. code 12 with message "x" gives "[12] x".
        if (!"0".equals(ask.getErrorcode())) {
            String message = "[" + ask.getErrorcode() + "] " + ask.getErrormsg();
            throw new PNXClientException("A00501", message);
        }
        Log.d("askGWServer END Time", (System.currentTimeMillis() - beginTime) + "");

        return fetchOriginal(ask);
    }


    /**
     * Sends the login request with the auth mode, algorithm ids, certificate, signature, original
     * and credentials as headers. When the gateway returns no body it returns null and leaves any
     * earlier authResult in place; otherwise it parses and stores the AuthResult.
     */
    public AuthResult authGWServer(AuthRequest authreq) throws Exception {
        long beginTime = System.currentTimeMillis();

        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Service-Type", "clientLoginService");
        headerParams.put("authmode", authreq.getAuthmode());
        headerParams.put("ALGID", authreq.getALGID());
        headerParams.put("SIGNALGID", authreq.getSIGNALGID());
        headerParams.put("CERTB64", authreq.getCERTB64());
        headerParams.put("SIGNDATA", authreq.getSINGDATA());
        headerParams.put("ORIGINAL", authreq.getORIGINAL());
        headerParams.put("USERNAME", authreq.getUSERNAME());
        headerParams.put("PASSWORD", authreq.getPASSWORD());
        headerParams.put("clientip", authreq.getClientip());

        // Relies on the gateway address and port stored by askGWServer.
        ConnectParam param = new ConnectParam(strGWIP, gwPort, "/clientAuth", 1);
        param.setHeaderParams(headerParams);

        byte[] retauth = ConnectFactory.getConnect("httpclient").connServer(param);
        Log.d("AuthGWServer OUTPARAM: ", retauth == null ? "null" : new String(retauth, "UTF-8"));
        if (retauth == null) {
            return null;
        } else {
            this.authResult = GwResponseParse.parseAuthXml(retauth);
            Log.d("authGWServer END Time", (System.currentTimeMillis() - beginTime) + "");

            return this.authResult;
        }
    }


    /**
     * The original sits inside the cert plugin of the ask reply; a missing plugin and an empty
     * original both end in A00501.
     */
    private String fetchOriginal(AskInfo askInfo) throws PNXClientException {
        CertPlugin plugin = askInfo.getCertplugin();
        String original = null;
        if (plugin != null) {
            original = plugin.getOriginal();
        }
        if (CommonUtil.isEmpty(original)) {
            throw new PNXClientException("A00501");
        }

        return original;
    }


    /**
     * Finds the application by address and port and returns one of its attributes as bytes in the
     * platform default charset. An unknown key gives null and an unmatched application gives
     * A00602; as a side effect selectedAppInfo is replaced.
     */
    public byte[] getAppAttribute(String strServerAddress, int serverPort,
                                  String strAttributeKey) throws PNXClientException {
        selectedAppInfo = findApp(strServerAddress, serverPort);
        if (selectedAppInfo != null) {
            String value = selectedAppInfo.getAttributeMap().get(
                    strAttributeKey);
            return value == null ? null : value.getBytes();
        } else {
            throw new PNXClientException("A00602");
        }
    }

    public AppInfo getSelectedAppInfo() {
        return selectedAppInfo;
    }

    public AuthResult getAuthResult() {
        return authResult;
    }

    /**
     * Returns the cached application when both address and port agree with it. Otherwise it takes
     * the first entry in the authenticated list that selectApp accepts, writes the requested
     * address and port (as text) into that entry so later calls and the proxy request see them,
     * and returns it, or null when nothing matches.
     */
    private AppInfo findApp(String appAddress, int appPort) {
        if (selectedAppInfo != null) {
            if (selectedAppInfo.getAppServerAddress().equals(appAddress)
                    && selectedAppInfo.getAppServerPort().equals(appPort)) {
                return selectedAppInfo;
            }
        }
        AppInfo[] appinfos = authResult.getAppinfos();
        for (int i = 0; i < appinfos.length; i++) {
            AppInfo info = appinfos[i];
            if (selectApp(info, appAddress, appPort)) {
                info.setAppServerAddress(appAddress);
                info.setAppServerPort(appPort + "");
                return info;
            }
        }
        return null;
    }


    /**
     * An application matches only when some IP entry accepts the address and some TCP port range
     * contains the port. Only access type "1" can set either flag, so any other type returns
     * false.
     */
    private boolean selectApp(AppInfo app, String appAddress, int appPort) {
        boolean isMatchingIp = false, isMatchingPort = false;
        if ("1".equals(app.getAccess_type())) {
            AppAddress address = app.getAppAddress();
            // 首先比较ip地址
            Iterator iterator = address.getIpList().iterator();
            while (iterator.hasNext()) {
                IpAddress ipadd = (IpAddress) iterator.next();
                isMatchingIp = matchIpAddress(ipadd, appAddress);
                if (isMatchingIp) {
                    break;
                }
            }
            iterator = address.getTcpPorts().iterator();
            while (iterator.hasNext()) {
                PortScope portscope = (PortScope) iterator.next();
                // Port ranges are inclusive at both ends, e.g. a range of 8000 to 8080 accepts
                // 8000 and 8080.
                int beginPort = Integer.valueOf(portscope.getStartPort());
                int endPort = Integer.valueOf(portscope.getEndPort());
                if (appPort >= beginPort && appPort <= endPort) {
                    isMatchingPort = true;
                    break;
                }
            }
        }
        if ("2".equals(app.getAccess_type())) {
        }
        return isMatchingIp && isMatchingPort;
    }


    /**
     * An empty start address never matches. Equality with the start or end string matches for
     * every entry. For non-domain entries (isdomain "0") the address must share the start
     * address's prefix up to its last dot and have a last part strictly between the range ends.
     */
    private boolean matchIpAddress(IpAddress ipadd, String appAddress) {
        boolean isMatching = false;
        String startAddr = ipadd.getStartAddre();
        String endAddre = ipadd.getEndAddre();

        if (CommonUtil.isEmpty(startAddr)) {
            return isMatching;
        }
        // 如果输入的地址等于ipadd中的起始地址或结束地址
        if (startAddr.equals(appAddress) || endAddre.equals(appAddress)) {
            isMatching = true;
        }
        // 如果不属于域名
        else if ("0".equals(ipadd.getIsdomain())) {
            // 先找到最后一个点之前的网段部分
            int lastPointIndex = startAddr.lastIndexOf(".");
            String prefix = startAddr.substring(0, lastPointIndex);
            // 匹配地址是否属于该段IP网络
            if (appAddress.startsWith(prefix + ".")) {
                // 比较地址
                int appIp = Integer.valueOf(appAddress.substring(lastPointIndex + 1));
                // The same index works for appAddress because it begins with the same prefix and
                // dot.
                int beginIp = Integer.valueOf(startAddr.substring(lastPointIndex + 1));
                int endIp = Integer.valueOf(endAddre.substring(lastPointIndex + 1));
                if (appIp > beginIp && appIp < endIp) {
                    isMatching = true;
                }
            }
        }
        return isMatching;
    }


    /**
     * 创建应用代理服务.
     *
     * @param appServerAddress 应用服务器以ip或域名的地址
     * @param appServerPort    应用程序服务端口
     * @return 返回当前SocketServer的端口地址（URL形式）
     * @throws PNXClientException:未找到应用，或代理服务创建结果为空时抛出，后者包含错误消息；
     */
    public String createAppProxyService(String appServerAddress, int appServerPort) throws PNXClientException {
        // One proxy service is reused, so every proxy created here goes into the same
        // URL-to-handle map used for closing.
        if (proxyService == null) {
            proxyService = new ForwardProxyService();
        }
        selectedAppInfo = findApp(appServerAddress, appServerPort);
        if (selectedAppInfo == null) {
            throw new PNXClientException("A00602");
        } else {
            // The request combines the gateway host from askGWServer, the proxy port and token
            // from authentication, and the matched application with the address and port findApp
            // wrote into it.
            ProxyServerRequest request = new ProxyServerRequest();
            request.setGwAddress(strGWIP);
            request.setGwProxyPort(authResult.getProxyPort());
            request.setToken(authResult.getToken());
            request.setAppInfo(selectedAppInfo);
            String proxyUrl = proxyService.createProxyServer(request);
            // An empty URL means creation failed; the error text for the latest handle is attached
            // to A00603.
            if (CommonUtil.isEmpty(proxyUrl)) {
                throw new PNXClientException("A00603", proxyService.errorMsg());
            }
            return proxyUrl;
        }
    }


    /**
     * 关闭应用代理服务.
     *
     * @param strLocalServer 返回当前SocketServer的URL端口地址
     * @return 关闭结果；返回 -1，表示关闭失败
     */
    public int closeAppProxyService(String strLocalServer) throws PNXClientException {
        // Closing before any proxy was ever created throws A00601 instead of returning -1.
        if (proxyService == null)
            throw new PNXClientException("A00601");
        return proxyService.closeProxyServer(strLocalServer);
    }


}
