/*
 * Stand-in for the hybrid-app engine's plug-in base class (the host program, not served): it keeps
 * the context, starts activities for the plug-in, routes their results back to the plug-in's
 * onActivityResult (the host activity passes them to onHostActivityResult), and hands script
 * callbacks to its browser view.
 */
package org.zywx.wbpalmstar.engine.universalex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.zywx.wbpalmstar.engine.EBrowserView;

import java.util.HashMap;
import java.util.Map;

public abstract class EUExBase {

	private static final Map<Integer, EUExBase> waiting = new HashMap<Integer, EUExBase>();

	protected Context mContext;

	protected EBrowserView mBrwView;

	public EUExBase(Context context, EBrowserView view) {
		mContext = context;
		mBrwView = view;
		EUExUtil.init(context);
	}

	protected abstract boolean clean();

	public void startActivity(Intent intent) {
		if (!(mContext instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		synchronized (waiting) {
			waiting.put(requestCode, this);
		}
		((Activity) mContext).startActivityForResult(intent, requestCode);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** The host activity's results, handed to the plug-in that asked for them. */
	public static void onHostActivityResult(int requestCode, int resultCode, Intent data) {
		EUExBase plugin;
		synchronized (waiting) {
			plugin = waiting.remove(requestCode);
		}
		if (plugin != null)
			plugin.onActivityResult(requestCode, resultCode, data);
	}

	/** Calls the page's function with the operation id, data type and data. */
	public void jsCallback(String functionName, int opId, int dataType, String data) {
		String quoted = data == null ? "null" : "'" + data.replace("\\", "\\\\").replace("'", "\\'") + "'";
		mBrwView.loadUrl("javascript:if(" + functionName + "){" + functionName + "(" + opId + "," + dataType + "," + quoted + ");}");
	}
}
