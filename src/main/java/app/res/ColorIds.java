package app.res;

import app.R;

/** The color resources the code reads, each under the name the code uses. */
public final class ColorIds {
    public static final int dialogButtonText = R.color.colorPrimary;
    public static final int dialog_button_text = R.color.colorPrimary;
    public static final int row_background = R.color.row_background;
    public static final int tabDivider = R.color.tabDivider;
}
