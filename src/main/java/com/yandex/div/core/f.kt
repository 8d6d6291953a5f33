/*
 * Preload stub for custom-container divs that ignores its arguments and returns the empty
 * reference.
 */
package com.yandex.div.core

import com.yandex.div2.DivCustom

object f {

    @JvmStatic
    fun do__3(
        adapter: DivCustomContainerViewAdapter?,
        div: DivCustom,
        callBack: DivPreloader.Callback
    ): DivPreloader.PreloadReference {
        return DivPreloader.PreloadReference.EMPTY
    }
}
