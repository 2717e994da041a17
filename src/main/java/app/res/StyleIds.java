package app.res;

import app.R;

/** The style resources the code reads, each under the name the code uses. */
public final class StyleIds {
    public static final int DIALOG_ANIMATION = R.style.dialogAnimation;
    public static final int MaterialDialogSheet = R.style.MaterialDialogSheet;
    public static final int datePickerTheme = R.style.datePickerTheme;
    public static final int dialogAnimation = R.style.dialogAnimation;
    public static final int dialog_animation = R.style.dialog_animation;
}
