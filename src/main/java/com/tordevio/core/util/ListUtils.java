/*
 * Helpers on lists that treat null as empty: splitting into fixed-size chunks, joining tokens, and
 * size checks.
 */
package com.tordevio.core.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    /**
     * Chunks are subList views of datalist, not copies, so a later structural change to datalist
     * leaves them unusable. For example, size 5 with groupSize 2 gives [0,2), [2,4) and [4,5), and
     * a null or empty list gives an empty result. groupSize must be positive: zero loops forever
     * and a negative value throws.
     */
    public static <T> List<List<T>> partition(int groupSize, List<T> datalist) {

        List<List<T>> partitions = new ArrayList<List<T>>();

        if (datalist != null && !datalist.isEmpty()) {

            int size = datalist.size();
            int start = 0;
            int end = groupSize;

            while (start < size) {
                if (end > size) {
                    end = size;
                }
                partitions.add(datalist.subList(start, end));
                start += groupSize;
                end += groupSize;
            }
        }
        return partitions;
    }

    public static String join(CharSequence delimiter, Iterable tokens) {
        if (tokens == null) {
            return "";
        }
        return TextUtils.join(delimiter, tokens);
    }

    public static boolean isNotEmpty(List list) {
        return !isEmpty(list);
    }

    public static boolean isEmpty(List list) {

        if (list == null || list.isEmpty()) {
            return true;
        }

        return false;
    }

    public static boolean hasSingleElement(List list) {
        boolean hasSingle = false;
        if (list != null && list.size() == 1) {
            hasSingle = true;
        }
        return hasSingle;
    }

}
