package ru.zenrenix.taxophone.provider.payment.model;

/**
 * What a request to add a bank card gives: the request back when the card has to be entered on
 * the bank's page, or the card when it was added at once.
 */
public interface PaymentResult {
}
