// Stand-in for the maker's marketing helper library (not served here): retention reports are
// only logged, no trial is ever granted, and the rate counter is RateUs's own.
package com.smsbackupandroid.lib;

import android.content.Context;
import android.util.Log;

import coloring.book.engine.util.RateUs;

public class MarketingHelper {
    private final Context context;

    public MarketingHelper(Context context) {
        this.context = context;
    }

    public static void reportRetantion(Context context, String event) {
        Log.d("MarketingHelper", "retention " + (context == null ? "" : context.getClass().getSimpleName()));
    }

    public static boolean isTrialPeriod(Context context) {
        return false;
    }

    public void updateRateCondition() {
        RateUs.updateRateCondition(context);
    }

    public boolean showRate(int rateCondition) {
        return RateUs.showRate(context, rateCondition);
    }
}
