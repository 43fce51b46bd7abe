/*
 * Draws the letters a to z in one row as a touch strip and tracks which letters the user has
 * picked. A touch release becomes a fraction of the content width, stored in lastTouchFrac.
 * getTouchedCharRange maps that fraction to the touched letter and its neighbours, and
 * addSelectedChars merges them into selectedChars, counts the touch and triggers a redraw. onDraw
 * highlights every letter in that set. After MAX_CHAR_SETS accepted releases, further touches are
 * ignored until clearSelectedChars resets both the count and the set.
 */
package com.larvalabs.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.larvalabs.AndroidUtils;
import com.larvalabs.flow.R;
import com.larvalabs.flow.Util;

import java.util.HashSet;

public class SearchButton extends View {

    /**
     * Number of releases onTouchEvent accepts before it stops adding letters; at up to three
     * letters per touch, touch alone can highlight at most nine letters.
     */
    public static final int MAX_CHAR_SETS = 3;
    private int numberTouchesRegistered = 0;
    /**
     * -1 means no touch has been recorded yet, and getTouchedCharRange returns null while it holds
     * this value.
     */
    private float lastTouchFrac = -1;
    /**
     * Filled with the 26 letters in init, but onDraw loops over a to z on its own, so the two must
     * keep the same letters in the same order.
     */
    private String chars = "";
    /**
     * A set, so a letter covered by two overlapping touches is stored only once.
     */
    private HashSet<String> selectedChars = new HashSet<String>();
    TextPaint textPaint = new TextPaint();
    Paint highlightPaint = new Paint();

    public SearchButton(Context context) {
        super(context);
        init();
    }

    public SearchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        for (char i = 'a'; i <= 'z'; i++) {
            chars = chars + (i);
        }

        textPaint.setTextSize(AndroidUtils.dipToPixels(getContext(), 18));
        textPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        highlightPaint.setColor(getResources().getColor(R.color.flow_highlighted_text_bg));
    }

    public float getLastTouchFrac() {
        return lastTouchFrac;
    }

    /**
     * The counter rises once per call, not once per letter: touching n and then o adds m,n,o and
     * then n,o,p, which leaves four letters in the set and a count of 2.
     */
    public void addSelectedChars(String[] chars) {
        for (int i = 0; i < chars.length; i++) {
            String aChar = chars[i];
            selectedChars.add(aChar);
        }
        numberTouchesRegistered++;
        invalidate();
    }

    public void clearSelectedChars() {
        numberTouchesRegistered = 0;
        selectedChars.clear();
        invalidate();
    }

    public String[] getTouchedCharRange() {
        if (lastTouchFrac == -1) {
            return null;
        } else {
            // clamp index to allow touch of first or last char
            int charIndex = (int) (chars.length() * lastTouchFrac);
            // Clamping lets a fraction below 0 or at or above 1 still hit a letter: 1.2 gives 31,
            // clamped to 25 (z), so y and z are returned; 0.5 gives 13 (n), so m, n and o are
            // returned.
            charIndex = Math.max(0, Math.min(charIndex, chars.length() - 1));
            Util.log("Touched char index: " + charIndex);
            if (charIndex > 0 && charIndex < chars.length() - 1) {
                return new String[] {"" + chars.charAt(charIndex - 1), "" + chars.charAt(charIndex), "" + chars.charAt(charIndex + 1)};
            } else if (charIndex == 0) {
                return new String[] {"" + chars.charAt(charIndex), "" + chars.charAt(charIndex + 1)};
            } else {
                return new String[] {"" + chars.charAt(charIndex - 1), "" + chars.charAt(charIndex)};
            }
        }
    }

    public int getNumberTouchesRegistered() {
        return numberTouchesRegistered;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Once the limit is reached, a release neither moves lastTouchFrac nor adds letters.
            if (numberTouchesRegistered < MAX_CHAR_SETS) {
                float xpos = event.getX();
                // The raw x is divided by the width minus the horizontal padding; with a width of
                // 520 and no padding, a release at 260 gives 0.5.
                float frac = xpos / (getWidth() - getPaddingLeft() - getPaddingRight());
                Util.log("Touch up: " + xpos + ", " + frac);
                lastTouchFrac = frac;
                String[] touchedCharRange = getTouchedCharRange();
                addSelectedChars(touchedCharRange);
                for (int i = 0; i < touchedCharRange.length; i++) {
                    String s = touchedCharRange[i];
                    Util.log(s);
                }
                Util.log("---");
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float wWidth = textPaint.measureText("w");
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        int totalChars = chars.length();
        float totalCharWidth = wWidth * totalChars;
        // Each letter gets a slot as wide as a w, and the leftover width is spread over the 25
        // gaps between the 26 slots, so with zero left padding the last slot ends exactly at the
        // view width.
        float extraWidthPerChar = (getWidth() - totalCharWidth) / (totalChars - 1);
        // The baseline sits at half the height plus the font descent.
        float y = getHeight() / 2 + fontMetrics.descent;
        int x = getPaddingLeft();
        for (char i = 'a'; i <= 'z'; i++) {
            float charWidth = textPaint.measureText("" + i);
            // This offset centres a glyph narrower than a w inside its slot.
            int drawX = (int) ((wWidth - charWidth) / 2f);
            if (selectedChars.contains("" + i)) {
                // The highlight covers the full slot width and the middle half of the view height.
                canvas.drawRect(x, getHeight() / 4, x + wWidth, getHeight() * 3 / 4, highlightPaint);
            }
            canvas.drawText("" + i, x + drawX, y, textPaint);
            x += wWidth + extraWidthPerChar;
        }
    }
}
