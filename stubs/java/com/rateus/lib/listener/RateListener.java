// Stands in for the maker's rate-us dialog listener.
package com.rateus.lib.listener;

public interface RateListener {
    void onRateGood();

    void onRateBad();

    void onFeedback();

    void onLater();
}
