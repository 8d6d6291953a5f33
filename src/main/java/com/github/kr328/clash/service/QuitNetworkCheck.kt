/*
 * Provides a suspending network check that returns false for every network, including null.
 */
package com.github.kr328.clash.service

import android.net.Network

internal suspend fun quitNetworkCheck(network: Network?): Boolean {
    return false
}
