/*
 * Provides an integer setting edited with a slider inside a dialog. The slider works in whole-step
 * positions from zero, and two helpers map between a position and a value (min + position × step).
 * onCreateDialogView builds the views, onBindDialogView loads the current value into them, and
 * onDialogClosed writes the chosen value back through setValue, which clamps, persists and
 * refreshes. The initial value comes from onSetInitialValue, either restored from storage or taken
 * from the default that onGetDefaultValue reads.
 */
package com.larvalabs.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.larvalabs.AndroidUtils;

/**
 * An int preference set with a slider in a dialog. Values run from min to max in whole steps;
 * OK stores the slider's value, Cancel keeps the old one.
 */
public class SeekBarPreference extends DialogPreference {

    /**
     * The bounds and step are fixed at construction and drive every conversion between a slider
     * position and a value.
     */
    private final int min;
    private final int max;
    private final int step;
    /**
     * Starts at min, so a restore with nothing persisted falls back to min.
     */
    private int value;

    /**
     * Both views exist only after onCreateDialogView has run, which is why onDialogClosed checks
     * seekBar for null.
     */
    private SeekBar seekBar;
    private TextView valueText;

    public SeekBarPreference(Context context, int min, int max, int step) {
        super(context, null);
        this.min = min;
        this.max = max;
        this.step = step;
        this.value = min;
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    public int getValue() {
        return value;
    }

    /**
     * Clamps to min..max, stores and, when it changed, refreshes the preference view.
     */
    public void setValue(int newValue) {
        // Clamps into min..max, so with 0..100 a call with 150 stores 100 and one with -5 stores
        // 0.
        newValue = Math.max(min, Math.min(max, newValue));
        boolean changed = newValue != value;
        value = newValue;
        // Persists on every call, but the view refresh is limited to real changes so repeated
        // equal values cause no redraw.
        persistInt(newValue);
        if (changed) {
            notifyChanged();
        }
    }

    private int progressToValue(int progress) {
        // With min 10 and step 5, position 3 gives 10 + 15 = 25.
        return min + progress * step;
    }

    private int valueToProgress(int v) {
        // Integer division rounds down, so with min 0 and step 5 a value of 37 maps to position 7,
        // which reads back as 35. A step of zero throws ArithmeticException here.
        return (v - min) / step;
    }

    @Override
    protected View onCreateDialogView() {
        Context context = getContext();
        int padding = Math.round(AndroidUtils.dipToPixels(context, 24));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        valueText = new TextView(context);
        valueText.setGravity(Gravity.CENTER_HORIZONTAL);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        layout.addView(valueText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        seekBar = new SeekBar(context);
        // The bar's top position is the step count of the whole range: 0..100 by 5 gives 20.
        seekBar.setMax(valueToProgress(max));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Shows the value, not the raw position, as the thumb moves.
                valueText.setText(String.valueOf(progressToValue(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        seekParams.topMargin = padding / 2;
        layout.addView(seekBar, seekParams);
        return layout;
    }

    /**
     * The title is set after construction, so the dialog takes it here.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // A dialog title set explicitly is kept; only a missing one falls back to the preference
        // title.
        if (getDialogTitle() == null) {
            builder.setTitle(getTitle());
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The text is also set directly because a bar already at that position reports no change,
        // and the label would stay empty.
        seekBar.setProgress(valueToProgress(value));
        valueText.setText(String.valueOf(value));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // A value the change listener rejects is dropped, leaving the stored value as it was.
        if (positiveResult && seekBar != null) {
            int newValue = progressToValue(seekBar.getProgress());
            if (callChangeListener(newValue)) {
                setValue(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An XML default that is missing or unreadable as an int becomes min.
        return a.getInt(index, min);
    }

    /**
     * A stored value wins; otherwise the default (an Integer) is taken and stored.
     */
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // The stored value is read without clamping, so a value outside min..max persisted
            // earlier is kept as is.
            value = getPersistedInt(value);
        } else {
            // Unlike the restore path, this goes through setValue, so the default is clamped and
            // persisted.
            setValue((Integer) defaultValue);
        }
    }
}
