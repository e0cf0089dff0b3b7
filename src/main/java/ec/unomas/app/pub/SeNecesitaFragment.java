/*
 * Shows the publications of type "N" that the server returns for the session's auth token as a
 * paged card list, and lets the user act on each one. The base RecyclerFragment drives loading
 * through ItemInteractionListener: requestRefresh POSTs to the publications endpoint with skip 0
 * and replaces mItemList, requestMore POSTs the next offset and appends, and both turn the reply
 * into models with fillList. ItemViewHolder fills each card; for a publication created under five
 * seconds ago, it polls the first image's URL until the server serves it. The card's menu button
 * stores the publication in the shared UNOMAS.currentPub and opens showCardMenu, whose suspend,
 * activate and delete actions POST the token and id and call reload when the server answers "OK".
 */
package ec.unomas.app.pub;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;
import com.stfalcon.frescoimageviewer.ImageViewer;

import ec.unomas.app.HelperUtil;
import ec.unomas.app.R;
import ec.unomas.app.SliderActivity;
import ec.unomas.app.TagsActivity;
import ec.unomas.app.UNOMAS;
import ec.unomas.app.adapter.RecyclerListAdapter;
import ec.unomas.app.ecommerce.NearBusinessesActivity;
import ec.unomas.app.models.Category;
import ec.unomas.app.models.Image;
import ec.unomas.app.models.Publication;
import ec.unomas.app.models.Tag;
import ec.unomas.app.models.User;
import ec.unomas.app.utils.DragDistanceConverterEg;
import ec.unomas.app.utils.RecyclerFragment;
import ec.unomas.app.utils.SessionManager;
import ec.unomas.app.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeNecesitaFragment extends RecyclerFragment<Publication> {

	/**
	 * Backing list for the cards. The refresh handler clears and refills it and the load-more
	 * handler appends to it; both change this same object rather than assigning a new list, and
	 * then notify the header adapter.
	 */
	private List<Publication> mItemList = new ArrayList<>();
	private UNOMAS unomas;
	/**
	 * Created in onCreate, so it posts to the main thread's looper; the image-polling background
	 * thread uses it to get back onto the UI thread before touching views.
	 */
	private Handler mHandler;
	/**
	 * Assigned only in showStats and read by setData, so setData must not run before showStats has
	 * looked up the chart.
	 */
	private PieChart mChart;

	public static SeNecesitaFragment newInstance() {
		return new SeNecesitaFragment();
	}

	SessionManager session;
	private String host;
	/**
	 * Sent as the "type" parameter by both list requests, so every page asks for the same kind of
	 * publication.
	 */
	private final String TIPO = "N";
	private FragmentManager fm;
	/**
	 * Page size sent as "limit"; a page with fewer rows than this ends paging.
	 */
	private int limit = 20;
	/**
	 * Offset sent as "skip". It is reset to 0 by requestRefresh and advanced by limit after each
	 * "OK" page: refresh sends 0 and leaves 20, the next requestMore sends 20 and leaves 40.
	 */
	private int skip = 0;
	/**
	 * Only the id and auth token are filled in, from the session in onCreate; the token is sent
	 * with every POST in this class.
	 */
	private User usuario = new User();
	/**
	 * Replaced on each showProgress call; the response and error listeners dismiss whichever
	 * dialog the field holds when they run.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Prefix for image URLs; bind builds baseUrl + "/images/" + filename.
	 */
	private String baseUrl = "";

	/**
	 * Shows a blocking, non-cancelable spinner with a transparent window. Touches outside it and
	 * the back key do not close it, so each caller must dismiss progressDialog on both its success
	 * and error paths or the screen stays covered.
	 */
	public void showProgress(String message) {
		progressDialog = new ProgressDialog(getContext(), R.style.ProgressDialog);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The application object holds state shared between screens, such as currentPub and
		// watchCurrent, which the card listeners set before starting other activities.
		unomas = (UNOMAS) getActivity().getApplication();
		// Registers this instance on the application object so other screens can reach it, until
		// the fragment is destroyed.
		unomas.seNecesitaFragment = this;
		session = new SessionManager(getContext());
        // Only the "_id" and "auth_token" entries of the stored session are used here.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("_id"));
        usuario.setAuthToken(user.get("auth_token"));
		// Resolved once here, so every URL built later in this fragment uses these two base
		// values.
		baseUrl = getString(R.string.s3);
		host = getString(R.string.api_url);
		mHandler = new Handler();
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
    public void onDestroy() {
		// Cleared only if the field still points at this instance, so a newer instance that has
		// since registered itself is not unregistered.
		if (unomas.seNecesitaFragment == this) unomas.seNecesitaFragment = null;
		super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);

		fm = getActivity().getSupportFragmentManager();

		// Hands the shared list to the adapter before any request has filled it; later responses
		// change its contents and call notifyDataSetChanged.
		getOriginAdapter().setItemList(mItemList);
		getHeaderAdapter().notifyDataSetChanged();
		// Replaces the pull-to-refresh layout's mapping from finger drag to indicator movement
		// with the app's own converter.
		getRecyclerRefreshLayout().setDragDistanceConverter( new DragDistanceConverterEg());
    }

    @Override
    public RecyclerListAdapter createAdapter() {
		// Anonymous subclass whose instance initializer registers one view type: every Publication
		// row is drawn by an ItemViewHolder.
		RecyclerListAdapter adapter = new RecyclerListAdapter() {
			{
				addViewType(Publication.class, new ViewHolderFactory() {
					@Override
					public ViewHolder onCreateViewHolder(ViewGroup group) {
						return new ItemViewHolder(group);
					}
				});
			}
		};

		return adapter;
    }

    @Override
    protected InteractionListener createInteraction() {
    	// The base class calls this listener's requestRefresh and requestMore to load the first
    	// and later pages.
    	return new ItemInteractionListener();
    }

	/**
	 * Uses a fresh listener rather than the one returned by createInteraction; its requestRefresh
	 * still resets skip to 0 and replaces mItemList with the first page.
	 */
	public void reload() {
		new ItemInteractionListener().requestRefresh();
	}

	/**
	 * Card view holder. Holders are recycled, so bind must reset every view and listener it sets
	 * on any branch, and must stop image polling left over from the previous item.
	 */
	class ItemViewHolder extends RecyclerListAdapter.ViewHolder<Publication> {

		// views
		private final TextView _title = (TextView)itemView.findViewById(R.id.header_text);
		private final TextView _description = (TextView)itemView.findViewById(R.id.description);
		private final TextView _price = (TextView)itemView.findViewById(R.id.price);
		private final TextView _estado = (TextView)itemView.findViewById(R.id.estado);
		private final ImageView _image = (ImageView)itemView.findViewById(R.id.image);
		private final ImageView _more = (ImageView)itemView.findViewById(R.id.menu_more);
		private final ImageView _comments = (ImageView)itemView.findViewById(R.id.comments);
		private final ImageView _download = (ImageView)itemView.findViewById(R.id.download);
		private final TextView _views_count = (TextView)itemView.findViewById(R.id.views_count);
		private final TextView _wishlist_count = (TextView)itemView.findViewById(R.id.wishlist_count);
		private final TextView _download_count = (TextView)itemView.findViewById(R.id.download_count);
		private final TextView _comments_count = (TextView)itemView.findViewById(R.id.comments_count);
		private final ImageView _location = (ImageView)itemView.findViewById(R.id.location);
		private final LinearLayout _wrapper = (LinearLayout)itemView.findViewById(R.id.wrapper);
		private final RelativeLayout _imageWrapper = (RelativeLayout)itemView.findViewById(R.id.imageWrapper);
		private final ProgressBar _loading = (ProgressBar)itemView.findViewById(R.id.loading_progress);
		/**
		 * Created when the holder is, during onCreateViewHolder on the main thread, so delayed
		 * polling retries also run on the main thread.
		 */
		private Handler handler = new Handler();
		/**
		 * The polling task for the item now bound, or null. The background thread compares it with
		 * its own runnable to tell whether it is still current.
		 */
		private Runnable validatingURL = null;
		private String img_url = "";

		ItemViewHolder(ViewGroup view) {
			super(LayoutInflater.from(getActivity()).inflate(R.layout.publication_card, view, false));
		}

		/**
		 * Called on each (re)binding; the order matters, since cancelling the old poll must happen
		 * before img_url and validatingURL are set for the new item.
		 */
		@Override
		public void bind(final Publication item, final int position) {
			// Drops a retry still queued for the previous item; setting the field to null also
			// makes a HEAD request already in flight see validatingURL != self and stop
			// rescheduling.
			handler.removeCallbacks(validatingURL);
			validatingURL = null;
			_title.setText(item.getTitle());
			_description.setText(item.getDescription());
			// A value of zero or less hides the price. Otherwise it is rounded to two places with
			// HALF_UP and followed by the currency: value 12.345 with moneda "USD" shows "12.35
			// USD".
			if (item.getValue() > 0) {
				_price.setVisibility(View.VISIBLE);
				_price.setText(BigDecimal.valueOf(item.getValue()).setScale(2, RoundingMode.HALF_UP).toString() + " " + item.getMoneda());
			} else {
				_price.setVisibility(View.GONE);
			}
			if (item.is_active()) {
				_estado.setText(getResources().getString(R.string.activo));
				_estado.setBackgroundColor(Color.parseColor("#21C840"));
			} else {
				_estado.setText(getResources().getString(R.string.suspendido));
				_estado.setBackgroundColor(Color.parseColor("#CC3300"));
			}
			// Defaults to 5 so that, when created cannot be parsed, the image is treated as
			// already uploaded and loaded directly.
			long timelapse = 5;
			if (item.getImages().size() > 0) {
				// img_url is a field of the holder; a later bind of a recycled holder stops any
				// polling still running for the earlier item.
				img_url = baseUrl + "/images/" + item.getImages().get(0).getFilename();
				try {
					// Parses created in the device's time zone and takes the age in whole seconds:
					// a publication created 3 s ago gives 3, which picks the polling branch.
					DateFormat createdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					createdFormat.setTimeZone(TimeZone.getDefault());
					Date pubCreated = createdFormat.parse(item.getCreated());
					Date now = new Date();
					timelapse = (now.getTime() - pubCreated.getTime()) / 1000;
				} catch (ParseException e) {}
				// Five seconds or older: the image is assumed to be on the server, so Glide loads
				// it and a tap opens SliderActivity for this publication through
				// unomas.currentPub.
				if (timelapse >= 5) {
					Glide.with(getContext()).load(img_url).placeholder(R.drawable.ic_timelapse_white_48dp).error(R.drawable.placeholder).centerCrop().into(_image);
					_image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							unomas.currentPub = item;
							Intent intent = new Intent(getActivity().getApplicationContext(), SliderActivity.class);
							intent.putExtra("type", "pub");
							startActivity(intent);
						}
					});
				} else {
					Glide.with(getContext()).load(R.drawable.placeholder).centerCrop().into(_image);
					_image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
						}
					});
					// poll the image URL until it is available, then load it
					validatingURL = new Runnable() {
						@Override
						public void run() {
							if (getView() == null) return;
							// Names this runnable for the identity checks inside the thread; once
							// bind replaces or clears validatingURL, the checks fail and the loop
							// ends.
							final Runnable self = this;
							new Thread(() -> {
								try {
									HttpURLConnection connection = (HttpURLConnection) new URL(img_url).openConnection();
									connection.setRequestMethod("HEAD");
									// Only the status is checked: codes below 400 count as the
									// image being available and nothing is downloaded here.
									if (connection.getResponseCode() >= 400) {
										// postDelayed from the background thread is allowed; the
										// handler belongs to the main looper, so the next run
										// starts there.
										if (validatingURL == self) handler.postDelayed(self, 1000);
									} else {
										if (validatingURL == self) mHandler.post(() -> {
											// The view may have been destroyed while the post
											// waited; returning here avoids loading into a
											// detached fragment.
											if (getView() == null) return;
											_loading.setVisibility(View.GONE);
											// The spinner is hidden only on this success path; a
											// tap then opens a full-screen viewer for this single
											// URL.
											Glide.with(getActivity()).load(img_url).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(_image);
											_image.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													String[] list = { img_url };
													new ImageViewer.Builder<>(getActivity(), list).setStartPosition(0).show();
												}
											});
										});
									}
								} catch (Exception e) {
									if (validatingURL == self) handler.postDelayed(self, 1000);
								}
							}).start();
						}
					};
					// The spinner stays visible from here until a HEAD request succeeds.
					_loading.setVisibility(View.VISIBLE);
					handler.post(validatingURL);
				}
			} else {
				// No images: shows the placeholder and a no-op tap handler, so a recycled holder
				// does not keep the previous item's image or tap action.
				Glide.with(getContext()).load(R.drawable.placeholder).centerCrop().into(_image);
				_image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
					}
				});
			}
			// The publication is stored in the view's tag so the listener reads the bound item
			// from the clicked view.
			_more.setTag(item);
			_more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Must be set before showCardMenu, which reads unomas.currentPub to build and
					// act on the menu.
					unomas.currentPub = (Publication) view.getTag();
					showCardMenu();
				}
			});

			// actions
			_views_count.setText(String.valueOf(item.getViews()));
			_wishlist_count.setText(String.valueOf(item.getFabs()));
			// The comments counter displays getUsers(), the same number the stats chart labels
			// "Usuarios".
			_comments_count.setText(String.valueOf(item.getUsers()));
			_download_count.setText(String.valueOf(item.getDownloads()));
			// The download button shows only when pdf is neither empty nor the text "null";
			// Android's org.json getString returns "null" for a JSON null, which fillList stores
			// unchanged.
			if (!item.getPdf().equals("") && !item.getPdf().equals("null")) {
				_download_count.setVisibility(View.VISIBLE);
				_download.setVisibility(View.VISIBLE);
				_download.setTag(item.getPdf());
				_download.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String file_url = (String)view.getTag();
						// Opens the pdf URL with ACTION_VIEW, leaving the choice of app to the
						// system.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(file_url));
						startActivity(intent);
					}
				});
			} else {
				_download_count.setVisibility(View.GONE);
				_download.setVisibility(View.GONE);
			}
			_location.setTag(item);
			_location.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Sets currentPub and the watchCurrent flag in the shared application object
					// before starting NearBusinessesActivity; no intent extras are passed.
					unomas.currentPub = (Publication) view.getTag();
					unomas.watchCurrent = true;
					Intent intent = new Intent(getActivity().getApplicationContext(), NearBusinessesActivity.class);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Builds the action list for unomas.currentPub, offering "suspend" for an active publication
	 * and "activate" otherwise. The selected item is matched by its text against the same resource
	 * strings, so the order of items does not affect dispatch. Edit and tags start their
	 * activities without extras.
	 */
	public void showCardMenu() {
		// Captured once, so the chosen action applies to the publication the menu was opened for,
		// even if currentPub changes while the dialog is open.
		final Publication pub = unomas.currentPub;
		ArrayList<String> menu = new ArrayList<String>();
		menu.add(getResources().getString(R.string.menu_main_edit));
		menu.add(getResources().getString(R.string.search_tags));
		menu.add(getResources().getString(R.string.stats));
		if (pub.is_active()) {
			menu.add(getResources().getString(R.string.suspend));
		} else {
			menu.add(getResources().getString(R.string.activate));
		}
		menu.add(getResources().getString(R.string.delete));
		MaterialDialog dialog = new MaterialDialog.Builder(getContext())
				.title(getResources().getString(R.string.select_an_option))
				.items(menu)
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
						if (text.equals(getResources().getString(R.string.menu_main_edit))) {
							Intent intent = new Intent(getContext(), EditPublicationActivity.class);
							startActivity(intent);
						} else if (text.equals(getResources().getString(R.string.search_tags))) {
							Intent intent = new Intent(getContext(), TagsActivity.class);
							startActivity(intent);
						} else if (text.equals(getResources().getString(R.string.stats))) {
							showStats(pub);
						} else if (text.equals(getResources().getString(R.string.suspend))) {
							suspender(pub);
						} else if (text.equals(getResources().getString(R.string.activate))) {
							activar(pub);
						} else if (text.equals(getResources().getString(R.string.delete))) {
							confirmarBorrar(pub);
						}
					}
				})
				.negativeText(R.string.action_close)
				.show();
	}

	/**
	 * Builds the stats dialog, takes the pie chart out of its custom view, and configures it
	 * before showing. The chart shows percentages with a white centre hole of 58% radius and a
	 * translucent ring to 61%; the 1400 ms animation grows the slices.
	 */
	public void showStats(Publication pub) {
		MaterialDialog dialog = new MaterialDialog.Builder(getContext())
				.title(getResources().getString(R.string.stats))
				.customView(R.layout.pub_stats, false)
				.positiveText(R.string.action_close)
				.build();
		mChart = (PieChart) dialog.findViewById(R.id.chart1);
		mChart.setUsePercentValues(true);
		mChart.getDescription().setEnabled(false);
		mChart.setExtraOffsets(5, 10, 5, 5);
		mChart.setDragDecelerationFrictionCoef(0.95f);
		mChart.setDrawHoleEnabled(true);
		mChart.setHoleColor(Color.WHITE);
		mChart.setTransparentCircleColor(Color.WHITE);
		mChart.setTransparentCircleAlpha(110);
		mChart.setHoleRadius(58f);
		mChart.setTransparentCircleRadius(61f);
		mChart.setDrawCenterText(true);
		mChart.setRotationAngle(0);
		mChart.setRotationEnabled(true);
		mChart.setHighlightPerTapEnabled(true);
		// Runs after mChart is assigned above, which setData requires.
		setData(pub);
		mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
		Legend l = mChart.getLegend();
		l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
		l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
		l.setOrientation(Legend.LegendOrientation.VERTICAL);
		l.setDrawInside(false);
		l.setXEntrySpace(7f);
		l.setYEntrySpace(0f);
		l.setYOffset(0f);
		mChart.setEntryLabelColor(Color.WHITE);
		mChart.setEntryLabelTextSize(12f);
		dialog.show();
	}

	/**
	 * Four slices: views, downloads, users and wishlist. With setUsePercentValues each shows its
	 * share of the total: views 30, downloads 10, users 0 and wishlist 10 give 60%, 20%, 0% and
	 * 20%.
	 */
	private void setData(Publication pub) {
		ArrayList<PieEntry> entries = new ArrayList<>();
		entries.add(new PieEntry(pub.getViews(), "Vistas", getResources().getDrawable(R.drawable.ic_account_box_white_48dp)));
		entries.add(new PieEntry(pub.getDownloads(), "Descargas", getResources().getDrawable(R.drawable.ic_account_box_white_48dp)));
		entries.add(new PieEntry(pub.getUsers(), "Usuarios", getResources().getDrawable(R.drawable.ic_account_box_white_48dp)));
		entries.add(new PieEntry(pub.getFabs(), "Wishlist", getResources().getDrawable(R.drawable.ic_account_box_white_48dp)));
		PieDataSet dataSet = new PieDataSet(entries, "ACTIVIDAD");
		// Icons are attached to each entry but not drawn.
		dataSet.setDrawIcons(false);
		dataSet.setSliceSpace(3f);
		dataSet.setIconsOffset(new MPPointF(0, 40));
		dataSet.setSelectionShift(5f);
		// add a lot of colors
		ArrayList<Integer> colors = new ArrayList<Integer>();
		for (int c : ColorTemplate.VORDIPLOM_COLORS)
			colors.add(c);
		for (int c : ColorTemplate.LIBERTY_COLORS)
			colors.add(c);
		for (int c : ColorTemplate.PASTEL_COLORS)
			colors.add(c);
		for (int c : ColorTemplate.COLORFUL_COLORS)
			colors.add(c);
		colors.add(ColorTemplate.getHoloBlue());
		dataSet.setColors(colors);
		PieData data = new PieData(dataSet);
		data.setValueFormatter(new PercentFormatter());
		data.setValueTextSize(11f);
		data.setValueTextColor(Color.WHITE);
		mChart.setData(data);

		// undo all highlights
		mChart.highlightValues(null);
		mChart.invalidate();
	}

	/**
	 * POSTs the token and publication id to publications/suspend behind a blocking progress
	 * dialog. An "OK" status shows a message and reloads the list from the first page; any other
	 * status shows the server's "error" text.
	 */
	public void suspender(final Publication pub) {
		showProgress(getResources().getString(R.string.suspending));
		String url = host + "publications/suspend";
		RequestQueue queue = HelperUtil.getRequestQueue(getContext());
		StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Dismissed before the activity check, so the dialog closes even if the fragment
				// has been detached meanwhile.
				progressDialog.dismiss();
				if (getActivity() == null) return;
				JSONObject obj;
				try {
					// Every top-level value is read as a string into a flat map; only "status" and
					// "error" are used.
					obj = new JSONObject(response);
					Iterator<?> keys = obj.keys();
					Map<String,String> data = new HashMap<String,String>();
					while( keys.hasNext() ){
						String key = (String)keys.next();
						String value = obj.getString(key);
						data.put(key, value);
					}
					// A response without a "status" key is handled as a failure.
					if ("OK".equals(data.get("status"))) {
						Toast.makeText(getActivity(), getResources().getString(R.string.suspended_pub), Toast.LENGTH_SHORT).show();
						reload();
					} else {
						Toast.makeText(getActivity(), data.get("error"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Unparseable JSON is reported with the same connection-error message as a
					// network failure.
					Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				if (getActivity() == null) return;
				Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				params.put("pub_id", pub.getId());
				return params;
			}
		};
		// Zero retries, so the state change is sent only once.
		sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
		queue.add(sr);
	}

	/**
	 * Same flow as suspender, but POSTs to publications/activate and shows the "activated" message
	 * on success.
	 */
	public void activar(final Publication pub) {
		showProgress(getResources().getString(R.string.activating));
		String url = host + "publications/activate";
		RequestQueue queue = HelperUtil.getRequestQueue(getContext());
		StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				if (getActivity() == null) return;
				JSONObject obj;
				try {
					obj = new JSONObject(response);
					Iterator<?> keys = obj.keys();
					Map<String,String> data = new HashMap<String,String>();
					while( keys.hasNext() ){
						String key = (String)keys.next();
						String value = obj.getString(key);
						data.put(key, value);
					}
					if ("OK".equals(data.get("status"))) {
						Toast.makeText(getActivity(), getResources().getString(R.string.pub_activated), Toast.LENGTH_SHORT).show();
						reload();
					} else {
						Toast.makeText(getActivity(), data.get("error"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				if (getActivity() == null) return;
				Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				params.put("pub_id", pub.getId());
				return params;
			}
		};
		sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
		queue.add(sr);
	}

	/**
	 * Deletion runs only from the positive button; cancelling or dismissing the dialog sends
	 * nothing.
	 */
	public void confirmarBorrar(final Publication pub) {
		MaterialDialog confirm = new MaterialDialog.Builder(getContext())
				.title(getResources().getString(R.string.delete_pub))
				.content(getResources().getString(R.string.confirm_delete_pub))
				.positiveText(getResources().getString(R.string.delete))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						borrar(pub);
					}
				})
				.negativeText(getResources().getString(R.string.cancel))
				.show();
	}

	/**
	 * Same flow as suspender, but POSTs to publications/delete and shows the "deleted" message on
	 * success.
	 */
	public void borrar(final Publication pub) {
		showProgress(getResources().getString(R.string.deleting));
		String url = host + "publications/delete";
		RequestQueue queue = HelperUtil.getRequestQueue(getContext());
		StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				if (getActivity() == null) return;
				JSONObject obj;
				try {
					obj = new JSONObject(response);
					Iterator<?> keys = obj.keys();
					Map<String,String> data = new HashMap<String,String>();
					while( keys.hasNext() ){
						String key = (String)keys.next();
						String value = obj.getString(key);
						data.put(key, value);
					}
					if ("OK".equals(data.get("status"))) {
						Toast.makeText(getActivity(), getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
						reload();
					} else {
						Toast.makeText(getActivity(), data.get("error"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				if (getActivity() == null) return;
				Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("token", usuario.getAuthToken());
				params.put("pub_id", pub.getId());
				return params;
			}
		};
		sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
		queue.add(sr);
	}

	/**
	 * Turns the server's array of publications into model objects. Nested values come as JSON text
	 * inside string fields and are parsed again. A JSONException skips only the item that throws
	 * it. A missing or non-numeric number field throws an exception that is not
	 * caught here.
	 */
	private List<Publication> fillList(JSONArray response) {
		List<Publication> items = new ArrayList<Publication>();

		for (int i = 0; i < response.length(); i++) {
			try {
				JSONObject obj = response.getJSONObject(i);
				Iterator<?> keys = obj.keys();
				Map<String,String> data = new HashMap<String,String>();
				while( keys.hasNext() ){
					String key = (String)keys.next();
					String value = obj.getString(key);
					data.put(key, value);
				}
				Publication row = new Publication();
				row.setId(data.get("_id"));

				// The "user" field holds JSON text, which is parsed again and flattened to strings
				// like the outer object.
				JSONObject objx = new JSONObject(data.get("user"));
				Iterator<?> keysx = objx.keys();
				Map<String,String> datax = new HashMap<String,String>();
				while( keysx.hasNext() ){
					String key = (String)keysx.next();
					String value = objx.getString(key);
					datax.put(key, value);
				}
				User user = new User();
				user.setFirstName(datax.get("first_name"));
				user.setLastName(datax.get("last_name"));
				user.getProfile().setAvatar(datax.get("avatar"));
				user.setEmail(datax.get("email"));
				user.getProfile().setPhone(datax.get("phone"));
				// "rank" is read with Utils.toDouble; a missing or non-numeric value
				// leaves the Profile default in place.
				user.getProfile().setRank(Utils.toDouble(datax.get("rank")));
				row.setUser(user);

				row.setUserId(data.get("user_id"));
				row.setCountryId(data.get("country_id"));
				row.setCityId(data.get("city_id"));
				row.setCityName(data.get("city_name"));
				row.setType(data.get("type"));

				Category cat = new Category();
				cat.setId(data.get("category_id"));
				cat.setType(data.get("type"));
				cat.setName(data.get("category_name"));
				cat.setSlug(data.get("category_slug"));
				row.setCategory(cat);

				row.setTitle(data.get("title"));
				row.setSlug(data.get("slug"));
				row.setDescription(data.get("description"));
				row.setValue(Double.parseDouble(data.get("value")));
				row.setMoneda(data.get("moneda"));
				row.setPdf(data.get("pdf"));
				row.setViews(Integer.parseInt(data.get("views")));
				row.setDownloads(Integer.parseInt(data.get("downloads")));
				row.setUsers(Integer.parseInt(data.get("users")));
				row.setFabs(Integer.parseInt(data.get("fabs")));
				row.setCreated(data.get("created"));
				// parseBoolean returns true only for "true" in any letter case; a missing field or
				// any other text gives an inactive publication.
				row.setIsActive(Boolean.parseBoolean(data.get("is_active")));
				double lat = 0.0D;
				double lng = 0.0D;

				// location is stored as [lng, lat]
				JSONArray arrayObj = new JSONArray(data.get("location"));

				// The pair is read only when the two values differ; when they are equal (e.g. [0,
				// 0]) lat and lng stay 0.0. getDouble also reads whole numbers.
				if (arrayObj.getDouble(1) != arrayObj.getDouble(0)) {
					lat = arrayObj.getDouble(1);
					lng = arrayObj.getDouble(0);
				}

				row.setLat(lat);
				row.setLng(lng);

				// Each tag string becomes a Tag carrying the publication id and its position in
				// the array.
				JSONArray objt = new JSONArray(data.get("tags"));
				List<Tag> tags = new ArrayList<Tag>();
				for (int t = 0; t < objt.length(); t++) {
					Tag tx = new Tag();
					tx.setPub_id(data.get("_id"));
					tx.setValue(objt.getString(t));
					tx.setIndex(t);
					tags.add(tx);
				}
				row.setTags(tags);

				// Filenames only; bind uses the first one to build the image URL.
				JSONArray objf = new JSONArray(data.get("images"));
				List<Image> files = new ArrayList<Image>();
				for (int x = 0; x < objf.length(); x++) {
					Image imgx = new Image();
					imgx.setPub_id(data.get("_id"));
					imgx.setFilename(objf.getString(x));
					files.add(imgx);
				}
				row.setImages(files);
				items.add(row);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return items;
	}

	/**
	 * Both methods POST the same four parameters and parse replies alike; they differ only in
	 * resetting skip and in replacing versus appending the list.
	 */
	private class ItemInteractionListener extends InteractionListener {

		// make initial request
		// call requestComplete on no items left
		// call requestMore when there are items left

		@Override
		public void requestRefresh() {
			// Starting from offset 0 makes this request return the first page, whatever was loaded
			// before.
			skip = 0;
			RequestQueue queue = HelperUtil.getRequestQueue(getContext());
			StringRequest sr = new StringRequest(Request.Method.POST, host + "publications", new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					if (getActivity() == null) return;
					JSONObject obj;
					try {
						obj = new JSONObject(response);
						Iterator<?> keys = obj.keys();
						Map<String,String> data = new HashMap<String,String>();
						while( keys.hasNext() ){
							String key = (String)keys.next();
							String value = obj.getString(key);
							data.put(key, value);
						}
						if ("OK".equals(data.get("status"))) {
							// getParams reads skip when Volley builds the request body, so skip is
							// advanced only after a page arrives; a failed request leaves it
							// unchanged for the next attempt.
							skip += limit;
							JSONArray objt = new JSONArray(data.get("pubs"));
							List<Publication> items = fillList(objt);
							// Clear then addAll changes the list in place, so a refresh drops
							// pages loaded earlier.
							mItemList.clear();
							mItemList.addAll(items);
							getHeaderAdapter().notifyDataSetChanged();
							// Compares the raw array length, not the parsed items: 20 rows with
							// one that fails to parse show 19 cards but still report that more may
							// follow.
							if (objt.length() < limit) {
								// The super calls reach the base listener's own methods, bypassing
								// this class's overrides, so they only report the outcome and send
								// no new request.
								ItemInteractionListener.super.requestComplete();
							} else {
								ItemInteractionListener.super.requestMore();
							}
						} else {
							ItemInteractionListener.super.requestFailure();
							Toast.makeText(getActivity(), data.get("error"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ItemInteractionListener.super.requestFailure();
						Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (getActivity() == null) return;
					ItemInteractionListener.super.requestFailure();
					Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
				}
			}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String>  params = new HashMap<String, String>();
					params.put("token", usuario.getAuthToken());
					params.put("type", TIPO);
					params.put("limit", String.valueOf(limit));
					params.put("skip", String.valueOf(skip));
					return params;
				}
			};
			// Default timeout and no retries, so a failed or stalled request is reported once and
			// the POST is never sent twice.
			sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
			queue.add(sr);
		}

		@Override
		public void requestMore() {
			// skip is not reset, so this asks for the page after the last one loaded and appends
			// it.
			RequestQueue queue = HelperUtil.getRequestQueue(getContext());
			StringRequest sr = new StringRequest(Request.Method.POST, host + "publications", new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					if (getActivity() == null) return;
					JSONObject obj;
					try {
						obj = new JSONObject(response);
						Iterator<?> keys = obj.keys();
						Map<String,String> data = new HashMap<String,String>();
						while( keys.hasNext() ){
							String key = (String)keys.next();
							String value = obj.getString(key);
							data.put(key, value);
						}
						if ("OK".equals(data.get("status"))) {
							skip += limit;
							JSONArray objt = new JSONArray(data.get("pubs"));
							List<Publication> items = fillList(objt);
							// Appended after the existing rows; the header adapter is then told
							// the whole data set changed.
							mItemList.addAll(items);
							getHeaderAdapter().notifyDataSetChanged();
							if (objt.length() < limit) {
								ItemInteractionListener.super.requestComplete();
							} else {
								ItemInteractionListener.super.requestMore();
							}
						} else {
							ItemInteractionListener.super.requestFailure();
							Toast.makeText(getActivity(), data.get("error"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ItemInteractionListener.super.requestFailure();
						Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (getActivity() == null) return;
					ItemInteractionListener.super.requestFailure();
					Toast.makeText(getActivity(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
				}
			}) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String>  params = new HashMap<String, String>();
					params.put("token", usuario.getAuthToken());
					params.put("type", TIPO);
					params.put("limit", String.valueOf(limit));
					params.put("skip", String.valueOf(skip));
					return params;
				}
			};
			// Default timeout with no retries, so a page request is never sent twice.
			sr.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0));
			queue.add(sr);
		}
	}
}
