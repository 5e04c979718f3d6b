/*
 * Shows the current client type's account and bonus balances, or a list of client types to pick
 * from, chosen by the static page number. onCreate fills the balances from the provider's cached
 * state at once, then asks ClientTypeProvider to refresh and, back on the main thread, loads the
 * list and redraws the balances. A tap selects that type in the provider and closes the screen.
 * The refresh subscription is held in one CompositeDisposable and cleared on destroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.clienttype.ClientTypeProvider;
import ru.zenrenix.taxophone.provider.clienttype.model.ClientTypeState;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.view.adapter.RadioButtonAdapter;

/**
 * Page 0 shows the account and bonus balances of the current client type; page 1 lets the user
 * choose the client type (person or company) to order as. Both are refreshed from the server on
 * opening. The page is set before start and read when the screen is created.
 */
public class BalanceActivity extends TopBarActivity {

    /**
     * Only this value is compared, so 0 or any other number opens the balance page.
     */
    private static final int SCREEN_CLIENT_TYPES = 1;

    /**
     * Static, so it must be set before start and keeps its value for later starts until set again;
     * only onCreate reads it.
     */
    private static int startScreen;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private RadioButtonAdapter adapter;
    /**
     * The same list the adapter was given, so a tapped position indexes the matching state; null
     * until the first refresh arrives.
     */
    private List<ClientTypeState> clientTypes;
    private View progressView;

    public static void setStartScreen(int screen) {
        startScreen = screen;
    }

    /**
     * Delegates unchanged to setStartScreen.
     */
    public static void c(int screen) {
        setStartScreen(screen);
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, BalanceActivity.class));
    }

    /**
     * Delegates unchanged to start.
     */
    public static void a(Context context) {
        start(context);
    }

    /**
     * Runs at creation with the cached state and again after each refresh; a null state hides both
     * lines.
     */
    private void showBalances() {
        ClientTypeState state = ClientTypeProvider.getInstance().getCurrentState();
        TextView accountView = findViewById(R.id.balance_account);
        TextView bonusView = findViewById(R.id.balance_bonus);
        boolean hasAccount = state != null && state.hasAccountBalance();
        boolean hasBonus = state != null && state.hasBonusBalance();

        accountView.setVisibility(hasAccount ? View.VISIBLE : View.GONE);
        bonusView.setVisibility(hasBonus ? View.VISIBLE : View.GONE);
        // Text is set only on visible lines; state cannot be null here because hasAccount requires
        // it.
        if (hasAccount) {
            accountView.setText(getString(R.string.activity_balance_account,
                    PaymentManager.getInstance().formatCost(state.getBalance(), this)));
        }
        if (hasBonus) {
            bonusView.setText(getString(R.string.activity_balance_bonus,
                    PaymentManager.getInstance().formatCost(state.getBonusBalance(), this)));
        }
    }

    /**
     * Stores the list before handing it to the adapter, so any tap resolves against the same
     * items.
     */
    private void onClientTypesLoaded(List<ClientTypeState> loaded) {
        progressView.setVisibility(View.GONE);
        clientTypes = loaded;
        adapter.setItems(loaded);
        adapter.notifyDataSetChanged();
        // The refresh may change the current state, so the balances are drawn again.
        showBalances();
    }

    /**
     * On failure the cached balances and list stay as they were; only the progress is hidden.
     */
    private void onLoadFailed(Throwable error) {
        ErrorLogger.getInstance().logError(error);
        progressView.setVisibility(View.GONE);
    }

    /**
     * The chosen type becomes current and the user goes back to where the choice was asked for.
     */
    private void onClientTypeClicked(int position) {
        ClientTypeProvider.getInstance().select(clientTypes.get(position));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For example setStartScreen(1) gives the type list with the client type title;
        // setStartScreen(0) gives the balance page with the balance title.
        boolean typesScreen = startScreen == SCREEN_CLIENT_TYPES;
        setContentWithTopBar(R.layout.activity_balance, getString(typesScreen
                ? R.string.activity_balance_client_type_title : R.string.menu_item_balance));

        progressView = findViewById(R.id.balance_progress);
        // Both pages live in one layout and exactly one of them is visible.
        findViewById(R.id.balance_page).setVisibility(typesScreen ? View.GONE : View.VISIBLE);

        adapter = new RadioButtonAdapter(this);
        adapter.setOnItemClickListener(this::onClientTypeClicked);
        RecyclerView list = findViewById(R.id.balance_client_types);
        list.setVisibility(typesScreen ? View.VISIBLE : View.GONE);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        // Cached values appear before the network answer, so the page is not blank while loading.
        showBalances();
        disposables.add(ClientTypeProvider.getInstance()
                .refresh()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onClientTypesLoaded, this::onLoadFailed));
    }

    @Override
    protected void onDestroy() {
        // Disposing the pending refresh first keeps its callback from touching views of a
        // destroyed screen.
        disposables.clear();
        super.onDestroy();
    }
}
