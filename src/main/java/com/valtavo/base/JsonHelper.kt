/*
 * Converts between JSON text and objects with Gson, taking the target class from the reified type
 * at the call site. A null input string returns null without parsing.
 */
package com.valtavo.base

import android.os.RemoteException
import com.google.gson.Gson

class JsonHelper {
    companion object {
        inline fun <reified T> fromJson(json: String?): T?  {
            if (json == null) return null
            return try {
                Gson().fromJson(json, T::class.java)
            } catch (e: RemoteException) {
                e.toString()
                null
            }
        }

        inline fun <reified T> toJson2(obj: T?): String? {
            return try {
                Gson().toJson(obj)
            } catch (e: RemoteException) {
                e.toString()
                null
            }
        }
    }
}
