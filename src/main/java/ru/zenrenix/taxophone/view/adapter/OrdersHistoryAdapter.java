/*
 * Shows the order history from OrdersHistoryManager, one OrdersHistoryAddressView per row in list
 * display mode. The list is fetched once, when the adapter is created, and no method here replaces
 * it or notifies changes.
 */
package ru.zenrenix.taxophone.view.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.provider.history.OrdersHistoryManager;
import ru.zenrenix.taxophone.provider.order4.Order;
import ru.zenrenix.taxophone.view.adapter.base.BaseListAdapter;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;

public class OrdersHistoryAdapter extends BaseListAdapter {

    /**
     * Read from the manager's singleton at construction; getItemCount calls size() on it.
     */
    private List<Order> orders = OrdersHistoryManager.getInstance().getOrders();

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHistoryViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindOrdersHistoryItem((OrdersHistoryViewHolder) holder, position);
    }

    public void bindOrdersHistoryItem(OrdersHistoryViewHolder viewHolder, int position) {
        viewHolder.bind(orders.get(position), position);
    }

    public OrdersHistoryViewHolder createHistoryViewHolder(ViewGroup parent, int viewType) {
        // Built in code rather than inflated. Explicit layout params give full width and content
        // height, which inflating against the parent would otherwise supply.
        OrdersHistoryAddressView view = new OrdersHistoryAddressView(parent.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new OrdersHistoryViewHolder(view);
    }

    class OrdersHistoryViewHolder extends RecyclerView.ViewHolder {

        private OrdersHistoryAddressView addressView;

        OrdersHistoryViewHolder(View itemView) {
            super(itemView);
            addressView = (OrdersHistoryAddressView) itemView;
        }

        /**
         * A null entry is skipped, so the recycled view keeps whatever order it showed before.
         */
        void bind(Order order, int position) {

            if (order == null)
                return;

            addressView.setOrdersHistoryItem(order);
            addressView.setDisplayType(OrdersHistoryAddressView.DisplayType.LIST);
            bindItemView(addressView, position);
        }
    }
}
