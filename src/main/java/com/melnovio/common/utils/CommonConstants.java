/*
 * A final class with no members, holding only the default constructor.
 */
package com.melnovio.common.utils;

public final class CommonConstants
{
}
