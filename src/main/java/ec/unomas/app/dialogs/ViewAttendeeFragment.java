/*
 * Shows the attendee of the application object's currentTicket as a FlipView card, with the avatar
 * on the front and email, phone, address and city on the rear. The email, phone and chat buttons
 * read the ticket again when tapped. So the ticket, its user's profile and city, its event and
 * currentBiz must all be set before the dialog opens. The chat button opens ChatActivity as an
 * events conversation tied to the business and the event.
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
import ec.unomas.app.models.User;
import ec.unomas.app.utils.SessionManager;

import eu.davidea.flipview.FlipView;

import java.util.HashMap;

public class ViewAttendeeFragment extends DialogFragment {
    private View front;
    private View rear;
    private UNOMAS unomas;

    SessionManager session;
    private User usuario = new User();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the dialog frame and title, so the card layout fills the window.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_DayNight_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_view_attendee, container, false);

        unomas = (UNOMAS) getActivity().getApplication();

        String s3 = getString(R.string.s3);

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        // Only the auth token is copied into usuario from the session.
        usuario.setAuthToken(user.get("auth_token"));

        FlipView flipView = (FlipView) view.findViewById(R.id.flip_view);

        // Background Colors
        flipView.setChildBackgroundColor(0, Color.WHITE); // Front Layout

        // Layouts
        front = flipView.getFrontLayout();
        // Front and rear are the FlipView's two sides; the avatar is looked up on the front and
        // the contact fields on the rear.
        rear = flipView.getRearLayout();


        ImageView avatar;

        // With no avatar name, nothing is loaded and the front keeps the image from its layout.
        if (unomas.currentTicket.getUser().getProfile().getAvatar() != null && !unomas.currentTicket.getUser().getProfile().getAvatar().equals("")) {

            avatar = (ImageView) front.findViewById(R.id.avatar);

            Picasso.get().load(s3 + "/avatars/" + unomas.currentTicket.getUser().getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.placeholder)
                    .into(avatar);

        }

        ImageButton email_ibtn = (ImageButton) view.findViewById(R.id.email_ibtn);
        email_ibtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String smail = "mailto:" + unomas.currentTicket.getUser().getEmail();
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(smail));

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            getResources().getString(R.string.app_not_found),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        ImageButton phone_ibtn = (ImageButton) view.findViewById(R.id.phone_ibtn);
        phone_ibtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the dialer with the attendee's number filled in; no app to handle it gives
                // a toast instead of a crash.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+unomas.currentTicket.getUser().getProfile().getPhone()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
                }
            }
        });


        ImageButton chat_ibtn = (ImageButton) view.findViewById(R.id.chat_ibtn);
        chat_ibtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
                // Events chats carry the current business id and the ticket's event id, so
                // ChatActivity can tie the conversation to that event.
                intent.putExtra("type", "events");
                intent.putExtra("biz_id", unomas.currentBiz.getId());
                intent.putExtra("ref_id", unomas.currentTicket.getEvent().getId());
                intent.putExtra("usuario_id", unomas.currentTicket.getUser().getId());
                startActivity(intent);
            }
        });

        // The name is looked up across the whole view, not only one side of the card.
        TextView _name = (TextView) view.findViewById(R.id.name);
        _name.setText(unomas.currentTicket.getUser().getFullname());

        TextView _email = (TextView) rear.findViewById(R.id.email);
        _email.setText(unomas.currentTicket.getUser().getEmail());

        TextView _phone = (TextView) rear.findViewById(R.id.phone);
        // The phone and address are shown as stored in the profile, with no formatting.
        _phone.setText(unomas.currentTicket.getUser().getProfile().getPhone());

        TextView _address = (TextView) rear.findViewById(R.id.address);
        _address.setText(unomas.currentTicket.getUser().getProfile().getAddress());

        TextView _city = (TextView) rear.findViewById(R.id.city);
        // The city view shows only the city's name, so the profile must have a city set.
        _city.setText(unomas.currentTicket.getUser().getProfile().getCity().getName());

        return view;
    }
}
