/*
 * Turns a slash-separated document path into a Path holding an optional profile UUID, an optional
 * scope and the remaining segments; the fields a shorter path doesn't reach stay null.
 */
package com.github.kr328.clash.service.document

import java.util.UUID

object PathParser {
    const val PROVIDERS_ID = "providers"
    const val CONFIGURATION_ID = "config.yaml"

    fun parsePath(path: String): Path {
        // Empty, blank, "." and ".." segments are dropped, not resolved, so "/a/../b" gives [a, b]
        // and "/" gives none.
        val segments = path.split("/").filterNot { it.isBlank() || it == "." || it == ".." }
        return when (segments.size) {
            0 -> {
                Path(null, null, null)
            }
            1 -> {
                Path(UUID.fromString(segments[0]), null, null)
            }
            2 -> {
                Path(
                    UUID.fromString(segments[0]),
                    when (segments[1]) {
                        CONFIGURATION_ID -> Path.Scope.Configuration
                        PROVIDERS_ID -> Path.Scope.Providers
                        else -> throw IllegalArgumentException("unknown scope ${segments[1]}")
                    },
                    null
                )
            }
            else -> {
                // Segments past the scope are kept as a list, so "u/providers/x/y" gives scope
                // Providers with [x, y]. An unknown scope throws IllegalArgumentException, and
                // UUID.fromString does too on a malformed first segment.
                Path(
                    UUID.fromString(segments[0]),
                    when (segments[1]) {
                        CONFIGURATION_ID -> Path.Scope.Configuration
                        PROVIDERS_ID -> Path.Scope.Providers
                        else -> throw IllegalArgumentException("unknown scope ${segments[1]}")
                    },
                    segments.drop(2)
                )
            }
        }
    }
}
