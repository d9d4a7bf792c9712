/*
 * Adapts a list of ReorderItem objects to the draglistview DragItemAdapter, so rows can be dragged
 * by a handle, or by long press, to reorder them. Each row shows the item's icon and label. A tap
 * flips the item's checked flag and its check mark in place. Stable ids come from each item's
 * itemId.
 */
package com.lanvedex.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.woxthebox.draglistview.DragItemAdapter;

import app.util.AppUtil;

import java.util.ArrayList;

import lanvedex.framework.R;

public class SortableListAdapter extends DragItemAdapter<ReorderItem, SortableListAdapter.ReorderViewHolder> {

    private int layoutResId;
    private int dragHandleId;
    private boolean dragOnLongPress;


    public SortableListAdapter(ArrayList<ReorderItem> list, int layoutResId, int dragHandleId, boolean dragOnLongPress) {
        super();
        this.dragOnLongPress = dragOnLongPress;
        this.layoutResId = layoutResId;
        this.dragHandleId = dragHandleId;
        // Stable ids require itemId to be unique within the list, since getUniqueItemId returns it
        // directly.
        setHasStableIds(true);
        setItemList(list);
    }

    @Override
    public ReorderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new ReorderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ReorderViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.bind(mItemList.get(position));
        AppUtil.logTrace("setData");
    }

    @Override
    public long getUniqueItemId(int position) {
        return mItemList.get(position).itemId;
    }


    public class ReorderViewHolder extends DragItemAdapter.ViewHolder {
        
        ReorderItem item;
        public TextView title;
        public ImageView icon;
        public ImageView checkIcon;

        public ReorderViewHolder(View itemView) {
            // The drag handle id and long-press flag come from the outer adapter, which is why
            // this holder is an inner class.
            super(itemView, dragHandleId, dragOnLongPress);

            title = itemView.findViewById(R.id.reoder_title);
            icon = itemView.findViewById(R.id.reorder_icon);
            checkIcon = itemView.findViewById(R.id.reorder_check);

            // Reads the item stored by bind; the change is written to the shared ReorderItem, so
            // it survives rebinding.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                    item.checked = !item.checked;
                    checkIcon.setVisibility(item.checked ? View.VISIBLE : View.INVISIBLE);

                }
            });
        }

        @Override
        public void onItemClicked(View itemView) {
            Toast.makeText(itemView.getContext(), "Item clicked", Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean onItemLongClicked(View itemView) {
            // Returning true marks the long click as handled.
            Toast.makeText(itemView.getContext(), "Item long clicked", Toast.LENGTH_SHORT).show();
            return true;
        }

        public void bind(ReorderItem item) {
            
            this.item = item;

            icon.setImageResource(item.iconRes);
            String title = item.label;
            this.title.setText(title);
            itemView.setTag(title);
            // Visibility is set both ways so a recycled holder drops the previous item's check
            // state.
            checkIcon.setVisibility(item.checked ? View.VISIBLE : View.INVISIBLE);

        }

    }
}
