// Stand-in for the Clash service's file helpers: the folder the profiles live in.

package com.github.kr328.clash.service.util

import android.content.Context
import java.io.File

val Context.filesDirectory: File
    get() = filesDir.resolve("clash")
