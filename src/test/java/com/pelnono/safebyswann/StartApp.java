/*
 * Starts the app as a launcher would and prints what is on screen. It resolves the launcher
 * activity through the package manager, runs it through setup, and marks its page as loaded. It
 * then dumps the view tree, and when real graphics are available it also draws the window into a
 * PNG. Nothing is asserted; problems show only as exceptions.
 */
package com.pelnono.safebyswann;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowView;

/**
 * Starts the app under Robolectric as a launcher would, and prints what is on screen:
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * With -Drobolectric.graphicsMode=NATIVE (x86_64, where Robolectric has native graphics) it also
 * draws the window into target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // The first matching activity is used; if none declares the launcher category, get(0)
        // throws.
        Class<? extends Activity> type = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        // Robolectric loads no page by itself: the activity's web view client is told that it has loaded.
        WebView webView = ((wrapper) activity).chromeClient.webView;
        // The URL passed on is whatever the activity asked the WebView to load.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("loaded: " + shadowOf(((wrapper) activity).chromeClient.webView).getLastLoadedUrl());
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("activity: " + type.getName());
        print(root, "");
        // Without real graphics, drawing gives no useful picture, so the run stops after the text
        // dump.
        if (!ShadowView.useRealGraphics()) {
            return;
        }
        // The tree is measured and laid out at exactly 480×800 so that it fills the bitmap of the
        // same size before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value 100 has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen: " + png.getAbsolutePath());
    }

    /**
     * Prints one line per view, indented two spaces per level of depth. Each line gives the class
     * name, the quoted text for TextViews and their subclasses, and "(gone)" or "(invisible)" when
     * the view is not visible.
     */
    static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String shown = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
        System.out.println(indent + view.getClass().getName() + text + shown);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
