/*
 * Shows a series of tutorial steps, each a blue box of wrapped text with an arrow pointing either
 * at a fixed point in this view's coordinates or at another view. Callers add steps with addStep
 * and position them with placeStep. configureStep computes the arrow shape, stem rectangle and box
 * geometry into shared fields that onDraw reads, and a null arrow is the signal that this work
 * must be redone. Configuration waits until the one-shot layout listener has set sized and
 * boxWidth. Each tap advances to the next step; after the last one, the view hides itself and
 * records in AppSettings that the tutorial was seen.
 */
package com.larvalabs.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.larvalabs.AndroidUtils;
import com.larvalabs.flow.AppSettings;

import java.util.ArrayList;

/**
 * Show tutorial arrows and bubbles to help a new user get going with the app.
 */
public class TutorialView extends View {

    /**
     * These dp constants are converted to pixels in init; only the converted fields are used for
     * geometry.
     */
    private static final float ARROW_BUFFER = 4.0f;
    private static final float ARROW_SIZE = 32.0f;
    private int arrowSize;
    private int arrowBuffer;
    private int arrowLength;
    private static final float MARGIN_SIZE = 20.0f;
    private static final float TEXT_SIZE = 24.0f;
    /**
     * Opaque blue for the box and arrow; COLOR_FOREGROUND is opaque white for the text.
     */
    private static final int COLOR_BACKGROUND = 0xff4080f0;
    private static final int COLOR_FOREGROUND = 0xffffffff;
    public static final String DEFAULT_BUTTON_TEXT = "Got it.";

    /**
     * Index into steps of the step being shown; it reaches steps.size() once the tutorial is
     * finished.
     */
    private int currentStep = 0;
    private ArrayList<Step> steps = new ArrayList<Step>();

    private float textSize;
    private float textHeight;
    private float marginSize;
    private Paint paint;
    private Rect workRect = new Rect();

    /**
     * Null means the current step still needs configureStep; otherwise it is one of the four
     * direction paths.
     */
    private Path arrow = null;
    private int arrowX;
    private int arrowY;
    private int boxX;
    private int boxY;
    private int stemLeft;
    private int stemRight;
    private int stemTop;
    private int stemBottom;
    private Path upArrow;
    private Path downArrow;
    private Path leftArrow;
    private Path rightArrow;
    private float boxWidth;
    private float boxHeight;
    /**
     * Width of the box used for left or right arrows, including its inner margins; vertical steps
     * use boxWidth instead.
     */
    private float sideBoxWidth;
    private ArrayList<String> lines;
    private boolean sized = false;

    public TutorialView(Context context) {
        super(context);
        init(context, null);
    }

    public TutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TutorialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }


    private void init(Context context, AttributeSet attrs) {
        this.paint = new Paint();
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        textSize = AndroidUtils.dipToPixels(context, TEXT_SIZE);
        arrowSize = (int) AndroidUtils.dipToPixels(context, ARROW_SIZE);
        marginSize = AndroidUtils.dipToPixels(context, MARGIN_SIZE);
        arrowBuffer = (int) AndroidUtils.dipToPixels(context, ARROW_BUFFER);
        // Length of the arrowhead plus its stem, which together span the gap between the target
        // and the box.
        arrowLength = arrowSize * 3;
        paint.setTextSize(textSize);
        // ascent is negative, so this is the full line height from the top of the ascent to the
        // bottom of the descent.
        textHeight = -paint.ascent() + paint.descent();
        // Each path has its tip at the origin and is translated to arrowX, arrowY when drawn;
        // downArrow's base sits above the tip, so the arrow points down.
        downArrow = new Path();
        downArrow.moveTo(0,0);
        downArrow.lineTo(-arrowSize / 2,-arrowSize);
        downArrow.lineTo(+arrowSize / 2,-arrowSize);
        downArrow.close();
        upArrow = new Path();
        upArrow.moveTo(0,0);
        upArrow.lineTo(-arrowSize / 2,arrowSize);
        upArrow.lineTo(+arrowSize / 2,arrowSize);
        upArrow.close();
        leftArrow = new Path();
        leftArrow.moveTo(0,0);
        leftArrow.lineTo(+arrowSize,-arrowSize / 2);
        leftArrow.lineTo(+arrowSize,+arrowSize / 2);
        leftArrow.close();
        rightArrow = new Path();
        rightArrow.moveTo(0,0);
        rightArrow.lineTo(-arrowSize,-arrowSize / 2);
        rightArrow.lineTo(-arrowSize,+arrowSize / 2);
        rightArrow.close();
        ViewTreeObserver vto = this.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Vertical steps span the full width minus a margin on each side, matching the box
                // that onDraw draws from marginSize to getWidth() - marginSize.
                boxWidth = getWidth() - 2.0f * marginSize;
                sized = true;
                // Configuration cannot happen before this point, because configureStep returns
                // early until sized is true.
                arrow = null; // Trigger reconfiguration.
            }
        });

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // advance returns false once no step is left, and only then does the tutorial
                // close.
                if (!advance()) {
                    TutorialView.this.setVisibility(GONE);
                    AppSettings appSettings = new AppSettings(context);
                    appSettings.setHasSeenTutorial(true);
                }
            }
        });
    }

    public void addStep(String text, String buttonText) {
        // A null button label is replaced with DEFAULT_BUTTON_TEXT.
        if (buttonText == null) {
            buttonText = DEFAULT_BUTTON_TEXT;
        }
        Step step = new Step(text, buttonText);
        steps.add(step);
    }

    /**
     * Only the step being shown is reconfigured at once; other steps are configured when advance
     * reaches them. An out-of-range index makes ArrayList.get throw.
     */
    public void placeStep(int stepIndex, int x, int y, boolean attemptHoriz) {
        Step step = steps.get(stepIndex);
        step.x = x;
        step.y = y;
        step.horizontal = attemptHoriz;
        if (currentStep == stepIndex) {
            configureStep();
        }
    }
    /**
     * A non-null view takes precedence over any x and y given earlier for the same step.
     */
    public void placeStep(int stepIndex, View view, boolean attemptHoriz) {
        Step step = steps.get(stepIndex);
        step.view = view;
        step.horizontal = attemptHoriz;
        if (currentStep == stepIndex) {
            configureStep();
        }
    }

    private void configureStep() {
        if (stepsAvailable() && sized) {
            Step step = steps.get(currentStep);
            if (step.horizontal) {
                boolean placedLeft = true;
                if (step.view == null) {
                    // The arrow goes on the side with more room; for example, in a 1080 px wide
                    // view with x 800, the right-pointing arrow tip lands at 800 - arrowBuffer and
                    // the stem ends arrowSize short of it.
                    if (step.x > this.getWidth() - step.x) {
                        arrow = rightArrow;
                        placedLeft = false;
                        arrowX = step.x - arrowBuffer;
                        stemRight = arrowX - arrowSize;
                        stemLeft = arrowX - arrowLength;
                    } else {
                        arrow = leftArrow;
                        placedLeft = true;
                        arrowX = step.x + arrowBuffer;
                        stemLeft = arrowX + arrowSize;
                        stemRight = arrowX + arrowLength;
                    }
                    arrowY = step.y;
                } else {
                    // Both visible rectangles are global, so subtracting this view's origin gives
                    // the target's bounds in this view's coordinates.
                    this.getGlobalVisibleRect(workRect);
                    int deltaX = workRect.left;
                    int deltaY = workRect.top;
                    step.view.getGlobalVisibleRect(workRect);
                    workRect.offset(-deltaX, -deltaY);
                    int roomLeft = workRect.left;
                    int roomRight = this.getWidth() - workRect.right;
                    if (roomLeft > roomRight) {
                        arrow = rightArrow;
                        placedLeft = false;
                        arrowX = workRect.left - arrowBuffer;
                        stemRight = arrowX - arrowSize;
                        stemLeft = arrowX - arrowLength;

                    } else {
                        arrow = leftArrow;
                        placedLeft = true;
                        arrowX = workRect.right + arrowBuffer;
                        stemLeft = arrowX + arrowSize;
                        stemRight = arrowX + arrowLength;
                    }
                    arrowY = workRect.top + workRect.height() / 2;
                }
                // This local shadows the field, so horizontal steps leave the vertical box width
                // unchanged; the space beyond the stem, minus three margins, is the text width.
                // For example, with arrowX 788, arrowLength 288 and marginSize 60, the text gets
                // 320 px and sideBoxWidth is 440.
                float boxWidth = placedLeft ? this.getWidth() - arrowX - arrowLength : arrowX - arrowLength;
                boxWidth -= marginSize * 3.0f;
                sideBoxWidth = marginSize * 2.0f + boxWidth;
                this.lines = AndroidUtils.breakLine(step.text, boxWidth, paint);
                // One extra line height of padding above and below the text.
                boxHeight = textHeight * (lines.size() + 2);
                // Centres the box vertically on the arrow.
                boxY = (int) (arrowY - boxHeight / 2f);
            } else {
                boolean placedUp = false;
                if (step.view == null) {
                    // A down arrow is used when there is more room above the target, with the box
                    // above it, and an up arrow otherwise.
                    if (step.y > this.getHeight() - step.y) {
                        arrow = downArrow;
                        arrowY = step.y;
                        boxY = arrowY - arrowLength;
                        placedUp = false;
                    } else {
                        arrow = upArrow;
                        arrowY = step.y;
                        boxY = arrowY + arrowLength;
                        placedUp = true;
                    }
                    arrowX = step.x;

                } else {
                    this.getGlobalVisibleRect(workRect);
                    int deltaX = workRect.left;
                    int deltaY = workRect.top;
                    step.view.getGlobalVisibleRect(workRect);
                    workRect.offset(-deltaX, -deltaY);
                    int roomAbove = workRect.top;
                    int roomBelow = this.getHeight() - workRect.bottom;
                    if (roomAbove > roomBelow) {
                        arrow = downArrow;
                        arrowY = workRect.top;
                        boxY = arrowY - arrowLength;
                        placedUp = false;

                    } else {
                        arrow = upArrow;
                        arrowY = workRect.bottom;
                        boxY = arrowY + arrowLength;
                        placedUp = true;
                    }
                    arrowX = workRect.left + workRect.width() / 2;
                }
                this.lines = AndroidUtils.breakLine(step.text, boxWidth - marginSize * 2.0f, paint);
                boxHeight = textHeight * (lines.size() + 2);
                // Both ends of the stem are shifted by arrowBuffer: an up stem runs from the
                // arrowhead's base to arrowBuffer inside the box, and a down stem runs from
                // arrowBuffer above the box's bottom edge to the arrowhead's base. The tip itself
                // is moved arrowBuffer away from the target.
                if (placedUp) {
                    stemBottom = boxY + arrowBuffer;
                    stemTop = boxY - arrowLength + arrowSize + arrowBuffer;
                    arrowY += arrowBuffer;
                } else {
                    stemTop = boxY - arrowBuffer;
                    stemBottom = stemTop + arrowLength - arrowSize;
                    arrowY -= arrowBuffer;
                    // Until now boxY held the box's bottom edge for a downward arrow; subtracting
                    // the height turns it into the top edge that onDraw expects.
                    boxY -= boxHeight;
                }
            }
        }

    }

    /**
     * False for an empty list and after the last step has been passed.
     */
    private boolean stepsAvailable() {
        return steps.size() > currentStep;
    }


    public boolean advance() {
        currentStep++;
        boolean stepsRemaining = stepsAvailable();
        if (!stepsRemaining) {
            // Completed.
        } else {
            // Show next.
            arrow = null;
            invalidate();
        }
        return stepsRemaining;

    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (arrow == null && this.stepsAvailable()) {
            // Lazy evaluation -- size knowledge not always available in onLayout.
            configureStep();
        }
        if (arrow != null) {
            boolean shouldPlotHorizontal = steps.get(currentStep).horizontal;
            paint.setColor(COLOR_BACKGROUND);
            if (shouldPlotHorizontal) {
                // The stem is arrowSize / 3 thick, centred on the arrow's axis; integer division
                // truncates the half-thickness.
                c.drawRect(stemLeft, arrowY - arrowSize / 6, stemRight, arrowY + arrowSize / 6, paint);
                c.save();
                c.translate(arrowX, arrowY);
                c.drawPath(arrow, paint);
                c.restore();
            } else {
                c.drawRect(arrowX - arrowSize / 6, stemTop, arrowX + arrowSize / 6, stemBottom, paint);
                c.save();
                c.translate(arrowX, arrowY);
                c.drawPath(arrow, paint);
                c.restore();
            }
            if (lines != null && lines.size() > 0) {
                float left;
                float right;
                float top;
                float bottom;
                if (shouldPlotHorizontal) {
                        // A left-pointing arrow means the target is on the left, so the box is
                        // placed against the right margin; otherwise it is placed against the left
                        // margin.
                        if (arrow == leftArrow) {
                            left = getWidth() - sideBoxWidth - marginSize;
                            right = getWidth() - marginSize;
                        } else {
                            left = marginSize;
                            right = marginSize + sideBoxWidth;
                        }

                        top = boxY;
                        bottom = boxY + boxHeight;

                } else {
                    left = marginSize;
                    right = getWidth() - marginSize;
                    top = boxY;
                    bottom = boxY + boxHeight;
                }
                paint.setColor(COLOR_BACKGROUND);
                c.drawRect(left, top, right, bottom, paint);
                paint.setColor(COLOR_FOREGROUND);
                float x = left + marginSize;
                // Puts the first baseline 1.75 line heights below the box top; each following line
                // is one textHeight lower.
                float y = top + textHeight * 7.0f / 4.0f;
                for (int i = 0; i < lines.size(); i++) {
                    c.drawText(lines.get(i), x, y, paint);
                    y += textHeight;
                }
            }

        }
    }

    /**
     * One tutorial entry; view, when non-null, overrides x and y, and horizontal chooses a left or
     * right arrow over an up or down one.
     */
    private static class Step {
        private Step(String stepText, String buttonLabel) {
            this.text = stepText;
            this.buttonText = buttonLabel;
        }
        View view = null;
        int x;
        int y;
        boolean horizontal = false;
        String text;
        String buttonText;
    }



}
