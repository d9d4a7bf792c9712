package xframe.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.ui.MeasureCallback;

/** A message box: its button reports (this, 125, 1, null), a dismiss then (this, 126, 0, null). */
public class MessageDialog {
	final AlertDialog.Builder builder;

	public MessageDialog(Context context, final MeasureCallback listener, String title, String msg, String button) {
		builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						listener.measure(MessageDialog.this, 125, 1, null);
					}
				}).setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface d) {
						listener.measure(MessageDialog.this, 126, 0, null);
					}
				});
	}

	public void show() {
		builder.show();
	}
}
