package app.util;

import java.text.DecimalFormat;

public abstract class CommonUtils {

    public static int intValue =0;
    public static String firstString;
    public static String secondString;
    public static String thirdString;

    /**
     * Formats then parses back, keeping at most two decimals: 3.14159 becomes 3.14.
     */
    static public double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }
}
