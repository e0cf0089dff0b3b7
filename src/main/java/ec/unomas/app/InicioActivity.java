/*
 * Runs a three-slide intro built on AppIntro2, titling each slide as it appears and handing over
 * to MainActivity when the user leaves it.
 */
package ec.unomas.app;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;

import ec.unomas.app.friends.SuggestionsFragment;
import ec.unomas.app.inicio.FollowBusinessesFragment;
import ec.unomas.app.inicio.ProfilePictureFragment;

public class InicioActivity extends AppIntro2 {

    /**
     * Kept as fields because onSlideChanged picks the title by comparing the new slide to each one
     * by identity.
     */
    private Fragment suggestionsFragment, followBusinessesFragment, profilePictureFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All four permissions go to the library in one askForPermissions call.
        askForPermissions(new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        suggestionsFragment = new SuggestionsFragment();
        addSlide(suggestionsFragment);
        followBusinessesFragment = new FollowBusinessesFragment();
        addSlide(followBusinessesFragment);
        profilePictureFragment = new ProfilePictureFragment();
        addSlide(profilePictureFragment);
        // Skip is hidden and the progress button stays on, so the user moves on with next and
        // done.
        showSkipButton(false);
        setProgressButtonEnabled(true);
        setVibrate(false);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Both exits start MainActivity and finish this one, so Back does not return to the intro.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
        // A null or unrecognised fragment leaves the title unchanged.
        if (newFragment == suggestionsFragment) {
            setTitle(getResources().getString(R.string.people_you_may_know));
        } else if (newFragment == followBusinessesFragment) {
            setTitle(getResources().getString(R.string.follow_businesses));
        } else if (newFragment == profilePictureFragment) {
            setTitle(getResources().getString(R.string.profile_picture));
        }
    }
}
