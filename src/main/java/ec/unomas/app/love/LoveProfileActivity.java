/*
 * Shows the profile of the match held in the application object's currentMatch, covering name,
 * age, profession, place, bio, avatar and a photo grid. Nothing is fetched here: currentMatch, and
 * its profession, city and country, must be set before this screen starts, since their getters are
 * called unguarded. The avatar and each grid photo open a full-screen viewer for that single
 * image. CustomListAdapter binds each grid cell to one Photo through a ViewHolder stored as the
 * cell's tag.
 */
package ec.unomas.app.love;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.models.Photo;

import java.util.ArrayList;

public class LoveProfileActivity extends AppCompatActivity {
    @BindView(R.id.fullname_txt) protected TextView fullname_txt;
    @BindView(R.id.age_txt) protected TextView age_txt;
    @BindView(R.id.profession_txt) protected TextView profession_txt;
    @BindView(R.id.city_txt) protected TextView city_txt;
    @BindView(R.id.bio_txt) protected TextView bio_txt;

    private UNOMAS unomas;
    /**
     * Read from the s3 string resource. It is the prefix for both "/avatars/" and "/photos/" URLs.
     */
    private String baseUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_love_profile);

        ButterKnife.bind(this);

        unomas = (UNOMAS)this.getApplication();

        GridView gridView = (GridView) findViewById(R.id.grid_view);

        baseUrl = getString(R.string.s3);

        fullname_txt.setText(unomas.currentMatch.getUser().getFullname());
        // Shows getEdad followed by the years_old string, separated by a space.
        age_txt.setText( unomas.currentMatch.getUser().getProfile().getEdad() + " " + getResources().getString(R.string.years_old));
        profession_txt.setText(unomas.currentMatch.getUser().getProfile().getProfession().getName());
        String ciudad = unomas.currentMatch.getUser().getProfile().getCity().getName();
        String pais = unomas.currentMatch.getUser().getProfile().getCountry().getName();
        // Place text is "city - country"; a city "A" in country "B" shows "A - B".
        city_txt.setText(ciudad + " - " + pais);
        // With no bio, the text from the layout stays as it is.
        if (unomas.currentMatch.getUser().getProfile().getAboutMe() != null) {
            bio_txt.setText(unomas.currentMatch.getUser().getProfile().getAboutMe());
        }

        CircularImageView avatar = (CircularImageView)findViewById(R.id.avatar);
        if (unomas.currentMatch.getUser().getProfile().getAvatar() != null && !unomas.currentMatch.getUser().getProfile().getAvatar().equals("")) {
            Picasso.get()
                    .load(baseUrl + "/avatars/" + unomas.currentMatch.getUser().getProfile().getAvatar())
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .centerCrop()
                    .into(avatar);
            // Only a remote avatar opens the viewer. The built-in male and female defaults get no
            // click listener.
            avatar.setOnClickListener(v -> {
                String[] images = new String[] {
                        baseUrl + "/avatars/" + unomas.currentMatch.getUser().getProfile().getAvatar()
                };
                new ImageViewer.Builder<>(this, images)
                        .setStartPosition(0)
                        .show();
            });
        } else {
            // Only an exact "m" selects the male default image; any other value shows the female
            // one.
            if (unomas.currentMatch.getUser().getProfile().getGender().equals("m")) {
                Picasso.get()
                        .load(R.mipmap.avatar_male)
                        .into(avatar);
            } else {
                Picasso.get()
                        .load(R.mipmap.avatar_female)
                        .into(avatar);
            }
        }

        // The adapter keeps the same photo list object as currentMatch and does not copy it.
        gridView.setAdapter(new CustomListAdapter(this, unomas.currentMatch.getPhotos()));
    }

    /**
     * Backs the photo grid from a list of Photo objects. Item ids are simply positions.
     */
    private class  CustomListAdapter extends BaseAdapter {

        private ArrayList<Photo> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context context, ArrayList<Photo> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new cell is inflated only when no recycled view is offered. Recycled cells reuse
            // the ViewHolder stored in their tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.grid_images, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The holder's photo is replaced on every bind. A recycled cell therefore points at
            // the photo of its current position, not the one it first showed.
            holder.photo = listData.get(position);

            int gridWidth = 0;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            gridWidth = displayMetrics.widthPixels;

            // Images are cut to a square one third of the screen width, for example 360 x 360
            // pixels on a 1080-pixel-wide screen. Grid spacing is not subtracted.
            int columnWidth =gridWidth/3;

            Picasso.get()
                    .load(baseUrl + "/photos/" + holder.photo.getFilename())
                    .resize(columnWidth, columnWidth)
                    .centerCrop()
                    .into(holder.image);

            // The listener reads the photo from the clicked view's tag at click time. This keeps a
            // recycled cell from opening a stale image.
            convertView.setOnClickListener(v -> {
                ViewHolder h = (ViewHolder) v.getTag();
                String[] images = new String[] {
                    baseUrl + "/photos/" + h.photo.getFilename()
                };
                new ImageViewer.Builder<>(LoveProfileActivity.this, images)
                        .setStartPosition(0)
                        .show();
            });

            return convertView;
        }

        class ViewHolder {
            ImageView image;
            Photo photo;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes this screen.
        if(id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
