package com.tapjoy;

/** Stand-in for the Tapjoy offer wall SDK (an ad service, not here); see Tapjoy. */
public interface TJSpendCurrencyListener {
    void onSpendCurrencyResponse(String currencyName, int balance);
    void onSpendCurrencyResponseFailure(String error);
}
