/*
 * Holds a ThemeUtils.Theme in newTheme, assigned from the constructor argument.
 */
package com.larvalabs.flow.event;

import com.larvalabs.flow.theme.ThemeUtils;

public class ThemeChangedEvent {
    public ThemeUtils.Theme newTheme;

    public ThemeChangedEvent(ThemeUtils.Theme newTheme) {
        this.newTheme = newTheme;
    }
}
