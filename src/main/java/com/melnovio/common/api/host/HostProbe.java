/*
 * Declares an empty final class with no fields, methods or state.
 */
package com.melnovio.common.api.host;

public final class HostProbe {
}
