/*
 * The enabled themes are loaded once in onCreate into themes, and that array drives everything
 * else: page i of the pager is themes[i], the arrows hide at its ends, and the button picks the
 * theme at the current index. The whole view tree is built in code in onCreateView. The start page
 * comes from saved state or, on first creation, from the theme in use. A pick calls the listener's
 * onThemeSet and then onThemeCarouselPickerDismiss, and onDestroyView drops the view references.
 */
package com.larvalabs.flow.carousel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.larvalabs.AndroidUtils;
import com.larvalabs.flow.AppSettings;
import com.larvalabs.flow.R;
import com.larvalabs.flow.theme.ThemeDefinition;
import com.larvalabs.flow.theme.ThemeUtils;
import com.larvalabs.flow.view.HorizontalArrowView;

/**
 * Swipeable previews of the enabled themes (default wallpaper and name of each), with arrows to
 * step through them and a button that picks the one shown. The host activity must implement
 * ThemeCarouselPickerFragmentListener. In onboarding mode the page gets the welcome background.
 */
public class ThemeCarouselPickerFragment extends Fragment {
    /**
     * Read in onCreate; when the fragment has no arguments the mode stays false.
     */
    private static final String ARG_ONBOARDING_MODE = "onboarding_mode";
    /**
     * Written only while a pager exists, and read back only when onCreateView gets saved state.
     */
    private static final String STATE_CURRENT_ITEM = "current_item";

    /**
     * Pick then dismiss: onThemeSet is called with the chosen theme first, then
     * onThemeCarouselPickerDismiss.
     */
    public interface ThemeCarouselPickerFragmentListener {
        /**
         * Called from the button's click with the theme on the current page.
         */
        void onThemeSet(ThemeUtils.Theme theme);

        void onThemeCarouselPickerDismiss();
    }

    /**
     * Chooses the welcome drawable over a plain black background.
     */
    private boolean isOnboardingMode;
    /**
     * Set in onAttach and cleared in onDetach, so each click handler checks it for null first.
     */
    private ThemeCarouselPickerFragmentListener mListener;
    /**
     * Indexed exactly like the pager's pages; getCount, updateArrows, indexOfTheme and the button
     * all rely on that.
     */
    private ThemeUtils.Theme[] themes;
    /**
     * These three view references are null between onDestroyView and the next onCreateView.
     */
    private ViewPager mPager;
    private View mLeftArrow, mRightArrow;

    public ThemeCarouselPickerFragment() {
        // Required empty public constructor
    }

    /**
     * The mode goes into the arguments Bundle, which the framework keeps when it re-creates the
     * fragment with the empty constructor.
     */
    public static ThemeCarouselPickerFragment newInstance(boolean onboardingMode) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_ONBOARDING_MODE, onboardingMode);
        ThemeCarouselPickerFragment fragment = new ThemeCarouselPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isOnboardingMode = getArguments().getBoolean(ARG_ONBOARDING_MODE);
        }
        // onCreate runs before onCreateView, so the adapter and arrows always find themes loaded.
        themes = ThemeUtils.Theme.getEnabledThemes();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throwing here makes a host without the interface fail as soon as it attaches, not at the
        // first click.
        if (activity instanceof ThemeCarouselPickerFragmentListener) {
            mListener = (ThemeCarouselPickerFragmentListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement ThemeCarouselPickerFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        // Converted and rounded by dp; for example 16dp at density 1.5 gives 24 px.
        int margin = dp(16);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        if (isOnboardingMode) {
            root.setBackgroundResource(R.drawable.fragment_welcome_bg);
        } else {
            root.setBackgroundColor(Color.BLACK);
        }

        TextView title = new TextView(context);
        title.setText("Choose a theme");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setGravity(Gravity.CENTER);
        title.setPadding(margin, margin * 2, margin, margin);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout carousel = new FrameLayout(context);
        mPager = new ViewPager(context);
        mPager.setAdapter(new ThemePagerAdapter());
        // Adds a gap between neighbouring pages while swiping.
        mPager.setPageMargin(margin);
        carousel.addView(mPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int arrowWidth = getResources().getDimensionPixelSize(R.dimen.theme_chooser_width);
        int arrowHeight = getResources().getDimensionPixelSize(R.dimen.theme_chooser_height);
        mLeftArrow = new HorizontalArrowView(context);
        FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(arrowWidth, arrowHeight, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        leftParams.leftMargin = margin;
        carousel.addView(mLeftArrow, leftParams);
        // The code-built arrow always points left; mirrored, it points right.
        mRightArrow = new HorizontalArrowView(context);
        // A horizontal scale of -1 mirrors the view about its centre without moving it.
        mRightArrow.setScaleX(-1f);
        FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(arrowWidth, arrowHeight, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        rightParams.rightMargin = margin;
        carousel.addView(mRightArrow, rightParams);
        // The arrows are hidden at the ends, so each can only be tapped while a neighbouring page
        // exists; the second argument animates the move.
        mLeftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
            }
        });
        mRightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
            }
        });
        // Keeps the arrows in step with swipes and arrow taps; the start page is handled by the
        // direct call to updateArrows further down.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateArrows(position);
            }
        });
        // Height 0 with weight 1 lets the carousel take all the height left after the title and
        // the button.
        LinearLayout.LayoutParams carouselParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        root.addView(carousel, carouselParams);

        Button chooseButton = new Button(context);
        chooseButton.setText("Use this theme");
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After detach the listener is null and the click does nothing; otherwise the pick
                // is reported before the dismiss.
                if (mListener != null) {
                    mListener.onThemeSet(themes[mPager.getCurrentItem()]);
                    mListener.onThemeCarouselPickerDismiss();
                }
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        buttonParams.setMargins(margin, margin, margin, margin * 2);
        root.addView(chooseButton, buttonParams);

        // Start on the saved page, else on the theme in use.
        int startItem;
        // After re-creation, such as a rotation, the page the user was on is restored.
        if (savedInstanceState != null) {
            startItem = savedInstanceState.getInt(STATE_CURRENT_ITEM, 0);
        } else {
            // indexOfTheme falls back to page 0 when the theme in use is not among the enabled
            // ones.
            startItem = indexOfTheme(new AppSettings(context).getCurrentTheme());
        }
        // false jumps straight to the page without the scroll animation.
        mPager.setCurrentItem(startItem, false);
        updateArrows(startItem);
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When the view has already been destroyed nothing is saved, and the next onCreateView
        // starts from the theme in use.
        if (mPager != null) {
            outState.putInt(STATE_CURRENT_ITEM, mPager.getCurrentItem());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment can outlive its view, so it lets go of the views here.
        mPager = null;
        mLeftArrow = null;
        mRightArrow = null;
    }

    /**
     * Compares by reference; returns 0 when no entry matches.
     */
    private int indexOfTheme(ThemeUtils.Theme theme) {
        for (int i = 0; i < themes.length; i++) {
            if (themes[i] == theme) {
                return i;
            }
        }
        return 0;
    }

    /**
     * INVISIBLE keeps each arrow's space in the layout; with three themes, position 0 hides the
     * left arrow and position 2 hides the right one.
     */
    private void updateArrows(int position) {
        mLeftArrow.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
        mRightArrow.setVisibility(position < themes.length - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Scales the dip value by the activity's display density and rounds to whole pixels.
     */
    private int dp(float dips) {
        return Math.round(AndroidUtils.dipToPixels(getActivity(), dips));
    }

    /**
     * The theme's default wallpaper, subsampled so its width is no more than twice the screen
     * width (a preview needs no more).
     */
    private Bitmap decodePreview(int drawableId) {
        // First decodes only the bounds, which fills outWidth without allocating pixels; the loop
        // then doubles the sample size while halving once more would still leave the width at or
        // above the screen width. With a 1080 px screen and a 4000 px image: 4000/2 = 2000 ≥ 1080
        // gives 2, 4000/4 = 1000 < 1080 stops, so the decoded width is 2000. A 1000 px image keeps
        // sample size 1.
        int targetWidth = getResources().getDisplayMetrics().widthPixels;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), drawableId, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= targetWidth) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeResource(getResources(), drawableId, options);
    }

    /**
     * One page per enabled theme: its wallpaper over its feed background colour, with its name.
     */
    private class ThemePagerAdapter extends PagerAdapter {

        /**
         * One page per entry of themes.
         */
        @Override
        public int getCount() {
            return themes.length;
        }

        /**
         * instantiateItem returns the page view itself as its key, so identity is enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context context = container.getContext();
            ThemeDefinition definition = themes[position].getThemeDefinition();
            // Insets the preview and name from both page edges by 48dp.
            int sideMargin = dp(48);

            FrameLayout page = new FrameLayout(context);
            page.setPadding(sideMargin, 0, sideMargin, 0);

            ImageView preview = new ImageView(context);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The colour shows behind the wallpaper, and is all that shows when there is no
            // wallpaper.
            if (definition.hasFeedBackgroundColor()) {
                preview.setBackgroundColor(definition.getFeedBackgroudColorInt());
            }
            int wallpaperId = definition.getDefaultWallpaperBackgroundDrawableId();
            // 0 means the theme has no default wallpaper resource, so no bitmap is decoded.
            if (wallpaperId != 0) {
                // Decoded afresh each time the pager creates this page.
                preview.setImageBitmap(decodePreview(wallpaperId));
            }
            page.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            TextView name = new TextView(context);
            name.setText(definition.getName());
            name.setTextColor(Color.WHITE);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            name.setGravity(Gravity.CENTER);
            // 0x99 alpha over black darkens the wallpaper behind the name so the white text stands
            // out.
            name.setBackgroundColor(0x99000000);
            int padding = dp(12);
            name.setPadding(padding, padding, padding, padding);
            page.addView(name, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

            // The page must be added to the container and returned as the key that
            // isViewFromObject matches.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the page view returned by instantiateItem for this position.
            container.removeView((View) object);
        }
    }
}
