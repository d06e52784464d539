package com.api.BetStrat.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Utils {

    /**
     * Rounds to two decimals, half up: 4/1.5 gives 2.67. NaN and infinities are returned as they
     * are.
     */
    public static double beautifyDoubleValue(double value) {
        if (!Double.isFinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

}
