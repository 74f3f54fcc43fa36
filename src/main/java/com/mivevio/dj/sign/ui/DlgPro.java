/*
 * Shows a non-cancelable spinner, runs the given WaitDo on a new thread and blocks the caller
 * until that work finishes. showWait runs a nested Looper.loop on the calling thread. The worker's
 * close message makes the handler dismiss the dialog and throw, which ends that loop so showWait
 * returns.
 */
package com.mivevio.dj.sign.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 自定义进度条，可用于耗时较长的函数
 *
 */

public class DlgPro {

	private Handler myHandler;

	private ProgressDialog pd;

	private WaitDo wd;

	public interface WaitDo {
		public void waitDo();
	}

	public void showWait(Context ctx, String msg, WaitDo wd) {
		// The Handler binds to the calling thread's Looper, so showWait must run on a thread that
		// has one, such as the UI thread.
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
				wd.waitDo();
				close();
			}
		}).start();
	}

	private void close() {
		Message m = myHandler.obtainMessage();
		myHandler.sendMessage(m);
	}
}
