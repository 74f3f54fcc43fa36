/*
 * Tests certificate enrolment, listing, deletion, password change and PFX export through
 * CertSupport against the gateway stub. It also supplies the startGateway factory that the other
 * test classes use. Each test gets a fresh cache directory, a soft store and a new CertSupport.
 * assertCode checks that the thrown code matches the code CertSupport keeps, and that a
 * description was recorded.
 */
package cn.com.talvevo.pnxclient.cert;

import static org.junit.Assert.*;

import android.app.Activity;

import cn.com.talvevo.pnxclient.PNXClientContext;
import cn.com.talvevo.pnxclient.constant.PNXConfigConstant;
import cn.com.talvevo.pnxclient.exception.PNXClientException;
import cn.com.talvevo.pnxclient.pojo.CertEntry;

import gateway.Gateway;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CertSupportTest {

	private static Gateway gateway;

	private CertSupport certs;

	/**
	 * Loads the stub properties and overrides the listen port and proxyPort. Tests pass 0 when
	 * they read the port back with port(), and 443 to serve the overloads that take no port.
	 */
	public static Gateway startGateway(int port) throws Exception {
		Properties p = Gateway.load("stubs/gateway.properties");
		p.setProperty("port", String.valueOf(port));
		p.setProperty("proxyPort", "0");
		return new Gateway(p).start();
	}

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = startGateway(0);
	}

	@AfterClass
	public static void stopGateway() throws Exception {
		gateway.stop();
	}

	@Before
	public void setUp() throws Exception {
		PNXConfigConstant.CACHEDIR = Files.createTempDirectory("cache").toString();
		PNXClientContext ctx = PNXClientContext.getInstance(RuntimeEnvironment.getApplication());
		ctx.initKeyStore("STORAGEAREA");
		certs = ctx.createCertSupport();
	}

	private static void assertCode(String code, PNXClientException e, CertSupport s) {
		assertEquals(code, e.getErrorCode());
		assertEquals(code, s.getErrorCode());
		assertFalse(s.getErrorDesc().isEmpty());
	}

	@Test
	public void requestsRsaAndSm2CertificatesAndListsThem() throws Exception {
		// A store that has never held a certificate lists null, while one emptied by deletes or
		// left empty after refused requests lists an empty list.
		assertNull(certs.getCertList());
		assertTrue(certs.requestCert("test123", "111111", "127.0.0.1", gateway.port()));
		assertTrue(certs.requestSM2Cert("demo456", "222222", "127.0.0.1", gateway.port()));
		List<CertEntry> list = certs.getCertList();
		assertEquals(2, list.size());
		// Entries come back in request order, with the key type, subject and the issuing CA of the
		// gateway.
		assertEquals("RSA", list.get(0).getKeyType());
		assertEquals("CN=test123,C=CN", list.get(0).getSubject());
		assertEquals("CN=Gateway RSA CA,C=CN", list.get(0).getIssuer());
		assertEquals("SM2", list.get(1).getKeyType());
		assertEquals("SM3withSM2Encryption", list.get(1).getSignalGid());
		// A success leaves the error code as an empty string, not null.
		assertEquals("", certs.getErrorCode());
	}

	@Test
	public void requestOnDefaultPort443() throws Exception {
		Gateway on443 = startGateway(443);
		try {
			assertTrue(certs.requestCert("test123", "111111", "127.0.0.1"));
			assertEquals(1, certs.getCertList().size());
		} finally {
			on443.stop();
		}
	}

	@Test
	public void deletesWithAndWithoutPasswordForRsaAndSm2() throws Exception {
		// Runs twice; the first pass empties the store, so the second pass lists fresh entries at
		// indexes 0 and 1.
		for (boolean withPassword : new boolean[] { true, false }) {
			certs.requestCert("test123", "111111", "127.0.0.1", gateway.port());
			certs.requestSM2Cert("demo456", "222222", "127.0.0.1", gateway.port());
			List<CertEntry> list = certs.getCertList();
			if (withPassword) {
				try {
					// Wrong passwords give A00202 for the RSA entry and A00110 for the SM2 one,
					// and neither entry is removed.
					certs.deleteCert(list.get(0).getAilas(), "999999");
					fail();
				} catch (PNXClientException e) {
					assertCode("A00202", e, certs);
				}
				try {
					certs.deleteCert(list.get(1).getAilas(), "999999");
					fail();
				} catch (PNXClientException e) {
					assertCode("A00110", e, certs);
				}
				assertTrue(certs.deleteCert(list.get(0).getAilas(), "111111"));
				assertTrue(certs.deleteCert(list.get(1).getAilas(), "222222"));
			} else {
				assertTrue(certs.deleteCert(list.get(0).getAilas()));
				assertTrue(certs.deleteCert(list.get(1).getAilas()));
			}
			assertTrue(certs.getCertList().isEmpty());
		}
	}

	@Test
	public void changesPasswordAndExportsPfx() throws Exception {
		certs.requestCert("test123", "111111", "127.0.0.1", gateway.port());
		certs.requestSM2Cert("demo456", "222222", "127.0.0.1", gateway.port());
		List<CertEntry> list = certs.getCertList();
		try {
			certs.changeCertPassword(list.get(0).getAilas(), "999999", "555555");
			fail();
		} catch (PNXClientException e) {
			assertCode("A00202", e, certs);
		}
		assertTrue(certs.changeCertPassword(list.get(0).getAilas(), "111111", "555555"));
		assertTrue(certs.changeCertPassword(list.get(1).getAilas(), "222222", "666666"));
		// Exporting uses the new password. The file name is the CN and the serial number joined by
		// an underscore, with ".pfx".
		String pfx = certs.getCertFilePath(list.get(0).getAilas(), "555555");
		assertTrue(pfx.endsWith("test123_" + list.get(0).getStringSerialNumber() + ".pfx"));
		assertTrue(new File(pfx).length() > 0);
		// Deleting the SM2 entry with "666666" proves its password change took effect.
		assertTrue(certs.deleteCert(list.get(1).getAilas(), "666666"));
	}

	@Test
	public void refusalsAndEmptyCredentialGiveTheirCodes() throws Exception {
		try {
			// An empty credential is refused with A00102.
			certs.requestCert("", "111111", "127.0.0.1", gateway.port());
			fail();
		} catch (PNXClientException e) {
			assertCode("A00102", e, certs);
		}
		try {
			certs.requestCert("unknown", "111111", "127.0.0.1", gateway.port());
			fail();
		} catch (PNXClientException e) {
			// The gateway's refusal becomes A00103, with its own code and text carried in the
			// description.
			assertCode("A00103", e, certs);
			assertEquals("1001[unknown credential]", e.getErrorDesc());
		}
		assertTrue(certs.getCertList().isEmpty());
	}

	@Test
	public void silentGatewayTimesOut() throws Exception {
		// A socket with backlog 1 accepts the connection into its queue but never reads or
		// answers, so the request runs into its timeout, reported as A00112.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			certs.requestSM2Cert("test123", "111111", "127.0.0.1", silent.getLocalPort());
			fail();
		} catch (PNXClientException e) {
			assertCode("A00112", e, certs);
		}
	}

	@Test
	public void deviceIdIsMacWithoutColons() {
		// The activity is only built, with no lifecycle calls. Under Robolectric the id may be
		// null; when present, it has no colons.
		Activity a = Robolectric.buildActivity(Activity.class).get();
		String id = certs.getDeviceID(a);
		assertTrue(id == null || !id.contains(":"));
	}
}
