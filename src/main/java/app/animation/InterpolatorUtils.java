/*
 * Gives linear interpolation for floats and ints, plus one shared instance of each common Android
 * easing curve as a TimeInterpolator. Everything is static and the class is abstract, so callers
 * use the fields and methods directly and never create an instance.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

/**
 * Shared animation interpolators and interpolation helpers
 */
public abstract class InterpolatorUtils {

    /**
     * An amount of 0 gives startValue and 1 gives endValue; amounts outside 0..1 extrapolate, so
     * lerp(10, 20, 0.25) is 12.5 and lerp(10, 20, 1.5) is 25.
     */
    public static float lerp(float startValue, float endValue, float amount) {
        return startValue + amount * (endValue - startValue);
    }

    /**
     * Only the offset is rounded: lerpInt(0, 5, 0.5) rounds 2.5 up to 3, while lerpInt(0, -5, 0.5)
     * rounds -2.5 to -2.
     */
    public static int lerpInt(int startValue, int endValue, float amount) {
        return startValue + Math.round(amount * (endValue - startValue));
    }

    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();
    public static final TimeInterpolator fastOutSlowInInterpolator = new FastOutSlowInInterpolator();
    public static final TimeInterpolator fastOutLinearInInterpolator = new FastOutLinearInInterpolator();
    public static final TimeInterpolator linearOutSlowInInterpolator = new LinearOutSlowInInterpolator();
    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();
}
