/*
 * Stand-in for the mobile certificate services, plain HTTP on loopback, form posts in UTF-8,
 * answering JSON:
 *   <base>/mobilecert/mobileCertDown    a certificate (from the gateway stand-in's CA) for the P10
 *                                       when the auth code is one of authcodes or an update's, as
 *                                       ResultValue {flag, feeflag, errorMsg, authcode, p7b,
 *                                       certStatus}; an update's has the old certificate's subject
 *                                       and takes over its device binding;
 *   <base>/mobilecert/mobileUpdateApply for a certificate its CA issued and not revoked, a new auth
 *                                       code, or feeflag "0" when feeflag says so; else flag "0";
 *   <base>/mobilecert/searchCertStatus  "Revoke" for the serials in revoked, else "Normal";
 *   /mt/bind, /mt/verify, /mt/log       the binding service: binds a certificate to a device,
 *                                       checks that it is bound, keeps log lines; {code, errMsg};
 *   /qr/login                           checks a QR login's detached PKCS#7 over its data: "0".
 * Settings (mobile.properties beside this file): port, base, authcodes, feeflag, revoked.
 */
package gateway;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.pnxclient.util.CommonUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;

public class MobileServices {

	private final Gateway ca;

	private final Properties settings;

	private final Set<String> authcodes = Collections.synchronizedSet(new HashSet<String>());

	/** The serials of the certificates that updates' auth codes renew, by auth code. */
	private final Map<String, String> updates = Collections.synchronizedMap(new HashMap<String, String>());

	private final Map<String, String> bound = Collections.synchronizedMap(new HashMap<String, String>());

	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	private HttpServer server;

	public MobileServices(Gateway ca, Properties settings) {
		this.ca = ca;
		this.settings = settings;
		for (String code : settings.getProperty("authcodes", "").split(","))
			authcodes.add(code.trim());
	}

	private static Map<String, String> form(HttpExchange ex) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : Gateway.body(ex).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return map;
	}

	private static String result(String flag, String feeflag, String errorMsg, String authcode, String p7b, String status) {
		return new JSONObject(Map.of("flag", flag, "feeflag", feeflag, "errorMsg", errorMsg, "authcode", authcode, "p7b", p7b,
				"certStatus", status)).toString();
	}

	private static String code(String code, String errMsg) {
		return new JSONObject(Map.of("code", code, "errMsg", errMsg)).toString();
	}

	private static SignedData signedData(byte[] p7) throws Exception {
		return SignedData.getInstance(ContentInfo.getInstance(ASN1Object.fromByteArray(p7)).getContent());
	}

	private static X509Cert firstCert(SignedData sd) throws Exception {
		return new X509Cert(X509CertificateStructure.getInstance(sd.getCertificates().getObjectAt(0)));
	}

	/** The certificate of the P7B that the CA issued for the request, not its own self-issued one. */
	private static X509Cert issuedCert(SignedData sd) throws Exception {
		for (int i = 0;; i++) {
			X509CertificateStructure c = X509CertificateStructure.getInstance(sd.getCertificates().getObjectAt(i));
			if (!c.getSubject().equals(c.getIssuer()))
				return new X509Cert(c);
		}
	}

	private boolean revoked(String certsn) {
		return ("," + settings.getProperty("revoked", "") + ",").contains("," + certsn + ",");
	}

	/** Whether the detached PKCS#7 signs the data with a certificate of the gateway's CA. */
	private boolean signs(byte[] p7, byte[] data) throws Exception {
		SignedData sd = signedData(p7);
		X509Cert cert = firstCert(sd);
		SignerInfo si = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
		boolean sm2 = CommonUtil.isSM2Cert(cert);
		return ca.isOwnCert(cert) && ca.session().verifySign(new Mechanism(sm2 ? "SM3withSM2Encryption"
				: "SHA1withRSAEncryption"), cert.getPublicKey(), data, si.getEncryptedDigest().getOctets());
	}

	public List<String> log() {
		return new ArrayList<String>(log);
	}

	public MobileServices start() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
				Integer.parseInt(settings.getProperty("port", "0"))), 20);
		String base = settings.getProperty("base", "/pms");
		handle(base + "/mobilecert/mobileCertDown", f -> {
			if (!authcodes.remove(f.get("authcode")))
				return result("0", "1", "授权码错误", "", "", "");
			String old = updates.remove(f.get("authcode"));
			String p7b = ca.issueP7b(f.get("p10"), old == null ? null : ca.subjectOf(old));
			String device = old == null ? null : bound.remove(old);
			if (device != null)
				bound.put(issuedCert(signedData(Base64.decode(p7b))).getStringSerialNumber(), device);
			return result("1", "1", "", "", p7b, "Normal");
		});
		handle(base + "/mobilecert/mobileUpdateApply", f -> {
			String certsn = f.get("certsn");
			if (certsn == null || ca.subjectOf(certsn) == null || revoked(certsn))
				return result("0", "1", "证书不存在或已注销", "", "", "");
			String fee = settings.getProperty("feeflag", "1");
			String code = Long.toHexString(System.nanoTime());
			if ("1".equals(fee)) {
				authcodes.add(code);
				updates.put(code, certsn);
			}
			return result("1", fee, "", "1".equals(fee) ? code : "", "", "");
		});
		handle(base + "/mobilecert/searchCertStatus", f -> result("1", "1", "", "", "",
				revoked(f.get("certsn")) ? "Revoke" : "Normal"));
		handle("/mt/bind", f -> {
			JSONObject d = new JSONObject(f.get("data"));
			bound.put(d.getString("certSn"), d.optString("deviceCode"));
			return code("0", "");
		});
		handle("/mt/verify", f -> {
			JSONObject d = new JSONObject(f.get("data"));
			return d.optString("equcode").equals(bound.get(d.getString("certsn"))) ? code("0", "")
					: code("1", "证书未绑定此设备");
		});
		handle("/mt/log", f -> {
			log.add(f.get("data"));
			return code("0", "");
		});
		handle("/qr/login", f -> signs(Base64.decode(f.get("sign")), f.get("data").getBytes("UTF-8")) ? "0" : "1");
		server.start();
		return this;
	}

	private interface Service {
		String answer(Map<String, String> form) throws Exception;
	}

	private void handle(String path, Service s) {
		server.createContext(path, ex -> {
			try {
				Gateway.answer(ex, 200, s.answer(form(ex)));
			} catch (Exception e) {
				Gateway.answer(ex, 500, String.valueOf(e));
			}
		});
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
		Gateway gw = new Gateway(Gateway.load(args.length > 0 ? args[0] : "stubs/gateway.properties")).start();
		MobileServices m = new MobileServices(gw, Gateway.load(args.length > 1 ? args[1] : "stubs/mobile.properties")).start();
		System.out.println("gateway on https://127.0.0.1:" + gw.port() + ", mobile services on http://127.0.0.1:" + m.port());
	}
}
