// Stand-in for the unavailable TourGuide library (tourguide.tourguide), written from the app's calls.
package tourguide.tourguide;

import android.view.Gravity;

/** The dot TourGuide shows on the highlighted view; gravity places it within the view's bounds. */
public class Pointer {

    int gravity = Gravity.CENTER;

    public Pointer setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }
}
