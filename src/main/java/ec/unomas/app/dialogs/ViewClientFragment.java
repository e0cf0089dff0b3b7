/*
 * Shows the customer of the app-wide current order as a flippable dialog card with contact
 * buttons. onCreateView reads everything from unomas.currentOrder: its user, that user's profile
 * and city, and the order's business. So the order must be set, with each of these present, before
 * the dialog is shown. The front shows the avatar and full name, and the rear the email, phone,
 * address and city name. Three buttons open a mail app, the dialer or the in-app chat for this
 * order.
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

public class ViewClientFragment extends DialogFragment {
    private View rear;
    private View front;
    private UNOMAS unomas;
    private User usuario = new User();
    SessionManager session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the dialog frameless, in the AppCompat day/night dialog theme.
        setStyle(STYLE_NO_FRAME, R.style.Theme_AppCompat_DayNight_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_view_client, container, false);
        unomas = (UNOMAS) getActivity().getApplication();
        String s3 = getString(R.string.s3);
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> usr = session.getUserDetails();
        usuario.setAuthToken(usr.get("auth_token"));

        FlipView flipView = (FlipView) v.findViewById(R.id.flip_view);
        flipView.setChildBackgroundColor(0, Color.WHITE);
        front = flipView.getFrontLayout();
        rear = flipView.getRearLayout();

        // The avatar loads only when its name is neither null nor empty; otherwise the layout's
        // image stays.
        if(unomas.currentOrder.getUser().getProfile().getAvatar() != null && !unomas.currentOrder.getUser().getProfile().getAvatar().equals("")){
            ImageView avatar = (ImageView) front.findViewById(R.id.avatar);

            // Customer avatars load from the avatars folder under the s3 base, and a failed load
            // shows the placeholder drawable.
            Picasso.get()
                    .load(s3 + "/avatars/" + unomas.currentOrder.getUser().getProfile().getAvatar())
                    .placeholder(R.drawable.ic_timelapse_black_48dp)
                    .error(R.drawable.placeholder)
                    .into(avatar);

        }

        ImageButton emailBtn = (ImageButton) v.findViewById(R.id.email_ibtn);
        // Opens a mail app addressed to the customer; if no app handles mailto:, the catch shows
        // app_not_found.
        emailBtn.setOnClickListener(v1 -> {
            String uriText =
                    "mailto:" +
                            unomas.currentOrder.getUser().getEmail();
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse(uriText));
            try {
                startActivity(emailIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
            }
        });
        ImageButton callBtn = (ImageButton) v.findViewById(R.id.phone_ibtn);
        callBtn.setOnClickListener(v14 -> {
            // Opens the dialer with the customer's profile phone filled in; placing the call is
            // left to the user.
            Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + unomas.currentOrder.getUser().getProfile().getPhone()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
            }
        });

        ImageButton chatBtn = (ImageButton) v.findViewById(R.id.chat_ibtn);
        chatBtn.setOnClickListener(v15 -> {
            // Opens the chat for this order: type "order", the order's business id, the order id
            // as ref_id and the customer id as usuario_id.
            Intent i = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
            i.putExtra("type", "order");
            i.putExtra("biz_id", unomas.currentOrder.getBusiness().getId());
            i.putExtra("ref_id", unomas.currentOrder.getId());
            i.putExtra("usuario_id", unomas.currentOrder.getUser().getId());
            startActivity(i);
        });

        TextView name = (TextView) v.findViewById(R.id.name);
        name.setText(unomas.currentOrder.getUser().getFullname());

        ((TextView)rear.findViewById(R.id.email)).setText(unomas.currentOrder.getUser().getEmail());
        ((TextView)rear.findViewById(R.id.phone)).setText(unomas.currentOrder.getUser().getProfile().getPhone());
        ((TextView)rear.findViewById(R.id.address)).setText(unomas.currentOrder.getUser().getProfile().getAddress());
        ((TextView)rear.findViewById(R.id.city)).setText(unomas.currentOrder.getUser().getProfile().getCity().getName());

        return v;
    }

}
