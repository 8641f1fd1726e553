package com.tapjoy;

/** Stand-in for the Tapjoy offer wall SDK (an ad service, not here); see Tapjoy. */
public interface TJGetCurrencyBalanceListener {
    void onGetCurrencyBalanceResponse(String currencyName, int balance);
    void onGetCurrencyBalanceResponseFailure(String error);
}
