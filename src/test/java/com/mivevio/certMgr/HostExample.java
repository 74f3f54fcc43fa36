package com.mivevio.certMgr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zywx.wbpalmstar.engine.EBrowserView;

/**
 * Example of the host's part, under Robolectric: it makes the plug-in and calls each open method
 * with the stand-ins' addresses (see the README), showing the screen each one starts. Run with
 * mvn -q test -Dtest=HostExample (surefire leaves it out otherwise).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	private static final String SERVICES = System.getProperty("services", "http://127.0.0.1:8082");

	@Test
	public void run() throws Exception {
		NestedLoops.install();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		EUExCertMgr plugin = new EUExCertMgr(host, new EBrowserView());

		plugin.openCertMgrView(new String[] { SERVICES + "/pms", SERVICES + "/mt/bind" });
		show(shadowOf(host).getNextStartedActivity(), CertMgrActivity.class);

		plugin.openAuthView(new String[] { "127.0.0.1", SERVICES + "/mt/verify", SERVICES + "/mt/log", "onLogin" });
		show(shadowOf(host).getNextStartedActivityForResult().intent, SelectCertActivity.class);

		plugin.openCertQRMgrView(new String[] { "", "true", "127.0.0.1", SERVICES + "/mt/verify", SERVICES + "/mt/log" });
		show(shadowOf(host).getNextStartedActivityForResult().intent, SelectCertActivity.class);

		plugin.cleanCache(new String[0]);
	}

	private static void show(Intent started, Class<? extends Activity> screen) {
		Activity a = Robolectric.buildActivity(screen, started).setup().get();
		java.util.List<?> certs = AppData.newInstance().certlist;
		System.out.println("opened " + a.getClass().getSimpleName() + ", " + (certs == null ? 0 : certs.size())
				+ " certificates listed");
	}
}
