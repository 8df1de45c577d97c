package com.bravenix.degung.terbaik.terlengkap;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the colours of the player controls from the theme.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * @return the resource id the theme attribute points to, or 0 if the theme does not set it
     */
    static int getAttrResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * @return the primary text colour of the themed context
     */
    static int getForegroundColor(Context themed)
    {
        return getTextColors(themed).getDefaultColor();
    }

    /**
     * @return the disabled variant of the primary text colour, or fallback if the theme has none
     */
    static int getInactiveColor(Context themed, int fallback)
    {
        ColorStateList colors = getTextColors(themed);
        int inactive = colors.getColorForState(new int[] {-android.R.attr.state_enabled}, fallback);
        return inactive != colors.getDefaultColor() ? inactive : fallback;
    }

    static int getAttrColor(Context context, int attr)
    {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    private static ColorStateList getTextColors(Context themed)
    {
        TypedArray array = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        ColorStateList colors = array.getColorStateList(0);
        array.recycle();
        return colors != null ? colors : ColorStateList.valueOf(0xdfffffff);
    }
}
