/*
 * Accepts a string only if it is exactly four dot-separated decimal numbers, each from 0 to 255,
 * found by walking the dots with indexOf and parsing each segment.
 */
package com.melnovio.common.connect;

import com.tordevio.core.util.StringUtils;

/**
 * ip验证
 *
 */
public class Ipv4Validator {

    public static boolean isValidIpv4(String host) {
        if (StringUtils.isEmpty(host)) {
            return false;
        }
        int beginIndex = 0;
        int endIndex = host.indexOf('.');
        int count = 0;
        // An empty segment, as after the trailing dot in "1.2.3.", fails parseInt and gives false;
        // "1.2.3.4.5" counts five segments and gives false.
        while (beginIndex <= host.length()) {
            if (endIndex == -1) {
                endIndex = host.length();
            }
            try {
                int number = Integer.parseInt(host.substring(beginIndex, endIndex));
                if (number > 255 || number < 0) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
            count++;
            beginIndex = endIndex + 1;
            endIndex = host.indexOf('.', beginIndex);
        }
        return count == 4;
    }

}
