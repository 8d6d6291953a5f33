package com.tordevio.core.util.status;

import android.view.View;
import android.view.Window;

/**
 * Status bar icon style of a window.
 */
class WindowStyleHelper {

    /** light true gives dark icons for a light status bar, false the default light icons. */
    static void apply(Window window, boolean light) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        flags = light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }
}
