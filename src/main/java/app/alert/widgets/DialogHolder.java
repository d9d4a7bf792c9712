/*
 * Builds the dialog content in the constructor as a vertical layout with the text field above the
 * button. callback and dialog start null and are read only when OK is clicked, so the caller may
 * assign them after building the view and before showing it.
 */
package app.alert.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.alarm.ui.DialogHelper;

/**
 * Symbol-entry content of DialogHelper.showWaitDialog: a symbol field and an OK button that hands
 * the text to callback and closes the dialog.
 */
public class DialogHolder {
    public DialogHelper.ResultCallback callback;
    public AlertDialog dialog;
    LinearLayout contentView;

    public DialogHolder(Activity activity) {
        contentView = new LinearLayout(activity);
        contentView.setOrientation(LinearLayout.VERTICAL);
        // Declared final so the anonymous click listener can read its text.
        final EditText symbol = new EditText(activity);
        symbol.setSingleLine();
        symbol.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        symbol.setHint("Mã cổ phiếu");
        Button ok = new Button(activity);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss, and each step is skipped when its field is
                // null.
                if (callback != null)
                    callback.onResult(dialog, symbol.getText().toString());
                if (dialog != null)
                    dialog.dismiss();
            }
        });
        contentView.addView(symbol);
        contentView.addView(ok);
    }

    public View getContentView() {
        return contentView;
    }
}
