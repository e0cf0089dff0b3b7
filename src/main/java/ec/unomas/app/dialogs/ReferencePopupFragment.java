/*
 * Shows a product-style popup built from its arguments: a title, a description, a price line shown
 * only when the price is positive, and an image that opens a full-screen viewer when tapped. The
 * image is loaded by a runnable posted 500 ms later, which sizes it to the laid-out wrapper's
 * width and the image container's layout height.
 */
package ec.unomas.app.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import ec.unomas.app.R;

public class ReferencePopupFragment extends DialogFragment {

    private String s3;
    private TextView _header_text;
    private TextView _description;
    private TextView _price;
    private ImageView _image;
    private RelativeLayout _imageWrapper;
    private LinearLayout _wrapper;
    private String image;
    /**
     * The runnable reads image and the view fields, so it must run only after onCreateView has
     * assigned them.
     */
    private Handler handler = new Handler();

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try{
                // Before layout the wrapper's width would be zero. Any exception in this block is
                // caught, leaving the image view unchanged.
                int width = _wrapper.getWidth();
                int height = _imageWrapper.getLayoutParams().height;
                Picasso.get()
                        .load(image)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.placeholder)
                        .resize(width, height)
                        .centerCrop()
                        .into(_image);
            }catch(Exception e){}
        }
    };

    public ReferencePopupFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the app's alert style to this dialog fragment.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyAlertDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reference_popup, container, false);

        String header_text = getArguments().getString("title");
        String description = getArguments().getString("description");
        // A missing price defaults to 0.0, which hides the price line.
        double price = getArguments().getDouble("price",0.0);
        image = getArguments().getString("image");

        _header_text = (TextView)view.findViewById(R.id.header_text);
        _description = (TextView)view.findViewById(R.id.description);
        _price = (TextView)view.findViewById(R.id.price);
        _image = (ImageView)view.findViewById(R.id.image);
        _imageWrapper = (RelativeLayout)view.findViewById(R.id.imageWrapper);
        _wrapper = (LinearLayout)view.findViewById(R.id.wrapper);
        s3 = getString(R.string.s3);

        ImageButton _closeLocationBtn = (ImageButton) view.findViewById(R.id.closeBtn);
        _closeLocationBtn.setOnClickListener(v -> dismiss());

        _header_text.setText(header_text);
        _description.setText(description);

        if(price > 0){
            _price.setVisibility(View.VISIBLE);
            // Formats with grouping and two decimals in the default locale; where the grouping
            // mark is a comma, 1234.5 becomes "$ 1,234.50 USD".
            _price.setText("$ "+String.format("%,.2f",price)+" USD");
        }else{
            _price.setVisibility(View.GONE);
        }

        // image is read without a null check, so the caller must pass an "image" argument; an
        // empty value hides the image container.
        if(!image.isEmpty()){
            _image.setOnClickListener(v->{
                String[] images = {image};
                new ImageViewer.Builder<>(getActivity(), images)
                    .setStartPosition(0)
                    .show();
            });
            // The 500 ms delay gives the dialog time to lay out, so resize receives the wrapper's
            // real width.
            handler.postDelayed(runnable, 500);
        }else{
            _imageWrapper.setVisibility(View.GONE);
        }

        return view;
    }

}
