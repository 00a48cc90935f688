package com.pelberex.onekiss.util;

/**
 * Both arrays hold eight entries; adding, removing or reordering an entry in one needs the same
 * change at that index in the other.
 */
public class MyUtils {
    // Icon resource ids of the person center entries, index-aligned with personCerterName
    public static final int[] personCerterImg =
            {2130837695,
                    2130837687,
                    2130837669,
                    2130837711,
                    2130837708,
                    2130837868,
                    2130837657,
                    2130837707,};
    // String resource ids of the person center entry labels
    public static final int[] personCerterName =
            {2131230798, 2131230799, 2131230801, 2131230808,
                    2131230803, 2131230807, 2131230805, 2131230806};
}
