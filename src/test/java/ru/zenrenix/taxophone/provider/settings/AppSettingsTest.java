/*
 * Checks two rules of the AppSettings singleton in one run under Robolectric. The rate dialog
 * becomes due only on the third created order, and markRateShown keeps it from being due after a
 * later order. clearUserSettings drops the promo and referral codes and the partner flag, and puts
 * the referral state back to REF_NOT_OPENED_FROM_LINK.
 */
package ru.zenrenix.taxophone.provider.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void rateAppIsAskedFromTheThirdOrderOnceAndSignOutForgetsTheCodes() {
        AppSettings settings = AppSettings.getInstance();
        settings.onOrderCreated();
        settings.onOrderCreated();
        // Two orders are still below the threshold; the third order on the next line is the one
        // that makes the dialog due.
        assertFalse(settings.shouldShowRateDialog());
        settings.onOrderCreated();
        assertTrue(settings.shouldShowRateDialog());
        settings.markRateShown();
        settings.onOrderCreated();
        assertFalse(settings.shouldShowRateDialog());

        settings.setPromoCode("DEMO10");
        settings.setReferralCode("DG0001");
        settings.clearUserSettings();
        assertNull(settings.getPromoCode());
        assertNull(settings.getReferralCode());
        assertFalse(settings.hasPartner());
        assertEquals("REF_NOT_OPENED_FROM_LINK", settings.getReferralState());
    }
}
