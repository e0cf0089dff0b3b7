/*
 * Builds the about screen: it inflates the layout, shows a version label, and wires buttons that
 * either open a terms dialog or send a web address to the system. Each of the two document buttons
 * builds a fresh TermsFragment whose "slug" argument joins a document key with the language that
 * SessionManager reports at tap time. It then shows that dialog through the parent fragment
 * manager. The image buttons fire ACTION_VIEW intents. onCreateView turns on the options menu,
 * which lets onPrepareOptionsMenu hide the host's action items while this screen is showing.
 */
package ec.unomas.app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ec.unomas.app.R;
import ec.unomas.app.dialogs.TermsFragment;
import ec.unomas.app.utils.SessionManager;

public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; true would attach it early and make inflate return the container instead of this
        // layout.
        final View myView = inflater.inflate(R.layout.fragment_about, container, false);

        final FragmentActivity context = getActivity();

        // Gets the application context rather than the activity. The click handlers below capture
        // this instance and call getLang when tapped, not when the view is built.
        final SessionManager sm = new SessionManager(context.getApplicationContext());

        final TextView version = myView.findViewById(R.id.version);
        // The label is the localized version prefix followed by a number written as a literal
        // here, so it changes only when this line is edited.
        version.setText(getResources().getString(R.string.version) + " 3.5.4");

        Button terms_and_conditions = myView.findViewById(R.id.terms_and_conditions);
        terms_and_conditions.setOnClickListener(v -> {
            TermsFragment dialogFragment = new TermsFragment();
            Bundle bundlee = new Bundle();
            // The slug is the document key plus the language, e.g. a language of "es" gives
            // "terms_of_use_es". TermsFragment receives it through its arguments bundle.
            bundlee.putString("slug", "terms_of_use_"+sm.getLang());
            dialogFragment.setArguments(bundlee);
            // A new dialog instance is built on every tap and shown under the tag "terms_of_use"
            // in the manager that holds this fragment.
            dialogFragment.show(getParentFragmentManager(), "terms_of_use");
        });

        Button privacy_policy = myView.findViewById(R.id.privacy_policy);
        privacy_policy.setOnClickListener(v -> {
            TermsFragment dialogFragment = new TermsFragment();
            Bundle bundlee = new Bundle();
            // Uses the same pattern as the terms button with the "privacy_policy_" prefix and its
            // own tag, so both dialogs reuse TermsFragment and differ only in slug and tag.
            bundlee.putString("slug", "privacy_policy_"+sm.getLang());
            dialogFragment.setArguments(bundlee);
            dialogFragment.show(getParentFragmentManager(), "privacy_policy");
        });

        ImageView instagram_btn = myView.findViewById(R.id.instagram_btn);
        // Each social button sends a plain ACTION_VIEW intent with no target package, so the
        // system picks whichever browser or app handles the address.
        instagram_btn.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/sample.app"))));

        ImageView facebook_btn = myView.findViewById(R.id.facebook_btn);
        facebook_btn.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sampleApp"))));

        ImageView youtube_btn = myView.findViewById(R.id.youtube_btn);
        youtube_btn.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/UC0000000000000000000000"))));

        ImageView tiktok_btn = myView.findViewById(R.id.tiktok_btn);
        tiktok_btn.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tiktok.com/@sample.app"))));

        ImageView telegram_btn = myView.findViewById(R.id.telegram_btn);
        telegram_btn.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/sampleApp_news"))));

        // Without this call the fragment takes no part in the options menu, so
        // onPrepareOptionsMenu never runs and the host's action items stay visible here.
        setHasOptionsMenu(true);
        return myView;
    }

    /**
     * Hides every action item it looks up, so none of them show on this screen. Each id must exist
     * in the inflated menu: findItem returns null for an absent id, and the setVisible call after
     * it would then throw.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem search = menu.findItem(R.id.action_search);
        final MenuItem add_publication = menu.findItem(R.id.action_add_publication);
        final MenuItem add_friend = menu.findItem(R.id.action_add_friend);
        final MenuItem edit = menu.findItem(R.id.action_edit_profile);
        final MenuItem suscribir_negocio = menu.findItem(R.id.action_suscribir_negocio);
        final MenuItem datos_cliente = menu.findItem(R.id.action_datos_cliente);
        final MenuItem send = menu.findItem(R.id.action_send);
        final MenuItem scann = menu.findItem(R.id.action_scann);
        final MenuItem bank_accounts = menu.findItem(R.id.bank_accounts);
        final MenuItem shipping_addresses = menu.findItem(R.id.shipping_addresses);
        final MenuItem follow = menu.findItem(R.id.follow);
        final MenuItem add_client = menu.findItem(R.id.action_add_client);
        final MenuItem files = menu.findItem(R.id.files);
        final MenuItem listeners = menu.findItem(R.id.action_listeners);
        final MenuItem add_listening = menu.findItem(R.id.action_add_listening);
        final MenuItem add_album = menu.findItem(R.id.action_add_album);

        final MenuItem near_me = menu.findItem(R.id.action_near_me);
        final MenuItem notifications = menu.findItem(R.id.action_notifications);
        final MenuItem chat = menu.findItem(R.id.action_chat);
        final MenuItem search_topic = menu.findItem(R.id.action_search_topic);
        final MenuItem filter = menu.findItem(R.id.action_filter);
        final MenuItem add_topic = menu.findItem(R.id.action_add_topic);
        final MenuItem advanced_search = menu.findItem(R.id.action_advanced_search);

        near_me.setVisible(false);
        notifications.setVisible(false);
        chat.setVisible(false);
        search_topic.setVisible(false);
        filter.setVisible(false);
        add_topic.setVisible(false);
        advanced_search.setVisible(false);
        add_album.setVisible(false);
        add_listening.setVisible(false);
        listeners.setVisible(false);
        files.setVisible(false);
        add_client.setVisible(false);
        follow.setVisible(false);
        shipping_addresses.setVisible(false);
        bank_accounts.setVisible(false);
        scann.setVisible(false);
        send.setVisible(false);
        suscribir_negocio.setVisible(false);
        datos_cliente.setVisible(false);
        search.setVisible(false);
        add_publication.setVisible(false);
        add_friend.setVisible(false);
        edit.setVisible(false);

        final MenuItem edit_match = menu.findItem(R.id.action_edit_match);
        final MenuItem stop_match = menu.findItem(R.id.action_stop_match);
        final MenuItem add_match = menu.findItem(R.id.action_add_game);

        edit_match.setVisible(false);
        stop_match.setVisible(false);
        add_match.setVisible(false);

        final MenuItem config = menu.findItem(R.id.action_config);
        final MenuItem verify_account = menu.findItem(R.id.action_verify_account);
        final MenuItem view_my_profile = menu.findItem(R.id.action_view_my_profile);
        final MenuItem solicitudes = menu.findItem(R.id.action_solicitudes);
        final MenuItem facebook = menu.findItem(R.id.action_facebook);
        final MenuItem tron = menu.findItem(R.id.action_tron);
        final MenuItem search_image = menu.findItem(R.id.action_search_image);

        config.setVisible(false);
        verify_account.setVisible(false);
        view_my_profile.setVisible(false);
        solicitudes.setVisible(false);
        facebook.setVisible(false);
        tron.setVisible(false);
        search_image.setVisible(false);
    }
}
