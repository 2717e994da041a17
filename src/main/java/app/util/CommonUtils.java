package app.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public abstract class CommonUtils {

    public static int currentVersionCode =0;
    public static String currentDeviceId;
    public static String currentVersionName;
    public static String currentDeviceModel;

    /**
     * Formats then parses back, keeping at most two decimals: 3.14159 becomes 3.14. The format
     * uses a dot whatever the device's locale, so Double.valueOf can read it.
     */
    static public double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }
}
