/*
 * Gives screens a side navigation drawer. initActivity inflates the given content layout into a
 * shared menu layout, loads a round logo that opens the drawer, and wires the drawer and its
 * NavigationView. Whenever the drawer opens or the activity resumes, updateMenu recomputes each
 * item's visibility, title and enabled state from the city, auth, client-type, settings, legal and
 * news providers, and from the mode set by setMode. Choosing an item records an analytics event
 * for most items, starts the matching screen and closes the drawer. lockDrawerMenu and
 * unlockDrawerMenu use the drawer layout that initActivity looks up, so initActivity must run
 * first.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.LayoutRes;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.Analytics;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.city.model.City;
import ru.zenrenix.taxophone.provider.vtm.model.VtmItem;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.clienttype.ClientTypeProvider;
import ru.zenrenix.taxophone.provider.clienttype.model.ClientTypeState;
import ru.zenrenix.taxophone.provider.discounts.DiscountsManager;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.news.NewsStore;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.provider.legal.LegalProvider;
import ru.zenrenix.taxophone.view.activities.AboutCompanyActivity;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.BalanceActivity;
import ru.zenrenix.taxophone.view.activities.GuidesActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.NewsActivity;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeEnterActivity;
import ru.zenrenix.taxophone.view.activities.ReferralCodeSharingActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectLangActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.TariffsActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

public class MenuActivity extends LocaleActivity
{
    /**
     * The last toast shown by the logging counter, kept so the next tap can cancel it before
     * showing a new one.
     */
    private Toast toast;

    /**
     * Taps still counted toward turning logging on. The count is reset to 20 on each updateMenu.
     */
    private int loggingClicksLeft = 20;

    /**
     * Stays null until setMode is called, and while it is null neither mode branch in updateMenu
     * applies.
     */
    private MenuMode mode;

    /**
     * Selects which extra enabling rules updateMenu applies to the top items.
     */
    public enum MenuMode
    {
        MAIN_ACTIVITY,
        SELECT_CREW_ACTIVITY
    }

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Found once in setupNavigationHeader and retitled on every updateMenu.
     */
    private MenuItem cityItem, companyItem, userItem;
    /**
     * Looked up again from the news item's action view on each updateMenu and used by
     * updateUnreadBadge.
     */
    private TextView newsBadgeView;

    /**
     * Protected so subclasses can reach the logo image found in their content layout.
     */
    protected ImageView logoView;

    protected void setMode(MenuMode mode)
    {
        this.mode = mode;
    }

    private void openMenuItem(MenuItem menuItem)
    {
        // Any item id not listed here falls to the default case, which opens the main screen.
        switch (menuItem.getItemId())
        {
            case R.id.nav_item_city:
                Analytics.getInstance().trackCityClick();
                SelectCityActivity.start(this);
                break;

            case R.id.nav_item_company:
                Analytics.getInstance().trackCompanyClick();
                // When hasSingleVtm is true, TaxiCompanyActivity opens directly; otherwise
                // SelectVtmActivity opens first.
                if (CityRepository.getInstance().hasSingleVtm())
                {
                    TaxiCompanyActivity.start(this);
                }
                else
                {
                    SelectVtmActivity.start(this);
                }
                break;

            case R.id.nav_item_news:
                Analytics.getInstance().trackNewsClick();
                NewsActivity.start(this);
                break;

            case R.id.nav_item_user:
                AuthActivity.start(this);
                break;
            case R.id.nav_item_orders_history:
                Analytics.getInstance().trackOrdersHistoryClick();
                OrdersHistoryActivity.start(this);
                break;
            case R.id.nav_item_lang:
                Analytics.getInstance().trackLangClick();
                SelectLangActivity.start(this);
                break;
            case R.id.nav_item_balance:
                Analytics.getInstance().trackBalanceClick();
                // The start screen value 0 is set through a static setter before the activity is
                // started.
                BalanceActivity.setStartScreen(0);
                BalanceActivity.start(this);
                break;
            case R.id.nav_item_enter_code:
                Analytics.getInstance().trackEnterCodeClick();
                ReferralCodeEnterActivity.start(this);
                break;
            case R.id.menu_item_tariffs:
                Analytics.getInstance().trackTariffsClick();
                TariffsActivity.start(this);
                break;
            case R.id.nav_item_my_code:
                Analytics.getInstance().trackMyCodeClick();
                ReferralCodeSharingActivity.start(this);
                break;
            case R.id.nav_item_guide:
                Analytics.getInstance().trackGuideClick();
                GuidesActivity.start(this);
                break;
            case R.id.nav_item_about:
                AboutCompanyActivity.start(this);
                break;
            default:
                MainActivity.startMainActivity(this);
                break;
        }

        // Runs after every branch, including the default, so choosing any item closes the drawer.
        closeDrawer();
    }

    private void bindLoggingButton(View headerView)
    {
        ImageView loggingButton = headerView.findViewById(R.id.menu_logging_button);
        loggingButton.setOnClickListener(this::countLoggingClick);
    }

    private void countLoggingClick(View view)
    {
        // Once logging is on, taps do nothing and the counter is no longer decremented.
        if (ErrorLogger.getInstance().isLoggingEnabled())
        {
            return;
        }

        if (toast != null)
        {
            toast.cancel();
        }
        // Counting from 20, the first ten taps (values 20 to 11) are silent. Taps 11 to 20 show a
        // toast with 10 down to 1, which is the number of taps still needed. Tap 21 finds 0, shows
        // the enabled message and turns logging on.
        int clicks = loggingClicksLeft;
        if (11 > clicks && clicks > 0)
        {
            toast = Toast.makeText(this, getString(R.string.menu_activity_logging_enabling_clicks, clicks), Toast.LENGTH_SHORT);
            toast.show();
        }
        else if (clicks == 0)
        {
            toast = Toast.makeText(this, R.string.menu_activity_logging_enabled_msg, Toast.LENGTH_LONG);
            toast.show();
            ErrorLogger.getInstance().setLoggingEnabled(true);
        }

        // The counter is decremented after the check, so the shown count is the value before this
        // tap is subtracted.
        loggingClicksLeft--;
    }

    private boolean handleNavigationItem(MenuItem menuItem)
    {
        // Returning true tells NavigationView to show the item as selected.
        openMenuItem(menuItem);
        return true;
    }

    private void setupLayout(@LayoutRes int contentLayout)
    {
        // The shared menu layout is set first. inflate with a root attaches the screen layout
        // inside content_container and returns that container, so the logo is looked up across the
        // whole container.
        setContentView(R.layout.activity_menu);

        LinearLayout rootContainer = findViewById(R.id.content_container);

        View innerLayout = getLayoutInflater().inflate(contentLayout, rootContainer);
        logoView = innerLayout.findViewById(R.id.taxi_company_logo);

        // getIdentifier returns 0 when the package has no drawable named icon_menu. In that case
        // the launcher icon is used and a shadow background is set behind it.
        int logoId = getResources().getIdentifier("icon_menu", "drawable", getPackageName());
        if (logoId == 0)
        {
            logoId = R.drawable.ic_launcher;
            logoView.setBackgroundResource(R.drawable.shape_menu_logo_shadow);
        }

        // Glide decodes the drawable as a center-cropped bitmap, and the overridden setResource
        // wraps it in a circular drawable instead of setting the bitmap directly.
        Glide.with(this)
                .load(Integer.valueOf(logoId))
                .asBitmap()
                .centerCrop()
                .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(logoView)
                {
                    @Override
                    protected void setResource(Bitmap bitmap)
                    {
                        androidx.core.graphics.drawable.RoundedBitmapDrawable roundedBitmapDrawable =
                                androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(MenuActivity.this.getResources(), bitmap);
                        roundedBitmapDrawable.setCircular(true);
                        logoView.setImageDrawable(roundedBitmapDrawable);
                    }
                });

        logoView.setOnClickListener(this::onLogoClicked);
    }

    private void onLogoClicked(View view)
    {
        openDrawer();
    }

    private void initDrawer()
    {
        // setupDrawerListener uses the drawer without a null check, so the menu layout must
        // contain drawer_layout. The navigation view, by contrast, is optional.
        drawerLayout = findViewById(R.id.drawer_layout);
        setupDrawerListener();

        navigationView = findViewById(R.id.nav_view);
        if (navigationView != null)
        {
            setupNavigationHeader();

            setupNavigationListener();
        }
    }

    private void setupDrawerListener()
    {
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerSlide(View view, float v)
            {

            }

            @Override
            public void onDrawerOpened(View view)
            {
                // Refreshes the provider-driven items each time the drawer finishes opening, then
                // calls the subclass hook.
                updateMenu();

                MenuActivity.this.onDrawerOpened();
            }

            @Override
            public void onDrawerClosed(View view)
            {
                MenuActivity.this.onDrawerClosed();
            }

            @Override
            public void onDrawerStateChanged(int i)
            {

            }
        });
    }

    private void setupNavigationHeader()
    {
        // Uses the same icon fallback as setupLayout, but without the shadow background.
        int logoImageId = getResources().getIdentifier("icon_menu", "drawable", getPackageName());
        if (logoImageId == 0)
        {
            logoImageId = R.drawable.ic_launcher;
        }

        // The first header view holds both the round icon and the logging button.
        View headerView = navigationView.getHeaderView(0);

        ImageView headerIcon = headerView.findViewById(R.id.menu_header_icon);

        Glide.with(this)
                .load(Integer.valueOf(logoImageId))
                .asBitmap()
                .centerCrop()
                .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(headerIcon)
                {
                    @Override
                    protected void setResource(Bitmap bitmap)
                    {
                        androidx.core.graphics.drawable.RoundedBitmapDrawable roundedBitmapDrawable =
                                androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(MenuActivity.this.getResources(), bitmap);
                        roundedBitmapDrawable.setCircular(true);
                        headerIcon.setImageDrawable(roundedBitmapDrawable);
                    }
                });

        // The header must contain menu_logging_button, because the view is used without a null
        // check.
        bindLoggingButton(headerView);

        Menu menu = navigationView.getMenu();

        // These three items are cached because updateMenu retitles them on each refresh.
        cityItem = menu.findItem(R.id.nav_item_city);
        companyItem = menu.findItem(R.id.nav_item_company);
        userItem = menu.findItem(R.id.nav_item_user);
    }

    private void updateMenu()
    {
        // When no navigation view was found, or initActivity has not run yet, the refresh is
        // skipped. This is why onResume can call it at any point.
        if (navigationView == null)
        {
            return;
        }

        boolean cityOfferEnabled = CityRepository.getInstance().isCitySelectionEnabled();
        boolean promoEnabled = AuthProvider.getInstance().isAuthorized();
        boolean isClientTypesEnabled = ClientTypeProvider.getInstance().isClientTypesEnabled();
        ClientTypeState clientTypeState = ClientTypeProvider.getInstance().getClientTypeState();
        // A missing client type state counts as having no promocode rights.
        boolean acceptPromocode = clientTypeState != null && clientTypeState.canAcceptPromocode();
        boolean sendPromocode = clientTypeState != null && clientTypeState.canSendPromocode();
        boolean activatePromocodeOnly = AppSettings.getInstance().isActivatePromocodeOnly();
        boolean shareCode =  AppSettings.getInstance().isShareCodeEnabled();

        Menu navigationItemsMenu = navigationView.getMenu();
        // Titles are set again from string resources on every refresh, so they follow the current
        // resources.
        userItem.setTitle(R.string.menu_top_item_user_anon);

        navigationItemsMenu.findItem(R.id.nav_item_lang).setTitle(R.string.menu_item_lang);

        navigationItemsMenu.findItem(R.id.nav_item_orders_history).setTitle(R.string.activity_orders_history_title_list_view);

        MenuItem tariffsItem = navigationItemsMenu.findItem(R.id.menu_item_tariffs);
        tariffsItem.setTitle(R.string.menu_item_tariffs);
        VtmItem vtmItem = CityRepository.getInstance().getCurrentVtm();
        // Tariffs appear only when LegalProvider returns a non-empty URL for the current company
        // entry. Both null and empty hide the item.
        boolean isTariffsEnabled = !TextUtils.isEmpty(LegalProvider.getInstance().getTariffsUrl(vtmItem));
        tariffsItem.setVisible(isTariffsEnabled);

        MenuItem cityMenuItem = navigationItemsMenu.findItem(R.id.nav_item_city);
        cityMenuItem.setVisible(cityOfferEnabled);

        MenuItem newsMenuItem = navigationItemsMenu.findItem(R.id.nav_item_news);
        // The news item must have an action layout containing unread_new_textview, because its
        // view is read here on every refresh.
        newsBadgeView = newsMenuItem.getActionView().findViewById(R.id.unread_new_textview);
        // The badge is recomputed only for authorized users. Otherwise the badge is left as it was
        // and the whole news item is hidden.
        if (promoEnabled)
        {
            updateUnreadBadge();
        }
        newsMenuItem.setVisible(promoEnabled);
        newsMenuItem.setTitle(R.string.menu_item_news);

        MenuItem balanceMenuItem = navigationItemsMenu.findItem(R.id.nav_item_balance);
        balanceMenuItem.setVisible(shouldShowBalance());
        balanceMenuItem.setTitle(R.string.menu_item_balance);

        MenuItem enterCodeMenuItem = navigationItemsMenu.findItem(R.id.nav_item_enter_code);
        // For example, acceptPromocode false, sendPromocode true and activatePromocodeOnly false
        // shows the item. Changing activatePromocodeOnly to true hides it. acceptPromocode true
        // shows it in every case.
        enterCodeMenuItem.setVisible(acceptPromocode || (sendPromocode && !activatePromocodeOnly));
        enterCodeMenuItem.setTitle(R.string.menu_bottom_item_enter_code);

        MenuItem myCodeItem = navigationItemsMenu.findItem(R.id.nav_item_my_code);
        // Requires all three: send rights, client types enabled and code sharing enabled.
        myCodeItem.setVisible(sendPromocode && isClientTypesEnabled && shareCode);
        myCodeItem.setTitle(R.string.menu_bottom_item_my_code);

        MenuItem guideMenuItem = navigationItemsMenu.findItem(R.id.nav_item_guide);
        guideMenuItem.setTitle(R.string.menu_bottom_item_guide);
        guideMenuItem.setVisible(DiscountsManager.getInstance().isDiscountAvailable());

        MenuItem aboutMenuItem = navigationItemsMenu.findItem(R.id.nav_item_about);
        aboutMenuItem.setVisible(true);
        aboutMenuItem.setTitle(R.string.activity_about_company_title);

        City city = CityRepository.getInstance().getCurrentCity();
        // Without a current city or company, the previous title of that item stays.
        if (city != null)
        {
            cityItem.setTitle(city.getName());
        }

        VtmItem vtm = CityRepository.getInstance().getCurrentVtm();
        if (vtm != null)
        {
            companyItem.setTitle(vtm.getName());
        }

        String lastName = AuthProvider.getInstance().getLastName();
        String fullName = AuthProvider.getInstance().getFullName();
        // Shows the last name and full name on two lines when the user is authorized and at least
        // one of them is non-empty. Otherwise the anonymous title is used.
        if (promoEnabled && (!TextUtils.isEmpty(lastName) || !TextUtils.isEmpty(fullName)))
        {
            userItem.setTitle(lastName + "\n" + fullName);
        }
        else
        {
            userItem.setTitle(R.string.menu_top_item_user_anon);
        }

        // Every refresh restarts the logging tap count, so the taps have to happen within one
        // drawer opening.
        loggingClicksLeft = 20;

        // The items disabled in this mode are not re-enabled by this method while the mode stays
        // SELECT_CREW_ACTIVITY. In MAIN_ACTIVITY only the user item is set explicitly.
        if (mode == MenuMode.SELECT_CREW_ACTIVITY)
        {
            userItem.setEnabled(false);
            if (enterCodeMenuItem.isVisible())
            {
                enterCodeMenuItem.setEnabled(false);
            }
            // While a route is open, the company and city items keep their enabled state.
            // Otherwise they are disabled as well, the city item only if it is visible.
            if (!OrderRepository.getInstance().isRouteOpen())
            {
                companyItem.setEnabled(false);
                if (cityMenuItem.isVisible())
                {
                    cityMenuItem.setEnabled(false);
                }
            }
        }
        else if (mode == MenuMode.MAIN_ACTIVITY)
        {
            // Users who are not authorized can always use the user item. Authorized users can use
            // it only while they have no orders.
            if (!AuthProvider.getInstance().isAuthorized())
            {
                userItem.setEnabled(true);
            }
            else
            {
                boolean hasOrders = OrderRepository.getInstance().hasOrders();
                userItem.setEnabled(!hasOrders);
            }
        }
    }

    private void updateUnreadBadge()
    {
        String cityId = CityRepository.getInstance().getCurrentCityId();

        long unreadNews = NewsStore.getInstance().getUnreadCount(cityId);
        // For example, 0 hides the badge, 42 shows 42 and 150 shows 99+. A negative count matches
        // no branch and leaves the badge unchanged.
        if (unreadNews == 0)
        {
            newsBadgeView.setVisibility(View.GONE);
        }
        else if (0 < unreadNews && unreadNews < 100)
        {
            newsBadgeView.setVisibility(View.VISIBLE);
            newsBadgeView.setText(String.valueOf(unreadNews));
        }
        else if (unreadNews >= 100)
        {
            newsBadgeView.setVisibility(View.VISIBLE);
            newsBadgeView.setText("99+");
        }
    }

    private void setupNavigationListener()
    {
        navigationView.setNavigationItemSelectedListener((menuItem) -> handleNavigationItem(menuItem));
    }

    private void openDrawer()
    {
        // The subclass hook runs here before the drawer starts opening, and the drawer listener
        // calls it again once the drawer is fully open, so a logo tap triggers it twice.
        onDrawerOpened();

        if (drawerLayout != null)
        {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    private void closeDrawer()
    {
        if (drawerLayout != null)
        {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * The layout is set up before initDrawer, because initDrawer looks up views in the menu layout
     * that setupLayout installs.
     */
    protected void initActivity(@LayoutRes int contentLayout)
    {
        setupLayout(contentLayout);
        initDrawer();
    }

    @Keep
    public void lockDrawerMenu()
    {
        // LOCK_MODE_LOCKED_CLOSED stops swipe gestures from opening the drawer. Programmatic
        // openDrawer calls, such as the logo tap, are not blocked by the lock mode.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Refreshes the menu whenever the activity resumes, including after returning from any
        // screen the drawer opened.
        updateMenu();
    }

    @Keep
    public void unlockDrawerMenu()
    {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    private boolean shouldShowBalance()
    {
        // Balance is shown only when client types are enabled and the state reports an account or
        // bonus balance. A null state hides it.
        boolean isClientTypesEnabled = ClientTypeProvider.getInstance().isClientTypesEnabled();
        if (!isClientTypesEnabled)
        {
            return false;
        }

        ClientTypeState clientTypeState = ClientTypeProvider.getInstance().getClientTypeState();
        boolean isPayed = clientTypeState != null && (clientTypeState.hasAccountBalance() || clientTypeState.hasBonusBalance());

        return isPayed;
    }

    /**
     * Empty hooks for subclasses. See openDrawer for when the open hook fires.
     */
    protected void onDrawerOpened() {}

    protected void onDrawerClosed() {}
}
