/*
 * Shows the app's modal dialogs on top of an activity: a city offer for a location, a service
 * offer, deprecated-version and app-update notices, and a call-and-exit dialog for a driver work
 * status. Each dialog is built, given its listener and shown through the support fragment manager,
 * with this activity passed to the show call. Separately, callers can queue DialogFragments with
 * addPendingFragment. onResume empties that queue in insertion order and attaches each queued
 * fragment.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.city.model.City;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.driver.model.DriverProfile;
import ru.zenrenix.taxophone.view.dialogs.AppUpdateDialog;
import ru.zenrenix.taxophone.view.dialogs.CallAndExitDialog;
import ru.zenrenix.taxophone.view.dialogs.CityOfferDialog;
import ru.zenrenix.taxophone.view.dialogs.DeprecatedVersionDialog;
import ru.zenrenix.taxophone.view.dialogs.ServiceOfferDialog;

/**
 * Класс для активит с интерфейсом отображения диалоговых окон
 */
@SuppressLint("Registered")
public class DialogActivity extends BaseDialogActivity
{
    // Диалоги, показ которых отложен до возобновления активити
    private ArrayList<androidx.fragment.app.DialogFragment> pendingFragments = new ArrayList<>();

    protected void showCityOfferForLocation(Location location)
    {
        // If no city matches the location, no dialog is shown and nothing else happens.
        City city = CityRepository.getInstance().findCityByLocation(location);
        if (city == null)
        {
            return;
        }

        CityOfferDialog cityOfferDialog = new CityOfferDialog();
        // Accepting passes the found city to selectCity, and declining calls resetAndOpenInitial.
        // The anonymous listener captures city, which is effectively final.
        cityOfferDialog.setListener(new CityOfferDialog.CityOfferListener()
        {
            @Override
            public void onAccept()
            {
                selectCity(city);
            }

            @Override
            public void onDecline()
            {
                resetAndOpenInitial();
            }
        });
        cityOfferDialog.setCityName(city.getName());

        // Not cancelable, so the back key or a tap outside cannot dismiss it. It closes only
        // through its own buttons.
        cityOfferDialog.setCancelable(false);
        cityOfferDialog.show(getSupportFragmentManager(), "CITY_OFFER_DIALOG_TAG", this);
    }

    /**
     * Queued fragments are attached only in onResume, so a dialog queued while the activity is
     * paused appears when the activity resumes.
     */
    public void addPendingFragment(androidx.fragment.app.DialogFragment fragment)
    {
        pendingFragments.add(fragment);
    }

    protected void showWorkStatusDialog(DriverProfile.WorkStatus workStatus,
                                        String phone,
                                        CallAndExitDialog.CallAndExitListener listener)
    {
        // The phone number is kept only for the three listed statuses and is replaced with null
        // for every other status. For example, TemorarilyUnavailable keeps the number, while any
        // unlisted status puts a null phone into the dialog's arguments.
        phone = workStatus == DriverProfile.WorkStatus.TemorarilyUnavailable
                || workStatus == DriverProfile.WorkStatus.ServiceClosedForNonpayment
                || workStatus == DriverProfile.WorkStatus.ServiceAbandonedApplication ? phone : null;

        showCallAndExitDialog(workStatus, phone, listener);
    }

    protected void showServiceOfferDialog(ServiceOfferDialog.ServiceOfferListener serviceOfferListener)
    {
        ServiceOfferDialog serviceOfferDialog = new ServiceOfferDialog();

        serviceOfferDialog.setListener(serviceOfferListener);
        serviceOfferDialog.setCancelable(false);

        // Uses the same tag string as the city offer dialog, so a lookup by that tag cannot tell
        // the two apart.
        serviceOfferDialog.show(getSupportFragmentManager(), "CITY_OFFER_DIALOG_TAG", this);
    }

    protected void showDeprecatedVersionDialog(DeprecatedVersionDialog.DeprecatedVersionListener deprecatedVersionListener)
    {
        DeprecatedVersionDialog deprecatedVersionDialog = new DeprecatedVersionDialog();
        deprecatedVersionDialog.setListener(deprecatedVersionListener);

        // Unlike the other dialogs here, this one keeps the DialogFragment default of being
        // cancelable, because setCancelable(false) is not called.
        deprecatedVersionDialog.show(getSupportFragmentManager(), "DEPRECATED_VERSION_DIALOG_TAG", this);
    }

    /**
     * Уведомить пользователя о необходимости обновить ПО
     *
     * @param listener обработчик событий от диалога
     */
    protected void showAppUpdateDialog(AppUpdateDialog.AppUpdateListener listener)
    {
        AppUpdateDialog updateDialog = new AppUpdateDialog();
        updateDialog.setListener(listener);

        // Shown with a null tag, so the fragment manager cannot find it by tag later.
        updateDialog.show(getSupportFragmentManager(), null, this);

        // The stored login is cleared right after the dialog is shown, without waiting for the
        // user to react to it.
        AuthProvider.getInstance().clearLogin();
    }

    protected void showCallAndExitDialog(DriverProfile.WorkStatus workStatus,
                                         String phone,
                                         CallAndExitDialog.CallAndExitListener listener)
    {
        Bundle bundle = new Bundle();
        // The status is passed as its integer code and the phone as a possibly null string, both
        // in the fragment arguments, which the framework keeps when the dialog is recreated.
        bundle.putInt("workStatus", workStatus.getCode());
        bundle.putString("phone", phone);

        CallAndExitDialog callAndExitDialog = new CallAndExitDialog();
        callAndExitDialog.setListener(listener);

        callAndExitDialog.setCancelable(false);
        callAndExitDialog.setArguments(bundle);

        callAndExitDialog.show(getSupportFragmentManager(), "CALL_AND_EXIT_DIALOG_TAG", this);
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Each fragment is taken off the queue before it is added, so the loop stops once the
        // queue is empty. commitAllowingStateLoss lets the add go through even after state has
        // been saved, but the change may then be lost on restore.
        if (pendingFragments != null)
        {
            while (!pendingFragments.isEmpty())
            {
                // Removing index 0 shows the dialogs first-in, first-out.
                androidx.fragment.app.DialogFragment fragment = pendingFragments.remove(0);
                getSupportFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
            }
        }
    }
}
