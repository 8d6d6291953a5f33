// Stand-in for the TopOn ATGDPRAuthCallback (see ATSDK).
package com.anythink.core.api;

public interface ATGDPRAuthCallback {
    void onAuthResult(int level);

    void onPageLoadFail();
}
