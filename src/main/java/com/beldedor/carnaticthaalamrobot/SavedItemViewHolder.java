/*
 * Holds the name and details views of one saved-item row and forwards taps and long presses, with
 * the row's current adapter position, to the listener given at construction.
 */
package com.beldedor.carnaticthaalamrobot;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public final class SavedItemViewHolder extends RecyclerView.ViewHolder {
    public TextView detailsView;
    public TextView nameView;

    /**
     * onItemLongClick's return value decides whether the long press is consumed.
     */
    public interface ItemClickListener {
        void onItemClick(int i, View view);

        boolean onItemLongClick(int i, View view);
    }

    public SavedItemViewHolder(View itemView, final ItemClickListener listener) {
        super(itemView);
        this.nameView = itemView.findViewById(R.id.itemName);
        // A TextView runs a marquee only while selected, so both views are marked selected up
        // front.
        this.nameView.setSelected(true);
        this.detailsView = itemView.findViewById(R.id.itemDetails);
        this.detailsView.setSelected(true);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time and can be NO_POSITION (-1), for example
                // while the data set is being refreshed; it is passed on unchanged.
                listener.onItemClick(SavedItemViewHolder.this.getAdapterPosition(), v);
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return listener.onItemLongClick(SavedItemViewHolder.this.getAdapterPosition(), v);
            }
        });
    }
}
