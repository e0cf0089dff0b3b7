/*
 * Shows one update in a dialog: title and description text from the fragment arguments and a photo
 * loaded by file name from a storage base URL, with a close button that dismisses it.
 */
package ec.unomas.app.dialogs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.squareup.picasso.Picasso;

import ec.unomas.app.R;

public class PopupNovedadFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_popup_novedad, container, false);
        ImageView close_btn = (ImageView) view.findViewById(R.id.close_btn);
        close_btn.setOnClickListener( v-> dismiss() );

        TextView title = (TextView) view.findViewById(R.id.title);
        TextView description = (TextView) view.findViewById(R.id.description);
        ImageView photo = (ImageView) view.findViewById(R.id.photo);

        // Obtenemos los datos pasados en los argumentos
        String updateTitle = getArguments().getString("title");
        String updateDescription = getArguments().getString("description");
        String updatePhoto = getArguments().getString("photo");

        title.setText(updateTitle);
        description.setText(updateDescription);

        String s3 = getString(R.string.s3);
        // The photo URL joins the "s3" string resource, "/photos/" and the file name from the
        // "photo" argument.
        String url = s3 + "/photos/" + updatePhoto;

        // The default image shows while loading and again if the load fails; RGB_565 uses two
        // bytes per pixel instead of four, and fit scales the bitmap to the ImageView's measured
        // size.
        Picasso.get()
                .load(url)
                .placeholder(R.mipmap.default_image)
                .error(R.mipmap.default_image)
                .config(Bitmap.Config.RGB_565)
                .fit()
                .into(photo);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set here because the dialog exists only once the view has been created.
        getDialog().setTitle(getResources().getString(R.string.novedades));
    }
}
