/*
 * Shows a paged feed of user publications and business posts and items as cards in a list. The
 * interaction listener POSTs the session token with limit and skip to the timeline endpoint,
 * fillList turns the returned JSON array into Timeline objects, and the shared mItemList is either
 * cleared and refilled on refresh or extended on load-more before the header adapter is notified.
 * ItemViewHolder draws each card, picking one media block by the item's tipo and routing taps on
 * the avatar, title, image, location, comments and share icons to profile loaders, popups,
 * activities or a share chooser. Slider cards page through their photos with CustomPagerAdapter.
 * skip is reset by refresh and advanced by limit after each successful page, so load-more
 * continues where the last page ended.
 */
package ec.unomas.app.novedades;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import ec.unomas.app.DirectionsActivity;
import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.dialogs.ItemPopupFragment;
import ec.unomas.app.dialogs.PubPopupFragment;
import ec.unomas.app.models.Photo;
import ec.unomas.app.models.Quote;
import ec.unomas.app.models.Timeline;
import ec.unomas.app.models.User;
import ec.unomas.app.profiles.PostActivity;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives the base RecyclerFragment a linear layout, an adapter for Timeline rows and a listener
 * that loads pages; paging state lives in fields here, so listeners and view holders all work on
 * the same values.
 */
public class TimelineFragment extends RecyclerFragment<Timeline> {

  /**
   * Handed to the adapter in onViewCreated; a refresh clears and refills it, a load-more appends
   * to it, and each change is followed by notifying the header adapter.
   */
  private List<Timeline> mItemList = new ArrayList<>();
  /**
   * Fragment manager of the host activity, set in onViewCreated and used to show the publication
   * and item popups from card taps.
   */
  private FragmentManager fm;
  /**
   * Holds the dialog most recently opened by showProgress.
   */
  private ProgressDialog progressDialog;

  /**
   * Page size sent with every request; a page returning fewer items than this ends paging.
   */
  private int limit = 20;
  /**
   * Offset sent as skip: reset to 0 by a refresh and advanced by limit after each OK response, so
   * a refresh followed by two load-mores sends 0, then 20, then 40.
   */
  private int skip = 0;
  /**
   * API base read from resources; request URLs are this text with "timeline" appended directly.
   */
  private String host;
  /**
   * Base for media URLs; folders such as /avatars, /companies, /images and /photos are appended to
   * it.
   */
  private String s3;

  /**
   * Only the session user's id and auth token are set here; the token is posted with every
   * timeline request.
   */
  private User usuario = new User();
  SessionManager session;

  private UNOMAS unomas;
  private HelperUtil util;

  public static TimelineFragment newInstance() {
    return new TimelineFragment();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // The cast requires the application object to be a UNOMAS, otherwise it throws
    // ClassCastException.
    unomas = (UNOMAS) getActivity().getApplication();

    session = new SessionManager(getContext());
    // Session details are read once per fragment creation; a key missing from the map becomes null
    // on the user.
    HashMap<String, String> user = session.getUserDetails();
    usuario.setId(user.get("_id"));
    usuario.setAuthToken(user.get("auth_token"));

    host = getString(R.string.api_url);
    s3 = getString(R.string.s3);

    util = new HelperUtil(getActivity());
  }

  @Override
  protected RecyclerView.LayoutManager onCreateLayoutManager() {
    return new LinearLayoutManager(getActivity());
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Taken from the activity rather than the child fragment manager, so the popups attach to the
    // activity.
    fm = getActivity().getSupportFragmentManager();
    getOriginAdapter().setItemList(mItemList);
    // Notifying right away shows an mItemList already filled earlier, such as after the view is
    // recreated, without a new request.
    getHeaderAdapter().notifyDataSetChanged();

    getRecyclerRefreshLayout().setDragDistanceConverter(new DragDistanceConverterEg());
  }

  @Override
  public RecyclerListAdapter createAdapter() {
    // Anonymous adapter whose instance initializer registers ItemViewHolder as the factory for
    // Timeline items.
    return new RecyclerListAdapter() {
      {
        addViewType(Timeline.class, parent -> {
          return new ItemViewHolder(parent);
        });
      }
    };
  }

  @Override
  protected InteractionListener createInteraction() {
    return new ItemInteractionListener();
  }

  /**
   * A fresh listener is built instead of reusing the one from createInteraction; it still works on
   * this fragment's skip and mItemList because those are outer fields.
   */
  public void reload() {
    new ItemInteractionListener().requestRefresh();
  }

  /**
   * Each call builds a new non-cancelable, indeterminate dialog with a transparent window
   * background and shows it.
   */
  public void showProgress(String msg) {
    progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    progressDialog.setIndeterminate(true);
    progressDialog.setMessage(msg);
    progressDialog.setCancelable(false);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.show();
  }

  /**
   * Converts each JSON object to a Timeline by first flattening its top-level keys into a string
   * map with getString, so nested arrays like slides and location arrive as JSON text and are
   * parsed again below. A JSONException ends the loop and the items built so far are returned; an
   * empty array gives an empty list.
   */
  private List<Timeline> fillList(JSONArray array) {
    List<Timeline> items = new ArrayList<>();
    try {
      for (int i = 0; i < array.length(); i++) {
        JSONObject jsonObject = array.getJSONObject(i);
        Iterator<String> iter = jsonObject.keys();
        Map<String, String> datos = new HashMap<>();
        while (iter.hasNext()) {
          String key = iter.next();
          String val = jsonObject.getString(key);
          datos.put(key, val);
        }

        Timeline item = new Timeline();
        item.setId(datos.get("_id"));
        item.setType(datos.get("type"));

        String picture = "";
        // Businesses carry a logo plus code and account, and account later builds share addresses;
        // other types use avatar as their picture.
        if (item.getType().equals("biz")) {
          picture = datos.get("logo");
          item.setCode(datos.get("code"));
          item.setAccount(datos.get("account"));
        } else {
          picture = datos.get("avatar");
        }
        item.setPicture(picture);
        item.setName(datos.get("name"));
        item.setRelId(datos.get("rel_id"));
        item.setCat(datos.get("cat"));
        item.setItemId(datos.get("item_id"));
        item.setTitle(datos.get("title"));
        item.setDescription(datos.get("description"));
        item.setTipo(datos.get("tipo"));
        // Only posts keep a slug, which the share address for business posts uses.
        if (item.getCat().equals("post")) {
          item.setSlug(datos.get("slug"));
        }

        // At most one media branch runs per tipo; an unknown tipo sets none of the media fields
        // here.
        if(item.getTipo().equals("image")) {
          item.setImage(datos.get("image"));
        } else if (item.getTipo().equals("slider")) {
          String slides = datos.get("slides");
          // slides holds the text of an array; each element is read with getString and parsed as
          // an object, and only its filename is kept in Photo.
          JSONArray slides_array = new JSONArray(slides);
          ArrayList<Photo> imgs = new ArrayList<>();
          for (int j = 0; j < slides_array.length(); j++) {
            JSONObject obj = new JSONObject(slides_array.getString(j));
            Iterator<String> iter2 = obj.keys();
            Map<String, String> data = new HashMap<>();
            while (iter2.hasNext()) {
              String key = iter2.next();
              String val = obj.getString(key);
              data.put(key, val);
            }
            Photo _photo = new Photo();
            _photo.setFilename(data.get("filename"));
            imgs.add(_photo);
          }
          item.setPhotos(imgs);
        } else if (item.getTipo().equals("quote")) {
          Quote quote = new Quote();
          quote.setText(datos.get("quote_text"));
          quote.setAuthor(datos.get("quote_author"));
          item.setQuote(quote);
        } else if (item.getTipo().equals("youtube")) {
          item.setYoutubeId(datos.get("youtube_id"));
        } else if (item.getTipo().equals("vimeo")) {
          item.setVimeoId(datos.get("vimeo_id"));
          item.setVimeoImage(datos.get("vimeo_image"));
        } else if (item.getTipo().equals("audio")) {
          item.setAudio(datos.get("audio"));
        }

        // Without a price key the Timeline keeps its own default; bind shows a price only when it
        // is above zero.
        if (datos.get("price") != null) {
          item.setPrice(Double.parseDouble(datos.get("price")));
        }
        if (datos.get("moneda") != null) {
          item.setMoneda(datos.get("moneda"));
        }

        item.setCreated(datos.get("created"));

        // location comes as [lng, lat]
        JSONArray location = new JSONArray(datos.get("location"));
        // Coordinates are kept only when the two values differ: [-78.5, -0.2] gives lat -0.2 and
        // lng -78.5, while [0, 0] or any pair of equal values leaves both at 0.0.
        double lat = 0.0, lng = 0.0;
        if (location.getDouble(1) != location.getDouble(0)) {
          lat = location.getDouble(1);
          lng = location.getDouble(0);
        }
        item.setLat(lat);
        item.setLng(lng);

        items.add(item);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return items;
  }

  /**
   * Binds one card; bind is called again each time the holder is reused for another row, so every
   * view state it touches is set for the new item.
   */
  class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Timeline> {

    private final CircularImageView _picture;
    private final TextView _name;
    private final TextView _created;
    private final TextView _title;
    private final TextView _description;
    private final TextView _price;
    private final ImageView _image;
    private final ImageView _location;
    private final ImageView _comments;
    private final ImageView _share;
    private final LinearLayout _wrapper;
    private final RelativeLayout _imageWrapper;
    private final RelativeLayout _quoteWrapper;
    private final TextView _quote_text;
    private final TextView _quote_autor;
    private final RelativeLayout _sliderWrapper;
    private final ViewPager _sliderViewPager;
    private final DotsIndicator _dots_indicator;
    private final ImageView _youtube_play;
    private final ImageView _vimeo_play;

    ItemViewHolder(ViewGroup parent) {
      // Inflated against the parent without attaching, as RecyclerView requires of its view
      // holders.
      super(LayoutInflater.from(getActivity()).inflate(R.layout.card_timeline, parent, false));
      _picture = (CircularImageView) itemView.findViewById(R.id.picture);
      _name = (TextView) itemView.findViewById(R.id.name);
      _created = (TextView) itemView.findViewById(R.id.created);
      _title = (TextView) itemView.findViewById(R.id.header_text);
      _description = (TextView) itemView.findViewById(R.id.description);
      _price = (TextView) itemView.findViewById(R.id.price);
      _image = (ImageView) itemView.findViewById(R.id.image);
      _location = (ImageView) itemView.findViewById(R.id.location);
      _comments = (ImageView) itemView.findViewById(R.id.comments);
      _share = (ImageView) itemView.findViewById(R.id.share);
      _wrapper = (LinearLayout) itemView.findViewById(R.id.wrapper);
      _imageWrapper = (RelativeLayout) itemView.findViewById(R.id.imageWrapper);
      _quoteWrapper = (RelativeLayout) itemView.findViewById(R.id.quoteWrapper);
      _quote_text = (TextView) itemView.findViewById(R.id.quote_text);
      _quote_autor = (TextView) itemView.findViewById(R.id.quote_autor);
      _sliderWrapper = (RelativeLayout) itemView.findViewById(R.id.sliderWrapper);
      _sliderViewPager = (ViewPager) itemView.findViewById(R.id.sliderViewPager);
      _dots_indicator = (DotsIndicator) itemView.findViewById(R.id.dots_indicator);
      _youtube_play = (ImageView) itemView.findViewById(R.id.youtube_play);
      _vimeo_play = (ImageView) itemView.findViewById(R.id.vimeo_play);
    }




    @Override
    public void bind (final Timeline item, int position) {
      String pic = "";
      // An empty picture keeps pic empty, which loads the local placeholder; a biz row with
      // picture a.png gives s3 + "/companies/a.png", any other type uses /avatars.
      if(!item.getPicture().equals("")) {
        if (item.getType().equals("biz")) {
          pic = s3 + "/companies/" + item.getPicture();
        } else {
          pic = s3 + "/avatars/" + item.getPicture();
        }
      }

      if(pic.equals("")) {
        Picasso.get().load(R.drawable.placeholder).into(_picture);
      } else {
        Picasso.get().load(pic)
          .placeholder(R.drawable.ic_timelapse_black_48dp)
          .error(R.drawable.ic_account_circle_black_36dp)
          .into(_picture);
      }
      // The tag holds the current item so the listener reads the row the view is bound to at click
      // time; title, location, comments and share use the same pattern.
      _picture.setTag(item);
      _picture.setOnClickListener(view -> {
        Timeline timeline  = (Timeline) view.getTag();
        if (timeline.getType().equals("biz")) {
          util.loadBusiness(timeline.getRelId());
        } else {
          util.loadUser(timeline.getRelId());
        }
      });

      _name.setText(item.getName());
      _created.setText(Utils.timeAgo(item.getCreated()));
      _title.setText(item.getTitle());
      _title.setTag(item);
      // User publications open a popup, business posts open PostActivity and business items open
      // an item popup; any other category does nothing. The image tap repeats this routing.
      _title.setOnClickListener(view -> {
        Timeline timeline  = (Timeline) view.getTag();
        if(timeline.getType().equals("user")) {
          PubPopupFragment popupFragment = new PubPopupFragment();
          Bundle bundle = new Bundle();
          bundle.putString("id", timeline.getItemId());
          bundle.putBoolean("show_loc", true);
          popupFragment.setArguments(bundle);
          popupFragment.show(fm, "publication_popup");
        } else if(timeline.getCat().equals("post")) {
          Intent intent = new Intent(getActivity().getApplicationContext(), PostActivity.class);
          intent.putExtra("biz_id", timeline.getRelId());
          intent.putExtra("post_id", timeline.getItemId());
          startActivity(intent);
        } else if(timeline.getCat().equals("item")) {
          ItemPopupFragment itemPopup = new ItemPopupFragment();
          Bundle bundle = new Bundle();
          bundle.putString("id", timeline.getItemId());
          bundle.putString("biz_id", timeline.getRelId());
          bundle.putBoolean("show_loc", true);
          itemPopup.setArguments(bundle);
          itemPopup.show(fm, "item_popup");
        }
      });
      // Descriptions over 240 characters are cut to the first 240 plus "..." before HTML
      // rendering, so a 300-character source becomes 243 characters.
      String _desc = item.getDescription();
      if (_desc.length() > 240)
        _desc = _desc.substring(0, 240)+"...";
      _description.setText(Html.fromHtml(_desc));

      // Hiding all three blocks first keeps a reused holder from showing the previous row's media;
      // each branch below reveals only its own block.
      _imageWrapper.setVisibility(View.GONE);
      _quoteWrapper.setVisibility(View.GONE);
      _sliderWrapper.setVisibility(View.GONE);

      String path = "";

      // The image, youtube, vimeo and audio cases share the image block and differ in which play
      // icon shows and which picture loads.
      if (item.getTipo().equals("image")) {
        _imageWrapper.setVisibility(View.VISIBLE);
        _youtube_play.setVisibility(View.GONE);
        _vimeo_play.setVisibility(View.GONE);

        // Only image cards with a price above zero show it; the video and audio branches hide the
        // price explicitly.
        if (item.getPrice() > 0) {
          // BigDecimal.valueOf(double) takes the double's decimal text; the fixed two-place text
          // comes from setScale and not from the constructor.
          BigDecimal price = BigDecimal.valueOf(item.getPrice());
          // With HALF_UP, 3.455 becomes 3.46 and 12.5 becomes 12.50; a space and the currency text
          // follow.
          price = price.setScale(2, RoundingMode.HALF_UP);
          String cad_price = price.toString()+" "+item.getMoneda();
          _price.setText(cad_price);

          _price.setBackgroundColor(Color.parseColor("#3A6CA9"));
          _price.setVisibility(View.VISIBLE);
        } else {
          _price.setVisibility(View.GONE);
        }

        // User images live under /images and business images under /photos; the location tap uses
        // the same split.
        if (!item.getImage().equals("")) {
          if (item.getType().equals("user")) {
            path = s3 + "/images/" + item.getImage();
          } else {
            path = s3 + "/photos/" + item.getImage();
          }

          Glide.with(getContext())
            .load(path)
            .placeholder(R.drawable.ic_timelapse_white_48dp)
            .error(R.drawable.placeholder)
            .centerCrop()
            .into(_image);
        } else {
          Glide.with(getContext())
            .load(R.drawable.placeholder)
            .placeholder(R.drawable.ic_timelapse_white_48dp)
            .into(_image);
        }
      } else if (item.getTipo().equals("quote")) {
        // Tapping a quote opens PostActivity with the item's rel id and item id whatever the row's
        // type.
        _quoteWrapper.setVisibility(View.VISIBLE);
        _quote_text.setText(item.getQuote().getText());
        _quote_autor.setText("-- "+item.getQuote().getAuthor());
        _quoteWrapper.setOnClickListener(view -> {
          Intent intent = new Intent(getActivity().getApplicationContext(), PostActivity.class);
          intent.putExtra("biz_id", item.getRelId());
          intent.putExtra("post_id", item.getItemId());
          startActivity(intent);
        });
      } else if (item.getTipo().equals("slider")) {
        _sliderWrapper.setVisibility(View.VISIBLE);

        // A new pager adapter is made on every bind, so a reused holder starts its slider from the
        // new item's photos; the dots indicator is attached again to follow it.
        CustomPagerAdapter adapter = new CustomPagerAdapter(getActivity(), item.getPhotos());
        _sliderViewPager.setAdapter(adapter);
        _dots_indicator.setViewPager(_sliderViewPager);
      } else if (item.getTipo().equals("youtube")) {
        _imageWrapper.setVisibility(View.VISIBLE);
        _youtube_play.setVisibility(View.VISIBLE);
        _vimeo_play.setVisibility(View.GONE);
        _price.setVisibility(View.GONE);

        // The thumbnail comes from YouTube's public image host, built from the stored video id.
        String path_yt = "https://img.youtube.com/vi/"+item.getYoutubeId()+"/hqdefault.jpg";
        Glide.with(getContext())
          .load(path_yt)
          .placeholder(R.drawable.ic_timelapse_white_48dp)
          .error(R.drawable.placeholder)
          .centerCrop()
          .into(_image);
      } else if (item.getTipo().equals("vimeo")) {
        _imageWrapper.setVisibility(View.VISIBLE);
        _youtube_play.setVisibility(View.GONE);
        _vimeo_play.setVisibility(View.VISIBLE);
        _price.setVisibility(View.GONE);

        // The stored vimeo_image is loaded as a complete address, unlike other pictures, which are
        // built from the s3 base.
        Glide.with(getContext())
          .load(item.getVimeoImage())
          .placeholder(R.drawable.ic_timelapse_white_48dp)
          .error(R.drawable.placeholder)
          .centerCrop()
          .into(_image);
      } else if (item.getTipo().equals("audio")) {
        _imageWrapper.setVisibility(View.VISIBLE);
        _youtube_play.setVisibility(View.GONE);
        _vimeo_play.setVisibility(View.GONE);
        _price.setVisibility(View.GONE);

        // Audio cards show a fixed local image rather than a picture per item.
        Glide.with(getContext())
          .load(R.drawable.soundcloud)
          .placeholder(R.drawable.ic_timelapse_white_48dp)
          .error(R.drawable.placeholder)
          .centerCrop()
          .into(_image);
      }
      // This listener captures item directly instead of reading a tag; bind replaces it on every
      // call, so it still matches the current row.
      _image.setOnClickListener(view -> {
        if(item.getType().equals("user")) {
          PubPopupFragment popupFragment = new PubPopupFragment();
          Bundle bundle = new Bundle();
          bundle.putString("id", item.getItemId());
          bundle.putBoolean("show_loc", true);
          popupFragment.setArguments(bundle);
          popupFragment.show(fm, "publication_popup");
        } else if(item.getCat().equals("post")) {
          Intent intent = new Intent(getActivity().getApplicationContext(), PostActivity.class);
          intent.putExtra("biz_id", item.getRelId());
          intent.putExtra("post_id", item.getItemId());
          startActivity(intent);
        } else if(item.getCat().equals("item")) {
          ItemPopupFragment itemPopup = new ItemPopupFragment();
          Bundle bundle = new Bundle();
          bundle.putString("id", item.getItemId());
          bundle.putString("biz_id", item.getRelId());
          bundle.putBoolean("show_loc", true);
          itemPopup.setArguments(bundle);
          itemPopup.show(fm, "item_popup");
        }
      });

      _location.setTag(item);
      // User publications open directions with the /images photo and the raw description; business
      // rows pass the category as type, code as tipo, the item id as ref_id for items only, and a
      // description stripped of HTML. Coordinates are 0.0 when fillList found equal values.
      _location.setOnClickListener(view -> {
        Timeline timeline = (Timeline) view.getTag();
        if(timeline.getType().equals("user")) {
          Intent intent = new Intent(getActivity().getApplicationContext(), DirectionsActivity.class);
          intent.putExtra("type", "user");
          intent.putExtra("_title", getResources().getString(R.string.ads_location));
          intent.putExtra("title", timeline.getTitle());
          intent.putExtra("description", timeline.getDescription());
          if(!timeline.getImage().equals("")) {
            String photo = s3 + "/images/" + timeline.getImage();
            intent.putExtra("image", photo);
          } else {
            intent.putExtra("image", "");
          }
          intent.putExtra("lat", timeline.getLat());
          intent.putExtra("lng", timeline.getLng());

          startActivity(intent);
        } else {
          Intent intent = new Intent(getActivity().getApplicationContext(), DirectionsActivity.class);
          intent.putExtra("biz_id", timeline.getRelId());
          intent.putExtra("type", timeline.getCat());
          intent.putExtra("tipo", timeline.getCode());
          if (timeline.getCat().equals("item")) {
            intent.putExtra("_title", getResources().getString(R.string.item_location));
            intent.putExtra("ref_id", timeline.getItemId());
          } else {
            intent.putExtra("_title", getResources().getString(R.string.business_location));
          }
          intent.putExtra("title", timeline.getTitle());
          String desc = Html.fromHtml(timeline.getDescription()).toString();
          intent.putExtra("description", desc);
          if(!timeline.getImage().equals("")) {
            String photo = s3 + "/photos/" + timeline.getImage();
            intent.putExtra("image", photo);
          } else {
            intent.putExtra("image", "");
          }
          intent.putExtra("lat", timeline.getLat());
          intent.putExtra("lng", timeline.getLng());

          startActivity(intent);
        }
      });

      _comments.setTag(item);
      // User publications open a chat about the publication with the author's rel id and an empty
      // biz_id; other rows go through util.loadEmployee with rel id, item id and category.
      _comments.setOnClickListener(view -> {
        Timeline timeline = (Timeline) view.getTag();
        if(timeline.getType().equals("user")) {
          Intent intent = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
          intent.putExtra("type", "pub");
          intent.putExtra("biz_id", "");
          intent.putExtra("ref_id", timeline.getItemId());
          intent.putExtra("usuario_id", timeline.getRelId());
          startActivity(intent);
        } else {
          util.loadEmployee(timeline.getRelId(), timeline.getItemId(), timeline.getCat());
        }
      });

      _share.setTag(item);
      // User publications share an address built from the item id; business rows use the
      // lowercased account as subdomain, then the slug for posts or the item id otherwise. The
      // address goes out as plain text through the system chooser with the title as subject.
      _share.setOnClickListener(view -> {
        Timeline timeline = (Timeline) view.getTag();
        String url = "";
        if (timeline.getType().equals("user")) {
          url = "https://ads.shop-portal.example/pub/"+timeline.getItemId();
        } else {
          if (timeline.getCat().equals("post")) {
            url = "https://"+timeline.getAccount().toLowerCase()+".shop-portal.example/blog/"+timeline.getSlug();
          } else {
            url = "https://"+timeline.getAccount().toLowerCase()+".shop-portal.example/item/"+timeline.getItemId();
          }
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, timeline.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_via)));
      });
    }
  }

  /**
   * Pages through a slider card's photos; each page view is its own key, which isViewFromObject
   * checks by identity and destroyItem removes from the container.
   */
  public class CustomPagerAdapter extends PagerAdapter {
    private Context mContext;
    private ArrayList<Photo> itemList;

    public CustomPagerAdapter(Context context, ArrayList<Photo> list) {
      mContext = context;
      itemList = list;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
      ViewHolder holder = new ViewHolder();
      LayoutInflater inflater = LayoutInflater.from(mContext);
      ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.item_photo, collection, false);
      holder.image = (ImageView) layout.findViewById(R.id.photo);

      // Photo filenames are resolved under /photos on the s3 base, as business images are.
      String url = s3 + "/photos/" + itemList.get(position).getFilename();
      Picasso.get().load(url).into(holder.image);

      // PagerAdapter expects instantiateItem to add the page to the container itself before
      // returning its key.
      collection.addView(layout);
      return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
      collection.removeView((View) view);
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return itemList.get(position).getFilename();
    }

    @Override
    public int getCount() {
      return itemList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    /**
     * Created for each page and not kept once instantiateItem returns.
     */
    class ViewHolder {
      ImageView image;
    }
  }

  /**
   * Handles refresh and load-more with the same POST to the timeline endpoint; only refresh resets
   * skip and clears the list.
   */
  private class ItemInteractionListener extends InteractionListener {

    @Override
    public void requestRefresh() {
      // Reset before the request is queued; Volley calls getParams when it builds the body, so
      // this first page asks for skip 0.
      skip = 0;

      final String URL = host+"timeline";
      Log.e("URL",URL);
      RequestQueue queue = HelperUtil.getRequestQueue(getContext());
      StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
        response -> {
          // A response arriving after the fragment is detached is dropped, since the toasts and
          // resources below need an activity.
          if (getActivity() == null) return;
          try {
            // The reply is flattened to strings as in fillList, so timeline arrives as array text
            // and is parsed again.
            JSONObject jObj = new JSONObject(response);
            Iterator<String> iter = jObj.keys();
            Map<String, String> datos = new HashMap<>();
            while (iter.hasNext()) {
              String key = iter.next();
              String val = jObj.getString(key);
              datos.put(key, val);
            }

            if ("OK".equals(datos.get("status"))) {
              // Advanced only on OK, so the next load-more asks for the following page: after a
              // refresh skip goes from 0 to 20.
              skip += limit;

              JSONArray jsonArray = new JSONArray(datos.get("timeline"));
              List<Timeline> items = fillList(jsonArray);

              // Clearing and then adding keeps the list object the adapter was given while
              // replacing its contents.
              mItemList.clear();
              mItemList.addAll(items);
              getHeaderAdapter().notifyDataSetChanged();

              // Inside these lambdas super means the base InteractionListener, not this override;
              // a short page such as 12 of 20 reports completion, a full page reports that more
              // may follow.
              if (items.size() < limit) {
                super.requestComplete();
              } else {
                super.requestMore();
              }
            } else {
              // Any status other than OK shows the server's error text.
              super.requestFailure();
              Toast.makeText(getActivity(), datos.get("error"), Toast.LENGTH_SHORT).show();
            }
          } catch (JSONException e) {
            super.requestFailure();
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
          }
        },
        error -> {
          super.requestFailure();
          // Guarded because getResources throws IllegalStateException once the fragment is no
          // longer attached.
          try {
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
          } catch (Exception e) {}
        }
      )
      {
        @Override
        protected Map<String, String> getParams() {
          Map<String, String> params = new HashMap<>();
          // Sent as form fields; limit stays 20 and skip is whatever the fragment holds when the
          // body is built.
          params.put("token", usuario.getAuthToken());
          params.put("limit", String.valueOf(limit));
          params.put("skip", String.valueOf(skip));
          Log.e("PARAMS", "limit=" + limit + ", skip=" + skip);
          return params;
        }
      };
      // Zero retries mean a failed POST is never sent again by Volley. Repeating it could fetch
      // the same page twice and move skip on twice. The default timeout lets a stalled POST fail.
      postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0f));
      queue.add(postRequest);
    }

    @Override
    public void requestMore() {
      // Same endpoint and parsing as refresh, but skip is not reset and results are appended, so
      // pages build up in order.
      final String URL = host+"timeline";
      Log.e("URL",URL);
      RequestQueue queue = HelperUtil.getRequestQueue(getContext());
      StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
        response -> {
          if (getActivity() == null) return;
          try {
            JSONObject jObj = new JSONObject(response);
            Iterator<String> iter = jObj.keys();
            Map<String, String> datos = new HashMap<>();
            while (iter.hasNext()) {
              String key = iter.next();
              String val = jObj.getString(key);
              datos.put(key, val);
            }

            if ("OK".equals(datos.get("status"))) {
              skip += limit;

              JSONArray jsonArray = new JSONArray(datos.get("timeline"));
              List<Timeline> items = fillList(jsonArray);

              // Appended after the rows already shown; a failed page leaves skip unchanged, so the
              // next load-more asks for the same offset again.
              mItemList.addAll(items);
              getHeaderAdapter().notifyDataSetChanged();

              if (items.size() < limit) {
                super.requestComplete();
              } else {
                super.requestMore();
              }
            } else {
              super.requestFailure();
              Toast.makeText(getActivity(), datos.get("error"), Toast.LENGTH_SHORT).show();
            }
          } catch (JSONException e) {
            e.printStackTrace();
            super.requestFailure();
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
          }
        },
        error -> {
          super.requestFailure();
          try {
            Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
          } catch (Exception e) {}
        }
      )
      {
        @Override
        protected Map<String, String> getParams() {
          Map<String, String> params = new HashMap<>();
          params.put("token", usuario.getAuthToken());
          params.put("limit", String.valueOf(limit));
          params.put("skip", String.valueOf(skip));
          return params;
        }
      };
      postRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0f));
      queue.add(postRequest);
    }
  }
}
