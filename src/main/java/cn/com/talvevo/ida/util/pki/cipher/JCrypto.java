/*
 * A process-wide singleton records which libraries were initialized and with which config.
 * openSession refuses a library until initialize has run for it, then builds a new session of the
 * matching kind carrying that config. Both methods lock the singleton, so concurrent calls see a
 * consistent table.
 */
package cn.com.talvevo.ida.util.pki.cipher;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.PKIToolConfig;
import cn.com.talvevo.ida.util.pki.cipher.lib.JHardLib;
import cn.com.talvevo.ida.util.pki.cipher.lib.JSoftLib;

import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Opens sessions on the crypto libraries by name: "JSOFT_LIB", the soft library, and
 * "JHARD_ANDROID", the hardware card's.
 */
public class JCrypto {

	private static final JCrypto instance = new JCrypto();

	private final Map<String, PKIToolConfig> configs = new HashMap<String, PKIToolConfig>();

	public static JCrypto getInstance() {
		return instance;
	}

	/**
	 * Calling again replaces the stored config for later sessions; a null config is stored as is
	 * and still counts as initialized.
	 */
	public synchronized boolean initialize(String libName, PKIToolConfig cfg) throws PKIException {
		if (!"JSOFT_LIB".equals(libName) && !"JHARD_ANDROID".equals(libName))
			throw new PKIException("8101", "不支持的密码库 " + libName);
		if (Security.getProvider(JSoftLib.PROVIDER) == null)
			Security.addProvider(new BouncyCastleProvider());
		configs.put(libName, cfg);
		return true;
	}

	public synchronized Session openSession(String libName) throws PKIException {
		if (!configs.containsKey(libName))
			throw new PKIException("8102", "密码库未初始化 " + libName);
		// A new session object on every call; the config is the only thing sessions share through
		// this class.
		Session session = "JHARD_ANDROID".equals(libName) ? new JHardLib() : new JSoftLib();
		session.setCfgTag(configs.get(libName));
		return session;
	}
}
