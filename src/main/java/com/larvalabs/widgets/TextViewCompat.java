/*
 * Extends the platform text view with two layout attributes: a font family name, and a flag that
 * fits the line count to the view height. The constructor and setTextAppearance both read the
 * family and hand it to applyFont. applyFont creates a platform font by name when
 * isFontSystemSupported allows it or when running in the layout editor; otherwise it loads a file
 * from the app assets. Asset fonts go into a static cache keyed by family and style, so views with
 * the same pair share one Typeface. When the fit flag is set, init registers a layout listener
 * that recomputes the maximum line count after each layout.
 */
package com.larvalabs.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.larvalabs.AndroidUtils;
import com.larvalabs.flow.R;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.util.LayoutChangeDetector;

import java.util.HashMap;

public class TextViewCompat extends TextView {

    private static final String TAG = "TextViewCompat";
    /**
     * Static, so every instance shares it for the life of the process; only asset-loaded fonts are
     * stored here, never ones made by Typeface.create.
     */
    private static HashMap<String, Typeface> fontCache = new HashMap<String, Typeface>();

    /**
     * Set from the fitLinesToHeight attribute and read only in init, so it decides once, at
     * construction, whether the line-fitting listener exists.
     */
    private boolean adjustMaxLines = false;

    public TextViewCompat(Context context) {
        this(context, null, 0);
    }

    public TextViewCompat(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here with defStyle 0, so attribute reading and init run
     * exactly once per instance, whichever constructor is used.
     */
    public TextViewCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // defStyle is passed as the default style attribute, so a value supplied through that
        // theme attribute is picked up as well as one in the layout.
        TypedArray myArr = context.obtainStyledAttributes(attrs, R.styleable.TextViewCompat, defStyle, 0);
        if (myArr != null) {
            String fontFamily = myArr.getString(R.styleable.TextViewCompat_custom_font);
            if (fontFamily != null) {
                // applyFont picks its variant from getTypeface(), so the style the superclass
                // constructor already applied from the layout decides between regular, bold and
                // italic files.
                applyFont(context, fontFamily);
            }
            // This must be read before init() below, because init checks it to decide whether to
            // add the layout listener.
            adjustMaxLines = myArr.getBoolean(R.styleable.TextViewCompat_fitLinesToHeight, false);
            myArr.recycle();
        }
        // ORing keeps whatever paint flags the superclass set and adds subpixel positioning and
        // anti-aliasing.
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        init();
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        // The superclass call runs first, so the appearance's text style is already on the current
        // typeface when applyFont reads it.
        super.setTextAppearance(context, resid);
        TypedArray myArr = context.obtainStyledAttributes(resid, new int[]{R.attr.custom_font});
        // hasValue(0) skips appearances that name no custom font, which leaves the typeface the
        // superclass just applied in place.
        if (myArr != null && myArr.hasValue(0)) {
            String fontFamily = myArr.getString(0);
            if (fontFamily != null) {
                applyFont(context, fontFamily);
            }
        }
        // Recycled outside the font check, so the array is released even when no font was given.
        if (myArr != null) {
            myArr.recycle();
        }
    }

    private void init() {
        // Without the flag, no listener is registered and the maximum line count stays as the
        // layout attributes set it.
        if (adjustMaxLines) {
            AndroidUtils.addLayoutChangeListener(this, new LayoutChangeDetector.NewLayoutListener() {

                @Override
                public void newLayout(int left, int top, int right, int bottom) {
                    // getMaxLines exists only from API 16, which the version check guarantees; the
                    // zero checks keep the division below from running before the view has a size
                    // or a line height.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && getHeight() > 0 && getLineHeight() > 0) {
                        int height = getHeight() - getPaddingTop() - getPaddingBottom();
                        int lineHeight = getLineHeight();

                        // Integer division rounds down: a height of 200 with 10 padding top and
                        // bottom and a line height of 45 gives 180 / 45 = 4 lines.
                        int maxLines = height / lineHeight;
                        // Skipping an unchanged value avoids calling setMaxLines, and the layout
                        // request it brings, on every layout pass.
                        if (maxLines != getMaxLines()) {
                            setMaxLines(maxLines);
                        }
                    }
                }
            });
        }
    }

    /**
     * Allows us to check if we need to load custom fonts for devices after certain points.
     * For example, the sans-serif-light font isn't supported until Android JB.
     *
     * @param ff the font family (i.e., sans-serif-light)
     * @return whether or not we should use the system font
     */
    private boolean isFontSystemSupported(String ff) {
        // Any family not listed here returns false and goes down the asset path in applyFont,
        // whatever the API level.
        return
                (ff.equals("sans-serif-light") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ||
                (ff.equals("sans-serif-condensed") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ||
                (ff.equals("sans-serif-thin") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ||
                (ff.equals("sans-serif-medium") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    private String getCacheKey(String ff, int style) {
        // Typeface styles are ints (NORMAL 0, BOLD 1, ITALIC 2, BOLD_ITALIC 3), so sans-serif-thin
        // in italic gets the key sans-serif-thin_2.
        return ff + "_" + style;
    }

    private void applyFont(Context context, String ff) {
        // The variant follows the style already on the view, and falls back to NORMAL when no
        // typeface is set.
        int style = Typeface.NORMAL;
        if (getTypeface() != null) {
            style = getTypeface().getStyle();
        }
        boolean isSystemSupported = isFontSystemSupported(ff);
        // In the layout editor, asset loading is bypassed and the family name goes straight to
        // Typeface.create.
        if (isSystemSupported || isInEditMode()) {
            Typeface tf = Typeface.create(ff, style);
            setTypeface(tf);
        } else {
            // At most one branch below assigns tf; it stays null when the name matches no branch.
            Typeface tf = null;
            String cacheKey = getCacheKey(ff, style);
            // A hit reuses the Typeface built for an earlier view with the same family and style
            // instead of reading the asset again.
            Typeface cachedFont = fontCache.get(cacheKey);
            if (cachedFont != null) {
                setTypeface(cachedFont);
            } else {
                // Each branch maps a family and style to one asset file. A style the branch does
                // not handle throws UnsupportedOperationException, which the catch below logs; the
                // view keeps its current typeface and nothing is cached.
                try {
                    if (ff.equals("proximanova")) {
                        // This family has a file for each of the four styles, so only a style
                        // value outside those four reaches the throw.
                        if (style == Typeface.NORMAL) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-Regular.otf");
                        } else if (style == Typeface.ITALIC) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-RegularItalic.otf");
                        } else if (style == Typeface.BOLD) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-Bold.otf");
                        } else if (style == Typeface.BOLD_ITALIC) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-BoldIt.otf");
                        } else {
                            throw new UnsupportedOperationException("Unknown ProximaNova variant");
                        }
                    } else if (ff.equals("proximanova-light")) {
                        if (style == Typeface.NORMAL) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-Light.otf");
                        } else if (style == Typeface.ITALIC) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-LightItalic.otf");
                        } else {
                            // The light, semibold and condensed-light families here have only
                            // upright and italic files, so BOLD or BOLD_ITALIC ends in the
                            // exception path.
                            throw new UnsupportedOperationException("Proxima Nova Light has no bold variant");
                        }
                    } else if (ff.equals("proximanova-condensed")) {
                        if (style == Typeface.NORMAL) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNovaCond-Regular.otf");
                        } else if (style == Typeface.ITALIC) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNovaCond-RegularIt.otf");
                        } else if (style == Typeface.BOLD) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNovaCond-Semibold.otf");
                        } else if (style == Typeface.BOLD_ITALIC) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNovaCond-SemiboldIt.otf");
                        } else {
                            throw new UnsupportedOperationException("Unknown ProximaNova Condensedvariant");
                        }
                    } else if (ff.equals("proximanova-condensed-light")) {
                        if (style == Typeface.NORMAL) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNovaCond-Light.otf");
                        } else if (style == Typeface.ITALIC) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNovaCond-LightIt.otf");
                        } else {
                            throw new UnsupportedOperationException("Proxima Nova Condensed Light has no bold variant");
                        }
                    } else if (ff.equals("proximanova-semibold")) {
                        if (style == Typeface.NORMAL) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-Semibold.otf");
                        } else if (style == Typeface.ITALIC) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-SemiboldIt.otf");
                        } else {
                            throw new UnsupportedOperationException("Proxima Nova Semibold  has no bold variant");
                        }
                    } else if (ff.equals("proximanova-extrabold")) {
                        // Loads the same file for every style, and caches it under the key of
                        // whichever style was requested.
                        tf = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-Extrabold.otf");
                    } else if (ff.equals("sans-serif-light")) {
                        // Reached for this family only below JELLY_BEAN, because
                        // isFontSystemSupported sends newer devices to Typeface.create. The same
                        // holds for sans-serif-thin below JELLY_BEAN_MR2, sans-serif-condensed
                        // below JELLY_BEAN and sans-serif-medium below LOLLIPOP.
                        if (style == Typeface.NORMAL) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.otf");
                        } else if (style == Typeface.ITALIC) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-LightItalic.otf");
                        } else {
                            throw new UnsupportedOperationException("Light has no bold variant");
                        }
                    } else if (ff.equals("montserrat")) {
                        if (style == Typeface.NORMAL) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Regular.ttf");
                        } else if (style == Typeface.BOLD) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Bold.ttf");
                        } else {
                            throw new UnsupportedOperationException("Unknown Montserrat variant");
                        }
                    } else if (ff.equals("helvectivaneue")) {
                        if (style == Typeface.NORMAL) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue.ttf");
                        } else if (style == Typeface.BOLD) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue-Bold.ttf");
                        } else {
                            throw new UnsupportedOperationException("Unknown Helvetica variant");
                        }
                    } else if (ff.equals("lato")) {
                        if (style == Typeface.NORMAL) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
                        } else {
                            throw new UnsupportedOperationException("Unknown Lato variant");
                        }
                    } else if (ff.equals("lato-light")) {
                        if (style == Typeface.NORMAL) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Light.ttf");
                        } else {
                            throw new UnsupportedOperationException("Unknown Lato variant");
                        }
                    } else if (ff.equals("sans-serif-thin")) {
                        if (style == Typeface.NORMAL) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");
                        } else if (style == Typeface.ITALIC) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-ThinItalic.ttf");
                        } else {
                            throw new UnsupportedOperationException("Thin has no bold variant");
                        }
                    } else if (ff.equals("sans-serif-condensed")) {
                        // All four standard styles have a file in this branch, so it has no
                        // throwing else.
                        if (style == Typeface.NORMAL) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
                        } else if (style == Typeface.ITALIC) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Italic.ttf");
                        } else if (style == Typeface.BOLD) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Bold.ttf");
                        } else if (style == Typeface.BOLD_ITALIC) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-BoldItalic.ttf");
                        }
                    } else if (ff.equals("sans-serif-condensed-light")) {
                        // sans-serif-condensed-light is absent from isFontSystemSupported, so it
                        // is loaded from assets on every API level.
                        if (style == Typeface.NORMAL) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Light.ttf");
                        } else if (style == Typeface.ITALIC) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-LightItalic.ttf");
                        } else {
                            throw new UnsupportedOperationException("CondensedLight has no bold variant");
                        }
                    } else if (ff.equals("sans-serif-medium")) {
                        Util.log("Loading roboto medium font.");
                        if (style == Typeface.NORMAL) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
                        } else if (style == Typeface.ITALIC) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-MediumItalic.ttf");
                        } else {
                            throw new UnsupportedOperationException("Medium has no bold variant");
                        }
                    } else if (ff.equals("playfair-display-black")) {
                        Util.log("Loading PlayfairDisplay black font.");
                        // From here to the end of the chain, each family has a single file and
                        // accepts only NORMAL; any other style throws.
                        if (style == Typeface.NORMAL) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/PlayfairDisplay-Black.otf");
                        } else {
                            throw new UnsupportedOperationException("PlayfairDisplay has no black variant");
                        }
                    } else if (ff.equals("playfair-display-regular")) {
                        Util.log("Loading PlayfairDisplay regular font.");
                        if (style == Typeface.NORMAL) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/PlayfairDisplay-Regular.otf");
                        } else {
                            throw new UnsupportedOperationException("PlayfairDisplay has no regular variant");
                        }
                    } else if (ff.equals("playfair-display-bold")) {
                        Util.log("Loading PlayfairDisplay bold font.");
                        if (style == Typeface.NORMAL) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/PlayfairDisplay-Bold.otf");
                        } else {
                            throw new UnsupportedOperationException("PlayfairDisplay has no bold variant");
                        }
                    } else if (ff.equals("signika-light")) {
                        Util.log("Loading Signika-Light font.");
                        if (style == Typeface.NORMAL) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/Signika-Light.otf");
                        } else {
                            throw new UnsupportedOperationException("Signika has no light variant");
                        }
                    } else if (ff.equals("roboto-light")) {
                        Util.log("Loading Roboto-Light font.");
                        if (style == Typeface.NORMAL) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
                        } else {
                            throw new UnsupportedOperationException("Roboto has no light variant");
                        }
                    } else if (ff.equals("roboto-regular")) {
                        Util.log("Loading Roboto-Regular font.");
                        if (style == Typeface.NORMAL) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                        } else {
                            throw new UnsupportedOperationException("Roboto has no regular variant");
                        }
                    } else if (ff.equals("roboto-condensed-regular")) {
                        Util.log("Loading RobotoCondensed-Regular font.");
                        if (style == Typeface.NORMAL) {
                            tf = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
                        } else {
                            throw new UnsupportedOperationException("RobotoCondensed has no regular variant");
                        }
                    }
                    // When no branch matched, nothing is set or cached, so an unknown name is
                    // looked up again on every call.
                    if (tf != null) {
                        setTypeface(tf);
                        // Cached only after a successful load, so a failed or unmatched attempt is
                        // retried the next time.
                        fontCache.put(cacheKey, tf);
                    }
                } catch (Exception e) {
                    // Catches the deliberate UnsupportedOperationException as well as runtime
                    // errors from createFromAsset, such as a missing asset file, so font failures
                    // do not propagate out of the constructor or setTextAppearance.
                    Util.error("Error when setting custom typeface.", e);
                }
            }
        }
    }

}
