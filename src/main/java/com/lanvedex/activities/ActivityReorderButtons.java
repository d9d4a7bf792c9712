/*
 * Keeps the action-bar button list, meaning its order, checked flags and labels, in buttons.dat
 * and lets the user reorder it in a drag list. loadButtons reads the file, or builds and saves the
 * defaults, and saveButtons writes it back. The history chart reads the list through loadButtons;
 * this screen loads its own copy, and Apply saves it and notifies the callback that start()
 * stored.
 */
package com.lanvedex.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.alarm.ChartState;
import app.alarm.DataPaths;
import app.alarm.ResultCallback;
import app.ui.DataReader;
import app.ui.DataWriter;
import app.ui.FileStore;

import com.lanvedex.views.ReorderItem;
import com.lanvedex.views.SortableListAdapter;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

import lanvedex.framework.R;

public class ActivityReorderButtons extends Activity {
    static ResultCallback resultCallback;
    public static void start(Activity context, ResultCallback callback) {
        resultCallback = callback;
        context.startActivity(new Intent(context, ActivityReorderButtons.class));
    }
    // file layout: version, count, then id/checked/label for each button
    public static void saveButtons(ArrayList<ReorderItem> items) {
        // Version 1 is the only one loadButtons accepts; iconRes isn't stored and is rebuilt from
        // the id on load.
        DataWriter dw = new DataWriter(4024);
        dw.writeInt(1);
        int c = items.size();
        dw.writeInt(c);
        for(int i = 0; i < c; i++) {
            ReorderItem item = items.get(i);
            dw.writeInt(item.itemId);
            dw.writeBoolean(item.checked);
            dw.writeString(item.label);
        }
        FileStore.write(dw, DataPaths.dataDir, "buttons.dat");
    }
    ArrayList<ReorderItem> buttons;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reorder_button);
        // The back arrow only finishes, without saving the new order.
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView tvRightButton = findViewById(R.id.tvRightButton);
        tvRightButton.setText("Apply");
        tvRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving happens only when a caller is waiting. Any error from saving or from the
                // callback is swallowed, and the callback is cleared and the screen closed either
                // way, so each start() reports at most once.
                if(resultCallback != null) {
                    try {
                        saveButtons(buttons);
                        resultCallback.onResult(1, null);
                    }
                    catch (Throwable e){

                    }
                }
                resultCallback = null;
                finish();
            }
        });
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("Giữ và Kéo để di chuyển");

        // The drag list adapter is built on this same list, which Apply saves.
        buttons = new ArrayList<>(15);
        loadButtons(buttons);

        DragListView lvDrag = findViewById(R.id.view_draglistview);
        lvDrag.setLayoutManager(new LinearLayoutManager(this));
        SortableListAdapter adapter = new SortableListAdapter(buttons, R.layout.reorder_button, R.id.reorder_button_frame, true);
        lvDrag.setAdapter(adapter, true);
        lvDrag.setCanDragHorizontally(false);
        lvDrag.setDisableReorderWhenDragging(true);
        Drawable dw = getResources().getDrawable(R.drawable.bar);
        lvDrag.setDropTargetDrawables(dw, dw);
        lvDrag.setSnapDragItemToTouch(true);
    }
    static void addDefaultButton(int id, String name, int iconRes, ArrayList<ReorderItem> items) {
        ChartState manager = ChartState.getInstance();
        ReorderItem item = new ReorderItem();
        item.itemId = id;
        // A default button starts ticked only if ChartState accepts its id as an indicator.
        item.checked = manager.isValidIndicator(id);
        item.label = name;
        item.iconRes = iconRes;
        items.add(item);
    }
    /**
     * Appends to items without clearing it, so callers pass an empty list. A missing file or a
     * version other than 1 falls back to the ten defaults, which are saved at once so the next
     * load reads the file.
     */
    public static void loadButtons(ArrayList<ReorderItem> items) {
        DataReader dr = FileStore.read(DataPaths.dataDir, "buttons.dat");
        if(dr != null && dr.readInt() == 1) {
            int count = dr.readInt();
            for(int i = 0; i < count; i++) {
                ReorderItem item = new ReorderItem();
                item.itemId = dr.readInt();
                item.checked = dr.readBoolean();
                item.label = dr.readString();
                // Example: a stored id 2408 gets R.drawable.ichimoku0, and an unknown id gets 0.
                item.iconRes = iconForButton(item.itemId);
                items.add(item);
            }
        }
        else {
            // The default order is not by id: 2403 comes before 2402, which sits eighth.
            addDefaultButton(2400, "Chart type", R.drawable.candle0, items);
            addDefaultButton(2401, "Bollinger Bands", R.drawable.bb0, items);
            addDefaultButton(2403, "Moving Average (SMA/EMA)", R.drawable.sma0, items);
            addDefaultButton(2404, "Parabolic SAR", R.drawable.psar0, items);
            addDefaultButton(2410, "Volatility Stop", R.drawable.vstop0, items);
            addDefaultButton(2409, "Moving Average Envelopes", R.drawable.envelops0, items);
            addDefaultButton(2408, "Ichimoku Clouds", R.drawable.ichimoku0, items);
            addDefaultButton(2402, "Volume-by-Price", R.drawable.vbp0, items);
            addDefaultButton(2412, "Pivot Points", R.drawable.pivotpoints0, items);
            addDefaultButton(2405, "Trend Drawing", R.drawable.draw0, items);
            saveButtons(items);
        }
    }
    /**
     * A fixed map from button id to icon that returns 0 for any id not listed.
     */
    static int iconForButton(int indId) {
        if(indId == 2400)
            return R.drawable.candle0;
        if(indId == 2401)
            return R.drawable.bb0;
        if(indId == 2403)
            return R.drawable.sma0;
        if(indId == 2404)
            return R.drawable.psar0;
        if(indId == 2410)
            return R.drawable.vstop0;
        if(indId == 2409)
            return R.drawable.envelops0;
        if(indId == 2408)
            return R.drawable.ichimoku0;
        if(indId == 2402)
            return R.drawable.vbp0;
        if(indId == 2412)
            return R.drawable.pivotpoints0;
        if(indId == 2405)
            return R.drawable.draw0;
        return 0;
    }
}
