package ec.unomas.app.chat;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import ec.unomas.app.R;

/**
 * ChatActivity's attach menu: a popup over the chat, shown as soon as it is built, with one button
 * per kind of attachment. The chat sets what each button does.
 */
public class AttachmentPopup {

    private final PopupWindow window;
    private final View content;

    public AttachmentPopup(View rootView, Context context, View anchor) {
        content = LayoutInflater.from(context).inflate(R.layout.popup_attachment, null);
        window = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(true);
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        window.showAtLocation(rootView, Gravity.TOP | Gravity.START, 0, Math.max(0, location[1] - content.getMeasuredHeight()));
    }

    public void dismissWindow() {
        window.dismiss();
    }

    public void setOnCamaraClickListener(View.OnClickListener listener) {
        content.findViewById(R.id.attach_camera).setOnClickListener(listener);
    }

    public void setOnGalleryClickListener(View.OnClickListener listener) {
        content.findViewById(R.id.attach_gallery).setOnClickListener(listener);
    }

    public void setOnVideoClickListener(View.OnClickListener listener) {
        content.findViewById(R.id.attach_video).setOnClickListener(listener);
    }

    public void setOnAudioClickListener(View.OnClickListener listener) {
        content.findViewById(R.id.attach_audio).setOnClickListener(listener);
    }

    public void setOnDocumentClickListener(View.OnClickListener listener) {
        content.findViewById(R.id.attach_document).setOnClickListener(listener);
    }

    public void setOnLocationClickListener(View.OnClickListener listener) {
        content.findViewById(R.id.attach_location).setOnClickListener(listener);
    }

    public void setOnContactClickListener(View.OnClickListener listener) {
        content.findViewById(R.id.attach_contact).setOnClickListener(listener);
    }

    public void setOnMoneyClickListener(View.OnClickListener listener) {
        content.findViewById(R.id.attach_money).setOnClickListener(listener);
    }
}
