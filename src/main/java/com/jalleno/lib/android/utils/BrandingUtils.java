/*
 * Turns the branding colours stored in preferences into Android drawables, tints and text colours,
 * and applies them to views. One shared instance is created lazily and reads the stored appearance
 * once, in its constructor. The colour getters parse the stored strings on every call and return
 * null when a string cannot be parsed. applyStyleRecursively walks a view tree and hands each
 * switch, radio button and button to its own styler. The background builders combine
 * GradientDrawable, LayerDrawable and StateListDrawable so that the pressed, focused and selected
 * states use one look and every other state another. Most builders log a failure and return null
 * instead of throwing.
 */
package com.jalleno.lib.android.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.SwitchCompat;
import android.util.StateSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.jalleno.lib.R;
import com.jalleno.lib.android.models.ws.BrandingData;

public class BrandingUtils {
    /**
     * Shared instance, set by the first getInstance call or replaced through setBrandingUtils;
     * applyStyleRecursively does nothing while it is null.
     */
    private static BrandingUtils brandingUtils;
    protected static String TAG = BrandingUtils.class.getSimpleName();

    private static final int CORNERS = 5;
    private static final int BUTTON_CORNERS = 24;

    /**
     * Assigned only when the stored branding has an appearance, so it stays null otherwise.
     */
    protected Context context;

    /**
     * Raw colour strings from the stored appearance, kept unparsed and parsed again by each getter
     * call.
     */
    private String primaryColor;
    private String secondaryColor;
    private String textColor;

    /**
     * Pixel sizes converted from dp for the display of the context; they keep their default 0 when
     * no appearance is stored, which gives square corners.
     */
    private int radius;
    private int buttonCornerRadius;
    private int underlineHeight;

    private BrandingUtils(Context context) {
        setBranding(context);
    }

    /**
     * Only the context of the first call is used. Later calls return the existing instance
     * whatever context they pass, and branding saved after creation is not reread unless the
     * instance is replaced through setBrandingUtils.
     */
    public static BrandingUtils getInstance(Context context) {
        if (brandingUtils == null) {
            brandingUtils = new BrandingUtils(context);
        }

        return brandingUtils;
    }

    public static void setBrandingUtils(BrandingUtils brandingUtils) {
        BrandingUtils.brandingUtils = brandingUtils;
    }

    private void setBranding(Context context) {
        try {
            // Any exception while reading or converting leaves the fields as they were and is only
            // logged at verbose level.
            BrandingData branding = PreferencesUtils.getBranding(context);

            if (branding != null) {
                BrandingData.Appearance appearance = branding.getAppearance();
                if (appearance != null) {
                    setPrimaryColor(appearance.getPrimaryColor());
                    setSecondaryColor(appearance.getSecondaryColor());
                    setTextColor(appearance.getFontColor());

                    this.context = context;
                    this.underlineHeight = Utils.convertDpToPx(context, 0);
                    this.radius = Utils.convertDpToPx(context, CORNERS);
                    this.buttonCornerRadius = Utils.convertDpToPx(context, BUTTON_CORNERS);
                }
            }
        } catch (Exception e) {
            LogUtils.v(TAG, "Couldn't set branding");
        }
    }

    private void setButtonStyle(Button button, Drawable bg) {
        try {
            // A null background, which getButtonBackground returns after a failure, leaves the
            // button untouched.
            if (bg != null) {
                int btnId = button.getId();

                // For this button id the background goes on the parent view instead, while the
                // text colour still goes on the button itself.
                if (btnId == R.id.btn_call_pharmacy) {
                    View parent = (View) button.getParent();
                    Utils.setBackgroundDrawable(parent, bg);

                    // getTextColor returns null for an unparsable string; unboxing that into the
                    // int overload of setTextColor throws, and the catch below logs it.
                    button.setTextColor(getTextColor());
                } else {
                    Utils.setBackgroundDrawable(button, bg);
                    button.setTextColor(getTextColor());
                }
            }
        } catch (Exception e) {
            LogUtils.v(TAG, "Coudln't set Button style");
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void applyStyleRecursively(View v) {
        // Tests the static instance rather than this object, so nothing is styled until
        // getInstance or setBrandingUtils has stored one.
        if (BrandingUtils.brandingUtils != null) {
            // This test must come first because CheckBox is a Button subclass and would otherwise
            // fall into the Button branch and get the button background.
            if (v instanceof CheckBox) {
                // checkboxes keep their own style
                return;
            }
            // Containers are only descended into, child by child; a ViewGroup is never styled
            // itself.
            if (v instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) v;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    applyStyleRecursively(viewGroup.getChildAt(i));
                }
            } else if (v instanceof SwitchCompat) {
                try {
                    // colorize unboxes the primary colour into an int, so a missing colour throws
                    // here and is only logged.
                    this.colorize((SwitchCompat) v);
                } catch (Exception e) {
                    LogUtils.v(TAG, "Cannot colorize SwitchCompat");
                }
            } else if (v instanceof RadioButton) {
                try {
                    // Unboxing into an int throws when no primary colour can be parsed; the catch
                    // logs it.
                    int primaryColor = getPrimaryColor();
                    RadioButton radioButton = (RadioButton) v;
                    radioButton.setHighlightColor(primaryColor);
                } catch (Exception e) {
                    LogUtils.v(TAG, "Couldn't get button background");
                }
            } else if (v instanceof Button) {
                Button button = (Button) v;
                // Each button gets a newly built StateListDrawable, so no two buttons share one
                // drawable's state.
                Drawable bg = getButtonBackground();
                setButtonStyle(button, bg);
            }
        }
    }

    /**
     * Builds a layered white background for an action bar. A positive actionbarHeight is taken as
     * dp; 0 or less falls back to Utils.getActionBarHeight. Returns null if anything throws before
     * the layer drawable is assigned.
     */
    public LayerDrawable getActionBarBackground(Context context, int actionbarHeight) {
        LayerDrawable layerDrawable = null;
        try {
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.WHITE, Color.WHITE, Color.WHITE});
            LayerDrawable underline = new LayerDrawable(new Drawable[]{gradient});
            int toolbarSize;
            if (actionbarHeight > 0) {
                toolbarSize = Utils.convertDpToPx(context, actionbarHeight);
            } else {
                toolbarSize = Utils.getActionBarHeight(context);
            }

            layerDrawable = new LayerDrawable(new Drawable[]{underline});
            // Top inset is toolbarSize minus underlineHeight; for example, 112 px minus 0 gives
            // 112, and a size of 0 or less gives an inset of 0.
            layerDrawable.setLayerInset(1, 0, toolbarSize > 0 ? toolbarSize - underlineHeight : 0, 0, 0);
        } catch (Exception e) {
            LogUtils.v(TAG, "Couldn't get action bar background");
        }

        return layerDrawable;
    }

    /**
     * Tints every menu icon with the action bar text colour resource rather than the stored
     * branding; items without an icon are skipped.
     */
    public void colorizeActionBarMenuIcons(Menu menu, Context context) {
        Integer textColor = this.getActionBarTextColor(context);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable drawable = item.getIcon();

            if (drawable != null) {
                // Mutating first gives this icon its own state, so the colour filter does not
                // spread to other drawables loaded from the same resource.
                drawable.mutate();
                drawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);

                (menu.getItem(i)).setIcon(drawable);
            }
        }
    }

    public Integer getActionBarTextColor(Context context) {
        return context.getResources().getColor(R.color.actionbar_text_color);
    }

    /**
     * Static, so it works without a branding instance. Every state gets the same given colour with
     * corners of CORNERS dp. An unparsable colour makes parseGivenColor return null, and unboxing
     * that into the int array throws, so the method returns null.
     */
    public static StateListDrawable getAdvertBackground(Context context, String color) {
        StateListDrawable bg = null;
        try {
            Integer colorStart = parseGivenColor(color);
            Integer colorEnd = parseGivenColor(color);

            int localRadius = Utils.convertDpToPx(context, CORNERS);

            GradientDrawable gradientNormal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{colorStart, colorStart, colorStart});
            gradientNormal.setCornerRadius(localRadius);

            GradientDrawable gradientPressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{colorEnd, colorEnd, colorEnd});
            gradientPressed.setCornerRadius(localRadius);

            bg = new StateListDrawable();
            bg.mutate();
            // A StateListDrawable uses the first entry that matches, in the order entries were
            // added, so these three must come before WILD_CARD, which matches any state.
            bg.addState(new int[]{android.R.attr.state_pressed}, gradientPressed);
            bg.addState(new int[]{android.R.attr.state_focused}, gradientPressed);
            bg.addState(new int[]{android.R.attr.state_selected}, gradientPressed);

            bg.addState(StateSet.WILD_CARD, gradientNormal);
        } catch (Exception e) {
            LogUtils.v(TAG, "Couldn't create advert bg");
        }

        return bg;
    }

    /**
     * The default state uses the primary colour; pressed, focused and selected use the secondary
     * colour; both shapes have buttonCornerRadius corners. If either colour is missing, unboxing
     * throws and the method returns null.
     */
    public StateListDrawable getButtonBackground() {
        StateListDrawable bg = null;
        try {
            Integer colorStart = getPrimaryColor();
            Integer colorEnd = getSecondaryColor();

            GradientDrawable gradientNormal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{colorStart, colorStart, colorStart});
            GradientDrawable gradientPressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{colorEnd, colorEnd, colorEnd});

            gradientPressed.setCornerRadius(this.buttonCornerRadius);
            gradientNormal.setCornerRadius(this.buttonCornerRadius);

            // The default state is two layers, with the pressed-colour shape under the
            // normal-colour shape; the top layer has zero insets, so it covers the lower one
            // fully.
            LayerDrawable underline = new LayerDrawable(new Drawable[]{gradientPressed, gradientNormal});
            underline.setLayerInset(1, 0, 0, 0, 0);

            bg = new StateListDrawable();
            bg.mutate();
            bg.addState(new int[]{android.R.attr.state_pressed}, gradientPressed);
            bg.addState(new int[]{android.R.attr.state_focused}, gradientPressed);
            bg.addState(new int[]{android.R.attr.state_selected}, gradientPressed);

            bg.addState(StateSet.WILD_CARD, underline);
        } catch (Exception e) {
            LogUtils.v(TAG, "Couldn't get button background");
        }

        return bg;
    }

    /**
     * Single-colour rounded rectangle in the primary colour with corners of radius; returns null
     * when no primary colour parses.
     */
    public Drawable getOrderRepeatBackground() {
        GradientDrawable bg = null;
        try {
            Integer colorStart = getPrimaryColor();
            bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{colorStart, colorStart, colorStart});
            bg.setCornerRadius(this.radius);
        } catch (Exception e) {
            LogUtils.v(TAG, "Couldn't get order repeat background");
        }

        return bg;
    }

    public Integer getTextColor() {
        try {
            // Parsed again on each call; any exception Color.parseColor throws for the stored
            // string yields null.
            return Color.parseColor(this.textColor);
        } catch (Exception e) {
            LogUtils.v(TAG, "No color");
        }

        return null;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public Integer getPrimaryColor() {
        return parseGivenColor(this.primaryColor);
    }

    private void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    /**
     * Shared by the static advert builder and the instance colour getters; it logs and returns
     * null instead of throwing.
     */
    private static Integer parseGivenColor(String givenColor) {
        try {
            return Color.parseColor(givenColor);
        } catch (Exception e) {
            LogUtils.v(TAG, "No color");
        }

        return null;
    }

    public Integer getSecondaryColor() {
        return parseGivenColor(this.secondaryColor);
    }

    private void setSecondaryColor(String secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    /**
     * Disabling keeps the background but tints it with disable_button_color using SRC_ATOP;
     * enabling clears any colour filter, including one set elsewhere.
     */
    public static void changeButtonEnableState(Button button, Context context,boolean shouldEnable){
        Drawable backgroundDrawable = button.getBackground();
        if(shouldEnable){
            button.setEnabled(true);
            if(backgroundDrawable != null) {
                backgroundDrawable.setColorFilter(null);
            }
        }else{
            button.setEnabled(false);
            if(backgroundDrawable != null) {
                backgroundDrawable.setColorFilter(context.getResources().getColor(R.color.disable_button_color), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Tints with the primary colour; with none stored the icon keeps its own. The ImageView must
     * already hold a drawable.
     */
    public void colorizeIcon(ImageView imgView) {
        Drawable d = imgView.getDrawable();
        Integer primaryColor = getPrimaryColor();
        if (primaryColor == null) {
            return;
        }

        d.mutate();
        d.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);

        imgView.setImageDrawable(d);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void colorize(SwitchCompat switchButton) {
        // Needs a parsable primary colour, because unboxing null into this int throws.
        int primaryColor = getPrimaryColor();
        int whiteColor = Color.WHITE;

        // Keeps the primary hue at alpha 77 of 255, about 30% opacity; for example, primary
        // #FF3366 becomes argb(77, 0xFF, 0x33, 0x66).
        int alpha30PercentPrimary = Color.argb(77, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
        Integer grey = Color.parseColor("#4D000000");

        // A ColorStateList takes the first state set that matches; the empty set matches every
        // state, so it must stay last, after the checked entry.
        ColorStateList thumbStates = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        primaryColor,
                        whiteColor
                }
        );

        ColorStateList trackStates = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        alpha30PercentPrimary,
                        grey
                }
        );

        switchButton.setThumbTintList(thumbStates);
        switchButton.setTrackTintList(trackStates);
    }
}
