/*
 * Starts referrer tracking by passing the app to BaseReferrerTracker.init; it keeps no state.
 */
package com.melnovio.common.init;

import com.melnovio.common.BaseApp;
import com.melnovio.common.analytics.BaseReferrerTracker;

public class AnalyticsInitializer {

    public static void init(BaseApp app) {
        BaseReferrerTracker.init(app);
    }
}
