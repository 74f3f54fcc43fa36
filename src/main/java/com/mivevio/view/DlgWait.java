/*
 * Displays a non-cancelable spinner while a WaitDo runs on a worker thread, keeping the calling
 * thread inside a nested Looper.loop until the work ends. The worker's close message makes the
 * handler dismiss the dialog and throw, which ends the loop so showWait returns.
 */
package com.mivevio.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class DlgWait {

	private Handler myHandler;

	private ProgressDialog pd;

	private WaitDo wd;

	public interface WaitDo {
		public void waitDo();
	}

	public void showWait(Context ctx, String msg, WaitDo wd) {
		myHandler = new Handler() {
			@Override
			public void handleMessage(Message mesg) {
				pd.dismiss();
				throw new RuntimeException();
			}
		};
		this.wd = wd;
		createWait(ctx, msg);
		try {
			Looper.getMainLooper();
			Looper.loop();
		} catch (RuntimeException e) {
		}
	}

	private void createWait(Context ctx, String msg) {
		pd = new ProgressDialog(ctx);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(msg);
		pd.setCancelable(false);
		pd.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The finally sends the close message even when waitDo throws, so the dialog is
				// still dismissed and showWait still returns.
				try {
					wd.waitDo();
				} finally {
					close();
				}
			}
		}).start();
	}

	private void close() {
		Message m = myHandler.obtainMessage();
		myHandler.sendMessage(m);
	}
}
