/*
 * Robolectric tests that pin the exact results of a few shared helpers, check that rounding does
 * not depend on the locale, and check the data-binding mapper's dependency list.
 */
package com.galnofen.itshktravels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.databinding.DataBinderMapper;

import app.animation.InterpolatorUtils;
import app.util.CommonUtils;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void helpersGiveTheResultsTheirCommentsState() {
        // Expects exactly 12.5 a quarter of the way from 10 to 20. The halfway value between 0 and
        // 5 is 2.5, and lerpInt must turn it into 3.
        assertEquals(12.5f, InterpolatorUtils.lerp(10, 20, 0.25f), 0f);
        assertEquals(3, InterpolatorUtils.lerpInt(0, 5, 0.5f));
        // A delta of 0 demands exact equality, so 3.14159 must become exactly 3.14.
        assertEquals(3.14, CommonUtils.roundTwoDecimals(3.14159), 0);
    }

    @Test
    public void roundingWorksWhereTheDecimalSeparatorIsAComma() {
        // Changes the JVM-wide default locale and does not set it back afterwards.
        Locale.setDefault(Locale.GERMANY);
        // Under the German locale, whose decimal separator is a comma, 2.3456 must still round to
        // 2.35.
        assertEquals(2.35, CommonUtils.roundTwoDecimals(2.3456), 0);
    }

    @Test
    public void dataBinderMapperHandsOnTheBaseAdaptersMapper() {
        List<DataBinderMapper> dependencies = new DataBinderMapperImpl().collectDependencies();
        // Expects exactly one dependency, the library's base-adapters mapper.
        assertEquals(1, dependencies.size());
        assertTrue(dependencies.get(0)
                instanceof androidx.databinding.library.baseAdapters.DataBinderMapperImpl);
    }
}
