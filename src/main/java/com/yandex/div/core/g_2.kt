/*
 * Preload stub for custom-view divs that ignores its arguments and returns the empty reference.
 */
package com.yandex.div.core

import com.yandex.div2.DivCustom

object g_2 {

    @JvmStatic
    fun do__3(
        adapter: DivCustomViewAdapter?,
        div: DivCustom,
        callBack: DivPreloader.Callback
    ): DivPreloader.PreloadReference {
        return DivPreloader.PreloadReference.EMPTY
    }
}
