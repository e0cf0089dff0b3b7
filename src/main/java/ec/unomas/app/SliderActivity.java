/*
 * Shows a full-screen image slider whose slides depend on the intent's "type" extra. Some types
 * read the selected publication, item, room, match, place or business held on the UNOMAS
 * application object; others build slides from intent extras alone, including comma- or
 * "::"-separated lists. Filenames are joined to the base URL from the s3 resource, while
 * employees, user_gallery and the fallback use the given addresses as they are. After the slides
 * are added, transition, indicator, caption animation and cycle duration are set, and onStop halts
 * auto-cycling.
 */
package ec.unomas.app;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import ec.unomas.app.models.Image;
import ec.unomas.app.models.Photo;

import in.myinnos.imagesliderwithswipeslibrary.Animations.DescriptionAnimation;
import in.myinnos.imagesliderwithswipeslibrary.SliderLayout;
import in.myinnos.imagesliderwithswipeslibrary.SliderTypes.BaseSliderView;
import in.myinnos.imagesliderwithswipeslibrary.SliderTypes.TextSliderView;

public class SliderActivity extends AppCompatActivity implements
        BaseSliderView.OnSliderClickListener {

    private SliderLayout mDemoSlider;

    /**
     * Application object holding the currently selected records that the list-based branches read.
     */
    private UNOMAS unomas;

    private String baseUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_slider);

        unomas = (UNOMAS)getApplication();

        // Base for relative filenames; "/images/" is used only for publications, every other
        // filename branch uses "/photos/".
        baseUrl = getString(R.string.s3);

        mDemoSlider = (SliderLayout)findViewById(R.id.slider);

        // Types are tested in order; an unmatched value falls through to the business-image
        // fallback at the end.
        if (getIntent().getStringExtra("type").equals("pub")) {
            // One slide per image, each captioned with the same publication title.
            for (Image i : unomas.currentPub.getImages()) {
                TextSliderView textSliderView = new TextSliderView(this);
                textSliderView
                        .description(unomas.currentPub.getTitle())
                        .descriptionSize(15)
                        .image(baseUrl + "/images/" + i.getFilename())
                        .setScaleType(BaseSliderView.ScaleType.CenterInside)
                        .setOnSliderClickListener(this);
                mDemoSlider.addSlider(textSliderView);
            }
        } else if (getIntent().getStringExtra("type").equals("item")) {
            for (Image i : unomas.currentItem.getImages()) {
                TextSliderView textSliderView = new TextSliderView(this);
                textSliderView
                        .description(unomas.currentItem.getName())
                        .descriptionSize(15)
                        .image(baseUrl + "/photos/" + i.getFilename())
                        .setScaleType(BaseSliderView.ScaleType.CenterInside)
                        .setOnSliderClickListener(this);
                mDemoSlider.addSlider(textSliderView);
            }
        } else if (getIntent().getStringExtra("type").equals("album")) {
            Log.e("ALBUM", "SHOW");
            // Album and match photos carry their own captions, unlike pub, item and place slides,
            // which repeat one title.
            for (Photo p : unomas.currentRoom.getPhotos()) {
                TextSliderView textSliderView = new TextSliderView(this);
                textSliderView
                        .description(p.getDescription())
                        .descriptionSize(15)
                        .image(baseUrl + "/photos/" + p.getFilename())
                        .setScaleType(BaseSliderView.ScaleType.CenterInside)
                        .setOnSliderClickListener(this);
                mDemoSlider.addSlider(textSliderView);
            }
        } else if (getIntent().getStringExtra("type").equals("matches")) {
            Log.e("ALBUM", "MATCH");
            for (Photo p : unomas.currentMatch.getPhotos()) {
                TextSliderView textSliderView = new TextSliderView(this);
                textSliderView
                        .description(p.getDescription())
                        .descriptionSize(15)
                        .image(baseUrl + "/photos/" + p.getFilename())
                        .setScaleType(BaseSliderView.ScaleType.CenterInside)
                        .setOnSliderClickListener(this);
                mDemoSlider.addSlider(textSliderView);
            }
        } else if (getIntent().getStringExtra("type").equals("event")) {
            // A single slide whose caption stacks the title, description and fecha extras on three
            // lines, e.g. "A", "B", "C" gives "A\nB\nC"; this branch alone crops to fill.
            String photo = baseUrl + "/photos/" + getIntent().getStringExtra("photo");

            String title = getIntent().getStringExtra("title");
            String description = getIntent().getStringExtra("description");
            String fecha = getIntent().getStringExtra("fecha");

            TextSliderView textSliderView = new TextSliderView(this);
            textSliderView
                    .description(title + "\n" + description + "\n" + fecha)
                    .descriptionSize(15)
                    .image(photo)
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                    .setOnSliderClickListener(this);
            mDemoSlider.addSlider(textSliderView);
        } else if (getIntent().getStringExtra("type").equals("place")) {
            for (Image i : unomas.currentPlace.getImages()) {
                TextSliderView textSliderView = new TextSliderView(this);
                textSliderView
                        .description(unomas.currentPlace.getName())
                        .descriptionSize(15)
                        .image(baseUrl + "/photos/" + i.getFilename())
                        .setScaleType(BaseSliderView.ScaleType.CenterInside)
                        .setOnSliderClickListener(this);
                mDemoSlider.addSlider(textSliderView);
            }
        } else if (getIntent().getStringExtra("type").equals("gallery")) {
            // The main photo always becomes slide 1; each entry of the comma-separated "pics" list
            // follows unless it equals the main one, so it is not shown twice. E.g. main "a.jpg",
            // pics "a.jpg,b.jpg,c.jpg" gives captions 1 a.jpg, 2 b.jpg, 3 c.jpg.
            String mainPhoto = getIntent().getStringExtra("main");

            int counter = 1;
            String[] photos = getIntent().getStringExtra("pics").split(",");

            TextSliderView firstSlider = new TextSliderView(this);
            firstSlider
                    .description(String.valueOf(counter))
                    .descriptionSize(10)
                    .image(baseUrl + "/photos/" + mainPhoto)
                    .setScaleType(BaseSliderView.ScaleType.CenterInside)
                    .setOnSliderClickListener(this);
            mDemoSlider.addSlider(firstSlider);
            counter++;

            for (String photo: photos) {
                if (!photo.equals(mainPhoto)) {
                    TextSliderView textSliderView = new TextSliderView(this);
                    textSliderView
                            .description(String.valueOf(counter))
                            .descriptionSize(10)
                            .image(baseUrl + "/photos/" + photo)
                            .setScaleType(BaseSliderView.ScaleType.CenterInside)
                            .setOnSliderClickListener(this);
                    mDemoSlider.addSlider(textSliderView);
                    // Incremented only when a slide is added, so numbering stays consecutive after
                    // the main photo is skipped.
                    counter++;
                }
            }
        } else if (getIntent().getStringExtra("type").equals("employees")) {
            // Employee photos are full addresses, not filenames, so no base URL is prepended.
            String mainPhoto = getIntent().getStringExtra("main_photo");
            String mainName = getIntent().getStringExtra("main_name");

            TextSliderView firstSlider = new TextSliderView(this);
            firstSlider
                    .description(mainName)
                    .descriptionSize(18)
                    .image(mainPhoto)
                    .setScaleType(BaseSliderView.ScaleType.CenterInside)
                    .setOnSliderClickListener(this);
            mDemoSlider.addSlider(firstSlider);

            String[] names = getIntent().getStringExtra("names").split(",");
            String[] photos = getIntent().getStringExtra("photos").split(",");

            // names and photos are parallel lists matched by index; the entry equal to the main
            // photo is skipped because it already leads as the first slide.
            for (int i = 0; i < photos.length; i++) {
                if (!photos[i].equals(mainPhoto)) {
                    TextSliderView textSliderView = new TextSliderView(this);
                    textSliderView
                            .description(names[i])
                            .descriptionSize(18)
                            .image(photos[i])
                            .setScaleType(BaseSliderView.ScaleType.FitCenterCrop)
                            .setOnSliderClickListener(this);
                    mDemoSlider.addSlider(textSliderView);
                }
            }
        } else if (getIntent().getStringExtra("type").equals("user_gallery")) {
            String mainPhoto = getIntent().getStringExtra("main_photo");
            String mainName = getIntent().getStringExtra("main_name");

            TextSliderView firstSlider = new TextSliderView(this);
            firstSlider
                    .description(mainName)
                    .descriptionSize(18)
                    .image(mainPhoto)
                    .setScaleType(BaseSliderView.ScaleType.CenterInside)
                    .setOnSliderClickListener(this);
            mDemoSlider.addSlider(firstSlider);

            // Same as the employees branch except the lists are separated by "::" instead of
            // commas.
            String[] names = getIntent().getStringExtra("names").split("::");
            String[] photos = getIntent().getStringExtra("photos").split("::");

            for (int i = 0; i < photos.length; i++) {
                if (!photos[i].equals(mainPhoto)) {
                    TextSliderView textSliderView = new TextSliderView(this);
                    textSliderView
                            .description(names[i])
                            .descriptionSize(18)
                            .image(photos[i])
                            .setScaleType(BaseSliderView.ScaleType.FitCenterCrop)
                            .setOnSliderClickListener(this);
                    mDemoSlider.addSlider(textSliderView);
                }
            }
        } else {
            // Fallback for any other type: one slide with the current business image, or an empty
            // slider when no business is selected.
            if (unomas.currentBiz != null) {
                TextSliderView textSliderView = new TextSliderView(this);
                textSliderView
                        .description(String.valueOf(1))
                        .descriptionSize(20)
                        .image(unomas.currentBiz.getImage())
                        .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                        .setOnSliderClickListener(this);
                mDemoSlider.addSlider(textSliderView);
            }
        }

        // Applied after all slides are added; the 60000 ms duration means auto-cycling advances
        // one slide per minute.
        mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Stack);
        mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Top);
        mDemoSlider.setCustomAnimation(new DescriptionAnimation());
        mDemoSlider.setDuration(60000L);
        mDemoSlider.setPresetTransformer("Stack");
    }

    @Override
    protected void onStop() {
        // Halts the cycling timer while the screen is not visible.
        mDemoSlider.stopAutoCycle();
        super.onStop();
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {

    }
}
