/*
 * Stand-in for the hardware card's Java driver: a software token kept in a file in the cache
 * directory (named by tokenFile in the PKIToolConfig ini, its first PIN by initPin). Key pairs are
 * made on the token; entries carry handles, and the JHARD_ANDROID session (JHardLib) asks the
 * token for the key behind a handle, checking the PIN set with PKIConstant.setJHardPassword. A
 * wrong PIN fails with 8111, as the card does. There is one card: all managers share its file and
 * contents, each new one reading them from the file.
 */
package cn.com.talvevo.android.ida.util.pki.keystore;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.PKIToolConfig;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;
import cn.com.talvevo.pnxclient.constant.PNXConfigConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.util.encoders.Base64;

public class HardCardManager {

	private static final String HANDLE = "card:";

	private static File file;

	private static final Properties token = new Properties();

	public HardCardManager(String cfg) throws PKIException {
		String path = System.getProperty("PKIToolConfig");
		PKIToolConfig config = path != null && new File(path).exists() ? new PKIToolConfig(path) : null;
		String name = config == null ? null : config.getValue("tokenFile");
		file = new File(PNXConfigConstant.CACHEDIR, name == null ? "jhard.token" : name);
		token.clear();
		try {
			if (file.exists()) {
				FileInputStream in = new FileInputStream(file);
				token.load(in);
				in.close();
			} else {
				String pin = config == null ? null : config.getValue("initPin");
				token.setProperty("pin", pin == null ? "111111" : pin);
				save();
			}
		} catch (Exception e) {
			throw new PKIException("8101", "打开卡失败", e);
		}
		JCrypto.getInstance().initialize("JHARD_ANDROID", config);
	}

	private static void save() throws PKIException {
		try {
			FileOutputStream out = new FileOutputStream(file);
			token.store(out, "software token");
			out.close();
		} catch (Exception e) {
			throw new PKIException("8102", "写卡失败", e);
		}
	}

	private static void checkPin() throws PKIException {
		if (!token.getProperty("pin").equals(PKIConstant.getJHardPassword()))
			throw new PKIException("8111", "pin码错误");
	}

	private static Session soft() throws PKIException {
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		return JCrypto.getInstance().openSession("JSOFT_LIB");
	}

	private static String alias(JKey pubKey) throws PKIException {
		return new String(Base64.encode(soft().digest(new Mechanism("SHA1"), pubKey.getKey())));
	}

	/** The key behind a handle, after the PIN check; any other key as it is. */
	public static JKey resolve(JKey key) throws PKIException {
		String k = new String(key.getKey());
		if (!k.startsWith(HANDLE))
			return key;
		checkPin();
		String prv = token.getProperty(k.substring(HANDLE.length()) + ".prv");
		if (prv == null)
			throw new PKIException("8112", "卡中没有该密钥");
		return new JKey(key.getKeyType(), Base64.decode(prv));
	}

	public void Finalize() {
		// the card stays: other managers may still use it
	}

	/** The containers that hold a certificate, each with a handle to its private key. */
	public List<KeyEntry> getCerts() throws PKIException {
		List<KeyEntry> list = new ArrayList<KeyEntry>();
		for (String name : token.stringPropertyNames()) {
			if (name.endsWith(".cert")) {
				String alias = name.substring(0, name.length() - 5);
				KeyEntry e = new KeyEntry();
				e.setAilas(alias);
				e.setCert(new X509Cert(token.getProperty(name).getBytes()));
				e.setKey(new JKey(token.getProperty(alias + ".type"), (HANDLE + alias).getBytes()));
				list.add(e);
			}
		}
		return list;
	}

	/** Makes a key pair on the card and returns its P10; the container id is the key's alias. */
	public P10RequestData genP10Request(String subject, String keyType, int keySize) throws PKIException {
		checkPin();
		Session session = soft();
		JKeyPair kp = session.generateKeyPair(new Mechanism(keyType), keySize);
		String alias = alias(kp.getPublicKey());
		token.setProperty(alias + ".type", kp.getPrivateKey().getKeyType());
		token.setProperty(alias + ".prv", new String(Base64.encode(kp.getPrivateKey().getKey())));
		save();
		P10RequestData p = new P10RequestData();
		p.setP10Request(new String(new PKCS10(session).generateCertificationRequestData_B64(
				"SM2".equals(keyType) ? "SM3withSM2Encryption" : "SHA1withRSAEncryption", subject, kp.getPublicKey(), null,
				kp.getPrivateKey())));
		p.setCKID(alias);
		return p;
	}

	public void ImportCert(String ckid, X509Cert cert) throws PKIException {
		token.setProperty(alias(cert.getPublicKey()) + ".cert", new String(Base64.encode(cert.getEncoded())));
		save();
	}

	public void ImportCertKey(String ckid, String subject, JKey pubKey, JKey prvKey) throws PKIException {
		String alias = alias(pubKey);
		token.setProperty(alias + ".type", prvKey.getKeyType());
		token.setProperty(alias + ".prv", new String(Base64.encode(prvKey.getKey())));
		save();
	}

	public boolean DestroyCert(String alias) throws PKIException {
		boolean had = token.remove(alias + ".cert") != null;
		save();
		return had;
	}

	public boolean DestroyKeyPair(String alias) throws PKIException {
		boolean had = token.remove(alias + ".prv") != null;
		token.remove(alias + ".type");
		save();
		return had;
	}

	public boolean ChangePin(String oldPin, String newPin) throws PKIException {
		if (!token.getProperty("pin").equals(oldPin))
			return false;
		token.setProperty("pin", newPin);
		save();
		return true;
	}
}
