package com.larvalabs.flow.view;

import android.content.Context;
import android.preference.SwitchPreference;

/**
 * The settings screen's on/off preference; stores a boolean under its key.
 */
public class CustomSwitchPreference extends SwitchPreference {

    public CustomSwitchPreference(Context context) {
        super(context);
    }
}
