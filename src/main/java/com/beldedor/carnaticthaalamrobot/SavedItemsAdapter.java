/*
 * Supplies saved-item rows to a RecyclerView from a list of SavedItem objects, creating a
 * SavedItemViewHolder per row wired to the listener passed at construction. Binding fills name and
 * details and picks a background colour per row. The list is replaced wholesale through setItems,
 * which rebinds every row.
 */
package com.beldedor.carnaticthaalamrobot;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

public class SavedItemsAdapter extends RecyclerView.Adapter {
    /**
     * Static, so all adapters share them; each constructor call parses and reassigns both colours.
     */
    static int defaultColor;
    static int highlightColor;
    private List<SavedItem> items;
    private SavedItemViewHolder.ItemClickListener listener;

    public SavedItemsAdapter(SavedItemViewHolder.ItemClickListener listener) {
        this.listener = listener;
        defaultColor = Color.parseColor("#ffffff");
        highlightColor = Color.parseColor("#90b1b0");
    }

    private SavedItem getItem(int position) {
        // Returns null before setItems has supplied a list.
        return this.items == null ? null : this.items.get(position);
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSavedItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only SavedItemViewHolder instances.
        bindItem((SavedItemViewHolder) holder, position);
    }

    public void bindItem(SavedItemViewHolder holder, int position) {
        SavedItem item = getItem(position);
        if (item != null) {
            holder.nameView.setText(item.getName());
            holder.detailsView.setText(item.getDetails());
        }
        // The first four rows always get the white default; rows from index 4 on get the highlight
        // colour unless MainActivity.ownedLevelCount is above 0. Example: with no owned levels,
        // position 5 is highlighted.
        holder.itemView.setBackgroundColor((position < 4 || MainActivity.ownedLevelCount > 0) ? defaultColor : highlightColor);
    }

    void setItems(List<SavedItem> items) {
        // The list reference is kept as given, and notifyDataSetChanged rebinds every visible row.
        this.items = items;
        notifyDataSetChanged();
    }

    public SavedItemViewHolder createSavedItemViewHolder(ViewGroup parent, int viewType) {
        return new SavedItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.saved_item_row, parent, false), this.listener);
    }
}
