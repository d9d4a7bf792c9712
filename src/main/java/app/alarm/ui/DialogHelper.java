/*
 * Builds and shows AlertDialogs for text input, a message, a custom view and a holder-supplied
 * view, turning button presses into calls on one of two nested callback interfaces. Each method
 * fills a builder, creates the dialog and shows it at once. All but the input dialog return it so
 * the caller can dismiss it later. Message and view dialogs report a press as index 1 for positive
 * or 2 for negative through IndexCallback. The input and wait dialogs take a ResultCallback
 * instead.
 */
package app.alarm.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import app.alert.widgets.DialogHolder;

public class DialogHelper {


    /**
     * The callback must not be null, because both buttons call it without a check. Positive passes
     * the dialog as sender along with the typed text, which is an empty string when nothing was
     * typed. Negative cancels first and then calls onCancel. Closing the dialog any other way,
     * such as back, calls neither.
     */
    public static void showInputDialog(Activity activity, String title, String positiveLabel, String negativeLabel, ResultCallback callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);

        final EditText  input = new EditText (activity);
        input.setSingleLine();
        input.requestFocus();

        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String text = input.getText().toString();
                callback.onResult(dialog, text);
            }
        });
        builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                callback.onCancel();
            }
        });

        AlertDialog dialog = builder.create();
        // Asks for the soft keyboard to appear with the dialog so the user can type at once. It is
        // set between create and show because the window exists only once the dialog has been
        // created.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    public static AlertDialog showMessageDialog(Context activity,
                                                String title, String message, String positiveLabel, String negativeLabel, IndexCallback callback)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);


        // A null label leaves that button out. A null callback leaves the button only closing the
        // dialog. No callback runs when the dialog is closed without a button.
        if (positiveLabel !=null) {
            builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback!=null) {
                        callback.onSelected(1);
                    }
                }
            });
        }

        if (negativeLabel !=null) {
            builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback!=null) {
                        callback.onSelected(2);
                    }
                }
            });
        }

        // Returned already showing; dismissing it is up to the caller.
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }


    /**
     * Same button rules as showMessageDialog, but the body is the given view. When both labels are
     * null, as ListDialog passes, the dialog has no buttons at all.
     */
    public static AlertDialog showViewDialog(Context activity,
                                                String title, View view, String positiveLabel, String negativeLabel, IndexCallback callback)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setView(view);

        if (positiveLabel !=null) {
            builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback!=null) {
                        callback.onSelected(1);
                    }
                }
            });
        }

        if (negativeLabel !=null) {
            builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback!=null) {
                        callback.onSelected(2);
                    }
                }
            });
        }

        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Shows a dialog whose content view comes from a {@link DialogHolder},
     * with a single negative button.
     */
    public static AlertDialog showWaitDialog(Activity activity, String title, String negativeLabel, ResultCallback callback)
    {
        DialogHolder holder = new DialogHolder(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setView(holder.getContentView());

        // The holder gets the callback before the dialog exists. Its dialog field is set only
        // after show has returned, so it is null until then.
        holder.callback = callback;

        // Pressing this button closes the dialog without calling the callback.
        builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // nothing to do; the button only closes the dialog
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        holder.dialog = dialog;
        return dialog;
    }


    /**
     * Receives 1 for the positive button and 2 for the negative one, from showMessageDialog and
     * showViewDialog.
     */
    public static interface IndexCallback {
        public void onSelected(int index);
    }
    /**
     * In showInputDialog, sender is the DialogInterface of the input dialog and input is the typed
     * text.
     */
    public static interface ResultCallback {
        public void onResult(Object sender, String input);

        public void onCancel();
    }
}
