/*
 * Stand-in for the hybrid-app engine's resource helper (the host program, not served): layout and
 * view ids by name, from the app's package.
 */
package org.zywx.wbpalmstar.engine.universalex;

import android.content.Context;

public class EUExUtil {

	private static Context context;

	public static void init(Context ctx) {
		context = ctx.getApplicationContext() == null ? ctx : ctx.getApplicationContext();
	}

	public static int getResLayoutID(String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	public static int getResIdID(String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
}
