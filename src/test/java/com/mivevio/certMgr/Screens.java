/*
 * Drives the plug-in's screens under Robolectric: start() installs the nested-loop watcher, clears
 * the recorded messages and, only on its first call, starts a daemon thread that every 10 ms looks
 * at the latest dialog. For each newly showing AlertDialog that is not a ProgressDialog it records
 * the message and posts a click on OK to the main looper; last() returns the latest recorded
 * message and byText finds a view by its text.
 */
package com.mivevio.certMgr;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the plug-in's screens: answers each message box (recording its text) from another thread,
 * as a person pressing OK would, and finds views by their text.
 */
final class Screens {

	/**
	 * Synchronized because the presser thread adds to it while the test thread reads it.
	 */
	static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	private static Thread presser;

	private Screens() {
	}

	static void start() throws Exception {
		NestedLoops.install();
		messages.clear();
		if (presser != null)
			return;
		presser = new Thread(() -> {
			Dialog answered = null;
			while (true) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
				Dialog d = ShadowDialog.getLatestDialog();
				// answered keeps a dialog that is still showing, before its posted click has run,
				// from being recorded twice.
				if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d != answered && d.isShowing()) {
					answered = d;
					messages.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
					Button ok = ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
					// The click is posted to the main looper, since the dialog's views belong to
					// the main thread.
					new Handler(Looper.getMainLooper()).post(ok::performClick);
				}
			}
		}, "presser");
		presser.setDaemon(true);
		presser.start();
	}

	/** The first view under root whose text is the given one. */
	static View byText(View root, String text) {
		// Depth-first in child order, so the first match wins; null when no view has the text.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = byText(((ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	static String last() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}
}
