/*
 * Manages client RSA certificates in a software key store and exchanges them with a CA server over
 * HTTP. downCert generates a key pair and PKCS#10 request, posts it with the authorization code
 * and device identity, and saves each returned certificate whose public key matches the request.
 * It then calls refreshCert, which deletes stored certificates that have expired or that the
 * server reports as revoked. Requests and certificates are paired by an alias equal to the Base64
 * SHA-1 digest of the public key, and every key-store call goes through the handler the
 * constructor installs.
 */
package com.mivevio.wg.certutil;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import org.bouncycastle.util.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.P7B;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;
import cn.com.talvevo.pnxclient.BaseManager;
import cn.com.talvevo.pnxclient.exception.PNXClientException;
import cn.com.talvevo.pnxclient.handler.SoftKeyStoreHandler;
import cn.com.talvevo.pnxclient.pojo.CertEntry;
import cn.com.talvevo.pnxclient.util.CommonUtil;

import com.mivevio.vo.ResultValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;

public class PNXCertUtil extends BaseManager {

    private String tag = "PNXReqCertUtil";
    private String downPath = "/mobilecert/mobileCertDown"; //下载
    private String updatePath = "/mobilecert/mobileUpdateApply"; //更新
    private String checkPath = "/mobilecert/searchCertStatus"; //查询证书状态


    /**
     * @param caPath CA服务地址,作为各请求路径的前缀
     */
    public PNXCertUtil(String caPath) {
        // Each request path is made absolute by prefixing caPath; for example, caPath "base" turns
        // downPath into "base/mobilecert/mobileCertDown".
        this.downPath = caPath + this.downPath;
        this.updatePath = caPath + this.updatePath;
        this.checkPath = caPath + this.checkPath;

        // An initialisation failure is only printed, so construction still completes when
        // initialisation fails.
        try {
            initKeyStore();
        } catch (PNXClientException e) {
            e.printStackTrace();
        }
    }

    /**
     * 生成P10主题
     *
     * @param credential
     * @return String
     */
    private String createSubject(String credential) {
        return CommonUtil.buildString("CN=", credential, ",C=CN");
    }

    /**
     * 初始化证书容器
     *
     * @throws PNXClientException ,
     */
    private void initKeyStore() throws PNXClientException {

        try {
            // Replaces any earlier handler; initialize must succeed before genP10Request,
            // getSession or entry lookups are used.
            setKeyStoreHandler(new SoftKeyStoreHandler());
            keyStoreHandler.initialize();
        } catch (Exception e) {
            Log.e(tag, "证书容器初始化失败");
            throw new PNXClientException("CA10000", "证书容器初始化失败", e);
        }
    }

    /**
     * 生成P10请求数据
     *
     * @param credential
     * @return P10RequestData
     * @throws PNXClientException
     */
    private P10RequestData genRSAP10(String credential, int keySize, String pwd) throws PNXClientException {
        String subject = createSubject(credential);
        try {
            // The password is set before the key pair is generated, and downCert later needs the
            // same pwd to read the entry back.
            keyStoreHandler.setPrivateKeyPassWord(pwd);
            return keyStoreHandler.genP10Request(subject, "RSA", keySize);
        } catch (Exception e) {
            Log.e(tag, "P10请求数据生成失败");
            throw new PNXClientException("CA10001", "P10请求数据生成失败", e);
        }
    }

    /**
     * 获得P10请求数据
     *
     * @param p10Data
     * @return String
     */
    private String getRSAP10String(P10RequestData p10Data) {
        String p10Request = null;
        if (null != p10Data) {
            p10Request = p10Data.getP10Request();
        } else {
            Log.e(tag, "P10请求数据生成失败");
        }
        return p10Request;
    }

    /**
     * 解析P7b文件
     *
     * @param p7b
     * @return X509Cert[]
     * @throws PNXClientException
     */
    private X509Cert[] getCerts(String p7b) throws PNXClientException {

        X509Cert[] certs;
        P7B p7bParser = new P7B();

        try {
            // getBytes uses the platform default charset; the parser returns all certificates in
            // the bundle, which downCert then filters by alias.
            certs = p7bParser.parseP7b(p7b.getBytes());
        } catch (PKIException e) {
            Log.e(tag, "P7B数据转换失败");
            throw new PNXClientException(e.getErrCode(), e.getErrDesc(), e);
        }
        return certs;
    }

    /**
     * P10证书取Alias
     *
     * @param p10
     * @return String
     * @throws PNXClientException
     */
    private String getP10Alias(String p10) throws PNXClientException {
        String retVal = null;
        // When the request is empty the alias stays null and the key store is not touched.
        if (CommonUtil.isEmpty(p10)) {
        } else {
            try {
                Session session = keyStoreHandler.getSession();
                PKCS10 pkcs10Parser = new PKCS10(session);
                pkcs10Parser.load(p10.getBytes());
                JKey key = pkcs10Parser.getPubKey();
                // The alias is the SHA-1 digest of the request's public-key bytes in Base64; a
                // 20-byte digest always gives 28 characters.
                Mechanism mech = new Mechanism("SHA1");
                byte digest[] = session.digest(mech, key.getKey());
                byte[] b64Digest = Base64.encode(digest);
                retVal = new String(b64Digest);
            } catch (PKIException e) {
                Log.e(tag, "P10证书别名Alias提取失败");
                throw new PNXClientException(e.getErrCode(), e.getErrDesc(), e);
            }
        }
        return retVal;
    }

    /**
     * 证书取Alias
     *
     * @param key
     * @return String
     * @throws PNXClientException
     */
    private String getAlias(JKey key) throws PNXClientException {
        // Repeats the digest steps of getP10Alias on a certificate's key; the two must stay
        // identical or downCert never finds a matching certificate.
        try {
            Session session = keyStoreHandler.getSession();
            Mechanism mech = new Mechanism("SHA1");
            byte digest[] = session.digest(mech, key.getKey());
            byte[] b64Digest = Base64.encode(digest);
            return new String(b64Digest);
        } catch (PKIException e) {
            Log.e(tag, "证书别名Alias提取失败");
            throw new PNXClientException(e.getErrCode(), e.getErrDesc(), e);
        }
    }

    /**
     * 删除证书方法
     *
     * @param alias
     * @return boolean
     * @throws PNXClientException
     */
    public boolean deleteCert(String alias) throws PNXClientException {
        reset();
        try {
            return keyStoreHandler.delKeyEntry(alias);
        } catch (Exception e) {
            Log.e(tag, "删除证书失败");
            throw new PNXClientException("CA10002", "删除证书失败", e);
        }
    }

    public boolean deleteCert(String alias, String pwd) throws PNXClientException {
        reset();
        try {
            return keyStoreHandler.delKeyEntry(alias, pwd);
        } catch (Exception e) {
            throw new PNXClientException("CA10002", "删除证书失败", e);
        }
    }

    /**
     * 证书下载
     *
     * @param credential 验证码
     *
     * @return CertEntry
     * @throws PNXClientException
     */
    public CertEntry downCert(Activity activity, String credential, String pwd) throws PNXClientException {
        // Set once a returned certificate is saved; the finally block deletes the generated key
        // entry when this stays false.
        boolean flag = false;
        // Stays null until the request alias is known, so failures before then have nothing to
        // roll back.
        String alias = null;
        try {
            //生成P10数据
            P10RequestData p10Req = genRSAP10(credential, 2048, pwd);
            //提取P10
            String p10 = getRSAP10String(p10Req);
            //提取p10证书别名（alias）
            alias = getP10Alias(p10); //p10证书别名
            //http请求
            Map<String, String> map = new HashMap<String, String>();
            map.put("p10", p10);
            map.put("authcode", credential);        //验证码
            // Device identity sent with the request: the MAC address text as equcode, and
            // manufacturer plus model as equtype.
            map.put("equcode", getDeviceID(activity)); //设备Mac地址
            map.put("equtype", getPhoneInfo());

            String rs = new HttpUtil().post(downPath, map);
            ResultValue rsVal = new ResultValue(rs);
            // Flag "0" or an empty p7b counts as failure. Code CA10007 carries the server's error
            // message when present, otherwise a fixed download-failed text.
            if (rsVal.getFlag().equals("0") || CommonUtil.isEmpty(rsVal.getP7b())) {
                throw new PNXClientException("CA10007", CommonUtil.isEmpty(rsVal.getErrorMsg()) ? "证书下载失败" : rsVal.getErrorMsg());
            }
            //p7b解析成证书
            X509Cert[] certs = getCerts(rsVal.getP7b());
            boolean b;
            // Every certificate in the bundle is checked, and each one whose key alias equals the
            // request alias is saved under the request's CKID; the loop does not stop at the first
            // match.
            for (int i = 0; i < certs.length; i++) {
                //提取p7b别名aillas
                b = getAlias(certs[i].getPublicKey()).equals(alias);
                if (b) {
                    keyStoreHandler.saveCert(p10Req.getCKID(), certs[i]);
                    flag = true;
                }
            }

            // Reads the saved entry back by alias and password. refreshCert then prunes all stored
            // certificates, so a download also makes one status request per unexpired certificate.
            CertEntry certEntry = toCertEntry(keyStoreHandler.getKeyEntry(alias, pwd));
            refreshCert();
            return certEntry;
        } catch (PNXClientException pnxe) {
            // PNXClientException passes through so codes such as CA10007 reach the caller; a
            // PKIException from reading a public key becomes CA10003, and anything else becomes
            // CA10004.
            throw pnxe;
        } catch (PKIException e) {
            throw new PNXClientException("CA10003", "P7B文件公钥获取失败", e);
        } catch (Exception e) {
            throw new PNXClientException("CA10004", "证书下载失败", e);
        } finally {
            // Runs on success and failure alike: when a key was generated but no certificate was
            // saved, the new entry is deleted.
            if (!flag && !CommonUtil.isEmpty(alias)) {
                deleteCert(alias);
            }

        }
    }

    /**
     * 证书更新申请
     *
     * @param activity
     * @param cert
     * @param pwd
     * @return ResultValue
     * @throws PNXClientException
     */
    public ResultValue updateCert(Activity activity, CertEntry cert, String pwd) throws PNXClientException {
        try {
            // Calling changePwd with the same old and new password serves as a password check; a
            // false result becomes CA10009.
            boolean flag = changePwd(cert.getAilas(), pwd, pwd);
            if (!flag) {
                throw new PNXClientException("CA10009", "密码验证失败");
            }
            HashMap<String, String> map = new HashMap<String, String>();
            // Only the string serial number is sent, and the parsed reply is returned without
            // checking its flag.
            map.put("certsn", cert.getStringSerialNumber());

            String rs = new HttpUtil().post(updatePath, map);
            ResultValue rsVal = new ResultValue(rs);
            return rsVal;
        } catch (PNXClientException e) {
            throw new PNXClientException("CA10009", "密码验证失败", e);
        } catch (Exception e) {
            throw new PNXClientException("CA10006", "网络连接失败", e);
        }
    }

    /**
     * 刷新已下载证书的状态
     *
     * @throws PNXClientException
     */
    public void refreshCert() throws PNXClientException {
        try {
            // getCertList builds a fresh list, so deleting entries inside the loop does not shift
            // the iteration; a null list ends the loop at once.
            List<CertEntry> certlist = getCertList();
            for (int i = 0; certlist != null && i < certlist.size(); i++) {
                CertEntry cert = certlist.get(i);
                // Expiry uses the device clock: a certificate past notAfter is deleted without
                // asking the server.
                if (cert.getNotAfter().getTime() < new Date().getTime()) {
                    deleteCert(cert.getAilas());
                } else {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Blank keys are still sent; only certsn carries a value.
                    map.put("certSubject", "");
                    map.put("userId", "");
                    //转成十六进制
                    map.put("certsn", cert.getStringSerialNumber());

                    map.put("usbKeyCertsn", "");
                    String rs = new HttpUtil().post(checkPath, map);
                    // An empty or null reply, as from a non-200 status, keeps the certificate;
                    // only the exact status text "Revoke" deletes it.
                    if (!CommonUtil.isEmpty(rs)) {
                        ResultValue rsVal = new ResultValue(rs);
                        if (!CommonUtil.isEmpty(rsVal.getCertStatus()) && rsVal.getCertStatus().equals("Revoke")) {
                            deleteCert(cert.getAilas());
                        }
                    }
                }
            }

        } catch (PNXClientException pnxe) {
            // Any PNXClientException here, including one from deleteCert, is rewrapped as CA10005.
            throw new PNXClientException("CA10005", "证书列表获取失败", pnxe);
        } catch (HttpException he) {
            throw new PNXClientException("CA10006", "网络连接失败", he);
        } catch (IOException ioe) {
            throw new PNXClientException("CA10006", "网络连接失败", ioe);
        }
    }

    /**
     * 获取证书列表
     *
     * @return List
     * @throws PNXClientException
     */
    public List<CertEntry> getCertList() throws PNXClientException {
        reset();
        try {
            List<KeyEntry> keyEntryList = keyStoreHandler.getKeyEntryList();
            // A null entry list is returned as null rather than as an empty list, which
            // refreshCert's loop allows for.
            if (keyEntryList != null) {
                List<CertEntry> list = new ArrayList<CertEntry>();
                for (KeyEntry e : keyEntryList) {
                    list.add(toCertEntry(e));
                }
                return list;
            } else {
                return null;
            }
        } catch (PNXClientException pnxe) {
            throw pnxe;
        } catch (Exception e) {
            throw new PNXClientException("CA10005", "证书列表获取失败", e);
        }

    }

    public boolean changePwd(String alias, String oldPwd, String newPwd) throws PNXClientException {
        reset();
        try {
            // The boolean comes from the handler; any exception becomes CA10008, which updateCert
            // in turn reports as CA10009.
            return keyStoreHandler.changePassword(alias, oldPwd, newPwd);
        } catch (Exception e) {
            throw new PNXClientException("CA10008", "修改密码失败", e);
        }
    }

    /**
     * 获取设备的MAC地址
     *
     * @return MAC地址
     */
    public String getDeviceID(Activity activity) {
        return CommonUtil.getLocalMacAddress(activity);
    }

    public String getPhoneInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    private CertEntry toCertEntry(KeyEntry e) {
        CertEntry cert = new CertEntry();
        cert.setAilas(e.getAilas());
        setCertEntry(cert, e.getCert());
        // The key type is always recorded as RSA, whatever the stored entry holds, matching the
        // only algorithm genRSAP10 requests.
        cert.setKeyType("RSA");
        return cert;
    }

    /**
     * Copies fields one by one and keeps both the numeric serial and its string form; updateCert
     * and refreshCert send the string form.
     */
    private void setCertEntry(CertEntry certEntry, X509Cert cert) {
        certEntry.setIssuer(cert.getIssuer());
        certEntry.setNotAfter(cert.getNotAfter());
        certEntry.setNotBefore(cert.getNotBefore());
        certEntry.setSerialNumber(cert.getSerialNumber());
        certEntry.setSubject(cert.getSubject());
        certEntry.setVersion(cert.getVersion());
        certEntry.setSignalGid(cert.getSignatureAlgName());
        certEntry.setStringSerialNumber(cert.getStringSerialNumber());
    }

}
