package com.pelnono.safebyswann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsAndLoadsThePage() {
        wrapper activity = Robolectric.buildActivity(wrapper.class).setup().get();
        assertEquals("file:///android_asset/www/index.html", shadowOf(activity.chromeClient.webView).getLastLoadedUrl());
        assertNotNull(shadowOf(activity.chromeClient.webView).getJavascriptInterface("wrapper"));
    }
}
