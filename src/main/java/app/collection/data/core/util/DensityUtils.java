/*
 * Converts dp to px, rounding to nearest: density 1.5 and 3 dp give 4.5 + 0.5, so 5 px.
 */
package app.collection.data.core.util;

import android.content.Context;

/**
 * @desc dp 与 px 的换算
 */

public class DensityUtils {

    public static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
