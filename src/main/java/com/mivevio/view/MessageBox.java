/*
 * Offers two blocking dialogs. ShowDialog waits for a single confirm button. inputYesOrNo waits
 * for confirm or cancel and records the choice in flag, which getYesOrNo reads afterwards. Each
 * call installs a fresh handler, shows the dialog and runs a nested Looper.loop on the calling
 * thread. A button's close message reaches the handler, whose exception ends that loop and is
 * caught.
 */
package com.mivevio.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MessageBox
{

	private Handler mHandler;

	private AlertDialog g_dialog = null;

	private String password = null;

	private boolean flag = false;

	private void close()
	{
		Message m = mHandler.obtainMessage();
		mHandler.sendMessage(m);
	}

	public void inputYesOrNo(Context ctx, String msg)
	{
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message mesg)
			{
				// Quitting the main looper is not allowed and throws IllegalStateException, a
				// RuntimeException. That exception leaves the nested loop and is caught in
				// inputYesOrNo, ending the wait just as the explicit throw does in ShowDialog.
				Looper.getMainLooper().quit();
			}
		};
		createYesOrNo(ctx, msg);
		try
		{
			Looper.getMainLooper();
			Looper.loop();

		} catch (RuntimeException e2)
		{
		}
	}

	private void createYesOrNo(Context ctx, String msg)
	{
		new AlertDialog.Builder(ctx).setTitle(msg).setCancelable(false).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				// Set before close, so the value is in place when the caller reads getYesOrNo
				// after inputYesOrNo returns.
				flag = false;
				close();
			}
		}).setPositiveButton("确认", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialoginterface, int i)
			{
				dialoginterface.dismiss();
				flag = true;
				close();
			}
		}).show();
	}

	/**
	 * Returns the last choice: true after confirm, and false after cancel or before any answer on
	 * this instance.
	 */
	public boolean getYesOrNo()
	{
		return flag;
	}

	public void ShowDialog(Context ctx, String Title, String msgData)
	{
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message mesg)
			{
				throw new RuntimeException();
			}
		};

		CreateWindow(ctx, Title, msgData);
		try
		{
			Looper.getMainLooper();
			Looper.loop();
		} catch (RuntimeException e2)
		{

		}
	}

	private void CreateWindow(Context ctx, String title, String msgData)
	{
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(msgData).setCancelable(false).setPositiveButton("确认", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialoginterface, int i)
			{
				dialoginterface.dismiss();
				close();
			}
		})
				.show();

	}
}
