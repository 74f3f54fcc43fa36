/*
 * Stand-in for Android's android.test.AndroidTestCase (android-all lacks it): a JUnit 3 test case
 * that hands its cases the context set with setContext.
 */
package android.test;

import android.content.Context;

import junit.framework.TestCase;

public class AndroidTestCase extends TestCase {

	private Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
