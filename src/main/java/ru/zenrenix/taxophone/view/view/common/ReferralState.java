package ru.zenrenix.taxophone.view.view.common;

/**
 * Where the referral code field is shown.
 */
public enum ReferralState {
    IN_MENU
}
