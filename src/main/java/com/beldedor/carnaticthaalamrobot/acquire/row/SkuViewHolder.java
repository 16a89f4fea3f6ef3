package com.beldedor.carnaticthaalamrobot.acquire.row;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldedor.carnaticthaalamrobot.R;

/**
 * A row of the levels list: its title, description, price and buy button.
 */
public final class SkuViewHolder extends RecyclerView.ViewHolder {
    public TextView title, description, price;
    public Button buyButton;

    public interface ClickListener {
        void onItemClick(int position);
    }

    /**
     * Each row gets its own click listener on the buy button only, so taps elsewhere on the row
     * report nothing.
     */
    public SkuViewHolder(View itemView, final ClickListener listener) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        description = itemView.findViewById(R.id.description);
        price = itemView.findViewById(R.id.price);
        buyButton = itemView.findViewById(R.id.buyButton);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not when the row is bound, so it stays right
                // after rows move. It can be RecyclerView.NO_POSITION while the row is being
                // removed.
                listener.onItemClick(getAdapterPosition());
            }
        });
    }
}
