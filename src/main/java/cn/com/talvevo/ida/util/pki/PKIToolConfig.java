package cn.com.talvevo.ida.util.pki;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The toolkit's settings, "key=value" lines of an ini file (the system property PKIToolConfig
 * names it).
 */
public class PKIToolConfig {

	private final Properties values = new Properties();

	public PKIToolConfig(String path) throws PKIException {
		try (InputStream in = new FileInputStream(path)) {
			values.load(in);
		} catch (IOException e) {
			throw new PKIException("8100", "读取配置文件失败", e);
		}
	}

	public String getValue(String key) {
		return values.getProperty(key);
	}
}
