/*
 * Shows the employee held in the application object's `currentEmployee` as a frameless dialog
 * built on a flip card, with the photo on the front face and profile details on the rear face.
 * `onCreateView` reads every field from that shared object while inflating, so `currentEmployee`
 * must be set before the dialog is shown. The four button handlers read it again when tapped. They
 * hand off to an activity screen keyed by employee id, the mail app, the dialer and a user chat.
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
import ec.unomas.app.biz.ShowActivityActivity;
import ec.unomas.app.chat.ChatActivity;

import eu.davidea.flipview.FlipView;

public class ViewEmployeeFragment extends DialogFragment {

    private View front, rear;
    private UNOMAS unomas;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `setStyle` has to run here in `onCreate`, before the dialog is built, or the no-frame
        // style and theme do not apply.
        int style = DialogFragment.STYLE_NO_FRAME;
        int theme = R.style.Theme_AppCompat_DayNight_Dialog;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_view_employee, container, false);

        // The cast requires the application class to be `UNOMAS`, which is where the shared
        // `currentEmployee` lives.
        unomas = (UNOMAS) getActivity().getApplication();

        FlipView flip_view = (FlipView) view.findViewById(R.id.flip_view);
        flip_view.setChildBackgroundColor(0, Color.WHITE);
        // The avatar is looked up through `front` and the detail lines through `rear`, because
        // each face of the flip view holds its own child views.
        front = flip_view.getFrontLayout();
        rear = flip_view.getRearLayout();

        final String s3 = getString(R.string.s3);

        ImageView avatar = (ImageView) front.findViewById(R.id.avatar);

        String path = "";
        // Photo takes priority over the user's profile avatar; each goes under its own folder on
        // the s3 host, e.g. photo "a.jpg" gives s3 + "/photos/a.jpg".
        if (!unomas.currentEmployee.getPhoto().equals("")) {
            path = s3 + "/photos/" + unomas.currentEmployee.getPhoto();
        } else {
            // The avatar is used only when it is both non-null and non-empty; otherwise `path`
            // stays empty and the gender fallback below applies.
            if (unomas.currentEmployee.getUser().getProfile().getAvatar() != null && !unomas.currentEmployee.getUser().getProfile().getAvatar().equals("")) {
                path = s3 + "/avatars/" + unomas.currentEmployee.getUser().getProfile().getAvatar();
            }
        }
        // A remote image shows the spinner drawable while it loads and the placeholder drawable if
        // the load fails.
        if (!path.equals(""))
            Picasso.get().load(path).placeholder(R.drawable.ic_timelapse_black_48dp).error(R.drawable.placeholder).into(avatar);
        else {
            // With no photo or avatar, a bundled image is picked by gender: "m" gives the male
            // image, and any other value, including an empty one, gives the female image.
            int resId = unomas.currentEmployee.getUser().getProfile().getGender().equals("m") ? R.mipmap.avatar_male : R.mipmap.avatar_female;
            Picasso.get().load(resId).into(avatar);
        }

        // The title and a trailing space are prepended only when the title is non-empty; for
        // example, title "Dr." and full name "A B" give "Dr. A B", while an empty title gives just
        // "A B".
        String prefix = "";
        if (!unomas.currentEmployee.getTitle().equals("")) {
            prefix += unomas.currentEmployee.getTitle() + " ";
        }
        TextView tv = (TextView) view.findViewById(R.id.name);
        tv.setText(prefix + unomas.currentEmployee.getUser().getFullname());

        // Each rear line is a localized label, then ": ", then the value; the age line also
        // appends the localized years suffix after a space.
        tv = (TextView) rear.findViewById(R.id.profession);
        tv.setText(getResources().getString(R.string.profession) + ": " + unomas.currentEmployee.getUser().getProfile().getProfession().getName());
        tv = (TextView) rear.findViewById(R.id.age);
        tv.setText(getResources().getString(R.string.age) + ": " + String.valueOf(unomas.currentEmployee.getAge()) + " " + getResources().getString(R.string.years_old));
        tv = (TextView) rear.findViewById(R.id.department);
        tv.setText(getResources().getString(R.string.department) + ": " + unomas.currentEmployee.getDepartement().getName());
        tv = (TextView) rear.findViewById(R.id.cargo);
        tv.setText(getResources().getString(R.string.cargo) + ": " + unomas.currentEmployee.getCargo());
        tv = (TextView) rear.findViewById(R.id.email);
        tv.setText(getResources().getString(R.string.prompt_email) + ": " + unomas.currentEmployee.getEmail());
        tv = (TextView) rear.findViewById(R.id.phone);
        tv.setText(getResources().getString(R.string.mobile) + ": " + unomas.currentEmployee.getMobile());
        tv = (TextView) rear.findViewById(R.id.address);
        tv.setText(getResources().getString(R.string.address) + ": " + unomas.currentEmployee.getAddress());
        tv = (TextView) rear.findViewById(R.id.city);
        // City and country are joined by " - " and carry no label, unlike the lines above.
        tv.setText(unomas.currentEmployee.getCity().getName() + " - " + unomas.currentEmployee.getCountry().getName());

        ImageButton eye_ibtn = (ImageButton) view.findViewById(R.id.eye_ibtn);
        // Each handler reads `currentEmployee` at tap time rather than at inflation time, so it
        // acts on whatever employee the shared field holds at that moment.
        eye_ibtn.setOnClickListener(view1 -> {
            Intent intent = new Intent(getActivity(), ShowActivityActivity.class);
            intent.putExtra("employee_id", unomas.currentEmployee.getId());
            startActivity(intent);
        });

        ImageButton message_ibtn = (ImageButton) view.findViewById(R.id.email_ibtn);
        message_ibtn.setOnClickListener(view12 -> {
            String toEmail = "mailto:" + unomas.currentEmployee.getEmail();
            // `ACTION_SENDTO` with a `mailto:` URI matches only apps that handle email addresses.
            // When no such app exists, `startActivity` throws `ActivityNotFoundException`, which
            // is turned into a toast instead of a crash.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse(toEmail));
            try {
                startActivity(emailIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
            }
        });

        ImageButton phone_ibtn = (ImageButton) view.findViewById(R.id.phone_ibtn);
        phone_ibtn.setOnClickListener(view13 -> {
            // `ACTION_DIAL` only opens the dialer with the number filled in and does not place the
            // call. If no dialer exists, the same not-found toast is shown.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + unomas.currentEmployee.getMobile()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
            }
        });

        ImageButton chat_ibtn = (ImageButton) view.findViewById(R.id.chat_ibtn);
        chat_ibtn.setOnClickListener(view14 -> {
            // The chat is opened as type "user" with empty `biz_id` and `ref_id`. It is addressed
            // by the employee's user id, not by the employee id used for the activity screen.
            Intent intent = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
            intent.putExtra("type", "user");
            intent.putExtra("biz_id", "");
            intent.putExtra("ref_id", "");
            intent.putExtra("usuario_id", unomas.currentEmployee.getUser().getId());
            startActivity(intent);
        });

        return view;
    }
}
