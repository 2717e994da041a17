package app.res;

import app.R;

/** The drawable resources the code reads, each under the name the code uses. */
public final class DrawableIds {
    public static final int berth_tab_selected = R.drawable.berth_tab_selected;
}
