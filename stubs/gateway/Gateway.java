/*
 * Stand-in for the SSL VPN gateway, on loopback: an HTTPS server with its own self-signed
 * certificate (for the address 127.0.0.1) and a CA of its own (RSA and SM2), serving
 *   CERTMAKEBYIDENTIFIER  a certificate for the P10 of a known credential, as a P7B with the CA's;
 *   /clientAsk            a fresh Base64 original to sign;
 *   /clientAuth           checks the signature over that original and that the certificate is its
 *                         CA's; answers a token, its proxy port and the apps of its settings;
 * and an SSL proxy port that relays a checked token's connections to their target.
 * Settings (gateway.properties beside this file): port, proxyPort (0 picks a free one),
 * credentials (comma-separated), app.N.alias/ips/ports/attributes.
 * Start: see the README.
 */
package gateway;

import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.pnxclient.util.CommonUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class Gateway {

	private final Properties settings;

	private final Session session;

	private final JKeyPair rsaCa, sm2Ca;

	private final byte[] rsaCaCert, sm2CaCert;

	private final Set<String> originals = Collections.synchronizedSet(new HashSet<String>());

	private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());

	private final SecureRandom random = new SecureRandom();

	private final SSLContext ssl;

	private HttpsServer server;

	private ServerSocket proxy;

	/** Past 64 bits, as public CAs' serials are. */
	private BigInteger serial = BigInteger.valueOf(System.currentTimeMillis()).shiftLeft(32);

	/** The subjects of the certificates its CA issued, by serial (uppercase hex). */
	private final Map<String, String> issued = Collections.synchronizedMap(new HashMap<String, String>());

	public Gateway(Properties settings) throws Exception {
		this.settings = settings;
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		session = JCrypto.getInstance().openSession("JSOFT_LIB");
		rsaCa = session.generateKeyPair(new Mechanism("RSA"), 1024);
		sm2Ca = session.generateKeyPair(new Mechanism("SM2"), 256);
		rsaCaCert = issue("CN=Gateway RSA CA,C=CN", Parser.Key2SPKI(rsaCa.getPublicKey()), rsaCa);
		sm2CaCert = issue("CN=Gateway SM2 CA,C=CN", Parser.Key2SPKI(sm2Ca.getPublicKey()), sm2Ca);
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.ONE);
		gen.setSubjectDN(new X509Name("CN=127.0.0.1"));
		gen.setIssuerDN(new X509Name("CN=127.0.0.1"));
		gen.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 3650 * 86400000L));
		gen.setPublicKey(kp.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		gen.addExtension(org.bouncycastle.asn1.x509.X509Extensions.SubjectAlternativeName, false,
				new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		ks.setKeyEntry("gw", kp.getPrivate(), "gw".toCharArray(),
				new java.security.cert.Certificate[] { gen.generate(kp.getPrivate(), "BC") });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "gw".toCharArray());
		ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
	}

	/** A certificate for the key, from the issuer's CA (RSA SHA1, or SM2 sm2-with-sm3). */
	private synchronized byte[] issue(String subject, SubjectPublicKeyInfo spki, JKeyPair ca) throws Exception {
		issued.put(serial.toString(16).toUpperCase(), subject);
		byte[] cert = issue(session, subject, spki, ca == sm2Ca ? "CN=Gateway SM2 CA,C=CN" : "CN=Gateway RSA CA,C=CN",
				ca.getPrivateKey(), serial);
		serial = serial.add(BigInteger.ONE);
		return cert;
	}

	/**
	 * A certificate for the key, valid from a day ago for a year, signed through the session by an
	 * SM2 (sm2-with-sm3) or RSA (SHA1) issuer key.
	 */
	public static byte[] issue(Session session, String subject, SubjectPublicKeyInfo spki, String issuer, JKey issuerKey,
			BigInteger serial) throws Exception {
		boolean sm2 = issuerKey.getKeyType().startsWith("SM2");
		V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
		AlgorithmIdentifier alg = sm2 ? new AlgorithmIdentifier(PKCSObjectIdentifiers.sm2_with_sm3)
				: new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, new DERNull());
		gen.setSerialNumber(new DERInteger(serial));
		gen.setSignature(alg);
		gen.setSubject(new X509Name(subject));
		gen.setIssuer(new X509Name(issuer));
		gen.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
		gen.setEndDate(new Time(new Date(System.currentTimeMillis() + 365 * 86400000L)));
		gen.setSubjectPublicKeyInfo(spki);
		org.bouncycastle.asn1.x509.TBSCertificateStructure tbs = gen.generateTBSCertificate();
		byte[] sig = session.sign(new Mechanism(sm2 ? "SM3withSM2Encryption" : "SHA1withRSAEncryption"), issuerKey,
				Parser.writeDERObj2Bytes(tbs));
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbs);
		v.add(alg);
		v.add(new DERBitString(sig));
		return Parser.writeDERObj2Bytes(new DERSequence(v));
	}

	/** A certificate for the P10 (Base64), with the P10's subject or the one given, and a P7B (Base64) of it with its CA's. */
	public String issueP7b(String p10, String subject) throws Exception {
		CertificationRequest req = new CertificationRequest((ASN1Sequence) ASN1Object.fromByteArray(Base64.decode(p10)));
		SubjectPublicKeyInfo spki = req.getCertificationRequestInfo().getSubjectPublicKeyInfo();
		boolean sm2 = Parser.SPKI2Key(spki).getKeyType().startsWith("SM2");
		byte[] cert = issue(subject != null ? subject : req.getCertificationRequestInfo().getSubject().toString(), spki,
				sm2 ? sm2Ca : rsaCa);
		ASN1EncodableVector certs = new ASN1EncodableVector();
		certs.add(ASN1Object.fromByteArray(cert));
		certs.add(ASN1Object.fromByteArray(sm2 ? sm2CaCert : rsaCaCert));
		SignedData sd = new SignedData(new DERInteger(1), new DERSet(), new ContentInfo(PKCSObjectIdentifiers.data, null),
				new DERSet(certs), null, new DERSet());
		return new String(Base64.encode(Parser.writeDERObj2Bytes(new ContentInfo(PKCSObjectIdentifiers.signedData, sd))));
	}

	/** The subject of the certificate its CA issued with this serial (uppercase hex), or null. */
	public String subjectOf(String serial) {
		return issued.get(serial);
	}

	/** Whether the certificate was issued by this gateway's CA. */
	public boolean isOwnCert(X509Cert cert) throws Exception {
		boolean sm2 = CommonUtil.isSM2Cert(cert);
		return cert.verify((sm2 ? sm2Ca : rsaCa).getPublicKey(), session);
	}

	public Session session() {
		return session;
	}

	public String setting(String name, String def) {
		return settings.getProperty(name, def);
	}

	static String element(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	static void answer(HttpExchange ex, int status, String body) throws java.io.IOException {
		byte[] b = body.getBytes("UTF-8");
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	static String body(HttpExchange ex) throws java.io.IOException {
		InputStream in = ex.getRequestBody();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toString("UTF-8");
	}

	private static String result(String root, String code, String msg, String rest) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + "><errorcode>" + code + "</errorcode><errormsg>" + msg
				+ "</errormsg>" + rest + "</" + root + ">";
	}

	private void certMake(HttpExchange ex) throws Exception {
		String req = body(ex);
		String credential = element(req, "credential");
		if (credential == null || !(","+ setting("credentials", "") + ",").contains("," + credential + ",")) {
			answer(ex, 200, result("response", "1001", "unknown credential", ""));
			return;
		}
		answer(ex, 200, result("response", "0", "", "<p7b>" + issueP7b(element(req, "p10"), null) + "</p7b>"));
	}

	private void clientAsk(HttpExchange ex) throws Exception {
		byte[] b = new byte[24];
		random.nextBytes(b);
		String original = new String(Base64.encode(b));
		originals.add(original);
		answer(ex, 200, result("askInfo", "0", "", "<certplugin><original>" + original + "</original></certplugin>"));
	}

	private void clientAuth(HttpExchange ex) throws Exception {
		String original = ex.getRequestHeaders().getFirst("ORIGINAL");
		X509Cert cert = new X509Cert(ex.getRequestHeaders().getFirst("CERTB64").getBytes());
		boolean sm2 = "SM2".equals(ex.getRequestHeaders().getFirst("SIGNALGID"));
		boolean signed = original != null && originals.remove(original) && session.verifySign(
				new Mechanism(sm2 ? "SM3withSM2Encryption" : "SHA1withRSAEncryption"), cert.getPublicKey(),
				Base64.decode(original), Base64.decode(ex.getRequestHeaders().getFirst("SIGNDATA")));
		if (!signed || !isOwnCert(cert)) {
			answer(ex, 200, result("authResult", "2001", signed ? "certificate not issued by this gateway" : "bad signature", ""));
			return;
		}
		byte[] t = new byte[16];
		random.nextBytes(t);
		String token = new BigInteger(1, t).toString(16);
		tokens.add(token);
		StringBuilder apps = new StringBuilder("<appinfos>");
		for (int i = 1; settings.getProperty("app." + i + ".alias") != null; i++) {
			String[] ips = settings.getProperty("app." + i + ".ips").split("-");
			String[] ports = settings.getProperty("app." + i + ".ports").split("-");
			apps.append("<appInfo><alias>").append(settings.getProperty("app." + i + ".alias"))
					.append("</alias><access_type>1</access_type><trans_mode>1</trans_mode><protocol_type>1</protocol_type>")
					.append("<appServerAddress>").append(ips[0]).append("</appServerAddress><appServerPort>").append(ports[0])
					.append("</appServerPort><attributes>").append(settings.getProperty("app." + i + ".attributes", "").replace(',', '\n'))
					.append("</attributes><appAddress><ipList><ipAddress><startAddre>").append(ips[0])
					.append("</startAddre><endAddre>").append(ips[1]).append("</endAddre><isdomain>0</isdomain></ipAddress></ipList>")
					.append("<tcpPorts><portScope><startPort>").append(ports[0]).append("</startPort><endPort>").append(ports[1])
					.append("</endPort></portScope></tcpPorts></appAddress></appInfo>");
		}
		answer(ex, 200, result("authResult", "0", "", "<token>" + token + "</token><proxyPort>" + proxy.getLocalPort()
				+ "</proxyPort><username>" + cert.getSubject() + "</username><serialnumber>" + cert.getStringSerialNumber()
				+ "</serialnumber>" + apps + "</appinfos>"));
	}

	/** One proxied connection: "CONNECT host:port token alias attributes", then relayed both ways. */
	private void relay(Socket client) {
		try {
			InputStream in = client.getInputStream();
			StringBuilder line = new StringBuilder();
			for (int c; (c = in.read()) != -1 && c != '\n';)
				line.append((char) c);
			String[] f = line.toString().split(" ");
			if (f.length < 3 || !"CONNECT".equals(f[0]) || !tokens.contains(f[2])) {
				client.close();
				return;
			}
			int colon = f[1].lastIndexOf(':');
			Socket target = new Socket(f[1].substring(0, colon), Integer.parseInt(f[1].substring(colon + 1)));
			cn.com.talvevo.pnxclient.net.SecuritySocket.relay(in, target.getOutputStream(), target);
			cn.com.talvevo.pnxclient.net.SecuritySocket.relay(target.getInputStream(), client.getOutputStream(), client);
		} catch (Exception e) {
			try {
				client.close();
			} catch (Exception e2) {
			}
		}
	}

	/** A handler per path; more services (the CA and seal stand-ins) register theirs here. */
	public void handle(String path, Handler h) {
		server.createContext(path, ex -> {
			try {
				h.handle(ex);
			} catch (Exception e) {
				answer(ex, 500, String.valueOf(e));
			}
		});
	}

	public interface Handler {
		void handle(HttpExchange ex) throws Exception;
	}

	public Gateway start() throws Exception {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		server = HttpsServer.create(new InetSocketAddress(lo, Integer.parseInt(setting("port", "0"))), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		handle("/CERTMAKEBYIDENTIFIER", this::certMake);
		handle("/clientAsk", this::clientAsk);
		handle("/clientAuth", this::clientAuth);
		server.start();
		proxy = ssl.getServerSocketFactory().createServerSocket(Integer.parseInt(setting("proxyPort", "0")), 50, lo);
		Thread t = new Thread(() -> {
			while (!proxy.isClosed()) {
				try {
					Socket s = proxy.accept();
					new Thread(() -> relay(s)).start();
				} catch (Exception e) {
					// closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return this;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() throws Exception {
		server.stop(0);
		proxy.close();
	}

	public static Properties load(String path) throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(path);
		p.load(in);
		in.close();
		return p;
	}

	public static void main(String[] args) throws Exception {
		java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
		Gateway gw = new Gateway(load(args.length > 0 ? args[0] : "stubs/gateway.properties")).start();
		System.out.println("gateway on https://127.0.0.1:" + gw.port() + ", proxy port " + gw.proxy.getLocalPort());
	}
}
