/*
 * Sets up the app's libraries once per process, then holds shared mutable state for the whole
 * process. attachBaseContext installs MultiDex first. onCreate then sets up, in order, Firebase,
 * ActiveAndroid, Mapbox, a StrictMode override, a Socket.IO client, Fresco, default search and
 * response parameters, activity lifecycle callbacks, a notification channel and the Magnes SDK.
 * The rest of the class is public fields: one nullable reference per screen class and one per
 * "current" model object. Other code reads them through the Application instance, as
 * WebViewCCActivity does when it refreshes screens. The Socket.IO client is created here and is
 * reached only through getSocket.
 */
package ec.unomas.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.activeandroid.ActiveAndroid;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.firebase.FirebaseApp;
import com.mapbox.mapboxsdk.Mapbox;

import ec.unomas.app.activaciones.RenovarPatrocinadosFragment;
import ec.unomas.app.activaciones.SuscribirPatrocinadosFragment;
import ec.unomas.app.anuncios.ArriendosFragment;
import ec.unomas.app.anuncios.ServiciosFragment;
import ec.unomas.app.anuncios.VentasFragment;
import ec.unomas.app.banks.BankAccountsFragment;
import ec.unomas.app.banks.TransferenciasAirtmFragment;
import ec.unomas.app.banks.TransferenciasBancariasFragment;
import ec.unomas.app.banks.TransferenciasPayPalFragment;
import ec.unomas.app.banks.TransferenciasWesternFragment;
import ec.unomas.app.biz.AdminActivity;
import ec.unomas.app.biz.GalleryFragment;
import ec.unomas.app.biz.ShowActivityFragment;
import ec.unomas.app.biz.dealers.DealersFragment;
import ec.unomas.app.biz.dealers.ViewRepartidorActivity;
import ec.unomas.app.biz.deliveries.DeliveryOrderActivity;
import ec.unomas.app.biz.difusion.DifusionFragment;
import ec.unomas.app.biz.drivers.ConductoresFragment;
import ec.unomas.app.biz.employees.ArchivedEmployeesActivity;
import ec.unomas.app.biz.employees.EmployeesActivity;
import ec.unomas.app.biz.employees.ViewEmployeeActivity;
import ec.unomas.app.biz.events.AddEventActivity;
import ec.unomas.app.biz.events.AssistantsActivity;
import ec.unomas.app.biz.events.EditEventActivity;
import ec.unomas.app.biz.events.EventsFragment;
import ec.unomas.app.biz.items.ItemsFragment;
import ec.unomas.app.biz.jobs.JobsFragment;
import ec.unomas.app.biz.negocio.BusinessActivity;
import ec.unomas.app.biz.posts.PostsFragment;
import ec.unomas.app.biz.puntos.BizPuntosFragment;
import ec.unomas.app.biz.puntos.UnprocessedFragment;
import ec.unomas.app.biz.rooms.CuartosFragment;
import ec.unomas.app.biz.rooms.ViewRoomActivity;
import ec.unomas.app.biz.support.SupportFragment;
import ec.unomas.app.biz.taxistas.BasesActivity;
import ec.unomas.app.biz.taxistas.TaxiActivity;
import ec.unomas.app.biz.taxistas.TaxistasFragment;
import ec.unomas.app.biz.taxistas.ViewTaxistaActivity;
import ec.unomas.app.biz.tour.AddTouristPlaceActivity;
import ec.unomas.app.biz.tour.EditTouristPlaceActivity;
import ec.unomas.app.biz.tour.TouristPlacesFragment;
import ec.unomas.app.biz.vouchers.VouchersFragment;
import ec.unomas.app.biz.wallet.BizTransactionsFragment;
import ec.unomas.app.biz.wallet.BizWalletActivity;
import ec.unomas.app.cajeros.AceptadosFragment;
import ec.unomas.app.cajeros.FondeosFragment;
import ec.unomas.app.cajeros.HistorialFragment;
import ec.unomas.app.cajeros.RetirosFragment;
import ec.unomas.app.cajeros.TransferRequestActivity;
import ec.unomas.app.chat.ChatActivity;
import ec.unomas.app.chat.ChatFragment;
import ec.unomas.app.dialogs.ItemPopupFragment;
import ec.unomas.app.ecommerce.ResultFragment;
import ec.unomas.app.ecommerce.SearchFragment;
import ec.unomas.app.fragments.BizFragment;
import ec.unomas.app.fragments.ClientsFragment;
import ec.unomas.app.fragments.ConcursosFragment;
import ec.unomas.app.fragments.CursosFragment;
import ec.unomas.app.fragments.FacturacionFragment;
import ec.unomas.app.fragments.FindLoveFragment;
import ec.unomas.app.fragments.MainFragment;
import ec.unomas.app.fragments.MarketplaceFragment;
import ec.unomas.app.fragments.MyGalleryFragment;
import ec.unomas.app.fragments.NewsFeedFragment;
import ec.unomas.app.fragments.OrdersFragment;
import ec.unomas.app.fragments.ProfileFragment;
import ec.unomas.app.fragments.PubFragment;
import ec.unomas.app.fragments.TopicsFragment;
import ec.unomas.app.fragments.TrackingFragment;
import ec.unomas.app.fragments.WalletFragment;
import ec.unomas.app.fragments.WishlistFragment;
import ec.unomas.app.friends.AddFriendFragment;
import ec.unomas.app.friends.FriendsListFragment;
import ec.unomas.app.friends.InviteFragment;
import ec.unomas.app.gallery.GalleryActivity;
import ec.unomas.app.gallery.PhotosFragment;
import ec.unomas.app.gallery.VideosFragment;
import ec.unomas.app.games.ConcursosParticipantesFragment;
import ec.unomas.app.games.GameActivity;
import ec.unomas.app.inicio.FollowBusinessesFragment;
import ec.unomas.app.investments.GananciasFragment;
import ec.unomas.app.investments.InvestActivity;
import ec.unomas.app.investments.InvestmentActivity;
import ec.unomas.app.investments.InvestmentFragment;
import ec.unomas.app.love.MatchesFragment;
import ec.unomas.app.models.Album;
import ec.unomas.app.models.Applicant;
import ec.unomas.app.models.BankAccount;
import ec.unomas.app.models.Bingo;
import ec.unomas.app.models.BizEvent;
import ec.unomas.app.models.Business;
import ec.unomas.app.models.Cartilla;
import ec.unomas.app.models.Chat;
import ec.unomas.app.models.Concurso;
import ec.unomas.app.models.Cuarto;
import ec.unomas.app.models.Employee;
import ec.unomas.app.models.Follower;
import ec.unomas.app.models.Friend;
import ec.unomas.app.models.Item;
import ec.unomas.app.models.Job;
import ec.unomas.app.models.LoveMatch;
import ec.unomas.app.models.LoveProfile;
import ec.unomas.app.models.Pedido;
import ec.unomas.app.models.PedidoDetalle;
import ec.unomas.app.models.Pin;
import ec.unomas.app.models.Place;
import ec.unomas.app.models.Publication;
import ec.unomas.app.models.Repartidor;
import ec.unomas.app.models.ResponseParam;
import ec.unomas.app.models.Result;
import ec.unomas.app.models.SearchParam;
import ec.unomas.app.models.ShippingAddress;
import ec.unomas.app.models.TaxiRequest;
import ec.unomas.app.models.Taxista;
import ec.unomas.app.models.Ticket;
import ec.unomas.app.models.User;
import ec.unomas.app.models.Vehiculo;
import ec.unomas.app.negocios.NegociosCityFragment;
import ec.unomas.app.negocios.NegociosCountryFragment;
import ec.unomas.app.network.AccionesTransactionsFragment;
import ec.unomas.app.network.ConyugeActivity;
import ec.unomas.app.network.PuntosFragment;
import ec.unomas.app.newsfeed.AudioFragment;
import ec.unomas.app.newsfeed.ImageFragment;
import ec.unomas.app.newsfeed.LocationFragment;
import ec.unomas.app.newsfeed.TextFragment;
import ec.unomas.app.newsfeed.VideoFragment;
import ec.unomas.app.notifications.NotificationsFragment;
import ec.unomas.app.orders.OrdersActivity;
import ec.unomas.app.pagos.BonosFragment;
import ec.unomas.app.profiles.ListItemsFragment;
import ec.unomas.app.profiles.ListNovedadesFragment;
import ec.unomas.app.profiles.PersonalFragment;
import ec.unomas.app.profiles.ShoppingCartActivity;
import ec.unomas.app.profiles.ShowPublicationsFragment;
import ec.unomas.app.profiles.UserProfileActivity;
import ec.unomas.app.profiles.user.PubsFragment;
import ec.unomas.app.profiles.user.UserNewsfeedFragment;
import ec.unomas.app.pub.EditPublicationActivity;
import ec.unomas.app.pub.PublishActivity;
import ec.unomas.app.pub.SeArriendaFragment;
import ec.unomas.app.pub.SeNecesitaFragment;
import ec.unomas.app.pub.SeOfreceFragment;
import ec.unomas.app.pub.SeVendeFragment;
import ec.unomas.app.shipping.AddShippingAddressActivity;
import ec.unomas.app.shipping.EditShippingAddressActivity;
import ec.unomas.app.shipping.ShippingAddressesFragment;
import ec.unomas.app.store.PreventaFragment;
import ec.unomas.app.store.UnomasStoreFragment;
import ec.unomas.app.store.UnomasStoreGridFragment;
import ec.unomas.app.store.WinnerStoreFragment;
import ec.unomas.app.support.VerifyBusinessActivity;
import ec.unomas.app.support.TicketsFragment;
import ec.unomas.app.topics.MyTopicsFragment;
import ec.unomas.app.topics.PublicTopicsFragment;
import ec.unomas.app.topics.TopicChatActivity;
import ec.unomas.app.topics.TopicMessagesFragment;
import ec.unomas.app.tracking.auditoria.AuditoriaFragment;
import ec.unomas.app.tracking.notifications.TrackingNotificationsFragment;
import ec.unomas.app.tracking.report.ReportFragment;
import ec.unomas.app.tracking.rutas.RutasActivity;
import ec.unomas.app.tracking.suscription.SuscriptionVehicleActivity;
import ec.unomas.app.tracking.users.TrackingUsersFragment;
import ec.unomas.app.tracking.vehicle.VehicleActivity;
import ec.unomas.app.wallets.TransactionsFragment;
import ec.unomas.app.wallets.TransactionsUsdtFragment;
import ec.unomas.app.wallets.WalletMultichainFragment;
import ec.unomas.app.wallets.WalletUsdtFragment;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import lib.android.paypal.com.magnessdk.MagnesSDK;
import lib.android.paypal.com.magnessdk.MagnesSettings;

/**
 * Extends MultiDexApplication, so Android creates one instance per process and keeps it for the
 * life of that process. Any component can reach it with getApplication() and a cast to this type.
 */
public class UNOMAS  extends MultiDexApplication  {

    /**
     * Channel ID registered by createNotificationChannel. A notification meant for this channel
     * must use the same string. Android keeps a channel once it is created, so changing the ID
     * adds a second channel instead of renaming the first.
     */
    public static final String CHANNEL_ID = "SyncServiceChannel";

    /**
     * First of a long run of public screen fields. Each is typed to one screen class and starts
     * null, and nothing in this class assigns them, so every reader must null-check, as
     * WebViewCCActivity.finishAndReload does for the four it uses. This object lives as long as
     * the process, so a screen stored here stays reachable until its field is set back to null.
     */
    public MainActivity mainActivity = null;
    public MainFragment mainFragment = null;
    public SearchFragment searchFragment = null;
    public ResultFragment resultFragment = null;
    public ProfileFragment profileFragment = null;
    public PubFragment pubFragment = null;
    public ChatFragment chatFragment = null;
    public WishlistFragment wishlistFragment = null;
    public SeVendeFragment seVendeFragment = null;
    public SeArriendaFragment seArriendaFragment = null;
    public SeNecesitaFragment seNecesitaFragment = null;
    public SeOfreceFragment seOfreceFragment = null;

    public ShowPublicationsFragment showPublicationsFragment = null;
    public ChatActivity chatActivity = null;
    public AddFriendFragment addFriendFragment = null;
    public ListItemsFragment listItemsFragment = null;
    public ClientsFragment clientsFragment = null;
    public TransactionsFragment transactionsFragment = null;
    public TransactionsUsdtFragment transactionsUsdtFragment = null;
    public WalletMultichainFragment walletMultichainFragment = null;
    public BankAccountsFragment bankAccountsFragment = null;
    public ShippingAddressesFragment shippingAddressesFragment = null;
    public AddShippingAddressActivity addShippingAddressActivity = null;
    public EditShippingAddressActivity editShippingAddressActivity = null;
    public PublishActivity publishActivity = null;
    public EditPublicationActivity editPublicationActivity = null;
    public DirectionsActivity directionsActivity = null;
    public TrackingFragment trackingFragment = null;
    public PhotosFragment photosFragment = null;
    public VideosFragment videosFragment = null;
    public MyGalleryFragment myGalleryFragment = null;
    public PersonalFragment personalFragment = null;
    public VehicleActivity vehicleActivity = null;
    public TrackingUsersFragment trackingUsersFragment = null;
    public AuditoriaFragment trackingAuditoriaFragment = null;
    public PublicTopicsFragment publicTopicsFragment = null;
    public TopicsFragment topicsFragment = null;
    public TopicChatActivity topicChatActivity = null;
    public MyTopicsFragment myTopicsFragment = null;
    public TopicMessagesFragment topicMessagesFragment = null;
    public FollowBusinessesFragment followBusinessesFragment = null;
    public FindLoveFragment findLoveFragment = null;
    public MatchesFragment matchesFragment = null;
    public ListNovedadesFragment listNovedadesFragment = null;
    public OrdersFragment ordersFragment = null;
    public UnomasStoreFragment unomasStoreFragment = null;
    public TrackingNotificationsFragment trackingNotificationsFragment = null;
    public RutasActivity rutasActivity = null;
    public ReportFragment reportFragment = null;

    /**
     * The field name and its type differ: this field holds a TransferenciasBancariasFragment.
     */
    public TransferenciasBancariasFragment historialTransferenciasFragment = null;
    public GalleryActivity galleryActivity = null;
    public OrdersActivity ordersActivity = null;
    public NegociosCityFragment negociosCityFragment = null;
    public NegociosCountryFragment negociosCountryFragment = null;
    public ConcursosFragment concursosFragment = null;
    public ConcursosParticipantesFragment concursosParticipantesFragment = null;

    public GameActivity gameActivity = null;
    public TicketsFragment ticketsFragment = null;

    public ShoppingCartActivity shoppingCartActivity = null;
    public ItemPopupFragment itemPopupFragment = null;

    public MarketplaceFragment marketplaceFragment = null;

    public HistorialFragment historialFragment = null;
    public FondeosFragment fondeosFragment = null;
    public RetirosFragment retirosFragment = null;
    public TransferRequestActivity transferRequestActivity = null;
    public AceptadosFragment aceptadosFragment = null;
    public TransferenciasWesternFragment transferenciasWesternFragment= null;
    public TransferenciasPayPalFragment transferenciasPayPalFragment= null;
    public TransferenciasAirtmFragment transferenciasAirtmFragment = null;

    public UnomasStoreGridFragment unomasStoreGridFragment =null;

    public CursosFragment cursosFragment =null;

    /**
     * Written with its full package name because the simple name CursosFragment already refers to
     * the imported ec.unomas.app.fragments class used by cursosFragment. The two fields hold
     * different classes.
     */
    public ec.unomas.app.cursos.CursosFragment coursesFragment =null;

    public WalletFragment walletFragment =null;
    public GananciasFragment gananciasFragment =null;

    public WalletUsdtFragment walletUsdtFragment=null;
    public InvestmentFragment investmentFragment=null;
    public InvestmentActivity investmentActivity=null;
    public InvestActivity investActivity=null;
    public NewsFeedFragment newsFeedFragment=null;

    public NotificationsFragment notificationsFragment=null;
    public TextFragment textFragment=null;

    public ImageFragment imageFragment=null;
    public AudioFragment audioFragment=null;
    public VideoFragment videoFragment=null;
    public LocationFragment locationFragment=null;
    public UserNewsfeedFragment userNewsfeedFragment=null;
    public UserProfileActivity userProfileActivity=null;
    public PubsFragment pubsFragment=null;
    public FriendsListFragment friendsListFragment=null;

    public AdminActivity adminActivity = null;
    public BusinessActivity businessActivity = null;
    public BizFragment bizFragment = null;
    public ShowActivityFragment showActivityFragment = null;
    /**
     * Fully qualified for the same reason: the simple name AuditoriaFragment is imported from the
     * tracking.auditoria package and types trackingAuditoriaFragment, while this field holds the
     * biz.auditoria class.
     */
    public ec.unomas.app.biz.auditoria.AuditoriaFragment auditoriaFragment = null;
    public EmployeesActivity employeesActivity = null;
    public ArchivedEmployeesActivity archivedEmployeesActivity = null;
    public ViewEmployeeActivity viewEmployeeActivity = null;
    public DealersFragment dealersFragment = null;
    public ViewRepartidorActivity viewRepartidorActivity = null;
    public DeliveryOrderActivity deliveryOrderActivity = null;
    public DifusionFragment difusionFragment = null;
    public ConductoresFragment conductoresFragment = null;
    public EventsFragment eventsFragment = null;
    public GalleryFragment galleryFragment = null;
    public AddEventActivity addEventActivity = null;
    public EditEventActivity editEventActivity = null;
    public AssistantsActivity assistantsActivity = null;
    public ItemsFragment itemsFragment = null;
    public JobsFragment jobsFragment = null;
    public BizPuntosFragment bizPuntosFragment = null;
    public UnprocessedFragment unprocessedFragment = null;
    public CuartosFragment cuartosFragment = null;
    public ViewRoomActivity viewRoomActivity = null;
    public SupportFragment supportFragment = null;
    public BasesActivity basesActivity = null;
    public TaxiActivity taxiActivity = null;
    public TaxistasFragment taxistasFragment = null;
    public ViewTaxistaActivity viewTaxistaActivity = null;
    public AddTouristPlaceActivity addTouristPlaceActivity = null;
    public EditTouristPlaceActivity editTouristPlaceActivity = null;
    public TouristPlacesFragment touristPlacesFragment = null;
    public PostsFragment postsFragment = null;
    public VouchersFragment vouchersFragment = null;
    public BizTransactionsFragment bizTransactionsFragment = null;
    public BizWalletActivity bizWalletActivity = null;
    /**
     * Holds a SuscribirPatrocinadosFragment, even though the field name leaves out the subscribe
     * part.
     */
    public SuscribirPatrocinadosFragment patrocinadosFragment = null;
    public RenovarPatrocinadosFragment renovarPatrocinadosFragment = null;
    public ArriendosFragment arriendosFragment = null;
    public ServiciosFragment serviciosFragment = null;
    public VentasFragment ventasFragment = null;
    public FacturacionFragment facturacionFragment = null;
    public InviteFragment inviteFragment = null;
    public AccionesTransactionsFragment accionesTransactionsFragment = null;
    public ConyugeActivity conyugeActivity = null;
    public PuntosFragment puntosFragment = null;
    /**
     * Holds a BonosFragment, even though the field is named pagosListFragment.
     */
    public BonosFragment pagosListFragment = null;
    public PreventaFragment preventaFragment = null;
    public WinnerStoreFragment winnerStoreFragment = null;
    public VerifyBusinessActivity verifyBusinessActivity = null;
    public SuscriptionVehicleActivity suscriptionVehicleActivity = null;

// Variables de Sesion
    public Boolean watchCurrent = false;
    /**
     * Each session object below starts null and none is assigned in this class. Such an object
     * carries data between screens only after other code sets it, so a reader must handle null
     * when nothing has been set yet.
     */
    public Pin currentPin = null;
    public User currentUser = null;
    public TaxiRequest taxiRequest = null;
    public Friend currentFriend = null;
    public Follower currentFollower = null;
    public Employee currentEmployee = null;
    public Taxista currentTaxista = null;
    public Repartidor currentRepartidor = null;
    public Publication currentPub = null;
    public Business currentBiz = null;
    /**
     * currentBiz and myBiz are two independent Business fields; setting one does not change the
     * other.
     */
    public Business myBiz = null;
    public Vehiculo currentCar = null;
    public Result currentResult = null;
    public Chat currentChat = null;
    public Job currentJob = null;
    public BizEvent currentEvent = null;
    public Applicant currentApplicant = null;
    /**
     * Both start null here, but onCreate replaces them with fresh instances. After start-up they
     * are non-null unless later code assigns null.
     */
    public SearchParam searchParameters =null;
    public ResponseParam responseParam =null;
    public Item currentItem = null;
    public Pedido currentOrder = null;
    public Place currentPlace = null;

    /**
     * Three separate cart lists with no initializer, so code must create a list before adding
     * PedidoDetalle entries. An entry added to one cart does not appear in the other two.
     */
    public ArrayList<PedidoDetalle> currentCart = null;
    public ArrayList<PedidoDetalle> currentCartUnomas = null;
    public ArrayList<PedidoDetalle> currentCartWinner = null;
    public BankAccount currentBankAccount = null;
    public ShippingAddress currentShippingAddress = null;
    public Ticket currentTicket = null;

    public String  _type = "";

    public Album currentAlbum = null;

    public Cuarto currentRoom = null;

    public LoveMatch currentMatch = null;

    public LoveProfile currentLoveProfile = null;

    public Concurso concurso = null;
    public Bingo bingo = null;
    /**
     * Unlike the carts, this list is created with the object. It can be added to or iterated
     * without a null check from the moment the Application is constructed.
     */
    public List<Cartilla> cartillas = new ArrayList<>();
    public String youtubeKey = null;

    /**
     * Set once in onCreate and exposed only through getSocket, so every caller shares the same
     * client instance.
     */
    private Socket mSocket;
    /**
     * No initializer, so both stay null until something assigns them.
     */
    public List<String> rooms;
    public ArrayList<Cuarto> cuartos;

    /**
     * Returns the client created in onCreate. IO.socket does not open a connection, so a caller
     * must call connect() on it before emitting or expecting events.
     */
    public Socket getSocket() {
        return mSocket;
    }

    /**
     * Runs before onCreate, at the moment the base context is attached to this Application.
     */
    @Override
    protected void attachBaseContext(Context base) {
        // super must run first so the base context exists; MultiDex.install reads the app's
        // install details through it and makes classes in the secondary dex files loadable.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        // Android calls this once per process on the main thread, before any activity, service or
        // receiver is created, so each set-up step below has run by the time the first screen
        // starts.
        super.onCreate();
        // Builds the default Firebase app from the project's bundled configuration, so later
        // Firebase calls anywhere in the process find it.
        FirebaseApp.initializeApp(getApplicationContext());

        // Opens the ActiveAndroid database; model queries made before this line would have no
        // database to work with.
        ActiveAndroid.initialize(this);

        // Mapbox needs the access token from the string resource before any Mapbox map view is
        // inflated, or the map cannot load.
        Mapbox.getInstance(getApplicationContext(), getString(R.string.mapbox_accessToken));

        // allow file:// URIs to be passed to other apps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // IO.socket only parses the address and builds a client; no network traffic happens
            // here. A URISyntaxException could only come from this constant being malformed. It is
            // rethrown unchecked, which stops the app at start-up.
            mSocket = IO.socket("https://api.appserver.example/");
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        try{
            // Downsampling lets Fresco decode large images at a size closer to the target view,
            // which uses less memory. Initialization happens once per process, before any Fresco
            // view is inflated.
            Fresco.initialize(
                this, ImagePipelineConfig.newBuilder(this).setDownsampleEnabled(true).build());
        } catch (Exception e){
            // A failure is only logged, so the app starts without a configured image pipeline
            // instead of crashing.
            Log.e("ERROR",e.getMessage());
        }
        // Fresh default objects replace the null initial values, so screens can read
        // searchParameters and responseParam right after start-up.
        searchParameters=new SearchParam();
        responseParam=new ResponseParam();

        // Registers the instance returned by AppLifecycleHandler.getInstance, so it receives the
        // lifecycle callbacks of every activity in this process, starting with the first.
        registerActivityLifecycleCallbacks(AppLifecycleHandler.getInstance());

        // Done at start-up so the channel already exists when any notification or foreground
        // service uses CHANNEL_ID.
        createNotificationChannel();

        // initialize the magnes sdk
        MagnesSettings magnesSettings = new MagnesSettings.Builder(this).build();
        // setUp configures the shared Magnes instance from settings built with this context and
        // default options. It has to come before collectAndSubmit, which then runs once per
        // process start.
        MagnesSDK.getInstance().setUp(magnesSettings);
        MagnesSDK.getInstance().collectAndSubmit(this);


    }

    /**
     * Adds nothing to super. Android calls onTerminate only in emulated processes and never when a
     * process is killed on a device, so cleanup placed here would not run on devices.
     */
    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists does not reset it: the user's settings
            // stay, so repeating this on every start only makes sure the channel exists.
            // IMPORTANCE_LOW shows the notification without sound.
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Sync Service Channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);

            manager.createNotificationChannel(serviceChannel);

        }
    }

}
