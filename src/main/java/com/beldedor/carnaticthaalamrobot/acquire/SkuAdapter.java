package com.beldedor.carnaticthaalamrobot.acquire;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldedor.carnaticthaalamrobot.R;
import com.beldedor.carnaticthaalamrobot.acquire.row.SkuRowData;
import com.beldedor.carnaticthaalamrobot.acquire.row.SkuViewHolder;

import java.util.List;

/**
 * Backs the purchase list with rows of level details and turns a row's buy click into a purchase
 * flow. AcquireFragment supplies the rows through setSkus. Each row's view holder reports clicks
 * back here by position, and onItemClick hands that row's item type and identifier to the
 * provider's BillingManager, which connects first if it is not ready.
 */
public class SkuAdapter extends RecyclerView.Adapter implements SkuViewHolder.ClickListener {

    private com.beldedor.carnaticthaalamrobot.billing.BillingProvider billingProvider;
    private List<SkuRowData> skus;

    public SkuAdapter(com.beldedor.carnaticthaalamrobot.billing.BillingProvider provider) {
        billingProvider = provider;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSkuViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSku((SkuViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // Zero rows until setSkus has been called.
        return skus == null ? 0 : skus.size();
    }

    private SkuRowData getSku(int position) {
        return skus == null ? null : skus.get(position);
    }

    public void bindSku(SkuViewHolder holder, int position) {
        SkuRowData sku = getSku(position);
        // Rows are bound only once a list exists; each row's buy button is enabled as the row is
        // filled.
        if (sku != null) {
            holder.title.setText(sku.getTitle());
            holder.description.setText(sku.getDescription());
            holder.price.setText(sku.getPrice());
            holder.buyButton.setEnabled(true);
        }
    }

    void setSkus(List<SkuRowData> newSkus) {
        // The list is replaced whole rather than merged, and every row is redrawn.
        skus = newSkus;
        notifyDataSetChanged();
    }

    public SkuViewHolder createSkuViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        final View view = layoutInflater.inflate(R.layout.sku_details_row, parent, false);
        // Passing this adapter as the click listener routes each row's buy click to onItemClick.
        return new SkuViewHolder(view, this);
    }

    /** View Holder Click Listener */
    @Override
    public void onItemClick(int position) {
        SkuRowData sku = getSku(position);
        com.beldedor.carnaticthaalamrobot.billing.BillingManager mgr = billingProvider.getBillingManager();
        mgr.launchPurchaseFlow(sku.getSkuType(), sku.getSku());
    }
}
