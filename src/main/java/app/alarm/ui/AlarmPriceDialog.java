/*
 * Shows a dialog for creating or editing a price alarm on a symbol. show() inflates the layout,
 * wires the listeners and stores the view in dialogView, which every helper reads, so show() must
 * run before any of them. Typing a symbol calls refreshCurrentPrice, which fills the price field
 * from the loaded market data. Changes to the price field call updateCrossDirection, which
 * compares the current price with the entered threshold and stores the result in crossDirection.
 * The cross button passes that direction to saveAlarm, which adds a new alarm or edits
 * editingAlarm through alertSettings and reports the outcome to resultCallback.
 */
package app.alarm.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.alarm.AlarmController.Alarm;
import app.alarm.ChartState;
import app.alarm.Fundamentals;
import app.alarm.RecordView;
import app.alarm.ResultCallback;
import app.util.AppUtil;

import lanvedex.framework.MainActivity;
import lanvedex.framework.R;

public class AlarmPriceDialog {
    AlertDialog dialog;
    Context context;
    ResultCallback resultCallback;
    View dialogView;
    /**
     * Holds 1 when the current price is below the threshold and 0 otherwise. It stays 0 if
     * updateCrossDirection never reaches the comparison, and that 0 is then what saveAlarm
     * receives.
     */
    int crossDirection;
    /**
     * When set before show(), the dialog opens in edit mode with the symbol field locked, and
     * saveAlarm edits this alarm instead of adding a new one.
     */
    Alarm editingAlarm = null;


    public AlarmPriceDialog(Context context, ResultCallback resultCallback) {
        this.context = context;
        this.resultCallback = resultCallback;
    }

    public void setEditingAlarm(Alarm alarm) {
        this.editingAlarm = alarm;
    }

    /**
     * Leaves crossDirection and the button label unchanged when the symbol is shorter than three
     * characters, has no record with a positive id, or has no positive current price.
     */
    void updateCrossDirection() {
        String symbol = ((EditText) dialogView.findViewById(R.id.edtSymbol)).getText().toString().trim();
        TextView txtCurrentPrice = (TextView) dialogView.findViewById(R.id.txtCurrentPrice);

        if (symbol.length() < 3)
            return;

        RecordView r = ChartState.getInstance().dataLoader.lookupRecordByName(symbol, null);
        if (r == null || r.getId() <= 0) {
            return;
        } else {
            // lấy giá hiện tại và tính toán
            float price = 0;
            if (!r.isSpecial()) {
                // Regular records scale the price by 1000 and truncate it, so 25.5 becomes 25500,
                // the same integer form that refreshCurrentPrice writes into the price field.
                // Special records take fund.current unscaled.
                price = (int)(r.getPrice() * 1000);
            } else {
                // lấy từ fundamental
                String searchName = symbol.toUpperCase();
                // Scans every fundamentals entry without stopping, so if several codes match the
                // upper-cased symbol, the last match wins.
                for (int i = 0; i < ChartState.getInstance().dataLoader.getEntryCount(); ++ i) {
                    Fundamentals fund = ChartState.getInstance().dataLoader.getEntry(i);
                    if (fund.code != null && fund.code.compareTo(searchName) == 0) {
                        price = fund.current;
                    }
                }
            }

            if (price <= 0)
                return;

            // lấy giá alert
            int alarmPrice = (int)AppUtil.parseFloatLenient(((EditText) dialogView.findViewById(R.id.edtPrice)).getText().toString());

            Button button = (Button)dialogView.findViewById(R.id.buttonAlarmIfCross);

            // With a current price of 25500 and a threshold of 26000, the result is 1 with the
            // above-threshold label. A threshold of 25000, or exactly 25500, gives 0.
            if (price < alarmPrice) {
                crossDirection = 1;
                button.setText("C\u1ea3nh b\u00e1o khi gi\u00e1 v\u01b0\u1ee3t tr\u00ean ng\u01b0\u1ee1ng");
            } else {
                crossDirection = 0;
                button.setText("C\u1ea3nh b\u00e1o khi gi\u00e1 v\u01b0\u1ee3t d\u01b0\u1edbi ng\u01b0\u1ee1ng");
            }
        }
    }


    /**
     * Uses the same lookup as updateCrossDirection but resets the label on every failure path.
     * When a price is found, it is also written into the price field, which fires that field's
     * watcher and recomputes crossDirection. Because the threshold then equals the current price,
     * the result is 0.
     */
    void refreshCurrentPrice() {
        String symbol = ((EditText) dialogView.findViewById(R.id.edtSymbol)).getText().toString().trim();
        TextView txtCurrentPrice = (TextView) dialogView.findViewById(R.id.txtCurrentPrice);

        if (symbol.length() < 3) {
            txtCurrentPrice.setText(String.format("Gi\u00e1 hi\u1ec7n t\u1ea1i: "));
            return;
        }

        RecordView r = ChartState.getInstance().dataLoader.lookupRecordByName(symbol, null);
        if (r == null || r.getId() <= 0) {
            txtCurrentPrice.setText(String.format("Gi\u00e1 hi\u1ec7n t\u1ea1i: "));
            return;
        } else {
            // lấy giá hiện tại và tính toán
            float price = 0;
            if (!r.isSpecial()) {
                price = (int)(r.getPrice() * 1000);
            } else {
                // lấy từ fundamental
                String searchName = symbol.toUpperCase();
                for (int i = 0; i < ChartState.getInstance().dataLoader.getEntryCount(); ++ i) {
                    Fundamentals fund = ChartState.getInstance().dataLoader.getEntry(i);
                    if (fund.code != null && fund.code.compareTo(searchName) == 0) {
                        price = fund.current;
                    }
                }
            }

            if (price > 0) {
                txtCurrentPrice.setText(String.format("Gi\u00e1 hi\u1ec7n t\u1ea1i: %d", (int)(price)));
                ((EditText) dialogView.findViewById(R.id.edtPrice)).setText(String.format("%d", (int)(price)));
            } else {
                txtCurrentPrice.setText(String.format("Gi\u00e1 hi\u1ec7n t\u1ea1i: "));
            }
        }
    }

    public void show() {
        View popupView = LayoutInflater.from(getContext()).inflate(R.layout.alarmprice_add_dialog, null);
        dialogView = popupView;

        EditText edtSymbol = (EditText) popupView.findViewById(R.id.edtSymbol);
        edtSymbol.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence c, int start, int before, int count) {
                refreshCurrentPrice();
            }

            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable editable) {
            }
        });
        // edtSymbol's watcher is already attached, so this setText runs refreshCurrentPrice and
        // may fill edtPrice with the current price. The next block then overwrites that value with
        // the stored threshold.
        if (editingAlarm != null) {
            edtSymbol.setText(editingAlarm.symbol);
            edtSymbol.setEnabled(false);
        }

        EditText edtAlarmPrice = (EditText) popupView.findViewById(R.id.edtPrice);
        if (editingAlarm != null) {
            // edtPrice's watcher is not attached yet, so updateCrossDirection is called directly
            // to set the direction for the stored threshold.
            edtAlarmPrice.setText(""+editingAlarm.param2);
            updateCrossDirection();
        }
        edtAlarmPrice.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only the Done action is consumed. Any other action returns false and keeps the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AppUtil.hideKeyboard( MainActivity.getInstance(), null);
                    handled = true;
                }
                return handled;
            }
        });

        edtAlarmPrice.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence c, int start, int before, int count) {
                updateCrossDirection();
            }

            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable editable) {
            }
        });

        ((Button)(popupView.findViewById(R.id.buttonAlarmIfCross))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes whatever direction the last updateCrossDirection call stored.
                saveAlarm(crossDirection);
            }
        });
        ((Button)(popupView.findViewById(R.id.buttonBack))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                AppUtil.hideKeyboard(MainActivity.getInstance(), null);
            }
        });

        // dialog is assigned last, so saveAlarm and the back button depend on show() having
        // completed before they run.
        dialog = DialogHelper.showViewDialog(getContext(), "C\u1ea3nh b\u00e1o gi\u00e1",
                popupView,
                null, null, null);
    }


    Context getContext() {
        return this.context;
    }


    /**
     * The symbol is upper-cased but not trimmed here, unlike the lookups in the price helpers. If
     * no record with an id matches, nothing is saved and resultCallback is never called, but the
     * dialog still closes.
     */
    void saveAlarm(int crossDirection) {
        String symbol = ((EditText) dialogView.findViewById(R.id.edtSymbol)).getText().toString();
        symbol = symbol.toUpperCase();
        RecordView r = ChartState.getInstance().dataLoader.lookupRecordByName(symbol, null);
        if (r != null && r.getId() > 0) {
            int price = (int)AppUtil.parseFloatLenient(((EditText) dialogView.findViewById(R.id.edtPrice)).getText().toString());
            // The loading indicator shown here is hidden only inside the result callbacks below.
            MainActivity.getInstance().showLoading(true, false, null);
            if (editingAlarm != null) {
                // An edit keeps editingAlarm's id and symbol. Only the direction and price come
                // from the form.
                ChartState.getInstance().alertSettings.editAlarm(editingAlarm.id, editingAlarm.symbol, crossDirection, price, new ResultCallback() {
                    @Override
                    public void onResult(int result, Object data) {
                        MainActivity.getInstance().hideProgressDialog();
                        if (result == 1) {
                            resultCallback.onResult(1, null);
                        } else {
                            // On failure, data is cast to String for the error dialog and then
                            // passed on to resultCallback with result 0.
                            DialogHelper.showMessageDialog(getContext(), "Error", (String)data, "Close", null, null);
                            resultCallback.onResult(0, data);
                        }
                    }
                });
            } else {
                ChartState.getInstance().alertSettings.addAlarm(symbol, crossDirection, price, new ResultCallback() {
                    @Override
                    public void onResult(int result, Object data) {
                        MainActivity.getInstance().hideProgressDialog();
                        if (result == 1) {
                            resultCallback.onResult(1, null);
                        } else {
                            DialogHelper.showMessageDialog(getContext(), "Error", (String)data, "Close", null, null);
                            resultCallback.onResult(0, data);
                        }
                    }
                });
            }
        }

        // The dialog is dismissed whether or not a request was sent.
        dialog.dismiss();
    }

}
