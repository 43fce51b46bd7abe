// Stand-in for the unavailable TourGuide library (tourguide.tourguide), written from the app's calls.
package tourguide.tourguide;

import android.graphics.Color;

/** The dimmed layer TourGuide puts over the screen, leaving the highlighted view uncovered. */
public class Overlay {

    int backgroundColor = Color.parseColor("#99000000");
    boolean disableClick;

    /** True blocks touches outside the highlighted view; false lets them through to the screen below. */
    public Overlay disableClick(boolean disableClick) {
        this.disableClick = disableClick;
        return this;
    }

    public Overlay setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }
}
