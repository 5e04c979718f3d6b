/*
 * Lists the user's orders from OrderRepository and opens the screen that matches the status of a
 * tapped order. loadOrders subscribes to the repository's order list on the io scheduler, converts
 * preorder times through TimeZoneManager, and then sorts and fills the adapter on the main thread.
 * A load error is logged and shown the same way as an empty result. The connectivity receiver is
 * only registered between onResume and onPause, and a restored connection triggers a reload.
 * Subscriptions are collected so that onDestroy can dispose them. The two static starters differ
 * only in the opened-from-order flag they set on the repository.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.reactivestreams.Publisher;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address.AddressProvider;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;
import ru.zenrenix.taxophone.provider.order3.OrderSummary;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.session.SessionProvider;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.view.activities.base.SimpleConnectivityActivity;
import ru.zenrenix.taxophone.view.adapter.OrderAdapter;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.TopBarView;
import ru.zenrenix.taxophone.view.view.model.AddressView2;
import ru.zenrenix.taxophone.view.view.model.BackgroundType;

public class OrdersActivity extends SimpleConnectivityActivity {

  private RecyclerView recyclerView;
  private TextView emptyView;
  private OrderAdapter adapter;
  /**
   * Backing list handed to the adapter; tap positions from the adapter index into it, and after a
   * non-empty load it holds the sorted orders followed by an optional draft.
   */
  private List<OrderSummary> orders = new ArrayList<>();

  /**
   * Handle of the most recent load, kept so that loadOrders can tell whether a load is still
   * running.
   */
  private Disposable loadDisposable;
  private CompositeDisposable disposables = new CompositeDisposable();

  /**
   * Changes the order in place and returns it so it can be used as a map step; only preorders get
   * a converted time.
   */
  private Order applyTimeZone(Order order) {
    if (order.isPreorder()) {
      order.setOrderTime(TimeZoneManager.getInstance().convertTime(order));
    }

    return order;
  }

  public static void start(Context context) {
    OrderRepository.getInstance().setOpenedFromOrder(false);
    context.startActivity(new Intent(context, OrdersActivity.class));
  }

  /**
   * Error callback for the load: after logging, it hides the list and shows the empty view, so a
   * failed load looks like an empty history.
   */
  private void logConnectivityError(Throwable error) throws Exception {
    ErrorLogger.getInstance().logError(error);

    recyclerView.setVisibility(View.GONE);
    emptyView.setVisibility(View.VISIBLE);
  }

  private void onOrdersLoaded(List<Order> orderSummaries) throws Exception {

    // On an empty result the orders list and the adapter keep their previous contents, and no
    // draft is added.
    if (orderSummaries.isEmpty()) {
      recyclerView.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
    } else {
      // Sorts the received list in place by the natural ordering of Order before it is copied.
      Collections.sort(orderSummaries);

      // Clearing first makes a repeated load replace the previous items instead of appending to
      // them.
      orders.clear();
      orders.addAll(orderSummaries);

      // The draft is added after sorting, so it is always the last item.
      final OrderDraft draft = OrderRepository.getInstance().getOrderState();
      if (draft != null) {
        orders.add(draft);
      }

      adapter.setOrders(orders);
      adapter.updateItems();

      recyclerView.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
    }
  }

  /**
   * Emits each order on the io scheduler, passes it through applyTimeZone, and collects the
   * results back into a single list emission.
   */
  private Publisher<List<Order>> buildOrdersFlow(final List<Order> ordersSummaries)
      throws Exception {
    return Flowable.fromIterable(ordersSummaries)
        .subscribeOn(Schedulers.io())
        .map(this::applyTimeZone)
        .toList()
        .toFlowable();
  }

  public static void startForNewOrder(Context context) {
    OrderRepository.getInstance().setOpenedFromOrder(true);
    context.startActivity(new Intent(context, OrdersActivity.class));
  }

  private void onNewOrderClick(View view) {
    OrderRepository.getInstance().startNewOrder();
    MainActivity.startMainActivity(this);
    OrderProvider.getInstance().setNeedsUpdate(true);
    finish();
  }

  private void onOrderClick(int position) {
    // Taps past the end of the list are ignored.
    if (position >= orders.size()) return;

    final OrderSummary order = orders.get(position);
    switch (order.getStatus()) {
      // An unsaved draft is restored and the current order cleared; a draft in state "new" goes
      // back to the main screen, and any other state goes to crew selection.
      case UNCREATED:
        OrderRepository.getInstance().restoreOrderState();
        OrderRepository.getInstance().clearCurrentOrder();
        OrderProvider.getInstance().setNeedsUpdate(true);
        if ("new".equals(OrderRepository.getInstance().getOrderData().getState())) {
          MainActivity.startMainActivity(this);
        } else {
          SelectCrewActivity.launchRestoringOrder(this);
        }
        break;
      // A created order is made current and the session reset; an unfinished order reopens crew
      // selection marked as coming from history, and a completed one opens the finish screen.
      case CREATED:
        OrderRepository.getInstance().selectOrderById(order.getId());
        SessionProvider.getInstance().reset();
        OrderProvider.getInstance().setNeedsUpdate(true);
        if (OrderRepository.getInstance().isNotCompleted()) {
          OrderRepository.getInstance().setFromHistory(true);
          SelectCrewActivity.launchRestoringOrder(this);
        } else if (OrderRepository.getInstance().isCompleted()) {
          FinishOrderActivity.start(this);
        } else {
          // Neither completed nor unfinished: no screen is opened and this activity stays open.
          return;
        }
        break;
      default:
        return;
    }

    // Reached only after another screen was launched.
    finish();
  }

  private void onBackClick(View view) {
    onBackPressed();
  }

  private void onSuggestedOpened() {
    final AddressProvider addressProvider = AddressProvider.getInstance();
    // Switches the address provider to the pre-screen mode and detaches any address view.
    addressProvider.setActivityListener(MainActivity.ViewMode.PRE_SCREEN_VIEW);
    addressProvider.setView((AddressView2) null);
  }

  private void setupTopBar() {
    final TopBarView topBar = findViewById(R.id.top_bar_view);
    topBar.setClickListener(view -> OrdersActivity.this.onBackClick(view));
    topBar.setButtonsVisibility(true, false);
    topBar.setShouldShowTitle(true);
    topBar.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
    topBar.setTitle(getString(R.string.orders_activity_title));
    topBar.refresh();
  }

  private void setupList() {
    emptyView = findViewById(R.id.orders_list_empty);
    emptyView.setText(R.string.orders_activity_empty_list);

    adapter = new OrderAdapter(this);
    adapter.setOnOrderClickListener(position -> OrdersActivity.this.onOrderClick(position));

    recyclerView = findViewById(R.id.orders_recycler);
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));

    final DividerItemDecoration itemDecoration =
        new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
    itemDecoration.setDrawable(
        getResources().getDrawable(R.drawable.shape_divider_accent));
    recyclerView.addItemDecoration(itemDecoration);
  }

  private void loadOrders() {
    // A load that is still running is not started again
    if (loadDisposable != null && !loadDisposable.isDisposed()) {
      return;
    }

    // onBackpressureLatest keeps only the newest list when the repository emits faster than the
    // lists are processed.
    loadDisposable =
        OrderRepository.getInstance()
            .loadOrderList()
            .subscribeOn(Schedulers.io())
            .onBackpressureLatest()
            .flatMap(this::buildOrdersFlow)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onOrdersLoaded, this::logConnectivityError);

    // Added to the composite so that onDestroy disposes a load still in progress.
    disposables.add(loadDisposable);
  }

  private void setupNewOrderButton() {
    final FooterButtonView newOrderButton = findViewById(R.id.new_order_button);
    newOrderButton.setText(R.string.orders_activity_button_text);
    newOrderButton.setClickListener(view -> OrdersActivity.this.onNewOrderClick(view));

    // The new-order button is shown only while the crew count is below the route limit.
    newOrderButton.setVisibility(
        OrderRepository.getInstance().getCrewCount()
            < OrderRepository.getInstance().getRouteLimit() ? View.VISIBLE : View.GONE);
  }

  @Override
  protected void onConnectivityRestored() {
    // If an earlier load is still running, the guard in loadOrders skips this reload.
    loadOrders();
  }

  @Override
  public void onBackPressed() {
    // When the repository asks to return on back, an order whose state is not "finished" reopens
    // crew selection; a missing order, an order with a null state, or a finished order goes to the
    // main screen, and this activity then closes.
    if (OrderRepository.getInstance().shouldReturnOnBack()) {
      final Order order = OrderRepository.getInstance().getCurrentOrder();
      if (order != null && order.getState() != null && !order.getState().equals("finished")) {
        SelectCrewActivity.launchRestoringOrder(this);
      } else {
        MainActivity.startMainActivity(this);
      }

      finish();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_orders);

    setupTopBar();
    setupList();

    // Runs after setupList because its callbacks use the adapter, the recycler and the empty view.
    loadOrders();
    setupNewOrderButton();

    onSuggestedOpened();
  }

  @Override
  protected void onDestroy() {
    if (adapter != null) {
      adapter.dispose();
    }

    // Disposes the running load so that its callbacks do not touch views after destruction.
    disposables.clear();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    // Paired with the registration in onResume, so connectivity callbacks arrive only while the
    // activity is in the foreground.
    unregisterConnectivityReceiver();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    registerConnectivityReceiver();
  }
}
