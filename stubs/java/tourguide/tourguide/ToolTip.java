// Stand-in for the unavailable TourGuide library (tourguide.tourguide), written from the app's calls.
package tourguide.tourguide;

import android.view.Gravity;
import android.view.animation.Animation;

/** Title and description shown beside the highlighted view: above it for Gravity.TOP, otherwise below. */
public class ToolTip {

    String title;
    String description;
    int gravity = Gravity.CENTER;
    Animation enterAnimation;

    public ToolTip setTitle(String title) {
        this.title = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        this.description = description;
        return this;
    }

    public ToolTip setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ToolTip setEnterAnimation(Animation enterAnimation) {
        this.enterAnimation = enterAnimation;
        return this;
    }
}
