// Stand-in for the Div library's ViewFactory (not served): the type ViewPool.register takes.
package com.yandex.div.internal.viewpool;

import android.view.View;

public interface ViewFactory<T extends View> {
}
