/*
 * Pins down the rules behind the screen: hex colour parsing and colour arithmetic in
 * ColorBarLayout, the scope checks of JsonBuilder, and how NavigationBar keeps exactly one segment
 * selected across reconfiguration. Only the navigation bar test needs an activity; the others call
 * the code directly.
 */
package com.pelnono.safebyswann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {
    @Test
    public void colourRules() {
        // Six hex digits without '#' are parsed; a leading '#' or non-hex text falls back to
        // DEFAULT_COLOR_HEX.
        assertEquals(Color.parseColor("#336699"), ColorBarLayout.parseHexColor("336699"));
        assertEquals(Color.parseColor(ColorBarLayout.DEFAULT_COLOR_HEX), ColorBarLayout.parseHexColor("#336699"));
        assertEquals(Color.parseColor(ColorBarLayout.DEFAULT_COLOR_HEX), ColorBarLayout.parseHexColor("zzzzzz"));
        // Worked values: lightening black by 0.5 gives 128 per channel; darkening halves each
        // channel, so 100,200,0 becomes 50,100,0; blending black a quarter of the way toward
        // 100,200,255 gives 25,50,63.
        assertEquals(Color.rgb(128, 128, 128), ColorBarLayout.lighten(Color.BLACK, 0.5));
        assertEquals(Color.rgb(50, 100, 0), ColorBarLayout.darken(Color.rgb(100, 200, 0), 0.5));
        assertEquals(Color.rgb(25, 50, 63), ColorBarLayout.blendColors(Color.BLACK, Color.rgb(100, 200, 255), 0.25));
        // A ratio outside 0 to 1 is rejected with IllegalArgumentException, tested just below 0
        // and just above 1.
        for (double bad : new double[] { -0.1, 1.1 }) {
            try { ColorBarLayout.lighten(0, bad); fail(); } catch (IllegalArgumentException expected) { }
            try { ColorBarLayout.darken(0, bad); fail(); } catch (IllegalArgumentException expected) { }
            try { ColorBarLayout.blendColors(0, 0, bad); fail(); } catch (IllegalArgumentException expected) { }
        }
    }

    @Test
    public void jsonBuilderKeepsItsScopes() {
        JsonBuilder json = new JsonBuilder();
        // putArray opens an array scope that endArray closes, and putObject("c") opens a nested
        // object that is left open; toJson still writes it as {} and closes everything.
        json.putString("a", "x\"y").putArray("b").addLong(1).addBoolean(true).endArray().putObject("c");
        assertEquals("{\"a\":\"x\\\"y\",\"b\":[1,true],\"c\":{}}", json.toJson());
        // Once toJson has run, the builder takes no more keys.
        try { json.putLong("d", 1); fail(); } catch (IllegalStateException expected) { }
        // With true the root is an array: keyed puts and endObject are refused, and result fails
        // while the array is still open.
        JsonBuilder array = new JsonBuilder(true);
        try { array.putLong("d", 1); fail(); } catch (IllegalStateException expected) { }
        try { array.endObject(); fail(); } catch (IllegalStateException expected) { }
        try { array.result(); fail(); } catch (IllegalStateException expected) { }
        JsonBuilder object = new JsonBuilder();
        // An object root refuses array adds and endArray, and result works only after endObject.
        try { object.addLong(1); fail(); } catch (IllegalStateException expected) { }
        try { object.endArray(); fail(); } catch (IllegalStateException expected) { }
        assertEquals("{}", object.endObject().result());
    }

    @Test
    public void navBarKeepsOneSegmentSelected() {
        wrapper activity = Robolectric.buildActivity(wrapper.class).setup().get();
        NavigationBar bar = activity.navBar;
        // The labels are split on '|', so there are three segments here, and the second argument
        // selects index 1.
        bar.configure(3, 1, "", "", "", "a|b|c", "", "", "", "");
        assertTrue(bar.segments[1].isSelected());
        // The first argument does not limit the count: three labels still give three segments.
        bar.configure(2, 2, "", "", "", "a|b|c", "", "", "", "");
        assertEquals(3, bar.segments.length);
        // A click moves the selection: segment 0 turns selected with black text, and the earlier
        // selection is cleared and shows white.
        bar.segments[0].performClick();
        assertTrue(bar.segments[0].isSelected());
        assertFalse(bar.segments[2].isSelected());
        assertEquals(0xff000000, ((TextView) bar.segments[0]).getCurrentTextColor());
        assertEquals(0xffffffff, ((TextView) bar.segments[2]).getCurrentTextColor());
        assertEquals(0, bar.selectedIndex);
        // A single label with no '|' gives no segments at all, and segments becomes null.
        bar.configure(2, 0, "", "", "", "only", "", "", "", "");
        assertEquals(null, bar.segments);
        // image segments whose pictures are missing still measure
        bar.configure(3, 0, "", "", "", "none|nil", "", "", "", "");
        // An exact width of 320 must be honoured even though no segment has a picture.
        bar.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(320, bar.getMeasuredWidth());
    }
}
