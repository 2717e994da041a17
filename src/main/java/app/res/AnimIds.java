package app.res;

import app.R;

/** The anim resources the code reads, each under the name the code uses. */
public final class AnimIds {
    public static final int back_enter = R.anim.slide_in_left;
    public static final int back_exit = R.anim.slide_out_right;
    public static final int slide_in_left = R.anim.slide_in_left;
    public static final int slide_in_right = R.anim.slide_in_right;
    public static final int slide_out_left = R.anim.slide_out_left;
    public static final int slide_out_right = R.anim.slide_out_right;
    public static final int tabContentIn = R.anim.tab_content_in;
}
