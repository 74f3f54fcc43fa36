/*
 * Wraps SecuritySocket to open and close local forwarding servers, one handle per server.
 * createProxyServer initialises a handle, sets the token, application settings and attributes on
 * it, asks for a local server toward the gateway, and records the returned URL against the handle.
 * closeProxyServer looks the URL up in that map to close the server and release its handle.
 */
package cn.com.talvevo.pnxclient.service;

import cn.com.talvevo.pnxclient.net.SecuritySocket;
import cn.com.talvevo.pnxclient.pojo.AppInfo;
import cn.com.talvevo.pnxclient.pojo.ProxyServerRequest;
import cn.com.talvevo.pnxclient.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 代理服务.
 * <p>
 * 创建和销毁代理
 * <p>
 */
public class ForwardProxyService {

    private SecuritySocket securitySocket = new SecuritySocket();
    /**
     * Maps each local server URL to the handle that created it; an entry is removed only by
     * closeProxyServer.
     */
    private Map<String, Long> map = new HashMap<String, Long>();
    /**
     * Handle of the most recent creation attempt, which errorMsg reads.
     */
    private long handle;

    ForwardProxyService() {

    }

    /**
     * 创建SocketServer服务.
     *
     * @param request 代理服务请求
     * @return 返回当前SocketServer的URL端口地址：
     * 如：【http://127.0.0.1:60110】
     */
    public String createProxyServer(ProxyServerRequest request) {
        this.handle = securitySocket.doInit();
        // A zero handle means initialisation failed, and null tells the caller to report an error.
        if (this.handle == 0) {
            return null;
        }
        AppInfo appinfo = request.getAppInfo();
        //（1）设置安全连接信息
        int isEncrypt = Integer.valueOf(appinfo.getTrans_mode());
        int protocolType = Integer.valueOf(appinfo.getProtocol_type());
        securitySocket.setAppInfo(handle, request.getToken(), appinfo.getAlias(), isEncrypt, protocolType);
        //（2）设置应用属性
        securitySocket.setAppAttributes(handle, appinfo.getAttributes());
        //（3）转发创建请求
        String proxyUrl = securitySocket.createLocalServer(handle, request.getGwAddress(),
                request.getGwProxyPort(), appinfo.getAppServerAddress(),
                appinfo.getAppServerPort());
        map.put(proxyUrl, this.handle);
        return proxyUrl;
    }

    /**
     * 获取创建失败时的错误信息.
     *
     * @return 错误消息
     */
    public String errorMsg() {
        return securitySocket.getErrorMsg(handle);
    }


    /**
     * 根据URL端口地址，关闭proxyServer.
     *
     * @param strLocalServer 返回当前SocketServer的URL端口地址
     * @return 关闭结果；返回-1，表示关闭失败
     */
    public int closeProxyServer(String strLocalServer) {
        if (CommonUtil.isEmpty(strLocalServer)) return -1;
        int i;
        // An empty or unknown URL returns -1 and touches no handle; a known URL is removed from
        // the map, its server closed, then its handle released.
        if (map.containsKey(strLocalServer)) {
            long handle = map.remove(strLocalServer);
            i = securitySocket.closeLocalServer(handle, strLocalServer);
            securitySocket.disInit(handle);
        } else {
            i = -1;
        }
        return i;
    }

}
