/*
 * Stand-in for com.github.paolorotolo:appintro, written for this project: the served 4.1.0 is built
 * on the pre-AndroidX support library (android.support.v4.app.Fragment) and cannot take the app's
 * androidx fragments. An AppCompatActivity paging through the added slides with skip, next and
 * done buttons; the permissions given to askForPermissions are asked when the user leaves that
 * slide.
 */
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro2 extends AppCompatActivity {

    private final List<Fragment> slides = new ArrayList<>();
    private ViewPager pager;
    private FragmentPagerAdapter adapter;
    private Button skip, next, done;
    private TextView progress;
    private boolean skipShown = true, progressButtons = true;
    private String[] permissions;
    private int permissionSlide;
    private int current;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.parseColor("#33000000"));
        // The skip, next and done controls here are text buttons with fixed Spanish labels that do
        // not follow the device language, and progress is shown as text such as "2 / 5"; the
        // library's AppIntro2 shows icon buttons and a dot indicator instead.
        skip = button("Omitir");
        progress = new TextView(this);
        progress.setGravity(Gravity.CENTER);
        next = button("Siguiente");
        done = button("Listo");
        bar.addView(skip);
        bar.addView(progress, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(next);
        bar.addView(done);
        root.addView(bar);
        setContentView(root);

        adapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Fragment old = current < slides.size() ? slides.get(current) : null;
                if (position > current && permissions != null && current == permissionSlide - 1) {
                    ActivityCompat.requestPermissions(AppIntro2.this, permissions, 1);
                    permissions = null;
                }
                current = position;
                updateButtons();
                onSlideChanged(old, slides.get(position));
            }
        });
        skip.setOnClickListener(v -> onSkipPressed(slides.isEmpty() ? null : slides.get(current)));
        next.setOnClickListener(v -> pager.setCurrentItem(current + 1));
        done.setOnClickListener(v -> onDonePressed(slides.isEmpty() ? null : slides.get(current)));
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        updateButtons();
        if (!slides.isEmpty()) {
            onSlideChanged(null, slides.get(current));
        }
    }

    private Button button(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setBackgroundColor(Color.TRANSPARENT);
        return b;
    }

    private void updateButtons() {
        boolean last = current >= slides.size() - 1;
        skip.setVisibility(skipShown && !last ? View.VISIBLE : View.INVISIBLE);
        next.setVisibility(progressButtons && !last ? View.VISIBLE : View.GONE);
        done.setVisibility(progressButtons && last ? View.VISIBLE : View.GONE);
        progress.setText(slides.isEmpty() ? "" : (current + 1) + " / " + slides.size());
    }

    public void addSlide(@NonNull Fragment fragment) {
        slides.add(fragment);
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    /** Asks for the permissions when the user moves on from slide number slidesNumber (from 1). */
    public void askForPermissions(String[] permissions, int slidesNumber) {
        this.permissions = permissions;
        this.permissionSlide = slidesNumber;
    }

    public void showSkipButton(boolean show) {
        skipShown = show;
        updateButtons();
    }

    public void setProgressButtonEnabled(boolean enabled) {
        progressButtons = enabled;
        updateButtons();
    }

    /** The buttons of this stand-in do not vibrate; the call is taken as it is. */
    public void setVibrate(boolean vibrate) {
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
    }
}
