/*
 * Shows a five-slide onboarding walkthrough on the AppIntro2 pager and then leaves it when the
 * user skips or finishes. Each slide takes its title, description and image from app resources,
 * and all five share one colour scheme for the background, title and description. Skipping opens
 * the login screen and then closes this one. Finishing only closes this screen, so the activity
 * beneath it in the back stack is shown next.
 */
package ec.unomas.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;

public class IntroActivity extends AppIntro2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window title is the app name; each slide's own text comes from separate string
        // resources below.
        setTitle(getResources().getString(R.string.app_name));

        // Slides are shown in the order they are added, so moving these blocks reorders the
        // walkthrough. Each block fills a SliderPage and wraps it in an AppIntroFragment before
        // adding it.
        SliderPage sliderPage1 = new SliderPage();
        sliderPage1.setTitle(getResources().getString(R.string.welcome));
        sliderPage1.setDescription(getResources().getString(R.string.intro1));
        sliderPage1.setImageDrawable(R.mipmap.intro1);
        // These three colours are the same for every slide; changing the scheme means editing all
        // five blocks.
        sliderPage1.setBgColor(getResources().getColor(R.color.colorIntro));
        sliderPage1.setTitleColor(getResources().getColor(R.color.colorPrimaryDark));
        sliderPage1.setDescColor(getResources().getColor(R.color.colorAccent));
        addSlide(AppIntroFragment.newInstance(sliderPage1));

        SliderPage sliderPage2 = new SliderPage();
        sliderPage2.setTitle(getResources().getString(R.string.taxi));
        sliderPage2.setDescription(getResources().getString(R.string.intro3));
        sliderPage2.setImageDrawable(R.mipmap.intro2);
        sliderPage2.setBgColor(getResources().getColor(R.color.colorIntro));
        sliderPage2.setTitleColor(getResources().getColor(R.color.colorPrimaryDark));
        sliderPage2.setDescColor(getResources().getColor(R.color.colorAccent));
        addSlide(AppIntroFragment.newInstance(sliderPage2));

        SliderPage sliderPage3 = new SliderPage();
        sliderPage3.setTitle(getResources().getString(R.string.servicio_domicilio));
        sliderPage3.setDescription(getResources().getString(R.string.intro6));
        sliderPage3.setImageDrawable(R.mipmap.intro3);
        sliderPage3.setBgColor(getResources().getColor(R.color.colorIntro));
        sliderPage3.setTitleColor(getResources().getColor(R.color.colorPrimaryDark));
        sliderPage3.setDescColor(getResources().getColor(R.color.colorAccent));
        addSlide(AppIntroFragment.newInstance(sliderPage3));

        SliderPage sliderPage4 = new SliderPage();
        sliderPage4.setTitle(getResources().getString(R.string.anuncios));
        sliderPage4.setDescription(getResources().getString(R.string.intro7));
        sliderPage4.setImageDrawable(R.mipmap.intro4);
        sliderPage4.setBgColor(getResources().getColor(R.color.colorIntro));
        sliderPage4.setTitleColor(getResources().getColor(R.color.colorPrimaryDark));
        sliderPage4.setDescColor(getResources().getColor(R.color.colorAccent));
        addSlide(AppIntroFragment.newInstance(sliderPage4));

        SliderPage sliderPage5 = new SliderPage();
        sliderPage5.setTitle(getResources().getString(R.string.nav_wallet));
        sliderPage5.setDescription(getResources().getString(R.string.intro9));
        sliderPage5.setImageDrawable(R.mipmap.intro5);
        sliderPage5.setBgColor(getResources().getColor(R.color.colorIntro));
        sliderPage5.setTitleColor(getResources().getColor(R.color.colorPrimaryDark));
        sliderPage5.setDescColor(getResources().getColor(R.color.colorAccent));
        addSlide(AppIntroFragment.newInstance(sliderPage5));

        // Shows the skip button and the next/done progress button, and turns off vibration when
        // the slide changes.
        showSkipButton(true);
        setProgressButtonEnabled(true);
        setVibrate(false);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);

        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finish();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }
}
