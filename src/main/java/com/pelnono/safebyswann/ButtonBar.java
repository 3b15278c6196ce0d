/*
 * Shows a row of icon buttons built from a pending item list, or offers the same items as an
 * options menu instead, never both at once. Callers fill the list with clearPending and addItem,
 * then call renderButtons, which makes that list the active one and rebuilds the views; fillMenu
 * reads the same active list. setMenu and setVisible together decide which form appears: the bar
 * shows only when it was asked to be visible and the menu is hidden. Buttons and menu items share
 * the ids MENU_ID_BASE plus item index, and a button click passes that index to
 * owner.callToolBarFunc.
 */
package com.pelnono.safebyswann;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.util.ArrayList;

public class ButtonBar extends ColorBarLayout implements View.OnClickListener{
    static class ButtonItem {
        String label;
        String iconName;
        int kind;
    }

    /**
     * Item i gets id 1000 + i, both as a button view id and as a menu item id, so an id converts
     * back to an index by subtracting this base.
     */
    static final int MENU_ID_BASE = 1000;

    ImageView[] buttons;
    View[] dividers;

    ArrayList<ButtonItem> pendingItems;
    ArrayList<ButtonItem> activeItems;
    /**
     * Index drawn with the selected background; it only has a visible effect while mode is 2.
     */
    int selectedIndex = 0;
    /**
     * Mode 2 turns on selection highlighting; with any other value every button is drawn alike and
     * setSelected does nothing.
     */
    int mode = 1;
    /**
     * One past the last button id handed out by renderButtons; onClick accepts only ids below it.
     */
    int nextViewId;

    /**
     * Converts 42 dp to pixels, e.g. at 320 dpi this is 320 * 42 / 160 = 84 px of button height;
     * the padding below works the same way and gives 16 px.
     */
    int buttonSizePx = (wrapper.displayMetrics.densityDpi * 42) / DisplayMetrics.DENSITY_DEFAULT;
    int paddingPx = (wrapper.displayMetrics.densityDpi * 8) / DisplayMetrics.DENSITY_DEFAULT;

    Drawable pressedBackground = createGradientDrawable(0xef5921, 0xffa85b, 10, buttonSizePx);
    Drawable selectedBackground = createGradientDrawable(0x888888, 0xeeeeee, 10, buttonSizePx);
    boolean menuHidden;
    boolean requestedVisible;
    wrapper owner;

    public ButtonBar(wrapper owner) {
        super(owner, true, false);
        this.owner = owner;
    }

    void clearPending(){
        pendingItems = new ArrayList<ButtonItem>();
    }

    /**
     * Appends to the pending list, so clearPending must have run at least once first, because
     * pendingItems starts out null.
     */
    void addItem(String label, String iconName, int kind){
        ButtonItem item = new ButtonItem();
        item.label = label;
        item.iconName = iconName;
        item.kind = kind;
        pendingItems.add(item);
    }

    void renderButtons(String tintColor, int mode){
        ImageView button;
        setTintColor(tintColor); // the buttons take the bar's colour
        // Old buttons and dividers are dropped and ids restart at the base so they line up with
        // the new item indexes.
        bar.removeAllViews();
        nextViewId = MENU_ID_BASE;
        // The pending list itself becomes the active list, not a copy, so addItem calls made
        // before the next clearPending also change what fillMenu offers.
        activeItems = pendingItems;
        this.mode = mode;
        int len = activeItems.size();
        if (len > 0){
            // One divider sits between each pair of buttons, e.g. three items give two dividers.
            dividers = new View[len - 1];
        }
        buttons = new ImageView[len];

        for (int i = 0; i < len; i++) {
            if (i > 0) dividers[i - 1] = createDivider(bar, owner, false);
            ButtonItem item = activeItems.get(i);
            buttons[i] = button = new ImageView(owner);
            // The weight of 1 gives every button an equal share of the bar's spare space.
            button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonSizePx, 1));
            button.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            button.setClickable(true);
            button.setFocusable(true);
            button.setId(nextViewId++);
            button.setOnClickListener(this);
            setButtonBackground(i);
            if (item.iconName != null && item.iconName.length() > 0){
                try{
                    // Button icons load from assets as www/<iconName>.png; any failure leaves the
                    // button without an image but it is still added.
                    String fname = "www/" + item.iconName + ".png";
                    InputStream in = owner.getAssets().open(fname);
                    Drawable draw = Drawable.createFromStream(in, fname);
                    in.close();
                    button.setImageDrawable(draw);
                }catch(Exception ignore){ /* Just ignore */ }
            }
            bar.addView(button);
        }
    }

    /**
     * Out-of-range indexes are ignored, which lets setSelected pass an old index that no longer
     * exists after a re-render. Pressed and focused states use the gradient, and the resting state
     * uses the selected gradient or the bar's own background.
     */
    private void setButtonBackground(int index){
        if (index >= 0 && index < buttons.length) {
            ImageView button = buttons[index];
            boolean selected = mode == 2 && index == selectedIndex;
            StateListDrawable backSelector = new StateListDrawable();
            backSelector.addState(new int[]{android.R.attr.state_pressed}, pressedBackground);
            backSelector.addState(new int[]{android.R.attr.state_focused}, pressedBackground);
            backSelector.addState(new int[]{}, selected ? selectedBackground : bar.getBackground());
            button.setBackgroundDrawable(backSelector);
        }
    }

    /**
     * Besides the bar colour, recolours the dividers from the last render, so calling this alone
     * updates them too.
     */
    public void setTintColor(String tintColor){
        super.setColorFromHex(tintColor, "");
        if (dividers != null){
            for (View divider : dividers) divider.setBackgroundColor(color);
        }
    }

    @Override
    public boolean setVisible(boolean visible){
        requestedVisible = visible;
        // The bar is only shown while the items are not offered as an options menu.
        return super.setVisible(visible && menuHidden);
    }

    /**
     * Rebuilds the menu only while the menu form is in use and the bar was asked to be visible;
     * otherwise it returns false and leaves the menu untouched. A missing label falls back to the
     * icon name, then to the index, e.g. item 3 with neither is labelled "3". Menu icons come from
     * drawable resources named mn_ plus the icon name, not from the assets the buttons use.
     */
    public boolean fillMenu(Menu menu){
        boolean result = true;
        if (activeItems != null && activeItems.size() != 0 && !menuHidden && requestedVisible) {
            menu.clear();
            Resources res = owner.getResources();
            String pkgName = owner.getPackageName();
            for (int i = 0; i < activeItems.size(); i++) {
                ButtonItem item = activeItems.get(i);
                boolean hasIcon = item.iconName != null && item.iconName.length() > 0;
                String label = item.label;
                if (label == null || label.length() == 0) {
                    label = hasIcon ? item.iconName : "" + i;
                }
                MenuItem menuItem = menu.add(0, i + MENU_ID_BASE, 0, label);
                if (item.iconName != null && item.iconName.length() > 0) {
                    try {
                        int id = res.getIdentifier(pkgName + ":drawable/" + "mn_" + item.iconName, null, null);
                        if (id != 0) {
                            Drawable pic = res.getDrawable(id);
                            if (pic != null)
                                menuItem.setIcon(pic);
                        }
                    } catch (Exception ignore) { /* Just ignore */ }
                }
            }
        }else{
            result = false;
        }
        return result;
    }

    public void setSelected(int index){
        // Repaints only the old and new buttons rather than all of them; outside mode 2
        // selectedIndex keeps its value.
        if (mode == 2 && selectedIndex != index){
            int lastIndex = selectedIndex;
            selectedIndex = index;
            setButtonBackground(lastIndex);
            setButtonBackground(selectedIndex);
        }
    }

    /**
     * Re-applies the last requested visibility, so the bar hides when the menu takes over and
     * comes back when the menu is hidden again.
     */
    public void setMenu(boolean menuVisible){
        menuHidden = !menuVisible;
        setVisible(requestedVisible);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Ids outside this render's range are ignored, e.g. with three buttons only 1000 to 1002
        // pass, mapping to indexes 0 to 2.
        if (viewId >= MENU_ID_BASE && viewId < nextViewId){
            setSelected(viewId - MENU_ID_BASE);
            owner.callToolBarFunc(viewId - MENU_ID_BASE);
        }
    }
}
