/*
 * Shows the applicant held in the application object's currentApplicant as a two-sided FlipView
 * card. The avatar sits on the front, and the about-me text, age, profession, city and website sit
 * on the rear. currentApplicant, with its user, profile, profession and city, must be set before
 * the dialog is shown, because each field is read from it when the view is created and again
 * inside the click handlers. The website, phone and email buttons fire view, dial and sendto
 * intents, and a missing handler app is shown as a toast. The chat button opens ChatActivity for a
 * user-to-user conversation.
 */
package ec.unomas.app.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.squareup.picasso.Picasso;

import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.chat.ChatActivity;

import eu.davidea.flipview.FlipView;

public class ViewApplicantFragment extends DialogFragment {
    private View front;
    private View rear;
    private UNOMAS unomas;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the dialog frame and title, so the card layout fills the window.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_DayNight_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_view_applicant, container, false);

        unomas = (UNOMAS) getActivity().getApplication();

        // The front and rear layouts are taken from the FlipView, and the per-side fields below
        // are looked up inside them.
        FlipView flipView = (FlipView) view.findViewById(R.id.flip_view);

        // Background Colors
        flipView.setChildBackgroundColor(0, Color.WHITE); // Front Layout

        // Layouts
        front = flipView.getFrontLayout();
        rear = flipView.getRearLayout();

        String s3 = getString(R.string.s3);

        // With no avatar name, nothing is loaded and the front keeps the image from its layout.
        if (unomas.currentApplicant.getUser().getProfile().getAvatar() != null && !unomas.currentApplicant.getUser().getProfile().getAvatar().equals("")) {
            ImageView avatar = (ImageView) front.findViewById(R.id.avatar);
            Picasso.get().load(s3 + "/avatars/" + unomas.currentApplicant.getUser().getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.placeholder)
                    .into(avatar);
        }

        // The name is looked up across the whole view, not only one side of the card.
        TextView _name = (TextView) view.findViewById(R.id.name);

        _name.setText(unomas.currentApplicant.getUser().getFullname());

        TextView _about_me = (TextView) rear.findViewById(R.id.about_me);

        // An empty about-me text hides its view rather than showing a blank line.
        if (!unomas.currentApplicant.getUser().getProfile().getAboutMe().equals("")) {
            _about_me.setText(unomas.currentApplicant.getUser().getProfile().getAboutMe());
        } else {
            _about_me.setVisibility(View.GONE);
        }

        TextView _age = (TextView) rear.findViewById(R.id.age);
        // Built from two localized labels around the age value, e.g. age 30 shows as "<age label>:
        // 30 <years_old label>".
        _age.setText(getResources().getString(R.string.age) + ": " + unomas.currentApplicant.getUser().getProfile().getEdad() + " " + getResources().getString(R.string.years_old));

        TextView _profession = (TextView) rear.findViewById(R.id.profession);
        _profession.setText(getResources().getString(R.string.profession) + ": " + unomas.currentApplicant.getUser().getProfile().getProfession().getName());

        TextView _city = (TextView) rear.findViewById(R.id.city);
        _city.setText(unomas.currentApplicant.getUser().getProfile().getCity().getName());

        TextView _website = (TextView) rear.findViewById(R.id.website);

        // An empty website hides the view; otherwise the text is shown and made clickable.
        if (!unomas.currentApplicant.getUser().getProfile().getWebsite().equals("")) {
            _website.setText(unomas.currentApplicant.getUser().getProfile().getWebsite());

            String url = unomas.currentApplicant.getUser().getProfile().getWebsite();
            _website.setTag(url);
            // The URL travels in the view's tag and is read back on click. A value with no scheme,
            // or no app to handle it, makes startActivity throw; that is caught and shown as a toast.
            _website.setOnClickListener((View v) -> {

                String t_url = (String) v.getTag();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(t_url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            getResources().getString(R.string.app_not_found),
                            Toast.LENGTH_SHORT).show();
                }

            });

        } else {
            _website.setVisibility(View.GONE);
        }

        ImageButton phone_ibtn = (ImageButton) view.findViewById(R.id.phone_ibtn);
        phone_ibtn.setOnClickListener((View v) -> {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call;
            // for example, phone "5551234" gives tel:5551234.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+unomas.currentApplicant.getUser().getProfile().getPhone()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity().getApplicationContext(),
                        getResources().getString(R.string.app_not_found),
                        Toast.LENGTH_SHORT).show();
            }
        });

        ImageButton email_ibtn = (ImageButton) view.findViewById(R.id.email_ibtn);
        email_ibtn.setOnClickListener((View v)-> {
            // The mailto URI carries only the address, so the mail app opens with no subject or
            // body.
            String smail = "mailto:" + unomas.currentApplicant.getUser().getEmail();
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(smail));

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity().getApplicationContext(),
                        getResources().getString(R.string.app_not_found),
                        Toast.LENGTH_SHORT).show();
            }
        });


        ImageButton chat_ibtn = (ImageButton) view.findViewById(R.id.chat_ibtn);
        chat_ibtn.setOnClickListener((View v)-> {
            // A user-to-user chat sends empty biz_id and ref_id, and the applicant's user id as
            // usuario_id.
            Intent intent = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
            intent.putExtra("type", "user");
            intent.putExtra("biz_id", "");
            intent.putExtra("ref_id", "");
            intent.putExtra("usuario_id", unomas.currentApplicant.getUserId());
            startActivity(intent);
        });

        return view;
    }
}
