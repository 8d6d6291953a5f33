package com.tordevio.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils {

    /**
     * a / b as plain text, rounded half up to 2 decimals without trailing zeros
     * ("120000000" / "12000000" gives "10", "99990000" / "1000000" gives "99.99").
     */
    public static String divide(String a, String b) {
        return new BigDecimal(a).divide(new BigDecimal(b), 2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }
}
