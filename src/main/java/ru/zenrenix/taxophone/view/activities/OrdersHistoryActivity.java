/*
 * Lists the user's past orders held by OrdersHistoryManager: onCreate draws the cached list at
 * once, then loads the history on an IO thread and redraws from the manager on both success and
 * failure. A tap opens a three-item dialog whose index picks repeat, return trip or delete. Repeat
 * and return feed the order to OrderSelector, which fills the current order, then open the main
 * screen. Delete calls OrderApi on an IO thread and, on success, removes the order from the
 * manager's list and redraws. Load and delete subscriptions share one CompositeDisposable cleared
 * on destroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.history.OrdersHistoryManager;
import ru.zenrenix.taxophone.provider.order4.Order;
import ru.zenrenix.taxophone.provider.orders.OrderApi;
import ru.zenrenix.taxophone.provider.orders.OrderHistoryFormatter;
import ru.zenrenix.taxophone.provider.orders.OrderSelector;
import ru.zenrenix.taxophone.view.adapter.OrdersHistoryAdapter;

/**
 * The user's past orders. A tap offers to repeat the trip, to take the return trip (the route
 * reversed) or to delete the order from the history. Repeating fills the main screen's order
 * with the trip and goes there.
 */
public class OrdersHistoryActivity extends TopBarActivity {

    private final CompositeDisposable disposables = new CompositeDisposable();
    private RecyclerView list;
    private View progressView;
    private View emptyView;
    /**
     * Taken from the manager in showOrders; adapter positions index into it, so it must be
     * refreshed whenever the adapter is rebuilt.
     */
    private List<Order> orders;

    public static void start(Context context) {
        context.startActivity(new Intent(context, OrdersHistoryActivity.class));
    }

    /**
     * The load completes without a value; showOrders then reads the orders back from the manager
     * and hides the progress.
     */
    private void loadHistory() {
        progressView.setVisibility(View.VISIBLE);
        disposables.add(OrdersHistoryManager.getInstance()
                .loadHistory()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showOrders, this::onLoadFailed));
    }

    /**
     * Redraws anyway so the progress hides and the cached list or the empty view stays visible.
     */
    private void onLoadFailed(Throwable error) {
        ErrorLogger.getInstance().logError(error);
        Toast.makeText(this, R.string.activity_orders_history_load_error, Toast.LENGTH_LONG).show();
        showOrders();
    }

    /**
     * The adapter takes the manager's list when it is built, so a new one follows every change;
     * the same list is kept here to find the tapped order.
     */
    private void showOrders() {
        progressView.setVisibility(View.GONE);
        orders = OrdersHistoryManager.getInstance().getOrders();
        OrdersHistoryAdapter adapter = new OrdersHistoryAdapter();
        adapter.setOnItemClickListener(this::onOrderClicked);
        list.setAdapter(adapter);
        // The empty view shows only when the adapter has zero items.
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void onOrderClicked(int position) {
        Order order = orders.get(position);
        String[] actions = {
                getString(R.string.activity_orders_history_repeat),
                getString(R.string.activity_orders_history_return),
                getString(R.string.activity_orders_history_delete)
        };
        new AlertDialog.Builder(this)
                .setTitle(new OrderHistoryFormatter().formatOrderTitle(order.getFinishTime()))
                .setItems(actions, (dialog, which) -> onActionChosen(order, which))
                .show();
    }

    /**
     * Indexes follow the actions array: 0 repeats the route as is (directOrder true), 1 takes the
     * return trip (false), 2 deletes.
     */
    private void onActionChosen(Order order, int action) {
        if (action == 2) {
            deleteOrder(order);
        } else {
            repeatOrder(order, action == 0);
        }
    }

    /**
     * The route is always taken. Car class, client profile, options and payment are taken only
     * when the history brought the order's details.
     */
    private void repeatOrder(Order order, boolean directOrder) {
        OrderSelector selector = new OrderSelector();
        selector.updateOrderRoute(order, directOrder);

        // Without details only updateOrderRoute runs and the rest of the current order is left
        // untouched.
        if (order.getDetails() != null) {
            order.setDetailsLoaded(true);
            selector.updateCurrentOrder(order);
            selector.resetOrderPreferences(order);
            selector.updateDiscounts(order);
            // Payment state is refreshed before the payment method is applied, and both steps run
            // only when the order carries a payment.
            if (order.getPayment() != null) {
                selector.refreshPaymentState(order);
                selector.applyPaymentMethod(order);
            }
        }

        // finish drops this screen, so back from the main screen does not return to the history.
        MainActivity.startMainActivity(this);
        finish();
    }

    /**
     * The stored phone identifies the user to the server; the network call runs off the main
     * thread.
     */
    private void deleteOrder(Order order) {
        progressView.setVisibility(View.VISIBLE);
        disposables.add(Completable
                .fromAction(() -> OrderApi.deleteOrder(AuthProvider.getInstance().getStoredPhone(), order))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onOrderDeleted(order), this::onDeleteFailed));
    }

    /**
     * Removing from the manager's own list and then calling showOrders rebuilds the adapter and
     * the orders field together, so positions stay aligned.
     */
    private void onOrderDeleted(Order order) {
        OrdersHistoryManager.getInstance().getOrders().remove(order);
        showOrders();
    }

    /**
     * On failure the list is unchanged; only the progress hides and an error is shown.
     */
    private void onDeleteFailed(Throwable error) {
        ErrorLogger.getInstance().logError(error);
        progressView.setVisibility(View.GONE);
        Toast.makeText(this, R.string.activity_orders_history_delete_error, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithTopBar(R.layout.activity_orders_history, getString(R.string.activity_orders_history_title_list_view));

        progressView = findViewById(R.id.orders_history_progress);
        emptyView = findViewById(R.id.orders_history_empty);
        list = findViewById(R.id.orders_history_list);
        list.setLayoutManager(new LinearLayoutManager(this));

        // Cached orders are drawn first, then replaced once the load answers.
        showOrders();
        loadHistory();
    }

    @Override
    protected void onDestroy() {
        // Disposes pending load or delete calls so their callbacks do not reach a destroyed
        // screen.
        disposables.clear();
        super.onDestroy();
    }
}
