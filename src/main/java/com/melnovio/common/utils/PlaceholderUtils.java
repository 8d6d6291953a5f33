/*
 * Declares an empty public class with no fields or methods.
 */
package com.melnovio.common.utils;

public class PlaceholderUtils {

}
