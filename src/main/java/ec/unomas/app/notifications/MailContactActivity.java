/*
 * Shows a contact message from the intent extras (subject, sender name and body) and lets the user
 * reply to the sender by email. The reply button builds a send intent from the stored address and
 * the shown texts and opens an app chooser.
 */
package ec.unomas.app.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import ec.unomas.app.R;

public class MailContactActivity extends AppCompatActivity {


    @BindView(R.id.asunto)
    TextView _asunto;

    @BindView(R.id.name)
    TextView _name;

    @BindView(R.id.mensaje) TextView _mensaje;

    @BindView(R.id.responder_btn) Button _responder_btn;

    /**
     * Kept only for the reply; the address is not shown on screen.
     */
    private String _email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_contact);
        ButterKnife.bind(this);
        setTitle(getResources().getString(R.string.contact_message));

        _asunto.setText(getIntent().getStringExtra("asunto"));
        _email = getIntent().getStringExtra("email");
        _name.setText(getIntent().getStringExtra("name"));
        _mensaje.setText(getIntent().getStringExtra("mensaje"));

        _responder_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // Recipients must be an array, so the single address is wrapped; if the extra was
                // missing, the array holds null.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {_email});
                // The prefix has no space: a subject "Hello" becomes "RE:Hello".
                intent.putExtra(Intent.EXTRA_SUBJECT, "RE:" + _asunto.getText().toString());
                // The original body is placed in the reply, followed by two line breaks.
                intent.putExtra(Intent.EXTRA_TEXT, _mensaje.getText().toString() + "\n\n");
                // The message/rfc822 type limits the chooser to apps that handle email.
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.choose_email_client)));
            }
        });
    }
}
