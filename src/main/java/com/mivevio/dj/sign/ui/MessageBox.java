/*
 * Shows an alert with a single confirm button and blocks the caller until it is pressed.
 * ShowDialog runs a nested Looper.loop on the calling thread. The button's close message reaches a
 * handler that throws a RuntimeException, which leaves the loop, is caught, and lets ShowDialog
 * return.
 */
package com.mivevio.dj.sign.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MessageBox {

	private Handler mHandler;

	private AlertDialog g_dialog = null;

	public void ShowDialog(Context ctx, String Title, String msgData) {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message mesg) {
				throw new RuntimeException();
			}
		};

		CreateWindow(ctx, Title, msgData);
		try {
			Looper.getMainLooper();
			Looper.loop();
		} catch (RuntimeException e2) {

		}
	}

	private void CreateWindow(Context ctx, String title, String msgData) {
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(msgData).setCancelable(false)
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialoginterface, int i) {
						dialoginterface.dismiss();
						close();
					}
				})
				.show();

	}

	private void close() {
		Message m = mHandler.obtainMessage();
		mHandler.sendMessage(m);
	}

}
