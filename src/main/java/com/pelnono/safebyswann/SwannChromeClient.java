/*
 * Hosts one TouchWebView in a LayoutContainer and serves as its WebChromeClient, answering page
 * alerts, confirms, storage quota, geolocation and full-screen custom views. Plugin views sit
 * beside the web view in the same container as named slots: dispatchSlotEvent maps a numeric event
 * to adding, removing, resizing or showing a slot, and each slot is a FrameLayout holding a
 * framework or support-library fragment tracked in the slots map. At most one dialog is open at a
 * time, since showDialog, showAlert and the dialog callbacks all go through dismissDialog, which
 * settles any pending JsResult. Touches on the web view can be filtered by response elements set
 * through setResponseElements.
 */
package com.pelnono.safebyswann;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dranorix.plugin.Plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SwannChromeClient extends WebChromeClient implements
    DialogInterface.OnCancelListener, DialogInterface.OnClickListener{

    /**
     * Places children by fractions of its own size when they carry FractionLayoutParams and
     * centres any other child at its measured size; children with null layout params are neither
     * measured nor placed.
     */
    static class LayoutContainer extends ViewGroup{
        public LayoutContainer(Context context) {
            super(context);
        }

        /**
         * Fraction children are measured exactly, and the pixel size is written back into their
         * params, e.g. a 1080x1920 container with fractions 0.5 wide and 0.25 high gives 540 by
         * 480. Other children get UNSPECIFIED specs, so they pick their own size.
         */
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                LayoutParams params = child.getLayoutParams();
                if (params != null){
                    int widthSpec, heightSpec;
                    if (params instanceof FractionLayoutParams){
                        FractionLayoutParams fParams = (FractionLayoutParams)params;
                        fParams.width = (int)Math.round(width * fParams.fractionWidth);
                        fParams.height = (int)Math.round(height * fParams.fractionHeight);
                        widthSpec = MeasureSpec.makeMeasureSpec(fParams.width, MeasureSpec.EXACTLY);
                        heightSpec = MeasureSpec.makeMeasureSpec(fParams.height, MeasureSpec.EXACTLY);
                    }else{
                        widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED);
                        heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED);
                    }
                    child.measure(widthSpec, heightSpec);
                }
            }
        }

        /**
         * Right and bottom edges come from left plus width rounded as one value, e.g. fractions
         * (0.25, 0.5, 0.5, 0.25) in a 1080x1920 container place the child from 270, 960 to 810,
         * 1440.
         */
        protected void onLayout(boolean changed, int l, int t, int r, int b){
            int contentWidth = r - l;
            int contentHeight = b - t;
            for (int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAt(i);
                LayoutParams params = child.getLayoutParams();
                if(params != null)
                {
                    if (params instanceof FractionLayoutParams) {
                        FractionLayoutParams fParams = (FractionLayoutParams) params;
                        int left = (int)Math.round(contentWidth * fParams.fractionLeft);
                        int top = (int)Math.round(contentHeight * fParams.fractionTop);
                        int right = (int)Math.round(contentWidth * (fParams.fractionLeft + fParams.fractionWidth));
                        int bottom = (int)Math.round(contentHeight * (fParams.fractionTop + fParams.fractionHeight));
                        child.layout(left, top, right, bottom);
                    }else{
                        // This branch also centres a custom view added with default params, since
                        // those are not fraction params.
                        int childWidth = child.getMeasuredWidth();
                        int childHeight = child.getMeasuredHeight();
                        int left = (contentWidth - childWidth) / 2;
                        int top = (contentHeight - childHeight) / 2;
                        child.layout(left, top, left + childWidth, top + childHeight);
                    }
                }
            }
        }

        public static class FractionLayoutParams extends LayoutParams{
            public double fractionLeft;
            public double fractionTop;
            public double fractionWidth;
            public double fractionHeight;

            // Position and size as fractions of the parent's size.
            public FractionLayoutParams(double l, double t, double w, double h) {
                // onMeasure overwrites this 0 by 0 width and height from the fractions on every
                // pass.
                super(0, 0);
                fractionLeft = l;
                fractionTop = t;
                fractionWidth = w;
                fractionHeight = h;
            }
        }

    }

    /**
     * Set by each constructor, so the most recently built client's wrapper is the one every
     * TouchWebView uses; the static nested view has no other link to a client.
     */
    private static wrapper activeWrapper;

    /**
     * hasFragment is true only for support-library fragments, and removeSlot uses it to choose the
     * fragment manager.
     */
    private static class ViewSlot{
        ViewGroup view;
        boolean hasFragment;

        ViewSlot(ViewGroup view, boolean hasFragment){
            this.view = view;
            this.hasFragment = hasFragment;
        }
    }

    static class TouchWebView extends WebView{
        private wrapper.UiResponseElement[] responseElements;
        private boolean defaultHandled;

        public TouchWebView(Context context) {
            super(context);
        }

        /**
         * With response elements set, the touch is turned into fractions of the view size and
         * checked from the last element to the first, so later elements win; the first hit
         * decides, and with no hit defaultHandled decides. An unhandled touch is reported to the
         * page in dp, e.g. 250 px into a 1000 px wide view with lastWidthDp 400 reports x as 100.
         */
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            boolean result;
            wrapper.UiResponseElement[] elements = responseElements;
            if (elements != null){
                int[] screenLocation = new int[2];
                this.getLocationOnScreen(screenLocation);
                float x = (ev.getRawX() - screenLocation[0]) / this.getWidth();
                float y = (ev.getRawY() - screenLocation[1]) / this.getHeight();
                boolean handled = defaultHandled;
                int i = elements.length;
                while (--i >= 0) {
                    wrapper.UiResponseElement element = elements[i];
                    if (element.contains(x, y)){
                        handled = element.handledByWebView;
                        break;
                    }
                }
                if (!handled){
                    // Notify JS but don't let WebView consume the event.
                    activeWrapper.runJavascript(String.format(
                        "if (window.tmts && tmts.responseTriggered) {tmts.responseTriggered(%d, %d)};",
                        (int)(x * activeWrapper.lastWidthDp), (int)(activeWrapper.lastHeightDp * y)));
                    // Returning false without calling super keeps the WebView from acting on this
                    // touch at all.
                    result = false;
                }else{
                    result = super.onTouchEvent(ev);
                }
            }else{
                result = super.onTouchEvent(ev);
            }
            return result;
        }

        /**
         * Replaces the element array read on each touch; a null array turns filtering off.
         */
        void setElements(boolean defaultHandled, wrapper.UiResponseElement[] elements){
            this.defaultHandled = defaultHandled;
            this.responseElements = elements;
        }
    }

    protected LayoutContainer container;
    protected TouchWebView webView;

    protected View customView;
    protected CustomViewCallback customViewCallback;
    protected int rootViewId;
    protected int slotId;
    protected boolean fullScreen;

    private final wrapper owner;
    private Map<String, ViewSlot> slots;
    protected String url;
    protected String title;
    protected String name;
    private JsResult pendingResult;
    private AlertDialog dialog;
    /**
     * Added on top of the larger of the current quota and the estimate each time a database runs
     * out of space.
     */
    private long quotaIncrement = 2000000;

    /**
     * Builds the container with the given id and a web view filling it through fractions (0, 0, 1,
     * 1); third-party cookies are only enabled from Lollipop on, where that CookieManager method
     * exists.
     */
    public SwannChromeClient(wrapper wrapper, String name, int rootViewId) {
        this.owner = wrapper;
        activeWrapper = wrapper;

        this.slots = new HashMap<String, ViewSlot>();
        this.rootViewId = rootViewId;
        this.container = new LayoutContainer(owner);
        this.container.setId(rootViewId);
        webView = new TouchWebView(wrapper);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webView.setWebChromeClient(this);
        this.name = name;
        webView.setLayoutParams(new LayoutContainer.FractionLayoutParams(0, 0, 1, 1));
        container.addView(webView);
    }

    void removeAllSlots(){
        // Iterate over a copy since removeSlot modifies the map.
        for (String key : new ArrayList<String>(slots.keySet()))
            removeSlot(key);
    }

    /**
     * Settles any earlier dialog's result as cancelled first, so the page never waits on two
     * dialogs. OK confirms and Cancel or back cancels through onClick and onCancel, while touches
     * outside are ignored; returning true tells the WebView the client has taken over the dialog.
     */
    boolean showDialog(String title, String text, boolean canCancel, JsResult result) {
        dismissDialog(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(owner);
        builder.setMessage(text);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setOnCancelListener(this);
        builder.setPositiveButton("OK", this);
        if (canCancel){
            builder.setNegativeButton("Cancel", this);
        }
        this.pendingResult = result;
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return true;
    }



    /**
     * Unlike showDialog, it returns false and shows nothing while a dialog or progressOverlay is
     * present, and the alert cannot be cancelled; OK just closes it since no JsResult is attached.
     */
    boolean showAlert(String text){
        boolean result = false;
        if (dialog == null && wrapper.getInstance().progressOverlay == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(owner);
            builder.setMessage(text);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", this);
            pendingResult = null;
            dialog = builder.show();
            result = true;
        }
        return result;
    }

    @Override
    public boolean onJsAlert(WebView webView, String url, String message, JsResult result){
        return showDialog("Alert", message, false, result);
    }

    @Override
    public boolean onJsConfirm(WebView webView, String url, String message, JsResult result){
        return showDialog("Confirm", message, true, result);
    }

    /**
     * Confirms or cancels the pending result once and clears it, so a second call does not settle
     * it again.
     */
    public void dismissDialog(boolean yes){
        if (this.pendingResult != null){
            if (yes) pendingResult.confirm();
            else pendingResult.cancel();
            pendingResult = null;
        }
        if (dialog != null){
            dialog.dismiss();
            dialog = null;
        }

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Only the positive button confirms; Cancel counts as a no.
        dismissDialog(which == DialogInterface.BUTTON_POSITIVE);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        dismissDialog(false);
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID){
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater){
        // For example a current quota of 5,000,000 and an estimate of 6,000,000 give 6,000,000 +
        // 2,000,000 = 8,000,000.
        long newQuota = Math.max(currentQuota, estimatedSize) + quotaIncrement;
        quotaUpdater.updateQuota(newQuota);

    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Grants location access to every origin without retaining the decision, so this callback
        // runs again on later requests.
        callback.invoke(origin, true, false);
    }

    /**
     * The custom view is added last, so it draws over the web view, and with default params
     * LayoutContainer centres it at its measured size.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback cb){
        Log.d("swann", "onShowCustomView");
        this.customView = view;
        this.customViewCallback = cb;
        container.addView(view);
    }

    @Override
    public void onHideCustomView(){
        Log.d("swann", "onHideCustomView");
        if (customView != null){
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
            }
            container.removeView(customView);
        }
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * commitAllowingStateLoss lets slots change even after the activity has saved its state, at
     * the cost of that change not being restored.
     */
    private void addFragment(int slotId, String slotName, Fragment fragment) {
        FragmentTransaction transaction = owner.getFragmentManager().beginTransaction();
        transaction.add(slotId, fragment, slotName);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Support-library fragments must go through the support fragment manager, hence this separate
     * overload.
     */
    private void addFragment(int slotId, String slotName, android.support.v4.app.Fragment fragment){
        android.support.v4.app.FragmentTransaction transaction = owner.getSupportFragmentManager().beginTransaction();
        transaction.add(slotId, fragment, slotName);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Does nothing unless the plugin is registered and returns a fragment; ViewProvider is asked
     * first, so SupportViewProvider is only consulted otherwise. The FrameLayout gets newViewId so
     * the fragment transaction can target it, and a viewIndex of 0 or more sets its drawing order,
     * e.g. 0 puts it beneath the web view added in the constructor.
     */
    void addSlot(String pluginName, String slotName, double left, double top, double width, double height, int viewIndex, String fullSlotName, int newViewId){
        if (owner.plugins.containsKey(pluginName)) {
            Fragment fragment = null;
            android.support.v4.app.Fragment fragmentV4 = null;
            Plugin plugin = owner.plugins.get(pluginName);
            if (plugin instanceof Plugin.ViewProvider) {
                fragment = ((Plugin.ViewProvider) plugin).getView(slotName);
            }else if (plugin instanceof Plugin.SupportViewProvider){
                fragmentV4 = ((Plugin.SupportViewProvider)plugin).getSupportView(slotName);
            }
            if (!(fragment==null && fragmentV4==null)){
                FrameLayout frameLayout = new FrameLayout(owner);
                frameLayout.setLayoutParams(
                    new LayoutContainer.FractionLayoutParams(left, top, width, height));
                frameLayout.setId(newViewId);
                if (viewIndex >= 0 ) container.addView(frameLayout, viewIndex);
                else container.addView(frameLayout);
                // Recorded before the fragment is attached, keyed by the full name that also
                // serves as the fragment tag.
                slots.put(fullSlotName, new ViewSlot(frameLayout, fragmentV4 != null));
                if (fragment != null) addFragment(newViewId, fullSlotName, fragment);
                else addFragment(newViewId, fullSlotName, fragmentV4);
            }
        }
    }

    /**
     * Unknown names are ignored. The fragment is found by its tag in the manager matching the
     * slot's kind, and the FrameLayout is removed even when no fragment is found.
     */
    void removeSlot(String fullName){
        if (slots.containsKey(fullName)) {
            if (slots.get(fullName).hasFragment) {
                FragmentManager manager = owner.getSupportFragmentManager();
                android.support.v4.app.Fragment fragment = manager.findFragmentByTag(fullName);
                if (fragment != null){
                    android.support.v4.app.FragmentTransaction transaction = manager.beginTransaction();
                    transaction.remove(fragment);
                    transaction.commitAllowingStateLoss();
                }
            }else{
                android.app.FragmentManager manager = owner.getFragmentManager();
                android.app.Fragment fragment = manager.findFragmentByTag(fullName);
                if (fragment != null){
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.remove(fragment);
                    transaction.commitAllowingStateLoss();
                }
            }
            ViewSlot slot = slots.remove(fullName);
            container.removeView(slot.view);
        }
    }

    /**
     * New params make the container re-measure and re-place the slot from the new fractions;
     * unknown names are ignored.
     */
    void setSlotLayout(String fullName, double left, double top, double width, double height){
        ViewSlot slot = slots.get(fullName);
        if (slot != null){
            slot.view.setLayoutParams(new LayoutContainer.FractionLayoutParams(left, top, width, height));
        }
    }

    /**
     * Hidden slots use GONE, yet LayoutContainer still measures and places them because it does
     * not check visibility.
     */
    void setSlotVisible(String fullName, boolean visible){
        ViewSlot slot = slots.get(fullName);
        if (slot != null){
            slot.view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Slots are keyed as plugin name, colon, slot name, e.g. "maps" and "main" become "maps:main".
     * Type 0 adds, 1 removes, 2 re-lays out and 3 shows or hides with left as the flag, nonzero
     * meaning show; other types are ignored.
     */
    void dispatchSlotEvent(int type, String pluginName, String slotName, double left, double top, double width, double height, int index, int viewId){
        String fullName = pluginName + ":" + slotName;
        switch (type){
            case 0: addSlot(pluginName, slotName, left, top, width, height, index, fullName, viewId);break;
            case 1: removeSlot(fullName);break;
            case 2: setSlotLayout(fullName, left, top, width, height);break;
            case 3: setSlotVisible(fullName, left != 0);break;
        }
    }

    /**
     * Passed to the web view, whose onTouchEvent reads it on the next touch.
     */
    void setResponseElements(boolean defaultHandled, wrapper.UiResponseElement[] elements){
        webView.setElements(defaultHandled, elements);
    }
}
