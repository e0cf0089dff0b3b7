/*
 * Stand-in for the image slider library, written for this project: asks SliderLayout to fade in
 * the description of each slide as it is shown.
 */
package in.myinnos.imagesliderwithswipeslibrary.Animations;

import android.view.View;

public class DescriptionAnimation {

    public void onNextItemAppear(View description) {
        description.setAlpha(0f);
        description.animate().alpha(1f).setDuration(400).start();
    }
}
