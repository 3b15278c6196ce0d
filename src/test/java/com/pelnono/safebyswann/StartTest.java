package com.pelnono.safebyswann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class StartTest {
    @Test
    public void startsAndLoadsThePage() throws Exception {
        wrapper activity = Robolectric.buildActivity(wrapper.class).setup().get();
        assertEquals("file:///android_asset/www/index.html", shadowOf(activity.chromeClient.webView).getLastLoadedUrl());
        assertNotNull(shadowOf(activity.chromeClient.webView).getJavascriptInterface("wrapper"));
        activity.callNavSelect(1);
        PageShadow.await(activity.chromeClient.webView, "tmts.navSelect(1)");
    }
}
