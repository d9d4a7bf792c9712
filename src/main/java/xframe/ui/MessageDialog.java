/*
 * Shows an alert with one button and forwards its events to an EventCallback. Pressing the button
 * also dismisses the dialog, so a button press produces 125 and then 126. Any other way of closing
 * the dialog produces only 126.
 */
package xframe.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.ui.EventCallback;

/** A message box: its button reports (this, 125, 1, null), a dismiss then (this, 126, 0, null). */
public class MessageDialog {
	/**
	 * A single builder kept for reuse; each show() builds and displays a new dialog from it.
	 */
	final AlertDialog.Builder builder;

	public MessageDialog(Context context, final EventCallback listener, String title, String msg, String button) {
		builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						listener.onEvent(MessageDialog.this, 125, 1, null);
					}
				}).setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface d) {
						listener.onEvent(MessageDialog.this, 126, 0, null);
					}
				});
	}

	public void show() {
		builder.show();
	}
}
