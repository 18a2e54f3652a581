/*
 * Runs the driver's screen for one ride order. It loads the order as JSON through DriverRuntime,
 * turns it into a stage number with RideFlow.stage, and rebuilds the whole view tree in render()
 * whenever that data or a local flag changes. render() chooses one layout in a fixed order: paid
 * waiting mode, full-screen in-app navigation, the Muslimah variant, or the standard stage cards,
 * and builders such as card(), button() and info() append straight into the shared body field.
 * While the screen is resumed, a six-second tick reloads the order or the open chat, a one-second
 * tick redraws countdowns, and location fixes feed the map, the runtime and a throttled road-route
 * request. Every server call goes through runtime.submit, and orderActionBusy lets only one order
 * command run at a time while greying out the buttons drawn meanwhile; opening the chat sets
 * chatOpen, which takes over the content view and suppresses render() until closeChat().
 */
package id.biz.satset.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import id.biz.satset.driver.backend.ChatReceipt;
import id.biz.satset.driver.backend.DriverRuntime;
import id.biz.satset.driver.backend.DriverSession;
import id.biz.satset.driver.backend.FoodOrderData;
import id.biz.satset.driver.backend.FoodRoadSnapshot;
import id.biz.satset.driver.backend.FoodRouteState;
import id.biz.satset.driver.backend.MuslimahFlow;
import id.biz.satset.driver.backend.OrderCommands;
import id.biz.satset.driver.backend.PaymentDisplay;
import id.biz.satset.driver.backend.PickupWaitClock;
import id.biz.satset.driver.backend.RideFlow;
import id.biz.satset.driver.backend.RideOrderData;
import id.biz.satset.driver.backend.RidePresentation;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Launched with an "orderId" extra that must be present and well formed, plus optional "customer"
 * and "service" extras. Most view fields below are rebuilt by each render and set to null before
 * rebuilding, so async callbacks that find a null or replaced view can tell that the screen they
 * started from is gone.
 */
public final class RideActivity extends Activity
{
    /**
     * button() fills only GREEN buttons and draws every other colour as an outline with coloured
     * text, so changing which constant a button gets changes its style as well as its colour.
     */
    private static final int BLUE = 0xFF0066E9;
    private static final int GREEN = 0xFF008B21;
    private static final int NAVY = 0xFF091837;
    private static final int RED = 0xFFE72735;

    /**
     * Every delayed job goes through this main-looper handler: both ticks, the load and route
     * timeouts, and the deferred re-renders. onDestroy can therefore clear all of them with one
     * call.
     */
    private final Handler handler = new Handler( Looper.getMainLooper() );

    /**
     * Latest order snapshot from the server. An empty object means nothing has loaded yet;
     * render() then shows the loading preview, and requestDriverRoad and the timeouts check
     * length() == 0 for the same case.
     */
    private JSONObject order = new JSONObject();
    /**
     * Container that card(), button(), info() and the map append to. Each layout replaces it, and
     * renderNavigationFull leaves it null, so those builders may only run while a scrolling layout
     * is being built.
     */
    private LinearLayout body;
    private TextView clock, payWaitClock, driverChatState, driverChatSend;
    /**
     * arrivalPreview is a local override that makes stage() report 3 instead of the server's 2. It
     * is set by the 80 m proximity check or by tapping the second step marker, and it is cleared
     * after any successful command, so the server's stage then applies again.
     */
    private boolean resumed, chatOpen, driverChatLoading, driverChatSending, arrivalPreview;
    /**
     * rideRating switches the completed stage from the payment summary to the rating form.
     * rideStars holds the chosen whole stars (0 = none). rideExtraWait holds milliseconds of
     * pickup wait beyond the 5-minute base, and it survives recreation through the saved state.
     */
    private boolean rideRating; private int rideStars; private long rideExtraWait;
    /**
     * Camera the driver set by panning, captured before a rebuild and restored on the new map only
     * while roadPhase() is unchanged.
     */
    private double[] rideUserMapCamera;
    /**
     * Road phase each map was built for; -1 until a map exists. Comparing the two keeps a saved
     * pickup-leg camera from being applied to the destination leg.
     */
    private int rideUserMapPhase = -1, rideMapPhase = -1;
    private TileMapView rideMap; private FrameLayout rideMapFrame; private View rideNavPopup;
    private EditText rideNoteInput, driverChatInput;
    private LinearLayout rideCustomerCard;
    private ScrollView driverChatScroll;
    private LinearLayout driverChatMessages;
    /**
     * waitDeadline caches the pickup deadline for rideWaitClockKey. customerLookupAt throttles
     * lookupCustomer(). rideOrderLoadVersion is bumped by each refresh and by its timeout, so a
     * slow reply or a timer from an older load is ignored.
     */
    private long waitDeadline, customerLookupAt, rideOrderLoadVersion;
    private DriverRuntime runtime;
    /**
     * The pending ids (pendingPayWaitSessionId, driverChatPendingClientId) are created once and
     * reused across retries until a request succeeds, so a repeated attempt carries the same id.
     * rideRouteStatus keeps the route message so views built later can show it.
     */
    private String orderId, sessionUid = "", rideDraft = "", chatDraft = "", resolvedCustomerName = "",
        resolvedCustomerPhoto = "", rideWaitClockKey = "", driverChatPendingClientId = "",
        driverChatPendingText = "", driverChatSignature = "", chatPhotoDraft = "",
        rideRouteStatus = "Menyiapkan rute…", pendingPayWaitSessionId = "";
    /**
     * orderLoading and orderActionBusy are single-flight guards: refresh() returns while either is
     * set, and the action helpers return while orderActionBusy is set.
     */
    private boolean rideSatsetNavigation, orderLoading, orderActionBusy, customerLookupBusy,
        activeOrderResolving;
    private LocationManager locations;
    /**
     * Newest accepted location fix, stored as a copy. It is used to place the driver on each new
     * map and as the origin of every road request.
     */
    private Location rideGpsFix;
    /**
     * Server road for the current leg. It counts only while rideRoutePhase equals roadPhase().
     * rideRouteAt and rideRouteLat/Lon record when and where the last request was sent and feed
     * the time and distance throttle; the coordinates stay NaN until the first request.
     */
    private JSONObject rideRoute;
    private boolean rideRouteBusy; private long rideRouteAt, rideRouteRequestVersion; private int rideRoutePhase = -1;
    private double rideRouteLat = Double.NaN, rideRouteLon = Double.NaN;
    private TextView rideRouteLabel;
    /**
     * Insertion-ordered and duplicate-free, so the review text lists tags in the order they were
     * ticked and saves them into the instance state in that order.
     */
    private final Set<String> rideRatingTags = new LinkedHashSet<>();
    private String orderLoadError = "";

    private final LocationListener rideLocations = new LocationListener(){
        public void onLocationChanged( Location next )
        {
            // Drops fixes older than 2 minutes, stamped more than 5 s in the future, without
            // accuracy, or worse than 100 m. A fix with 150 m accuracy is therefore ignored
            // completely: it does not move the map and is not sent to the runtime.
            if( System.currentTimeMillis() - next.getTime() > 120000L
                || next.getTime() > System.currentTimeMillis() + 5000L
                || !next.hasAccuracy() || next.getAccuracy() > 100f ) return;
            // Stores a copy so the stored fix stays separate from the object handed to the
            // listener.
            rideGpsFix = new Location( next );
            if( rideMap != null )
            {
                rideMap.locate( next.getLatitude(), next.getLongitude(), next.getAccuracy() );
                if( next.hasBearing() ) rideMap.setHeading( next.getBearing() );
            }
            // Each accepted fix goes to the runtime, and a road request is tried.
            // requestDriverRoad does its own throttling, so most calls return at once.
            runtime.sendLocation( next );
            requestDriverRoad( false );
            // Automatic arrival on the standard ride flow only, while heading to pickup. It needs
            // a fix accurate to 40 m and the pickup within 80 m. At 65 m with 30 m accuracy it
            // switches to stage 3; at 65 m with 50 m accuracy it does not.
            if( !muslimah() && stage() == 2 && !arrivalPreview && next.getAccuracy() <= 40f )
            {
                // target() gives the pickup point here because stage() is 2, not 5.
                double[] p = target();
                if( Double.isFinite( p[0] ) && Double.isFinite( p[1] ) )
                {
                    float[] d = new float[1];
                    Location.distanceBetween( next.getLatitude(), next.getLongitude(), p[0], p[1], d );
                    if( d[0] <= 80f ){ arrivalPreview=true; render(); }
                }
            }
        }
        public void onStatusChanged( String p, int s, Bundle e ){}
        public void onProviderEnabled( String p ){}
        public void onProviderDisabled( String p ){}
    };

    /**
     * Redraws countdowns once a second. When resumed becomes false it returns without reposting,
     * so the loop stops on pause until onResume posts it again.
     */
    private final Runnable clockTick = new Runnable(){
        public void run(){
            if( !resumed ) return;
            updateClock(); handler.postDelayed( this, 1000 );
        }
    };
    /**
     * Six-second poll. It reloads the chat while the chat is open and the order otherwise, then
     * refreshes the clocks, so order changes from the server show up without a manual reload.
     */
    private final Runnable tick = new Runnable(){
        public void run(){
            if( !resumed ) return;
            if( chatOpen ) loadChat(); else refresh( false );
            updateClock(); handler.postDelayed( this, 6000L );
        }
    };

    @Override
    public void onCreate( Bundle saved )
    {
        super.onCreate( saved );
        // Sets the system bar colours once; later calls to setContentView do not change them.
        getWindow().setStatusBarColor( 0xFF063C8C ); getWindow().setNavigationBarColor( NAVY );
        runtime = DriverRuntime.get( this );
        // Captures the signed-in uid once. onResume compares it with the current session and
        // closes the screen if they differ. If the lookup throws here the uid stays "", which no
        // real uid matches.
        try{ sessionUid = DriverSession.get( this ).uid(); }
        catch( Exception e ){}
        orderId = getIntent().getStringExtra( "orderId" );
        // Accepts only 1–128 letters, digits, underscores or hyphens. Any other id, or none,
        // finishes the activity before a view is built.
        if( orderId == null || !orderId.matches( "[A-Za-z0-9_-]{1,128}" ) ){ finish(); return; }
        resolvedCustomerName = getIntent().getStringExtra( "customer" ) == null
            ? "" : getIntent().getStringExtra( "customer" );
        // A cached active order lets the first render show real content instead of the loading
        // preview; the cached id replaces the intent id.
        JSONObject cached = runtime.cachedActiveOrder( orderId );
        if( cached.optJSONObject( "order" ) != null )
        {
            orderId = cached.optString( "id" );
            order = cached.optJSONObject( "order" );
            resolvedCustomerName = new RideOrderData( order ).customer();
            // Orders RideFlow cannot show are sent to the generic detail screen built by
            // DriverRuntime.detail, and this screen closes.
            if( !RideFlow.supported( order ) )
            {
                startActivity( DriverRuntime.detail( this, orderId, order ) );
                finish();
                return;
            }
        }
        // Only UI state is restored here. The order itself is not saved; the first tick after
        // onResume loads it again.
        if( saved != null )
        {
            rideSatsetNavigation = saved.getBoolean( "satsetNavigating" );
            chatPhotoDraft = saved.getString( "chatImageDraft", "" );
            arrivalPreview = saved.getBoolean( "arrival" );
            rideRating = saved.getBoolean( "rating" );
            rideExtraWait = saved.getLong( "extraWait" );
            rideStars = saved.getInt( "stars" );
            rideDraft = saved.getString( "draft", "" );
            // getStringArrayList returns null when no list was saved, so that case adds an empty
            // list instead.
            rideRatingTags.addAll( saved.getStringArrayList( "tags" ) == null
                ? Collections.<String>emptyList() : saved.getStringArrayList( "tags" ) );
        }
        // Without a cached order this first render shows the loading preview.
        render();
    }

    @Override
    protected void onSaveInstanceState( Bundle state )
    {
        super.onSaveInstanceState( state );
        // These keys must match the ones onCreate reads back.
        state.putBoolean( "satsetNavigating", rideSatsetNavigation );
        state.putString( "chatImageDraft", chatPhotoDraft );
        state.putBoolean( "arrival", arrivalPreview );
        state.putBoolean( "rating", rideRating );
        state.putLong( "extraWait", rideExtraWait );
        state.putInt( "stars", rideStars );
        // Takes the live note text when the rating form is on screen, and the last saved draft
        // otherwise.
        state.putString( "draft", rideNoteInput == null ? rideDraft : rideNoteInput.getText().toString() );
        state.putStringArrayList( "tags", new ArrayList<>( rideRatingTags ) );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try{
            // Closes the screen if a different driver is now signed in, or if the session cannot
            // be read. The order is cleared first so nothing from the previous session stays in
            // memory for this screen.
            if( !sessionUid.equals( DriverSession.get( this ).uid() ) )
            {
                order = new JSONObject(); finish(); return;
            }
        }catch( Exception e ){ finish(); return; }
        resumed = true;
        // Posting tick straight away loads the order as soon as the screen resumes. clockTick is
        // removed before posting so only one copy of it runs.
        handler.post( tick );
        handler.removeCallbacks( clockTick ); handler.post( clockTick );
        locations = (LocationManager)getSystemService( LOCATION_SERVICE );
        try{
            // GPS updates every 3 s or 3 m when fine location is granted, and network updates
            // every 6 s or 5 m when coarse location is granted; both feed the same listener. A
            // RuntimeException here is swallowed, so the screen still works without live location.
            if( checkSelfPermission( android.Manifest.permission.ACCESS_FINE_LOCATION )
                == PackageManager.PERMISSION_GRANTED )
                locations.requestLocationUpdates( LocationManager.GPS_PROVIDER, 3000L, 3f, rideLocations );
            if( checkSelfPermission( android.Manifest.permission.ACCESS_COARSE_LOCATION )
                == PackageManager.PERMISSION_GRANTED )
                locations.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 6000L, 5f, rideLocations );
        }catch( RuntimeException e ){}
        // Uses a recent last-known fix so a road can be requested before the first live update
        // arrives.
        seedRideGps();
        requestDriverRoad( false );
    }

    @Override
    protected void onPause()
    {
        // Clearing resumed first makes any tick already running return; then both loops and the
        // location updates stop.
        resumed = false; handler.removeCallbacks( tick ); handler.removeCallbacks( clockTick );
        // removeUpdates can throw SecurityException if a permission was revoked; it is caught so
        // pausing still finishes.
        if( locations != null ){ try{ locations.removeUpdates( rideLocations ); }catch( SecurityException e ){} }
        super.onPause();
    }

    @Override
    protected void onDestroy(){ handler.removeCallbacksAndMessages( null ); super.onDestroy(); }

    private void refresh( final boolean manual )
    {
        // A load or command in flight makes this return, so the 6-second tick never starts an
        // overlapping request. manual = true also shows error toasts and forces a redraw.
        if( orderLoading || orderActionBusy ) return;
        orderLoading = true;
        // The version ties this request to its timeout and its reply; any later bump makes both of
        // them no-ops.
        final long version = ++rideOrderLoadVersion;
        // After 25 s with no reply for this version, loading is marked finished and the version is
        // bumped so a late reply is dropped. The error text is set, and the screen is redrawn only
        // if no order has ever loaded, which turns the spinner into the retry buttons.
        handler.postDelayed( new Runnable(){
            public void run(){
                if( !orderLoading || version != rideOrderLoadVersion
                    || isFinishing() || isDestroyed() ) return;
                orderLoading = false;
                rideOrderLoadVersion++;
                orderLoadError = "Pemuatan terlalu lama. Periksa koneksi lalu coba lagi.";
                if( order.length() == 0 ) render();
            }
        }, 25000L );
        // The fetch reply. On error with nothing loaded, it falls back to asking the server which
        // order is active; when an order is already shown, errors are reported only for manual
        // refreshes.
        runtime.submit( repository -> repository.order( orderId ), ( next, error ) -> {
            if( version != rideOrderLoadVersion ) return;
            orderLoading = false;
            if( isFinishing() || isDestroyed() ) return;
            if( error != null )
            {
                orderLoadError = error;
                if( order.length() == 0 )
                {
                    resolveActiveOrder();
                    render();
                } else if( manual ) message( error );
                return;
            }
            orderLoadError = "";
            // A reply for a service this screen cannot show ends the screen with a toast instead
            // of drawing it.
            if( !RideFlow.supported( next ) )
            {
                message( "Storyboard layanan ini belum tersedia." ); finish(); return;
            }
            // Compares serialized JSON to detect changes. An identical poll every 6 s therefore
            // causes no rebuild and does not disturb scrolling or typing.
            boolean changed = !next.toString().equals( order.toString() );
            order = next;
            String displayedCustomer = new RideOrderData( next ).customer();
            // A name carried inside the order wins over an earlier lookup, but an empty one never
            // clears it.
            if( !displayedCustomer.isEmpty() ) resolvedCustomerName = displayedCustomer;
            // Both calls throttle themselves, so calling them after every successful poll is
            // cheap.
            lookupCustomer();
            requestDriverRoad( false );
            if( changed || manual ) renderKeepingScroll();
        } );
    }

    private void command( final OrderCommands.Action action, final String reason )
    {
        // One command at a time. The immediate render draws every button as "Memproses…" and
        // disabled until the reply comes back.
        if( orderActionBusy ) return;
        orderActionBusy = true; render();
        runtime.submit( repository -> repository.command( orderId, action, reason ), ( next, error ) -> {
            orderActionBusy = false;
            if( isFinishing() || isDestroyed() ) return;
            if( error != null ) message( error );
            else
            {
                // A successful reply replaces the order and clears the local arrival override, so
                // the stage follows the server again.
                order = next; arrivalPreview = false;
                // COMPLETE can be accepted while the order is not yet marked completed; the driver
                // is told the server is still processing it.
                if( action == OrderCommands.Action.COMPLETE && !RideFlow.completed( next ) )
                    message( "Penyelesaian masih diproses server." );
            }
            // Redraws for both outcomes and asks the runtime to poll orders so other screens see
            // the change.
            render(); runtime.pollOrders();
        } );
    }

    private int stage()
    {
        // Server stage from RideFlow. render() titles them as 0 ended, 1 order detail, 2 heading
        // to pickup, 3 at pickup, 4 waiting for the customer, 5 trip in progress and 7 payment
        // details. The only local change is 2 turning into 3 when arrivalPreview is set.
        int s = RideFlow.stage( order );
        return s == 2 && arrivalPreview ? 3 : s;
    }

    private void render()
    {
        // Ignores render requests once the activity is closing.
        if( isFinishing() || isDestroyed() ) return;
        // While the chat is open it owns the content view; closeChat() calls render() again.
        if( chatOpen ) return;
        // Rebuilding would replace the map in the middle of a drag, so the rebuild is retried
        // every 250 ms through renderKeepingScroll until the gesture ends.
        if( rideMap != null && rideMap.isInteracting() )
        {
            handler.postDelayed( new Runnable(){ public void run(){ renderKeepingScroll(); } }, 250L );
            return;
        }
        // Layout priority: paid waiting, then full-screen navigation (only in stages 2, 3 and 5),
        // then the Muslimah variant, then the standard cards.
        if( payWaitActive() ){ renderPayWait(); return; }
        if( rideSatsetNavigation && order.length() > 0
            && (stage() == 2 || stage() == 3 || stage() == 5) )
        { renderNavigationFull(); return; }
        // Reaching this line ends in-app navigation, so leaving stages 2, 3 and 5 or losing the
        // order turns it off by itself.
        rideSatsetNavigation = false;
        if( muslimah() ){ renderMuslimah(); return; }
        // Saves the rating note before its EditText is dropped, so a poll-driven rebuild does not
        // lose what the driver typed.
        if( rideNoteInput != null ) rideDraft = rideNoteInput.getText().toString();
        int stage=stage();
        // Keeps the camera the driver chose. It is discarded below when the road phase differs
        // from the one the old map was built for.
        if( rideMap != null )
        {
            if( rideMap.hasUserCamera() )
            {
                rideUserMapCamera = rideMap.userCamera(); rideUserMapPhase = rideMapPhase;
            } else rideUserMapCamera = null;
        }
        if( rideUserMapPhase != roadPhase() ) rideUserMapCamera = null;
        // Clears every view reference before rebuilding, so updateClock, setRouteStatus and the
        // navigation popup never write into detached views; the builders below set them again.
        rideMap = null; rideMapFrame = null; rideNavPopup = null; clock = null;
        rideNoteInput = null; rideCustomerCard = null; rideRouteLabel = null;

        LinearLayout root=column(); root.setBackgroundColor( 0xFFF7F9FC );
        LinearLayout header=column(); header.setGravity( Gravity.CENTER ); header.setPadding( d(12),0,d(12),d(7) );
        header.setBackground( new GradientDrawable( GradientDrawable.Orientation.TL_BR, new int[]{0xFF08265B,0xFF005CCE} ) );
        FrameLayout top=new FrameLayout( this );
        ImageView brand=new ImageView( this ); brand.setImageResource( R.drawable.satset_driver_logo_light );
        brand.setScaleType( ImageView.ScaleType.FIT_CENTER );
        top.addView( brand, new FrameLayout.LayoutParams( d(132), d(33), Gravity.CENTER ) );
        TextView back=text( "‹", 32, 0xFFFFFFFF, true ); back.setGravity( Gravity.CENTER );
        top.addView( back, new FrameLayout.LayoutParams( d(40), d(43), Gravity.LEFT ) );
        back.setOnClickListener( new View.OnClickListener(){ public void onClick( View v ){ onBackPressed(); } } );
        header.addView( top, new LinearLayout.LayoutParams( -1, d(35) ) );
        // Title by stage; the rating form overrides it and an empty order uses a generic title.
        TextView title=text( order.length()==0 ? "Pesanan Aktif" : rideRating ? "Beri Penilaian Pelanggan"
            : stage==1 ? "Detail Pesanan" : stage==2 ? "Menuju Pelanggan" : stage==3
            ? "Tiba di Lokasi Jemput" : stage==4 ? "Menunggu Pelanggan" : stage==5
            ? "Perjalanan Berlangsung" : stage==7 ? "Rincian Pembayaran" : "Pesanan SatSet", 19, 0xFFFFFFFF, true );
        title.setGravity( Gravity.CENTER );
        header.addView( title );
        // Stage 1 has no subtitle; every other stage gets one, with "order completed" text for
        // stage 0 and stage 7 outside the rating form.
        if( stage!=1 )
        {
            TextView subtitle=text( rideRating ? "Bagikan pengalaman Anda dalam perjalanan ini."
                : stage==2 ? "Silakan menuju titik jemput pelanggan"
                : stage==3 ? "Anda sudah berada di titik penjemputan."
                : stage==4 ? "Konfirmasi kedatangan di titik penjemputan."
                : stage==5 ? "Antarkan pelanggan ke tujuan dengan aman." : "Pesanan telah diselesaikan", 12,0xFFFFFFFF,false);
            subtitle.setGravity( Gravity.CENTER );
            header.addView( subtitle );
        }
        root.addView( header );
        ScrollView scroll=new ScrollView( this ); scroll.setFillViewport( true );
        body=column(); body.setPadding( d(6),0,d(6),d(12) ); scroll.addView( body );
        root.addView( scroll, new LinearLayout.LayoutParams( -1, 0, 1 ) );
        // Each render swaps in a new tree, so state held in old views (scroll, focus, text) must
        // be saved into fields first.
        setContentView( root );
        // In stages 2 and 3 the map may be shrunk after layout so the arrival screen fits without
        // scrolling.
        if( stage == 2 || stage == 3 ) fitArrivalViewport( scroll );

        // Nothing loaded yet: only the spinner, or the error with retry buttons, is shown.
        if( order.length()==0 )
        {
            loadingPreview();
            return;
        }
        // An ended order shows its raw status and a button that closes the screen.
        if( stage==0 )
        {
            info( "Pesanan telah berakhir: "+order.optString( "status" ), false );
            button( "Kembali", BLUE, new Runnable(){ public void run(){ finish(); } } ); return;
        }
        // The completed stage shows either the rating form or the payment summary with its fixed
        // bottom button.
        if( stage==7 )
        {
            if( rideRating )
            {
                body.setPadding( d(12), d(4), d(12), d(16) );
                success();
                rideServiceStrip();
                customer();
                rideRatingForm();
                return;
            }
            completedPaymentLayout( root, scroll );
            return;
        }
        serviceStrip();
        // Map height in dp: 145 for the offer, arrivalMapHeight() at pickup, 300 otherwise; stage
        // 4 has no map.
        if( stage != 4 ) addMap( stage==1 ? 145 : stage==3 ? arrivalMapHeight() : 300 );
        // Distance and ETA come from number(), which prefers the server road for the current leg
        // over the order's own figures.
        if( stage == 2 || stage == 3 || stage == 5 )
        {
            LinearLayout routeCard=card(); routeCard.setBackground( bg( BLUE,10 ) );
            LinearLayout row=new LinearLayout( this );
            LinearLayout distance=column(), eta=column();
            distance.addView( text( stage == 5 ? "Jarak ke Tujuan" : "Jarak ke Titik Jemput",
                10,0xFFFFFFFF,false ) );
            distance.addView( text( stage == 5 ? number( "destinationDistanceKm",
                "deliveryDistanceKm", " km" ) : number( "pickupDistanceKm", "pickupDistance", " km" ),
                14,0xFFFFFFFF,true ) );
            eta.addView( text( "Estimasi Tiba",10,0xFFFFFFFF,false ) );
            eta.addView( text( stage == 5 ? number( "destinationEtaMinutes",
                "deliveryEtaMinutes", " menit" ) : number( "pickupEtaMinutes", "pickupMinutes"," menit" ),
                14,0xFFFFFFFF,true ) );
            row.addView( distance, new LinearLayout.LayoutParams( 0, -2, 1 ) );
            row.addView( eta, new LinearLayout.LayoutParams( 0, -2, 1 ) );
            routeCard.addView( row );
            rideRouteLabel=text( rideRouteStatus,10,0xFFFFFFFF,false );
            rideRouteLabel.setPadding( 0,d(3),0,0 );
            // The status line stays visible until a road for the current leg has arrived.
            rideRouteLabel.setVisibility( routeReady() ? View.GONE : View.VISIBLE );
            routeCard.setContentDescription( rideRouteStatus );
            routeCard.addView( rideRouteLabel );
        }
        if( stage==4 )
        {
            LinearLayout wait=card();
            wait.addView( new RideArtwork( this,false ), new LinearLayout.LayoutParams( -1, d(90) ) );
            row( wait,"Menunggu Pelanggan…","",BLUE );
            // Storing this TextView in clock lets the 1-second tick keep updating the pickup
            // countdown.
            clock=text( "",38,NAVY,true ); clock.setGravity( Gravity.CENTER );
            wait.addView( clock ); updateClock();
            info( "Batas waktu penjemputan: 5 menit. Konfirmasi kepada pelanggan sebelum memulai perjalanan.",false );
        }
        // customer() sets rideCustomerCard, so addresses() writes its rows into the same card.
        customer(); addresses();
        if( stage==1 )
        {
            LinearLayout fare=card();
            row( fare,"Estimasi Tarif",RideFlow.money( order,"customerTotal" ),GREEN );
            row( fare,"Tarif Perjalanan",RideFlow.money( order,"fare" ),NAVY );
            row( fare,"Biaya Layanan",RideFlow.money( order,"customerServiceFee" ),NAVY );
            info( "Segera respons pesanan ini untuk mendapatkan performa terbaik!",true );
            // Accept runs the ACCEPT command with no reason; reject goes through reject() because
            // it needs the offer id.
            button( "Terima Pesanan",GREEN,new Runnable(){ public void run(){ command( OrderCommands.Action.ACCEPT,null ); } } );
            button( "Tolak Pesanan",RED,new Runnable(){ public void run(){ reject(); } } );
        }
        if( stage==2 )
        {
            steps( stage ); button( "Batalkan Pesanan", RED, new Runnable(){public void run(){cancel();}} );
        }
        if( stage==3 )
        {
            arrivalNotice();
            // Confirming arrival sends ARRIVE_PICKUP to the server, which moves the order to stage
            // 4 on success.
            button( "Sudah Tiba di Lokasi",GREEN,new Runnable(){ public void run(){ command( OrderCommands.Action.ARRIVE_PICKUP,null ); } } );
            arrivalActions(); steps( stage );
        }
        if( stage==4 )
        {
            // DEPART starts the trip once the customer is on board.
            button( "Pelanggan Sudah Naik\nMulai Perjalanan",GREEN,new Runnable(){ public void run(){ command( OrderCommands.Action.DEPART,null ); } } );
            // Adds five more minutes to the local pickup deadline; nothing is sent to the server.
            button( "Perpanjang Waktu (+5 Menit)", BLUE, new Runnable(){
                public void run(){ extendPickupWait(); }
            } );
            button( "Batalkan Pesanan",RED,new Runnable(){public void run(){cancel();}} ); steps( stage );
        }
        if( stage==5 )
        {
            info( "Perjalanan sedang berlangsung. Pastikan rute aman dan ikuti petunjuk navigasi.",true );
            button( "Selesaikan Perjalanan",GREEN,new Runnable(){ public void run(){ complete(); } } );
            // Starts paid waiting mode (end = false), which takes over the whole screen once the
            // server reports it active.
            button( "Mode Tunggu", BLUE, new Runnable(){
                public void run(){ changePayWait( false ); }
            } );
            steps( stage );
        }
    }

    private boolean payWaitActive()
    {
        JSONObject wait = order.optJSONObject( "waitMode121" );
        // Active only during the trip and only when waitMode121 says so. While active it also
        // blocks back, complete() and cancel().
        return stage() == 5 && wait != null && wait.optBoolean( "active" );
    }

    private void changePayWait( final boolean end )
    {
        // Shares the command guard so a wait-mode change cannot overlap an order command.
        if( orderActionBusy ) return;
        JSONObject wait = order.optJSONObject( "waitMode121" );
        final String sessionId;
        if( end )
        {
            // Ending needs an active wait and uses the server's session id for it.
            if( wait == null || !wait.optBoolean( "active" ) ) return;
            sessionId = wait.optString( "sessionId" );
        } else {
            // Starting reuses the pending id until a start succeeds, so retrying after a failed or
            // unclear reply sends the same session id.
            if( pendingPayWaitSessionId.isEmpty() ) pendingPayWaitSessionId = "driver-" + UUID.randomUUID();
            sessionId = pendingPayWaitSessionId;
        }
        orderActionBusy = true; render();
        runtime.submit( repository -> repository.waitMode( orderId, end ? "resume" : "start", sessionId ),
            ( result, error ) -> {
                orderActionBusy = false;
                if( isFinishing() || isDestroyed() ) return;
                // On error it also forces a reload, since the server state of waiting mode is then
                // unknown.
                if( error != null )
                {
                    message( error );
                    refresh( true );
                } else {
                    JSONObject next = result.optJSONObject( "order" );
                    // Only a reply carrying an order is taken as success and clears the pending
                    // id; any other reply keeps it for the next try.
                    if( next != null ){ order = next; pendingPayWaitSessionId = ""; }
                    else message( "Respons mode tunggu belum lengkap. Muat ulang pesanan." );
                }
                render(); runtime.pollOrders();
            } );
    }

    private void renderPayWait()
    {
        LinearLayout layout = column(); layout.setBackgroundColor( 0xFFF7F9FC );
        layout.setPadding( d(24), d(36), d(24), d(24) ); layout.setGravity( Gravity.CENTER );
        // body points at this page so button() appends the resume button here; clock is cleared
        // because this layout has no pickup countdown.
        body = layout; clock = null;
        rideSatsetNavigation = false;
        TextView title = text( "Mode Tunggu Berjalan", 25, NAVY, true );
        title.setGravity( Gravity.CENTER ); layout.addView( title );
        payWaitClock = text( "", 34, BLUE, true );
        payWaitClock.setGravity( Gravity.CENTER );
        payWaitClock.setPadding( 0, d(28), 0, d(28) ); layout.addView( payWaitClock );
        TextView hint = text( "Rp500 setiap menit penuh. Ongkos tunggu menjadi pendapatan Driver. "
            + "Tekan Lanjutkan Perjalanan untuk menghentikan waktu tunggu.", 15, NAVY, false );
        hint.setGravity( Gravity.CENTER ); layout.addView( hint );
        button( "Lanjutkan Perjalanan", GREEN, new Runnable()
        { public void run(){ changePayWait( true ); } } );
        // Draws the first value; later updates come from clockTick through updateClock().
        setContentView( layout ); updatePayWait();
    }

    private void updatePayWait()
    {
        // No-op unless waiting mode is active and its page is on screen.
        if( !payWaitActive() || payWaitClock == null ) return;
        JSONObject wait = order.optJSONObject( "waitMode121" );
        // Session time in whole seconds since startedAt, never negative. The fee counts stored
        // totalSeconds plus this session, in full minutes at 500 each. totalSeconds 90 with 75 s
        // elapsed gives 165 s, 2 full minutes, a fee of 1.000, while the timer shows 00:01:15.
        long elapsed = Math.max( 0, (System.currentTimeMillis() - wait.optLong( "startedAt" )) / 1000 );
        long total = wait.optLong( "totalSeconds" ) + elapsed;
        long fee = ( total / 60 ) * 500L;
        // The timer uses Locale.ROOT so the digits stay ASCII; the fee uses the Indonesian
        // locale's thousands grouping.
        payWaitClock.setText( String.format( Locale.ROOT, "%02d:%02d:%02d",
            elapsed / 3600, elapsed / 60 % 60, elapsed % 60 )
            + "\nOngkos Tunggu: Rp " + String.format( new Locale( "id", "ID" ), "%,d", fee ) );
    }

    private void loadingPreview()
    {
        ProgressBar progress=new ProgressBar( this );
        LinearLayout.LayoutParams loading=new LinearLayout.LayoutParams( d(32),d(32) );
        loading.gravity=Gravity.CENTER; loading.topMargin=d(36); body.addView( progress,loading );
        // Before any error only a spinner and a hint show; after an error the hint changes and
        // retry buttons appear.
        TextView label=text( orderLoadError.isEmpty()
            ? "Membuka pesanan aktif…"
            : "Pesanan aktif belum dapat dibuka. Periksa koneksi lalu coba lagi.", 13,NAVY,false );
        label.setGravity( Gravity.CENTER ); label.setPadding( d(16),d(14),d(16),d(14) );
        body.addView( label );
        if( !orderLoadError.isEmpty() )
        {
            // Retry asks the server for the active order rather than reloading this id, so it can
            // land on another order's screen.
            button( "Coba lagi",BLUE,new Runnable()
            { public void run(){ resolveActiveOrder(); } } );
            button( "Beranda",NAVY,new Runnable(){ public void run(){ openHome(); } } );
        }
    }

    private void openHome()
    {
        Intent home = new Intent( this, HybridHomeActivity.class );
        // CLEAR_TOP brings back an existing home instance in the task instead of stacking a new
        // one above this screen.
        home.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity( home ); finish();
    }

    private void resolveActiveOrder()
    {
        // One lookup at a time; both retry and the failed-load path call this.
        if( activeOrderResolving ) return;
        activeOrderResolving = true;
        runtime.submit( repository -> repository.activeOrder( orderId ), ( result, error ) -> {
            activeOrderResolving = false;
            if( isFinishing() || isDestroyed() ) return;
            if( error != null ){ orderLoadError = error; render(); return; }
            JSONObject active = result.optJSONObject( "order" );
            String activeId = result.optString( "id" );
            // No active order at all: the driver is told and sent home.
            if( active == null || activeId.isEmpty() )
            {
                message( "Tidak ada pesanan aktif." );
                openHome();
                return;
            }
            // The same order in a supported service is adopted here; any other active order opens
            // its own detail screen and this one closes.
            if( activeId.equals( orderId ) && RideFlow.supported( active ) )
            {
                order = active; orderLoadError = "";
                resolvedCustomerName = new RideOrderData( active ).customer();
                lookupCustomer(); render();
            } else {
                startActivity( DriverRuntime.detail( RideActivity.this, activeId, active ) );
                finish();
            }
        } );
    }

    private boolean routeReady()
    {
        // A road counts only if it was fetched for the leg currently shown.
        return rideRoute != null && rideRoutePhase == roadPhase();
    }

    private void fitArrivalViewport( final ScrollView scroll )
    {
        // One-shot listener: it removes itself on the first layout pass and then adjusts the map
        // height at most once.
        scroll.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if( !scroll.getViewTreeObserver().isAlive() ) return;
                scroll.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                // The tree may have been replaced since this listener was added, so it checks the
                // stage and that body is still the scroll's child.
                if( isFinishing() || isDestroyed()
                    || ( stage() != 2 && stage() != 3 ) || scroll.getChildCount() == 0
                    || scroll.getChildAt( 0 ) != body ) return;
                View map = scroll.findViewWithTag( "rideOrderMap" );
                if( map == null || scroll.getHeight() <= 0 ) return;
                // Shrinks the tagged map by the overflow plus 2 dp, but never below 104 dp. With
                // the body 80 px taller than the viewport, a 400 px map and d(2) = 4 px, the map
                // becomes 316 px.
                int overflow = body.getMeasuredHeight() - scroll.getHeight();
                if( overflow <= 0 ) return;
                ViewGroup.LayoutParams params = map.getLayoutParams();
                int fitted = Math.max( d(104), params.height - overflow - d(2) );
                if( fitted < params.height )
                {
                    params.height = fitted;
                    map.setLayoutParams( params );
                }
            }
        } );
    }

    private int arrivalMapHeight()
    {
        float density = getResources().getDisplayMetrics().density;
        // 25.5 % of the screen height in dp, clamped to 140–200. A 640 dp tall screen gives 163;
        // an 800 dp one gives 204, capped at 200.
        int available = Math.round( getResources().getDisplayMetrics().heightPixels / density * 0.255f );
        return Math.max( 140, Math.min( 200, available ) );
    }

    private void arrivalNotice()
    {
        LinearLayout note = card();
        // Horizontal card: info icon on the left, two lines of arrival text taking the rest of the
        // width.
        note.setOrientation( LinearLayout.HORIZONTAL ); note.setGravity( Gravity.CENTER_VERTICAL );
        note.setBackground( bg( 0xFFE0F3E4, 12 ) );
        note.addView( new SymbolView( this, "info", GREEN ),
            new LinearLayout.LayoutParams( d(32), d(32) ) );
        LinearLayout copy = column();
        copy.addView( text( "Anda sudah tiba di lokasi penjemputan", 11, NAVY, true ) );
        copy.addView( text( "Konfirmasi kepada pelanggan, lalu mulai penjemputan.", 10, NAVY, false ) );
        note.addView( copy, new LinearLayout.LayoutParams( 0, -2, 1 ) );
    }

    private void arrivalActions()
    {
        LinearLayout row=new LinearLayout( this );
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams( -1, -2 );
        // Row of two equal-width outlined actions: navigation choice and cancel.
        params.topMargin=d(7); body.addView( row, params );
        arrivalAction( row,"Buka Navigasi","navigate",BLUE,new Runnable()
        { public void run(){ navigation(); } } );
        arrivalAction( row,"Batalkan Pesanan","close",RED,new Runnable()
        { public void run(){ cancel(); } } );
    }

    private void arrivalAction( LinearLayout row, String label, String icon, int color, final Runnable run )
    {
        LinearLayout item=new LinearLayout( this ); item.setGravity( Gravity.CENTER );
        GradientDrawable stroke=bg( 0xFFFFFFFF, 9 ); stroke.setStroke( d(1), color );
        item.setBackground( stroke );
        item.addView( new SymbolView( this, icon, color ), new LinearLayout.LayoutParams( d(20), d(20) ) );
        TextView text=text( label,11,color,true ); text.setMaxLines( 1 );
        text.setEllipsize( TextUtils.TruncateAt.END ); item.setPadding( d(6),0,d(6),0 );
        text.setGravity( Gravity.CENTER );
        // The label may use half the screen minus 53 dp, and at least 70 dp, so both actions fit
        // side by side with the label cut off with an ellipsis.
        text.setMaxWidth( Math.max( d(70),
            getResources().getDisplayMetrics().widthPixels/2 - d(53) ) );
        LinearLayout.LayoutParams label_params=new LinearLayout.LayoutParams( -2,-2 );
        label_params.leftMargin=d(4);
        item.addView( text,label_params );
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams( 0,d(40),1 );
        params.setMargins( d(2),0,d(2),0 ); row.addView( item,params );
        // Drawn disabled while a command runs, and the click re-checks the flag because the busy
        // state can change after drawing.
        item.setEnabled( !orderActionBusy );
        item.setOnClickListener( new View.OnClickListener()
        { public void onClick( View v ){ if( !orderActionBusy ) run.run(); } } );
    }

    private boolean completedPaymentPage()
    {
        // Payment summary page: stage 7, no rating form, standard flow. card(), row() and
        // rideAddress() read this to switch to roomier styling.
        return stage() == 7 && !rideRating && !muslimah();
    }

    private void completedPaymentLayout( LinearLayout root, ScrollView scroll )
    {
        body.setPadding( d(12), d(4), d(12), d(12) );
        // root is passed in so the finish button can sit below the scroll view, staying fixed
        // while the details scroll.
        scroll.setClipToPadding( false );
        LinearLayout success = card();
        success.setBackground( bg( 0xFFE5F8E9, 12 ) );
        LinearLayout top = new LinearLayout( this );
        top.setGravity( Gravity.CENTER_VERTICAL );
        top.addView( new RideArtwork( this,true ), new LinearLayout.LayoutParams( d(48), d(48) ) );
        LinearLayout heading = column(); heading.setPadding( d(12),0,0,0 );
        heading.addView( text( "Perjalanan Selesai",20,GREEN,true ) );
        TextView copy = text( "Terima kasih telah mengantar pelanggan dengan aman.",12,NAVY,false );
        copy.setPadding( 0,d(4),0,0 ); copy.setLineSpacing( d(2),1 );
        heading.addView( copy ); top.addView( heading,new LinearLayout.LayoutParams( 0,-2,1 ) );
        success.addView( top );
        completedServiceStrip(); customer(); addresses();
        LinearLayout stats = card();
        row( stats,"Jarak Tempuh",number( "distance","distanceKm"," km" ),BLUE );
        // Duration is whole minutes between pickedUpAt and completedAt, rounded down; a missing
        // time or an end before the start shows a dash. 1,500,000 ms shows as 25 menit.
        long start = order.optLong( "pickedUpAt" );
        long end = order.optLong( "completedAt" );
        row( stats,"Durasi Perjalanan",start > 0 && end >= start
            ? ( (end - start) / 60000 ) + " menit" : "—",BLUE );
        paymentDivider( stats );
        TextView paymentTitle=text( "Rincian Pembayaran",14,NAVY,true );
        paymentTitle.setPadding( d(3),d(12),d(3),d(6) ); stats.addView( paymentTitle );
        row( stats,"Total Tarif",RideFlow.money( order,"customerTotal" ),GREEN );
        row( stats,"Ongkos Tunggu",RideFlow.money( order,"waitFee121" ),GREEN );
        row( stats,"Komisi Driver",RideFlow.money( order,"driverCommission" ),NAVY );
        row( stats,"Biaya Layanan ( Dibayar Customer )",
            PaymentDisplay.netServiceFeeText( order ),NAVY );
        paymentDivider( stats );
        row( stats,"Pendapatan bersih Anda",RideFlow.money( order,"driverIncome" ),GREEN );
        row( stats,"Metode Pembayaran",value( "payment","paymentMethod" ),GREEN );
        LinearLayout actionArea=column(); actionArea.setPadding( d(12),d(8),d(12),d(12) );
        actionArea.setBackground( bg( 0xFFF7F9FC,0 ) );
        // While a command runs the button shows "Memproses…" and is disabled.
        TextView finish=text( orderActionBusy ? "Memproses…" : "Selesai",15,0xFFFFFFFF,true );
        finish.setGravity( Gravity.CENTER ); finish.setMinHeight( d(48) );
        finish.setPadding( d(12),d(10),d(12),d(10) );
        finish.setBackground( bg( GREEN,10 ) ); finish.setEnabled( !orderActionBusy );
        actionArea.addView( finish,new LinearLayout.LayoutParams( -1,-2 ) );
        finish.setOnClickListener( new View.OnClickListener()
        { public void onClick( View v )
        {
            if( orderActionBusy ) return;
            // Finishing the summary contacts no server; it only switches to the rating form.
            rideRating = true;
            render();
        } } );
        root.addView( actionArea );
    }

    private void completedServiceStrip()
    {
        LinearLayout copy=card();
        LinearLayout line=new LinearLayout( this ); line.setGravity( Gravity.CENTER_VERTICAL );
        line.addView( new SymbolView( this,"bike", BLUE ), new LinearLayout.LayoutParams(d(30),d(30))  );
        TextView name=text( "SatSet Ride",16,NAVY,true ); name.setPadding( d(8),0,d(8),0 );
        line.addView( name,new LinearLayout.LayoutParams( 0,-2,1 ) );
        TextView done=text( date(),10,GREEN,true ); done.setGravity( Gravity.END );
        line.addView( done,new LinearLayout.LayoutParams( -2,-2 ) ); copy.addView( line );
        // The visible text uses the formatted order code, while the accessibility text reads the
        // raw order id.
        TextView id=text( "ID Pesanan: "+RidePresentation.orderCode( order,orderId ),10,NAVY,false );
        id.setPadding( 0,d(7),0,0 ); id.setTextIsSelectable( true );
        id.setContentDescription( "ID Pesanan: "+orderId );
        copy.addView( id,new LinearLayout.LayoutParams( -1,-2 ) );
    }

    private void paymentDivider( LinearLayout parent )
    {
        View line = new View( this );
        line.setBackgroundColor( 0xFFE8EDF3 );
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( -1,d(1) );
        params.topMargin = d(7); parent.addView( line, params );
    }

    private void completedAddress( LinearLayout parent, String label, String address, String icon, int color )
    {
        // The fare row reuses the address layout but is relabelled, larger and green, and gets
        // wider label weights.
        boolean fare = label.equals( "Estimasi Tarif" );
        String label_shown = fare ? "Tagih Tunai ke Customer" : label;
        LinearLayout item = new LinearLayout( this ); item.setGravity( Gravity.CENTER_VERTICAL );
        item.setPadding( 0,d(10),0,d(10) );
        item.addView( new SymbolView( this,icon,color ), new LinearLayout.LayoutParams( d(26),d(28)) );
        TextView title = text( label_shown,fare ? 14 : 11,NAVY,true );
        title.setPadding( d(7),0,d(10),0 );
        item.addView( title,new LinearLayout.LayoutParams( 0,-2,fare ? 1.65f : 1f ) );
        TextView value = text( address,fare ? 18 : 11,fare ? GREEN : NAVY,true );
        value.setGravity( Gravity.END ); value.setLineSpacing( d(2),1 );
        item.addView( value,new LinearLayout.LayoutParams( 0,-2,fare ? 1.25f : 1.9f ) );
        // Each row is followed by a divider, so the last row also ends with one.
        parent.addView( item ); paymentDivider( parent );
    }

    private void serviceStrip()
    {
        LinearLayout copy=card();
        LinearLayout line=new LinearLayout( this ); line.setGravity( Gravity.CENTER_VERTICAL );
        line.addView( new SymbolView( this,"bike", BLUE ), new LinearLayout.LayoutParams(d(39),d(39))  );
        LinearLayout text=column(); text.addView( this.text( "SatSet Ride",16,NAVY,true ) );
        TextView id=this.text( "ID Pesanan: "+RidePresentation.orderCode( order,orderId ),10,NAVY,false );
        id.setSingleLine( false ); id.setMaxLines( 3 ); id.setTextSize( 9 );
        id.setEllipsize( null ); id.setTextIsSelectable( true );
        id.setContentDescription( "ID Pesanan: "+orderId ); text.addView( id );
        line.addView( text,new LinearLayout.LayoutParams( 0,-2,1 ) );
        // Shows the completion date in stage 7 and the stage's status label otherwise.
        line.addView( this.text( stage()==7 ? date() : RidePresentation.status( stage() ),10,GREEN,true ) );
        // Only the offer stage gets the red response countdown; storing it in clock lets the tick
        // update it.
        copy.addView( line ); if(stage()==1){ clock=text("",14,RED,true); copy.addView(clock); updateClock(); }
    }

    private void customer(){
        LinearLayout card = card(); LinearLayout row=new LinearLayout( this );
        // Stored so addresses() can append its rows to this same card.
        rideCustomerCard=card; row.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout frame = new FrameLayout( this );
        frame.setBackground( bg( 0xFFEFF5FC, 30 ) );
        // The placeholder symbol sits beneath the photo, so it shows wherever no photo gets drawn
        // over it.
        frame.addView( new SymbolView( this,"user", BLUE ),
            new FrameLayout.LayoutParams( -1, -1 ) );
        ImageView image=new ImageView( this ); image.setScaleType( ImageView.ScaleType.CENTER_CROP );
        image.setBackground( bg( Color.TRANSPARENT, 30 ) ); image.setClipToOutline( true );
        image.setContentDescription( "Foto pelanggan" );
        frame.addView( image, new FrameLayout.LayoutParams( -1, -1 ) );
        String photo = FoodOrderData.image( new FoodOrderData( order, new JSONObject() ).customerPhoto() );
        // The photo embedded in the order wins; the one found by lookupCustomer is the fallback.
        FoodImageLoader.load( this, image, photo.isEmpty() ? resolvedCustomerPhoto : photo );
        row.addView( frame,new LinearLayout.LayoutParams(d(44),d(44)) ); LinearLayout details=column();
        details.setPadding(d(6),0,0,0); details.addView(text("Pelanggan",10,NAVY,false));
        details.addView(text(customerName(),16,NAVY,true));
        Object rating=order.opt( "customerAverageRating" );
        // A rating is shown only when the server sends a number; a string or null shows nothing.
        if( rating instanceof Number ) details.addView( text( "Rating "+rating,11,NAVY,false ) );
        row.addView(details,new LinearLayout.LayoutParams(0,-2,1));
        contact(row,"Chat","chat",BLUE,new Runnable(){public void run(){chat();}});
        contact(row,"Telepon","phone",GREEN,new Runnable(){public void run(){phone();}});
        card.addView(row);
    }
    private void addresses(){
        // Falls back to a separate card when customer() was not drawn first.
        LinearLayout card = rideCustomerCard == null ? card() : rideCustomerCard;
        rideAddress( card,"Titik Jemput", address(false), "pin", GREEN );
        rideAddress( card,"Tujuan", address(true), "pin", RED );
        rideAddress( card,"Estimasi Tarif", RideFlow.money( order,"customerTotal" ), "wallet", GREEN );
    }

    private void rideAddress( LinearLayout parent, String label, String address, String icon, int color )
    {
        // On the payment summary the completed-page style replaces the usual compact row.
        if( completedPaymentPage() )
        {
            completedAddress( parent, label, address, icon, color ); return;
        }
        LinearLayout item = new LinearLayout( this );
        item.setGravity( Gravity.CENTER_VERTICAL );
        item.setPadding( 0,d(4),0,d(4) );
        item.addView( new SymbolView( this,icon,color ), new LinearLayout.LayoutParams( d(30),d(30) ) );
        TextView name=text( label,10,NAVY,true );
        item.addView( name,new LinearLayout.LayoutParams( 0,-2,.85f ) );
        // The fare row uses larger green text; address rows stay small and navy.
        TextView value=text( address,label.equals( "Estimasi Tarif" ) ? 17 : 11,label.equals( "Estimasi Tarif" ) ? GREEN : NAVY,true );
        value.setGravity(Gravity.RIGHT); item.addView(value,new LinearLayout.LayoutParams(0,-2,1.8f));
        parent.addView( item ); View line=new View( this ); line.setBackgroundColor(0xFFEDF0F5);
        parent.addView( line, new LinearLayout.LayoutParams( -1,d(1) ) );
    }

    private void addMap(int dp){
        FrameLayout frame=new FrameLayout( this ); rideMapFrame=frame;
        // Records the phase this map was built for, so a later render can tell whether the camera
        // the driver set still applies.
        rideMapPhase=roadPhase(); rideNavPopup=null;
        // fitArrivalViewport finds the map by this tag.
        frame.setTag( "rideOrderMap" );
        final TileMapView view=new TileMapView(this); rideMap=view; view.setOrderPresentation( true );
        frame.addView( view,new FrameLayout.LayoutParams(-1,-1) );
        if(rideGpsFix!=null){ view.locate(rideGpsFix.getLatitude(),rideGpsFix.getLongitude(),rideGpsFix.getAccuracy()); }
        // Uses the pickup leg's points in stages 2 and 3 and the trip's points otherwise.
        JSONArray roadPoints = order.optJSONArray(
            stage() == 2 || stage() == 3 ? "pickupRoutePoints" : "routePoints" );
        if( roadPoints != null )
        {
            ArrayList<Double> lat=new ArrayList<>(),lon=new ArrayList<>();
            // Reads at most 5000 points and skips any that are non-finite, beyond 85° latitude or
            // beyond 180° longitude; lat and lon may come under several key names.
            for( int i=0;i<Math.min(roadPoints.length(),5000);i++ )
            {
                JSONObject point=roadPoints.optJSONObject(i); if(point==null)continue;
                double y=RideFlow.number(point,"lat","latitude");
                double x=RideFlow.number(point,"lon","lng","longitude");
                if(Double.isFinite(y)&&Double.isFinite(x)&&Math.abs(y)<=85&&Math.abs(x)<=180){lat.add(y);lon.add(x);}
            }
            double[] yy=new double[lat.size()],xx=new double[lon.size()];
            for(int i=0;i<yy.length;i++){yy[i]=lat.get(i);xx[i]=lon.get(i);}
            view.setRoute(yy,xx);
            // Fitting is posted so it runs after the view has a size; in navigation mode the
            // camera follows the driver instead.
            if( !rideSatsetNavigation )
                view.post( new Runnable(){ public void run(){ view.fitRoute(); } } );
        }
        else
        {
            double[] p=target();
            // Without route points the map centres on the target, but only when there is no GPS
            // fix to show instead.
            if(Double.isFinite(p[0])&&Double.isFinite(p[1])&&rideGpsFix==null)view.centerAt(p[0],p[1]);
        }
        // Applied after the order's own points so a server road for this leg replaces them.
        rideApplyRoad( view );
        double[] pickup = new RideOrderData( order ).point( false );
        double[] dropoff = new RideOrderData( order ).point( true );
        view.setOrderPins( pickup[0], pickup[1], dropoff[0], dropoff[1] );
        LinearLayout tools=column();
        // The Navigasi control is hidden during in-app navigation, and at standard stage 3, where
        // arrivalActions already offers it.
        if( !rideSatsetNavigation && (muslimah() || stage() != 3) )
            mapControl( tools,"navigate","Navigasi",new Runnable(){public void run(){navigation();}} );
        mapControl( tools,"locate","Lokasi",new Runnable(){public void run(){ view.centerOnDriverClose(); }});
        FrameLayout.LayoutParams tp=new FrameLayout.LayoutParams(d(69),-2,Gravity.CENTER_VERTICAL|Gravity.RIGHT);
        tp.rightMargin=d(5); frame.addView(tools,tp); body.addView(frame,new LinearLayout.LayoutParams(-1,d(dp)));
        // Navigation mode turns the map heading-up, follows the driver and adds the exit banner;
        // otherwise the driver's earlier camera comes back.
        if( rideSatsetNavigation )
        {
            view.setNorthUp( false );
            view.setFollowing( true );
            view.centerOnDriverClose();
            addNavigationBanner( frame );
        }
        else if( rideUserMapCamera != null ) view.restoreUserCamera( rideUserMapCamera );
    }

    private void mapControl( LinearLayout parent, String icon, String label, final Runnable run )
    {
        LinearLayout control = column();
        control.setGravity( Gravity.CENTER );
        boolean primary = label.equals( "Navigasi" );
        GradientDrawable background = bg( primary ? BLUE : Color.WHITE, 40 );
        // Only the Navigasi control is primary: a larger blue circle with a yellow ring and a
        // caption.
        if( primary ) background.setStroke( d(3), 0xFFFFC600 );
        control.setBackground( background );
        control.setElevation( d(3) );
        control.addView( new SymbolView( this, icon, primary ? Color.WHITE : NAVY ),
            new LinearLayout.LayoutParams( d(25), d(25) ) );
        if( primary )
        {
            TextView caption = text( label, 8, Color.WHITE, true );
            caption.setGravity( Gravity.CENTER ); control.addView( caption );
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            d(48), d(primary ? 48 : 37) );
        params.topMargin = d(7);
        parent.addView( control, params );
        control.setContentDescription( label );
        control.setOnClickListener( new View.OnClickListener()
        { public void onClick( View v ){ run.run(); } } );
    }
    private double[] target(){
        // Pickup point before the trip, destination during it (stage 5).
        return new RideOrderData( order ).point( stage() == 5 );
    }
    private void navigation()
    {
        // The popup is placed relative to the map, so it needs one.
        if(rideMapFrame==null)return;
        // A second tap on Navigasi closes the open popup instead of opening another.
        if(rideNavPopup!=null)
        {
            if(rideNavPopup.getParent() instanceof ViewGroup)
                ((ViewGroup)rideNavPopup.getParent()).removeView(rideNavPopup);
            rideNavPopup=null;
            return;
        }
        final FrameLayout parent=findViewById(android.R.id.content);
        final LinearLayout popup=column();
        inflateNavigationPopup( popup );
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams( -1,-2,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL );
        int[] mapPos = new int[2]; int[] rootPos = new int[2];
        rideMapFrame.getLocationOnScreen(mapPos); parent.getLocationOnScreen(rootPos);
        // The popup is anchored to the bottom with a margin that puts its lower edge 24 dp below
        // the map, clamped so at least 12 dp stays free. With a 700 dp content area and the map
        // ending at 300 dp, the margin is min(520, 376) = 376 dp, so the popup ends at 324 dp.
        int top = mapPos[1]-rootPos[1]+rideMapFrame.getHeight()+d(24);
        int bottomSpace = Math.max( d(12),
            Math.min( Math.max( d(12), parent.getHeight()-d(180) ), parent.getHeight()-top ) );
        params.setMargins(d(36),d(4),d(36),bottomSpace); parent.addView(popup,params); rideNavPopup=popup;
    }
    private void inflateNavigationPopup( final LinearLayout popup )
    {
        final FrameLayout parent=findViewById(android.R.id.content);
        popup.setPadding(d(9),d(6),d(9),d(7)); popup.setBackground(bg(Color.WHITE,12)); popup.setElevation(d(9));
        LinearLayout title=new LinearLayout(this); title.setGravity(Gravity.CENTER_VERTICAL);
        TextView head=text("Pilih Navigasi Peta",16,NAVY,true); head.setGravity(Gravity.CENTER);
        title.addView(new View(this),new LinearLayout.LayoutParams(d(32),d(32)));
        title.addView(head,new LinearLayout.LayoutParams(0,-2,1));
        SymbolView close=new SymbolView(this,"close",NAVY);
        title.addView(close,new LinearLayout.LayoutParams(d(32),d(32)));
        close.setContentDescription("Tutup pilihan navigasi");
        close.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            parent.removeView(popup); if(rideNavPopup==popup)rideNavPopup=null;}});
        popup.addView(title);
        TextView sub=text("Tentukan aplikasi navigasi untuk\nmenuju titik "+(stage()==5?"tujuan":"jemput pelanggan")+".",10,NAVY,false);
        sub.setGravity(Gravity.CENTER); popup.addView(sub);
        // Choosing in-app navigation closes the popup first, then redraws into full-screen mode.
        final Runnable useSatset=new Runnable(){public void run(){
            parent.removeView(popup); rideNavPopup=null; startSatsetNavigation();}};
        navigationRow(popup,"Navigasi SatSet","Gunakan peta & navigasi di dalam aplikasi",true,useSatset);
        navigationRow(popup,"Google Maps","Buka rute di aplikasi Google Maps",false,new Runnable(){public void run(){
            double[] destination=target();
            // Stops with a message when the target has no valid coordinates, without trying any
            // app.
            if(!RideOrderData.valid(destination[0],destination[1])){message("Koordinat tujuan belum tersedia.");return;}
            // The popup closes only after an app was started; if none is found it stays open and
            // the driver is told.
            try{ openGoogleNavigation(destination); parent.removeView(popup); rideNavPopup=null; }
            catch(ActivityNotFoundException e){ message("Aplikasi navigasi belum tersedia."); } }});
    }

    private void navigationRow(LinearLayout popup,String name,String copy,boolean satset,
                                final Runnable action)
    {
        LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        // The SatSet row is tinted blue and shows the logo; the external option shows a pin
        // symbol.
        row.setPadding(d(7),d(4),d(7),d(4)); row.setBackground(bg(satset?0xFFE1EFFF:0xFFF8FAFC,9));
        View icon;
        LinearLayout.LayoutParams iconParams;
        if(satset)
        {
            ImageView logo=new ImageView(this); icon=logo; logo.setImageResource(R.drawable.satset_driver_logo_light);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setBackground(bg(NAVY,6));
            iconParams=new LinearLayout.LayoutParams(d(32),d(32));
        }
        else { icon=new SymbolView(this,"pin",0xFF168E45);
            iconParams=new LinearLayout.LayoutParams(d(32),d(32)); }
        row.addView(icon,iconParams);
        LinearLayout texts=column(); texts.setPadding(d(6),0,0,0);
        texts.addView(text(name,13,NAVY,true)); texts.addView(text(copy,8,NAVY,false));
        row.addView(texts,new LinearLayout.LayoutParams(0,-2,1)); row.addView(text("›",24,NAVY,false));
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2); params.topMargin=d(4);
        popup.addView(row,params); row.setOnClickListener(new View.OnClickListener(){public void onClick(View v){action.run();}});
    }

    private void steps(int s){
        LinearLayout card=card(); FrameLayout track=new FrameLayout( this );
        LinearLayout line=new LinearLayout(this); FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(-1,d(2));
        lp.setMargins(d(30),d(15),d(30),0); track.addView(line,lp);
        // Number of legs done: 2 from the trip onward, 1 from arrival, 0 before. At stage 4, done
        // = 1, so the first two markers and the first connecting segment are blue.
        int done=s>=5?2:s>=3?1:0;
        for(int i=0;i<3;i++){ View v=new View(this); v.setBackgroundColor(i<done?BLUE:0xFFC5C8CF); line.addView(v,new LinearLayout.LayoutParams(0,-1,1)); }
        LinearLayout labels=new LinearLayout(this);
        String[] names={"Menuju\nJemput","Tiba di\nJemput","Menuju\nTujuan","Selesai"};
        String[] icons={"bike","user","flag","check"};
        for(int i=0;i<4;i++){ int tint=i<=done?BLUE:0xFF82899A; LinearLayout col=column(); col.setGravity(Gravity.CENTER);
            SymbolView image=new SymbolView( this,icons[i],i<=done ? Color.WHITE : tint );
            image.setBackground( bg( i<=done ? BLUE : Color.WHITE, 25 ) );
            col.addView(image,new LinearLayout.LayoutParams(d(31),d(31))); TextView titleText=text(names[i],10,tint,true); titleText.setGravity(Gravity.CENTER); col.addView(titleText);
            labels.addView(col,new LinearLayout.LayoutParams(0,-2,1));
            // At stage 2, tapping the "Tiba di Jemput" marker sets the local arrival override by
            // hand.
            if(i==1&&s==2)col.setOnClickListener(new View.OnClickListener(){public void onClick(View v){arrivalPreview=true;render();}});
        } track.addView(labels,new FrameLayout.LayoutParams(-1,-2)); card.addView(track);
    }
    private void complete(){
        // Only during the trip, with no command running and no waiting mode.
        if(orderActionBusy||stage() != 5||payWaitActive()) return;
        final Dialog dialog=new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout page=column(); page.setPadding(cdp(20),cdp(20),cdp(20),cdp(18));
        page.setBackground(cbg(Color.WHITE,20,Color.TRANSPARENT)); page.addView(ctext("Selesaikan Perjalanan?",20,NAVY,true));
        ScrollView scroll=new ScrollView(this); LinearLayout scrollBody=column(); scroll.addView(scrollBody); LinearLayout.LayoutParams scrollParams=new LinearLayout.LayoutParams(-1,0,1); scrollParams.topMargin=cdp(12); page.addView(scroll,scrollParams);
        TextView info=ctext("Pastikan pelanggan sudah tiba di tujuan dengan aman.",14,0xFF667085,false); info.setLineSpacing(cdp(3),1); scrollBody.addView(info);
        LinearLayout dest=column(); dest.setPadding(cdp(14),cdp(12),cdp(14),cdp(12)); dest.setBackground(cbg(0xFFF7F9FC,12,0xFFE5EAF1)); LinearLayout.LayoutParams destParams=new LinearLayout.LayoutParams(-1,-2); destParams.topMargin=cdp(16); scrollBody.addView(dest,destParams);
        dest.addView(ctext("TUJUAN",11,0xFF667085,true)); TextView destAddress=ctext(address(true),14,NAVY,false); destAddress.setPadding(0,cdp(6),0,0); destAddress.setLineSpacing(cdp(3),1); dest.addView(destAddress);
        LinearLayout total=column(); total.setPadding(cdp(14),cdp(12),cdp(14),cdp(12)); total.setBackground(cbg(0xFFEDF8F1,12,Color.TRANSPARENT)); LinearLayout.LayoutParams totalParams=new LinearLayout.LayoutParams(-1,-2); totalParams.topMargin=cdp(10); scrollBody.addView(total,totalParams);
        total.addView(ctext("Total Tarif",12,0xFF667085,false)); TextView totalPrice=ctext(RideFlow.money(order,"customerTotal"),22,GREEN,true); totalPrice.setPadding(0,cdp(4),0,0); total.addView(totalPrice);
        LinearLayout buttons=column(); buttons.setPadding(0,cdp(16),0,0); page.addView(buttons);
        final TextView yes=ctext("Ya, Selesaikan",15,Color.WHITE,true); yes.setGravity(Gravity.CENTER); yes.setPadding(cdp(12),cdp(12),cdp(12),cdp(12)); yes.setMinHeight(cdp(50)); yes.setBackground(cbg(GREEN,12,Color.TRANSPARENT)); buttons.addView(yes,new LinearLayout.LayoutParams(-1,-2));
        TextView no=ctext("Kembali",14,NAVY,true); no.setGravity(Gravity.CENTER); no.setPadding(cdp(12),cdp(12),cdp(12),cdp(12)); no.setMinHeight(cdp(48)); LinearLayout.LayoutParams noParams=new LinearLayout.LayoutParams(-1,-2); noParams.topMargin=cdp(8); buttons.addView(no,noParams);
        no.setOnClickListener(new View.OnClickListener(){public void onClick(View v){dialog.dismiss();}});
        yes.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // Checks the guards again because the order may have changed while the dialog was
            // open; disabling the button stops a second tap from starting a second completion.
            if(orderActionBusy||stage() != 5||payWaitActive()){return;} yes.setEnabled(false);
            dialog.dismiss(); performComplete(); } });
        dialog.setContentView(page); dialog.setCanceledOnTouchOutside(true); dialog.show();
        Window window=dialog.getWindow();
        // Transparent window background so the rounded page shows; width is the smaller of screen
        // minus 32 dp and 420 dp, height the smaller of screen minus 64 dp and 540 dp.
        if(window!=null){window.setBackgroundDrawable(new ColorDrawable(0));window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);window.setDimAmount(.45f);window.setGravity(Gravity.CENTER);int maxHeight=getResources().getDisplayMetrics().heightPixels-cdp(64);window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels-cdp(32),cdp(420)),Math.min(maxHeight,cdp(540)));}
    }

    private void performComplete()
    {
        if( orderActionBusy ) return;
        // Shares the command guard and redraws so every button shows the busy state.
        orderActionBusy = true; render();
        runtime.submit( repository -> {
            JSONObject fresh = repository.order( orderId );
            // Reads the order first: if it is already completed it is returned without sending
            // anything, so repeating this after an unclear reply does not send a second
            // completion.
            if( RideFlow.completed( fresh ) ) return fresh;
            // Arrival at the destination is sent only if the server has not recorded it, and
            // COMPLETE is always sent after it; the arrival reply itself is not used.
            if( fresh.optLong( "destinationArrivedAt" ) <= 0L )
                repository.command( orderId, OrderCommands.Action.ARRIVE_DESTINATION, null );
            return repository.command( orderId, OrderCommands.Action.COMPLETE, null );
        }, ( next, error ) -> {
            orderActionBusy = false;
            if( isFinishing() || isDestroyed() ) return;
            if( error != null ) message( error );
            else
            {
                order = next;
                if( !RideFlow.completed( next ) )
                    message( "Penyelesaian belum dikonfirmasi server. Coba muat ulang." );
            }
            // Asks the runtime for a full refresh, where other commands only poll orders.
            render(); runtime.refresh();
        } );
    }

    private void cancel()
    {
        // Cancelling is refused once the trip has started; the driver is pointed to waiting mode
        // instead.
        if( stage() == 5 || payWaitActive() ){ message( "Perjalanan sudah dimulai. Gunakan Mode Tunggu." ); return; }
        // The standard ride uses the reason picker; the Muslimah flow asks for free text of 1–500
        // characters after trimming.
        if( !muslimah() )
        {
            rideCancellationReasons(); return;
        }
        final EditText reason = new EditText( this );
        reason.setHint( "Alasan pembatalan" );
        new AlertDialog.Builder( this ).setTitle( "Batalkan Pesanan?" )
        .setView( reason ).setNegativeButton( "Kembali", null )
        .setPositiveButton( "Batalkan", new DialogInterface.OnClickListener(){
            public void onClick( DialogInterface d, int w )
            {
                String value = reason.getText().toString().trim();
                if( value.isEmpty() || value.length() > 500 )
                    message( "Isi alasan pembatalan, maksimal 500 karakter." );
                else command( OrderCommands.Action.CANCEL, value );
            }
        } ).show();
    }

    private void rideCancellationReasons()
    {
        if( orderActionBusy || isFinishing() || isDestroyed() ) return;
        // emergency is stage 5 and changes the title and one of the listed reasons.
        final boolean emergency = stage() == 5;
        ArrayList<String> options = new ArrayList<>();
        // Stage 4 adds the no-show reason first; without emergency five pickup-related reasons
        // follow; every list ends with four shared entries, the second chosen by emergency, and
        // the last is "Alasan lainnya".
        if( stage() == 4 )
            options.add( "Pelanggan tidak datang ke titik jemput" );
        if( !emergency )
            options.addAll( Arrays.asList(
                "Pelanggan tidak dapat dihubungi",
                "Titik jemput salah atau tidak ditemukan",
                "Jumlah penumpang melebihi kapasitas motor",
                "Pelanggan menolak menggunakan helm",
                "Barang bawaan tidak aman untuk dibawa" ) );
        options.addAll( Arrays.asList(
            "Pelanggan meminta pembatalan",
            emergency ? "Terjadi keadaan darurat dalam perjalanan"
                : "Lokasi penjemputan tidak aman atau tidak dapat diakses",
            "Kendaraan mengalami kerusakan",
            "Alasan lainnya" ) );
        final String[] reasons = options.toArray( new String[0] );
        // One-element array so the listeners below can write the selection; -1 means nothing is
        // chosen yet.
        final int[] selected = { -1 };
        final Dialog dialog = new Dialog( this );
        LinearLayout root = column();
        root.setPadding( cdp(18), cdp(18), cdp(18), cdp(16) );
        root.setBackground( cbg( Color.WHITE, 20, Color.TRANSPARENT ) );

        LinearLayout head = new LinearLayout( this );
        head.setGravity( Gravity.CENTER_VERTICAL );
        TextView badge = ctext( "SATSET RIDE",11,0xFF87651B,true );
        badge.setPadding( cdp(10),cdp(5),cdp(10),cdp(5) );
        badge.setBackground( cbg( 0xFFFFF4D9,8,Color.TRANSPARENT ) );
        head.addView( badge,new LinearLayout.LayoutParams( 0,-2,1 ) );
        SymbolView close = new SymbolView( this,"close",NAVY );
        close.setContentDescription( "Tutup alasan pembatalan" );
        head.addView( close,new LinearLayout.LayoutParams( cdp(32),cdp(32) ) );
        close.setOnClickListener( new View.OnClickListener(){ public void onClick( View v ){ dialog.dismiss(); } } );
        root.addView( head );

        TextView title = ctext( emergency ? "Pembatalan Darurat" : "Alasan Pembatalan",20,NAVY,true );
        title.setPadding( 0,cdp(12),0,cdp(5) ); root.addView( title );
        TextView copy = ctext( "Pilih satu alasan yang sesuai dengan kondisi Anda.",13,0xFF667085,false );
        copy.setPadding( 0,0,0,cdp(14) ); root.addView( copy );

        ScrollView scroll = new ScrollView( this );
        scroll.setFillViewport( false );
        scroll.setClipToPadding( false );
        scroll.setPadding( 0,0,cdp(3),cdp(4) );
        final RadioGroup group = new RadioGroup( this );
        group.setOrientation( RadioGroup.VERTICAL );
        scroll.addView( group );
        root.addView( scroll,new LinearLayout.LayoutParams( -1,0,1 ) );

        LinearLayout footer = new LinearLayout( this );
        footer.setPadding( 0,cdp(14),0,0 ); footer.setGravity( Gravity.CENTER_VERTICAL );
        TextView back = ctext( "Kembali",14,NAVY,true );
        final TextView continueButton = ctext( "Lanjutkan",14,Color.WHITE,true );
        back.setGravity( Gravity.CENTER );
        continueButton.setGravity( Gravity.CENTER );
        back.setBackground( cbg( Color.WHITE,12,0xFFD6DFEB ) );
        continueButton.setBackground( cbg( 0xFFD8E0EB,12,Color.TRANSPARENT ) );
        continueButton.setTextColor( 0xFF7C8A9D );
        // Continue starts greyed out and disabled until a reason is picked.
        continueButton.setEnabled( false );
        LinearLayout.LayoutParams leftFooter = new LinearLayout.LayoutParams( 0,cdp(48),1 );
        leftFooter.rightMargin = cdp(10);
        footer.addView( back,leftFooter );
        footer.addView( continueButton,new LinearLayout.LayoutParams( 0,cdp(48),1 ) );
        root.addView( footer );
        back.setOnClickListener( new View.OnClickListener(){ public void onClick( View v ){ dialog.dismiss(); } } );

        final ArrayList<RadioButton> radios = new ArrayList<>();
        for( int i=0;i<reasons.length;i++ )
        {
            RadioButton option = new RadioButton( this );
            // Generated ids let the check listener match the checked id back to a list position.
            option.setId( View.generateViewId() );
            option.setText( reasons[i] );
            option.setTextSize( TypedValue.COMPLEX_UNIT_SP,14 );
            option.setTextColor( NAVY );
            option.setTypeface( Typeface.create( "sans-serif",Typeface.NORMAL ) );
            option.setButtonTintList( ColorStateList.valueOf( BLUE ) );
            option.setGravity( Gravity.CENTER_VERTICAL );
            option.setMinHeight( cdp(56) );
            option.setPadding( cdp(8),cdp(10),cdp(10),cdp(10) );
            option.setCompoundDrawablePadding( cdp(8) );
            option.setBackground( cbg( 0xFFF7F9FC,12,0xFFE5EAF1 ) );
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( -1,-2 );
            params.bottomMargin = cdp(7);
            group.addView( option,params );
            radios.add( option );
        }
        group.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener(){ public void onCheckedChanged( RadioGroup g,int id )
        {
            // Redraws every option so only the checked one has the blue border, and records its
            // index.
            for( int i=0;i<radios.size();i++ )
            {
                RadioButton option = radios.get( i );
                boolean active = option.getId()==id;
                option.setBackground( cbg( active ? 0xFFEDF4FF : 0xFFF7F9FC,12,
                    active ? BLUE : 0xFFE5EAF1 ) );
                if( active ) selected[0] = i;
            }
            // Enables Continue and switches it to the blue active style.
            continueButton.setEnabled( selected[0] >= 0 );
            continueButton.setTextColor( Color.WHITE );
            continueButton.setBackground( cbg( BLUE,12,Color.TRANSPARENT ) );
        } } );
        continueButton.setOnClickListener( new View.OnClickListener(){ public void onClick( View v )
        {
            if( selected[0] < 0 ) return;
            final String reason = reasons[selected[0]];
            dialog.dismiss();
            // "Alasan lainnya" opens the free-text dialog; any other reason goes straight to the
            // confirmation.
            if( "Alasan lainnya".equals( reason ) ) rideOtherCancellationReason();
            else confirmRideCancellation( reason );
        } } );
        dialog.setContentView( root ); dialog.setCanceledOnTouchOutside( true ); dialog.show();
        Window window = dialog.getWindow();
        if( window != null )
        {
            window.setBackgroundDrawable( new ColorDrawable( 0 ) );
            window.addFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
            window.setDimAmount( .45f ); window.setGravity( Gravity.CENTER );
            // The smaller of screen width minus 32 dp and 440 dp wide; the smaller of 80 % of
            // screen height and 740 dp tall.
            window.setLayout( Math.min( getResources().getDisplayMetrics().widthPixels - cdp(32), cdp(440) ),
                Math.min( (int)(getResources().getDisplayMetrics().heightPixels * .80f), cdp(740) ) );
        }
    }

    private int cdp( float value )
    {
        // Plain density conversion, without the stage scale or chat scale that d() applies, so
        // dialogs keep one size whatever the screen mode.
        return Math.round( value * getResources().getDisplayMetrics().density );
    }

    private TextView ctext( String value,int sp,int color,boolean bold )
    {
        TextView view = new TextView( this );
        // Size in sp, unlike text(), which applies the stage or chat scaling.
        view.setText( value ); view.setTextSize( TypedValue.COMPLEX_UNIT_SP,sp );
        view.setTextColor( color );
        view.setTypeface( Typeface.create( "sans-serif",bold ? Typeface.BOLD : Typeface.NORMAL ) );
        return view;
    }

    private GradientDrawable cbg( int fill,int radius,int border )
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor( fill ); drawable.setCornerRadius( cdp(radius) );
        // A border of 0 means no stroke.
        if( border != 0 ) drawable.setStroke( cdp(1),border );
        return drawable;
    }

    private void rideOtherCancellationReason()
    {
        final EditText input = new EditText( this );
        input.setHint( "Tuliskan alasan pembatalan" );
        input.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE );
        input.setMinLines( 2 ); input.setMaxLines( 5 );
        // Input stops at 500 characters, the same cap the Muslimah cancel text uses.
        input.setFilters( new InputFilter[]{ new InputFilter.LengthFilter( 500 ) } );
        LinearLayout wrapper = column(); wrapper.setPadding( d(18),d(6),d(18),d(6) );
        wrapper.addView( input );
        // The positive button is created with no listener and wired in onShow; AlertDialog's
        // default buttons close the dialog on click, which would skip the length check.
        final AlertDialog dialog = new AlertDialog.Builder( this )
            .setTitle( "Alasan Pembatalan Lainnya" ).setView( wrapper )
            .setNegativeButton( "Kembali",new DialogInterface.OnClickListener(){ public void onClick( DialogInterface d,int w )
            { rideCancellationReasons(); } } )
            .setPositiveButton( "Lanjutkan",null ).create();
        dialog.setOnShowListener( new DialogInterface.OnShowListener(){ public void onShow( DialogInterface d )
        {
            dialog.getButton( AlertDialog.BUTTON_POSITIVE ).setOnClickListener( new View.OnClickListener(){ public void onClick( View v )
            {
                String value = input.getText().toString().trim();
                // At least 5 characters after trimming; shorter text shows an error on the field
                // and keeps the dialog open.
                if( value.length() < 5 ){ input.setError( "Tuliskan alasan minimal 5 karakter." ); input.requestFocus(); return; }
                dialog.dismiss(); confirmRideCancellation( value );
            } } );
        } } );
        dialog.show();
    }

    private void confirmRideCancellation( final String reason )
    {
        // Not shown while a command runs or the screen is closing.
        if( orderActionBusy || isFinishing() || isDestroyed() ) return;
        new AlertDialog.Builder( this ).setTitle( "Batalkan Pesanan SatSet Ride?" )
            .setMessage( "Alasan: " + reason + "\n\nPastikan alasan sudah sesuai sebelum membatalkan pesanan." )
            .setNegativeButton( "Kembali",new DialogInterface.OnClickListener(){ public void onClick( DialogInterface d,int w )
            { rideCancellationReasons(); } } )
            .setPositiveButton( "Ya, Batalkan",new DialogInterface.OnClickListener(){ public void onClick( DialogInterface d,int w )
            { if( !orderActionBusy ) command( OrderCommands.Action.CANCEL, reason ); } } )
            .show();
    }
    private void reject(){
        // Offer id from dispatchOffer445, or "" when the order has none.
        final JSONObject offer=order.optJSONObject("dispatchOffer445");
        final String oid=offer==null?"":offer.optString("offerId");
        // Sets the busy flag without redrawing, so the buttons stay as drawn while the reject is
        // sent.
        if(orderActionBusy)return; orderActionBusy=true;
        // A successful reject polls orders and closes the screen; on error it toasts and redraws.
        runtime.submit(repository->repository.rejectOffer(orderId,oid),(result,error)->{orderActionBusy=false;if(isFinishing()||isDestroyed())return;if(error!=null){message(error);render();}else {runtime.pollOrders();finish();}});
    }

    private void phone(){
        // Fetches the order again instead of using the cached one, so the phone lock state is
        // current.
        runtime.submit( repository -> repository.order( orderId ), ( current, error ) -> {
            if(isFinishing()||isDestroyed())return; if(error!=null){message(error);return;}
            JSONObject contact=current.optJSONObject("customerContact545");
            // Dialing is allowed only when customerContact545.unlocked is true.
            if(contact==null||!contact.optBoolean("unlocked")){message("Telepon belum dibuka oleh server. Hubungi pelanggan melalui chat terlebih dahulu.");return;}
            // Takes customerPhone, else customerPhoneNumber, keeping only "+" and digits; the
            // result must be an optional + and 6–16 digits. "+62 812-3456" becomes "+628123456"
            // and passes.
            String number=current.optString("customerPhone",current.optString("customerPhoneNumber","")).replaceAll("[^+0-9]","");
            if(!number.matches("\\+?[0-9]{6,16}")){message("Nomor telepon belum tersedia.");return;}
            // ACTION_DIAL opens the dialer with the number filled in; the driver still places the
            // call.
            try{ startActivity(new Intent(Intent.ACTION_DIAL,Uri.fromParts("tel",number,null))); }
            catch(ActivityNotFoundException e){ message("Aplikasi telepon tidak tersedia."); }
        });
    }

    private void chat(){
        // chatOpen must be set before any view is built, because d() and text() switch to
        // width-based sizing while it is true. The empty signature makes the first load always
        // draw.
        if(chatOpen)return; chatOpen=true; driverChatSignature="";
        // Resizing the window for the keyboard keeps the composer visible while typing.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
        LinearLayout page=column(); page.setBackgroundColor(0xFFF5F7FC);
        LinearLayout head=column(); head.setPadding(d(12),d(8),d(12),d(12)); head.setBackgroundColor(0xFF0D2B50);
        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView backText=text("‹",30,Color.WHITE,true); top.addView(backText,new LinearLayout.LayoutParams(d(40),d(44)));
        backText.setOnClickListener(new View.OnClickListener(){public void onClick(View v){closeChat();}});
        ImageView header=new ImageView(this); header.setImageResource(R.drawable.satset_driver_logo_light); header.setScaleType(ImageView.ScaleType.FIT_CENTER);
        top.addView(header,new LinearLayout.LayoutParams(0,d(35),1));
        top.addView(new View(this),new LinearLayout.LayoutParams(d(40),1)); head.addView(top);
        LinearLayout people=new LinearLayout(this); people.setGravity(Gravity.CENTER_VERTICAL);
        ImageView customerPhoto=new ImageView(this); customerPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable photoFrame=bg(0xFFDCE8FF,35);
        photoFrame.setStroke(d(3), 0xFFC8FF00); customerPhoto.setBackground(photoFrame);
        customerPhoto.setPadding(d(3),d(3),d(3),d(3));
        customerPhoto.setClipToOutline(true);
        String customerPhotoSource=FoodOrderData.image(new FoodOrderData(order,new JSONObject()).customerPhoto());
        if(customerPhotoSource.isEmpty())customerPhotoSource=resolvedCustomerPhoto;
        // Falls back from the embedded photo to the looked-up one, and then to a system
        // placeholder icon.
        if(customerPhotoSource.isEmpty())customerPhoto.setImageResource(android.R.drawable.ic_menu_myplaces);
        else FoodImageLoader.load(this,customerPhoto,customerPhotoSource);
        people.addView(customerPhoto,new LinearLayout.LayoutParams(d(55),d(55)));
        LinearLayout who=column(); who.setPadding(d(8),0,d(5),0); who.addView(text(customerName(),19,Color.WHITE,true));
        TextView role=text("Pelanggan",13,0xFF102640,true); role.setGravity(Gravity.CENTER); role.setBackground(bg(0xFFDBE5EF,20));
        who.addView(role,new LinearLayout.LayoutParams(d(77),d(23))); people.addView(who,new LinearLayout.LayoutParams(0,-2,1));
        SymbolView phoneButton=new SymbolView(this,"phone",NAVY); phoneButton.setBackground(bg(0xFFC8FF00,12));
        people.addView(phoneButton,new LinearLayout.LayoutParams(d(38),d(38)));
        SymbolView more=new SymbolView(this,"more",NAVY); more.setBackground(bg(0xFFC8FF00,12));
        LinearLayout.LayoutParams morePlace=new LinearLayout.LayoutParams(d(38),d(38)); morePlace.leftMargin=d(8);
        people.addView(more,morePlace); more.setContentDescription("Menu percakapan");
        more.setOnClickListener(new View.OnClickListener(){public void onClick(View v){chatOptions();}});
        phoneButton.setContentDescription("Telepon pelanggan"); phoneButton.setOnClickListener(new View.OnClickListener(){public void onClick(View v){phone();}});
        head.addView(people); page.addView(head);
        TextView orderInfo=text("Pesanan: "+RidePresentation.orderCode( order,orderId )+"\n"+(muslimah()?"SatSet Muslimah Ride":"SatSet Ride"),12,NAVY,true);
        orderInfo.setPadding(d(14),d(10),d(14),d(10)); orderInfo.setBackground(bg(0xFFEEF5FF,12));
        driverChatState=text("Memuat percakapan…",11,NAVY,false); driverChatState.setGravity(Gravity.CENTER); driverChatState.setPadding(d(5),d(5),d(5),d(5));
        // Tapping the status line previews a pending photo if there is one, and otherwise retries
        // loading.
        page.addView(driverChatState); driverChatState.setOnClickListener(new View.OnClickListener(){public void onClick(View v){if(!chatPhotoDraft.isEmpty())previewChatPhoto(chatPhotoDraft,false);else loadChat();}});
        driverChatScroll=new ScrollView(this); driverChatMessages=column(); driverChatMessages.setPadding(d(12),d(12),d(8),d(20));
        driverChatScroll.addView(driverChatMessages); page.addView(driverChatScroll,new LinearLayout.LayoutParams(-1,0,1));
        LinearLayout composer=new LinearLayout(this); composer.setGravity(Gravity.CENTER_VERTICAL); composer.setPadding(d(10),d(8),d(10),d(8)); composer.setBackgroundColor(0xFF0D2B50);
        SymbolView attach=new SymbolView(this,"attachment",Color.WHITE); composer.addView(attach,new LinearLayout.LayoutParams(d(34),d(44)));
        attach.setContentDescription("Lampiran"); attach.setOnClickListener(new View.OnClickListener(){public void onClick(View v){chatAttachmentMenu();}});
        // Restores the unsent draft from closeChat() and caps messages at 2000 characters.
        driverChatInput=new EditText(this); driverChatInput.setTextSize(14); driverChatInput.setHint("Ketik pesan di sini…"); driverChatInput.setTextColor(NAVY); driverChatInput.setHintTextColor(0xFF7A8597); driverChatInput.setBackground(bg(Color.WHITE,24)); driverChatInput.setPadding(d(14),d(8),d(14),d(8)); driverChatInput.setMaxLines(4); driverChatInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)}); driverChatInput.setText(chatDraft); composer.addView(driverChatInput,new LinearLayout.LayoutParams(0,-2,1));
        driverChatSend=text("",13,NAVY,true); driverChatSend.setContentDescription("Kirim pesan"); driverChatSend.setGravity(Gravity.CENTER); driverChatSend.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams sendPlace=new LinearLayout.LayoutParams(d(55),d(44)); sendPlace.leftMargin=d(7);
        FrameLayout sendFrame=new FrameLayout(this); sendFrame.setBackground(bg(0xFFC8FF00,16));
        FrameLayout.LayoutParams sendIconPlace=new FrameLayout.LayoutParams(-1,-1);
        // The send arrow is drawn under a transparent TextView, which takes the taps and shows "…"
        // while sending.
        sendIconPlace.setMargins(d(9),d(9),d(9),d(9)); sendFrame.addView(new SymbolView(this,"navigate",0xFF0D2B50),sendIconPlace);
        sendFrame.addView(driverChatSend,new FrameLayout.LayoutParams(-1,-1)); composer.addView(sendFrame,sendPlace);
        driverChatSend.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ sendChatMessage(); }});
        // The chat page replaces the ride layout until closeChat() rebuilds it.
        page.addView(composer); setContentView(page); loadChat();
    }

    private Dialog chatSheet(String title,LinearLayout content)
    {
        // Bottom sheet built on a plain Dialog: a title row with a close symbol, then the caller's
        // content in a scroll view.
        final Dialog dialog=new Dialog(this); LinearLayout sheet=column();
        sheet.setPadding(d(16),d(12),d(16),d(18)); sheet.setBackground(bg(Color.WHITE,20));
        LinearLayout head=new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(text(title,18,NAVY,true),new LinearLayout.LayoutParams(0,-2,1));
        SymbolView close=new SymbolView(this,"close",NAVY); head.addView(close,new LinearLayout.LayoutParams(d(32),d(32)));
        close.setOnClickListener(new View.OnClickListener(){public void onClick(View v){dialog.dismiss();}});
        sheet.addView(head); ScrollView scroll=new ScrollView(this); scroll.addView(content);
        sheet.addView(scroll,new LinearLayout.LayoutParams(-1,-2)); dialog.setContentView(sheet);
        Window window=dialog.getWindow(); if(window!=null){ window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.20f); } dialog.show();
        // The full-width layout is set after show().
        if(window!=null) window.setLayout(-1,-2); return dialog;
    }
    private void chatOptions()
    {
        LinearLayout content=column(); TextView refresh=sheetItem(content,"Muat ulang percakapan"); TextView open=sheetItem(content,"Buka pesanan aktif");
        final Dialog sheet=chatSheet("Percakapan",content);
        refresh.setOnClickListener(new View.OnClickListener(){public void onClick(View v){sheet.dismiss();driverChatSignature="";loadChat();}});
        // "Buka pesanan aktif" leaves the chat; only when this order is terminal does it also ask
        // the server which order is active.
        open.setOnClickListener(new View.OnClickListener(){public void onClick(View v){sheet.dismiss();closeChat();if(OrderCommands.terminal(order))resolveActiveOrder();}});
    }
    private TextView sheetItem(LinearLayout content,String label)
    {
        TextView item=text(label,14,NAVY,false); item.setPadding(d(10),d(12),d(10),d(12));
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2); params.topMargin=d(6);
        item.setBackground(bg(0xFFF1F5FB,10)); content.addView(item,params); return item;
    }

    private void chatAttachmentMenu()
    {
        // No attachments while a message is being sent.
        if(driverChatSending)return; LinearLayout sheetContent=column();
        LinearLayout row=new LinearLayout(this); sheetContent.addView(row);
        final String[] labels={"Kamera","Galeri","Emotikon","Jawaban cepat"},
            symbols={"camera","gallery","smile","reply"};
        final LinearLayout[] options=new LinearLayout[4];
        for(int i=0;i<4;i++){
            LinearLayout option=column(); option.setGravity(Gravity.CENTER); option.setPadding(d(3),d(14),d(3),d(8));
            SymbolView symbol=new SymbolView(this,symbols[i],BLUE); symbol.setBackground(bg(0xFFEAF2FF,16));
            option.addView(symbol,new LinearLayout.LayoutParams(d(45),d(45)));
            TextView caption=text(labels[i],11,NAVY,true); caption.setGravity(Gravity.CENTER); caption.setPadding(0,d(6),0,0);
            option.addView(caption); row.addView(option,new LinearLayout.LayoutParams(0,-2,1)); options[i]=option;
        }
        final Dialog dialog=chatSheet("Lampiran",sheetContent);
        for(int i=0;i<4;i++){
            final int selected=i; options[i].setOnClickListener(new View.OnClickListener(){public void onClick(View v){
                dialog.dismiss(); if(selected<2){
                    // Option 0 opens the camera and option 1 a document picker limited to images,
                    // with read access granted; the request codes are matched again in
                    // onActivityResult.
                    Intent picker=selected==0?new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        :new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                            .addCategory(Intent.CATEGORY_OPENABLE);
                    if(selected==1)picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    int request=selected==0?8155:8156;
                    try{ startActivityForResult(picker,request); }
                    catch(RuntimeException e){ message(selected==0?"Kamera belum dapat dibuka.":"Galeri belum dapat dibuka."); }
                } else chatTextChoices(selected==2);
            }});
        }
    }

    private void chatTextChoices(boolean emoji)
    {
        LinearLayout content=column(); String[] choices=emoji?new String[]{"😊","🙏","👍","👋","👌","🙂","Terima kasih 🙏"}:
            new String[]{"Halo, Kak. Saya sedang menuju titik jemput.","Saya sudah tiba di lokasi jemput, Kak.","Mohon tunggu sebentar, Kak.","Bisa kirim patokan lokasi, Kak?","Terima kasih, Kak."};
        ArrayList<TextView> views=new ArrayList<>();
        if(emoji){
            LinearLayout row=new LinearLayout(this); content.addView(row);
            for(int i=0;i<choices.length;i++){
                // The first six emoji share one row and the seventh choice is a full-width item;
                // views are added in the same order as choices, so index i always pairs with
                // choices[i].
                if(i==6){views.add(sheetItem(content,choices[i]));break;}
                TextView emote=text(choices[i],24,NAVY,false); emote.setGravity(Gravity.CENTER);
                row.addView(emote,new LinearLayout.LayoutParams(0,d(52),1)); views.add(emote);
            }
        }else for(String item:choices)views.add(sheetItem(content,item));
        final Dialog dialog=chatSheet(emoji?"Emotikon":"Jawaban cepat",content);
        // Replaces the current selection with the choice, or inserts it at the cursor when nothing
        // is selected, then closes the sheet.
        for(int i=0;i<views.size();i++){final String item=choices[i];views.get(i).setOnClickListener(new View.OnClickListener(){public void onClick(View v){if(driverChatInput!=null){int start=Math.max(0,driverChatInput.getSelectionStart()),end=Math.max(start,driverChatInput.getSelectionEnd());driverChatInput.getText().replace(start,end,item);driverChatInput.requestFocus();}dialog.dismiss();}});}
    }

    @Override
    protected void onActivityResult( int request, int result, Intent data )
    {
        super.onActivityResult( request,result,data );
        // Only the two picker request codes with RESULT_OK and data are handled.
        if( (request != 8155 && request != 8156) || result != RESULT_OK || data == null ) return;
        // A camera capture without an output URI returns a small Bitmap in the "data" extra; the
        // gallery returns a content Uri instead.
        final Bitmap camera = request == 8155 && data.getExtras() != null
            ? (Bitmap)data.getExtras().get( "data" ) : null;
        final Uri selected = request == 8156 ? data.getData() : null;
        if( camera == null && selected == null )
        { message( "Foto belum tersedia." ); return; }
        // Decoding and compressing run inside runtime.submit; the reply is a JSON object holding
        // the image as a data URI.
        runtime.submit( repository -> {
            // rethrow lets checked exceptions, such as those from opening the stream, leave this
            // lambda unchanged.
            try
            {
                Bitmap source = camera;
                if( selected != null )
                {
                    // Decode bounds first so picker files larger than heap capacity are downsampled.
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    try( InputStream input = getContentResolver().openInputStream( selected ) )
                    { BitmapFactory.decodeStream( input, null, bounds ); }
                    if( bounds.outWidth < 1 || bounds.outHeight < 1 )
                        throw new IllegalArgumentException( "Gambar tidak dapat dibaca." );
                    // Halves resolution until both sides are at most 1280. A 4000×3000 file gives
                    // sample size 4 (1000×750).
                    bounds.inSampleSize = 1;
                    while( bounds.outWidth / bounds.inSampleSize > 1280
                        || bounds.outHeight / bounds.inSampleSize > 1280 ) bounds.inSampleSize *= 2;
                    bounds.inJustDecodeBounds = false;
                    try( InputStream input = getContentResolver().openInputStream( selected ) )
                    { source = BitmapFactory.decodeStream( input, null, bounds ); }
                }
                if( source == null ) throw new IllegalArgumentException( "Gambar tidak dapat dibaca." );
                try
                {
                    // Tries longest sides 960, 720, 540, 405, 303, 227 and 170, each at JPEG
                    // quality 85 down to 35 in steps of 10, and stops at the first result that
                    // fits; when none fits the photo is refused.
                    int max = 960;
                    while( max >= 160 )
                    {
                        // Scale is capped at 1 so small images are never enlarged.
                        float scale = Math.min( 1f, (float)max / Math.max( source.getWidth(), source.getHeight() ) );
                        Bitmap resized = Bitmap.createScaledBitmap( source,
                            Math.max( 1, Math.round( source.getWidth() * scale ) ),
                            Math.max( 1, Math.round( source.getHeight() * scale ) ), true );
                        try
                        {
                            for( int quality=85;quality>=35;quality-=10 )
                            {
                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                resized.compress( Bitmap.CompressFormat.JPEG, quality, bytes );
                                // 48000 raw bytes become at most 64000 Base64 characters plus the
                                // data-URI prefix. The result is returned as a data URI, and that
                                // string is what chatPhotoDraft holds.
                                if( bytes.size() <= 48000 )
                                    return new JSONObject().put( "image", "data:image/jpeg;base64,"
                                        + Base64.encodeToString( bytes.toByteArray(), Base64.NO_WRAP ) );
                            }
                        }
                        finally { if( resized != source ) resized.recycle(); }
                        // Shrinks the size limit to three quarters for the next pass; it drops to
                        // 127 after 170 and the loop ends.
                        max = max * 3 / 4;
                    }
                    throw new IllegalArgumentException( "Foto terlalu besar. Pilih foto lain." );
                }
                finally { source.recycle(); }
            }
            catch( Throwable e ){ throw rethrow( e ); }
        }, ( photo, error ) -> {
            if( isFinishing() || isDestroyed() ) return;
            if( error != null ){ message( error ); return; }
            // The draft is kept even if the chat has closed; it is previewed right away only while
            // the chat is open.
            chatPhotoDraft = photo.optString( "image" );
            if( chatOpen ) previewChatPhoto( chatPhotoDraft, false );
        } );
    }

    private void previewChatPhoto( String draft, final boolean viewer )
    {
        ImageView photo = new ImageView( this );
        photo.setScaleType( ImageView.ScaleType.FIT_CENTER );
        photo.setMinimumHeight( d(220) );
        FoodImageLoader.load( this, photo, draft );
        AlertDialog.Builder builder = new AlertDialog.Builder( this )
            .setTitle( viewer ? "Foto percakapan" : "Foto siap dikirim" )
            .setView( photo )
            .setPositiveButton( viewer ? "Tutup" : "Gunakan foto",
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface d, int which )
                    {
                        // Confirming keeps the draft and tells the driver it is ready; viewer mode
                        // just closes.
                        if( !viewer && driverChatState != null )
                        {
                            driverChatState.setVisibility( View.VISIBLE );
                            driverChatState.setText( "Foto siap dikirim • ketuk untuk melihat atau menghapus" );
                        }
                    }
                } );
        // Only draft previews can discard the photo, which also hides the status line.
        if( !viewer ) builder.setNegativeButton( "Hapus", new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface d, int which )
            {
                chatPhotoDraft = "";
                if( driverChatState != null ) driverChatState.setVisibility( View.GONE );
            }
        } );
        builder.show();
    }

    private void openGoogleNavigation( double[] destination )
    {
        // Travel mode two-wheeler with immediate turn-by-turn; the Maps package is tried first.
        Uri uri = Uri.parse( "https://www.google.com/maps/dir/?api=1&destination="
            + destination[0] + "," + destination[1] + "&travelmode=two-wheeler&dir_action=navigate" );
        Intent intent = new Intent( Intent.ACTION_VIEW, uri ).setPackage( "com.google.android.apps.maps" );
        try{ startActivity( intent ); }
        catch( ActivityNotFoundException e ){ startActivity( new Intent( Intent.ACTION_VIEW, uri ) ); }
    }

    private void startSatsetNavigation()
    {
        // Drops any saved camera so the map follows the driver from the start.
        rideSatsetNavigation = true; rideUserMapCamera = null;
        if( rideMap != null )
        {
            rideMap.setNorthUp( false ); rideMap.setFollowing( true ); rideMap.centerOnDriverClose();
        }
        // Forces a road request, showing a toast if one is busy or GPS is missing, then redraws;
        // render() picks the full-screen layout in stages 2, 3 and 5.
        requestDriverRoad( true ); renderKeepingScroll();
    }

    // Navigasi di dalam aplikasi: peta memenuhi layar dengan panel tujuan di bagian bawah.
    private void renderNavigationFull()
    {
        // Saves the rating draft and clears old view references like render() does, then builds
        // the map into a throwaway body.
        if( rideNoteInput != null ) rideDraft = rideNoteInput.getText().toString();
        rideMap = null; rideMapFrame = null; rideNavPopup = null; clock = null;
        rideNoteInput = null; rideCustomerCard = null; rideRouteLabel = null; body = column();
        addMap( 300 );
        final FrameLayout frame = rideMapFrame;
        // The map frame is taken out of the temporary body and becomes the whole content view;
        // body stays null, so builders that append to it must not run in this layout.
        body.removeView( frame ); body = null;
        frame.setBackgroundColor( 0xFFE2EDFA );
        // The route is drawn in brand blue here; the Muslimah layout uses its own colour.
        rideMap.setRouteColor( BLUE );
        LinearLayout panel = column(); panel.setPadding( d(16),d(12),d(16),d(12) );
        panel.setBackground( bg( Color.WHITE,14 ) );
        TextView destination = text( address( stage() == 5 ), 14, NAVY, true );
        destination.setMaxLines( 2 ); destination.setEllipsize( TextUtils.TruncateAt.END );
        panel.addView( destination );
        // Same leg-dependent values as the route card, joined on one line: pickup figures before
        // the trip, destination figures during it.
        panel.addView( text( number( stage() == 5 ? "destinationDistanceKm" : "pickupDistanceKm",
            stage() == 5 ? "deliveryDistanceKm" : "pickupDistance"," km" ) + "  •  "
            + number( stage() == 5 ? "destinationEtaMinutes" : "pickupEtaMinutes",
            stage() == 5 ? "deliveryEtaMinutes" : "pickupMinutes"," menit" ),
            17,BLUE,true ) );
        // The status line here is kept in rideRouteLabel, so setRouteStatus() still updates it.
        rideRouteLabel = text( rideRouteStatus,11,NAVY,false ); rideRouteLabel.setVisibility( routeReady() ? View.GONE : View.VISIBLE ); panel.addView( rideRouteLabel );
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( -1,-2,Gravity.BOTTOM );
        params.setMargins( d(12),0,d(12),d(12) ); frame.addView( panel,params );
        setContentView( frame );
    }

    private void addNavigationBanner( FrameLayout frame )
    {
        LinearLayout banner = new LinearLayout( this );
        banner.setGravity( Gravity.CENTER_VERTICAL ); banner.setPadding( d(7),d(5),d(7),d(5) );
        banner.setBackground( bg( 0xFF0D2B50,9 ) );
        banner.addView( text( stage() == 5 ? "Navigasi ke tujuan" : "Navigasi ke titik jemput",11,0xFFFFFFFF,true ),
            new LinearLayout.LayoutParams( 0,-2,1 ) );
        TextView exit = text( "Akhiri",11,0xFFFFFFFF,true ); exit.setPadding( d(8),d(5),d(8),d(5) );
        // "Akhiri" ends in-app navigation and returns to the card layout with its scroll position.
        banner.addView( exit ); exit.setOnClickListener( new View.OnClickListener()
        { public void onClick( View v ){ rideSatsetNavigation = false; renderKeepingScroll(); } } );
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( -1,-2,Gravity.TOP );
        params.setMargins( d(7),d(5),d(7),0 ); frame.addView( banner,params );
    }

    private void closeChat()
    {
        // Saves the draft and clears chatOpen before nulling the views, so in-flight chat
        // callbacks see a mismatch and skip their UI work.
        if(driverChatInput!=null)chatDraft=driverChatInput.getText().toString(); chatOpen=false;
        driverChatInput=null; driverChatMessages=null; driverChatScroll=null;
        driverChatState=null; driverChatSend=null; InputMethodManager input=(InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
        // Hides the keyboard, then rebuilds the ride layout, which the open chat had blocked.
        input.hideSoftInputFromWindow( getWindow().getDecorView().getWindowToken(), 0 ); render();
    }

    @Override
    public void onBackPressed()
    {
        // Back is refused while waiting mode runs; otherwise it closes, in order, the chat, the
        // navigation popup, then in-app navigation, and only then leaves the screen.
        if( payWaitActive() ){ message( "Klik Lanjutkan Perjalanan untuk menghentikan mode tunggu." ); return; }
        if(chatOpen)closeChat();
        else if(rideNavPopup!=null&&rideMapFrame!=null)
        {
            if(rideNavPopup.getParent() instanceof ViewGroup)
                ((ViewGroup)rideNavPopup.getParent()).removeView(rideNavPopup);
            rideNavPopup=null;
        }
        else if(rideSatsetNavigation){ rideSatsetNavigation=false; render(); }
        else super.onBackPressed();
    }

    private void loadChat(){
        // One load at a time, and none while a send is in progress.
        if(!chatOpen||driverChatLoading||driverChatSending) return;
        // Remembers which message list it will fill; if the chat closes or reopens first, the
        // identity check drops the result.
        driverChatLoading=true; final LinearLayout rendered=driverChatMessages;
        runtime.submit(repository->repository.chat(orderId),(room,error)->{driverChatLoading=false;if(!chatOpen||rendered!=driverChatMessages||isFinishing()||isDestroyed())return;
        // On failure the status line shows the error and becomes the retry button.
        if(error!=null){driverChatState.setVisibility(View.VISIBLE);driverChatState.setText(error+" • ketuk untuk mencoba lagi");return;}
        ArrayList<JSONObject> messages=new ArrayList<>();
        // Takes every object value in the room that has text or an image, then sorts by createdAt,
        // falling back to timestamp.
        Iterator<String> keys=room.keys(); while(keys.hasNext()){JSONObject item=room.optJSONObject(keys.next());if(item!=null&&(!FoodOrderData.text(item,"message","text").isEmpty()||!FoodOrderData.image(FoodOrderData.text(item,"image")).isEmpty()))messages.add(item);} messages.sort(Comparator.comparingLong(m->m.optLong("createdAt",m.optLong("timestamp"))));
        // The status line shows when there are no messages or a photo is waiting to be sent.
        String signature=room.toString(); driverChatState.setVisibility(messages.isEmpty()||!chatPhotoDraft.isEmpty()?View.VISIBLE:View.GONE); driverChatState.setText(chatPhotoDraft.isEmpty()?"Belum ada pesan. Mulai percakapan dengan pelanggan.":"Foto siap dikirim • ketuk untuk melihat atau menghapus");
        // An unchanged room string skips the redraw, so a 6-second poll does not reset scrolling
        // or text selection.
        if(signature.equals(driverChatSignature))return; driverChatSignature=signature;
        // Auto-scrolls after the redraw only if the driver was already within 45 units of the
        // bottom.
        boolean nearBottom=driverChatScroll.getScrollY()+driverChatScroll.getHeight()>=driverChatMessages.getHeight()-d(45);
        driverChatMessages.removeAllViews(); String previousDay="";
        for(JSONObject item:messages){ long time=item.optLong("createdAt",item.optLong("timestamp"));
            // Adds a date divider whenever the day changes between messages, showing today as
            // "Hari Ini"; messages without a time get neither a divider nor a time stamp.
            if(time>0){String day=new SimpleDateFormat("dd MMM yyyy",new Locale("id","ID")).format(new Date(time));if(day.equals(new SimpleDateFormat("dd MMM yyyy",new Locale("id","ID")).format(new Date())))day="Hari Ini";if(!day.equals(previousDay)){LinearLayout divider=new LinearLayout(RideActivity.this);divider.setGravity(Gravity.CENTER);TextView label=text(day,14,NAVY,true);label.setGravity(Gravity.CENTER);label.setBackground(bg(0xFFD8E1E9,25));divider.addView(label,new LinearLayout.LayoutParams(d(88),d(27)));LinearLayout.LayoutParams place=new LinearLayout.LayoutParams(-1,-2);place.bottomMargin=d(14);divider.setPadding(0,d(2),0,0);driverChatMessages.addView(divider,place);previousDay=day;}}
            // A message is the driver's own when senderUid, or senderId, equals the session uid:
            // right-aligned, green, with receipt marks; other messages are left-aligned with an
            // avatar.
            boolean fromDriver=sessionUid.equals(item.optString("senderUid",item.optString("senderId"))); LinearLayout bubbleRow=new LinearLayout(RideActivity.this);
            bubbleRow.setGravity((fromDriver?Gravity.RIGHT:Gravity.LEFT)|Gravity.TOP); if(!fromDriver){SymbolView avatar=new SymbolView(RideActivity.this,"user",Color.WHITE);avatar.setBackground(bg(0xFF8EA3B4,25));LinearLayout.LayoutParams avatarPlace=new LinearLayout.LayoutParams(d(34),d(34));avatarPlace.rightMargin=d(6);bubbleRow.addView(avatar,avatarPlace);}
            LinearLayout bubble=column(); bubble.setPadding(d(14),d(8),d(12),d(8)); bubble.setBackground(bg(fromDriver?0xFFCAFA52:0xFFE7E9EE,18));
            // Own bubbles may take 63 % of the screen width and others 54 %; empty text adds no
            // text view, so image-only messages show just the photo.
            TextView content=text(FoodOrderData.text(item,"message","text"),15,0xFF0B0C10,true); content.setMaxWidth(Math.round(getResources().getDisplayMetrics().widthPixels*(fromDriver?.63f:.54f))); content.setTextIsSelectable(true); if(!content.getText().toString().isEmpty())bubble.addView(content);
            // Tapping an image opens the read-only viewer.
            final String image=FoodOrderData.image(FoodOrderData.text(item,"image")); if(!image.isEmpty()){ImageView photo=new ImageView(RideActivity.this);photo.setScaleType(ImageView.ScaleType.FIT_CENTER);bubble.addView(photo,new LinearLayout.LayoutParams(d(190),d(150)));FoodImageLoader.load(RideActivity.this,photo,image);photo.setContentDescription("Foto percakapan");photo.setOnClickListener(new View.OnClickListener(){public void onClick(View v){previewChatPhoto(image,true);}});}
            TextView stamp=text(time>0?new SimpleDateFormat("HH:mm",new Locale("id","ID")).format(new Date(time)):"",10,0xFF667085,false); stamp.setGravity(fromDriver?Gravity.RIGHT:Gravity.LEFT); stamp.setPadding(0,d(5),0,0); LinearLayout stampRow=new LinearLayout(RideActivity.this); stampRow.setGravity(fromDriver?Gravity.RIGHT:Gravity.LEFT); if(time>0) stampRow.addView(stamp); if(fromDriver){TextView receipt=text(ChatReceipt.marks(item),12,ChatReceipt.color(item),true);receipt.setPadding(d(4),d(5),0,0);receipt.setContentDescription(ChatReceipt.label(item));stampRow.addView(receipt);} bubble.addView(stampRow); bubbleRow.addView(bubble,new LinearLayout.LayoutParams(-2,-2)); LinearLayout.LayoutParams bubblePlace=new LinearLayout.LayoutParams(-1,-2); bubblePlace.bottomMargin=d(14); driverChatMessages.addView(bubbleRow,bubblePlace); }
        if(nearBottom)driverChatScroll.post(new Runnable(){public void run(){if(chatOpen&&rendered==driverChatMessages)driverChatScroll.fullScroll(View.FOCUS_DOWN);}}); });
    }

    private void sendChatMessage(){
        // Needs text or a photo. The pending key joins both, so editing either one counts as a new
        // message.
        if(driverChatSending||!chatOpen||driverChatInput==null)return; final String message=driverChatInput.getText().toString().trim(),image=chatPhotoDraft; if(message.isEmpty()&&image.isEmpty())return; String pending=message+"|"+image;
        // The client id is kept while the content is unchanged, so resending after a failure
        // reuses it; new content gets a new id.
        if(!pending.equals(driverChatPendingText)||driverChatPendingClientId.isEmpty()){driverChatPendingText=pending;driverChatPendingClientId="driver-"+UUID.randomUUID().toString();}
        // Input is locked during the send. Success clears every draft even if the chat was closed,
        // but controls are re-enabled only if the same input is still on screen; success then
        // forces a reload.
        driverChatSending=true; driverChatInput.setEnabled(false); driverChatSend.setEnabled(false); driverChatSend.setText("…"); final EditText input=driverChatInput; runtime.submit(repository->image.isEmpty()?repository.sendChat(orderId,driverChatPendingClientId,message):repository.sendChatImage(orderId,driverChatPendingClientId,message,image),(result,error)->{driverChatSending=false;if(isFinishing()||isDestroyed())return;if(error==null){driverChatPendingClientId="";driverChatPendingText="";chatDraft="";chatPhotoDraft="";}if(!chatOpen||input!=driverChatInput)return;driverChatInput.setEnabled(true);driverChatSend.setEnabled(true);driverChatSend.setText("");if(error!=null){driverChatState.setVisibility(View.VISIBLE);driverChatState.setText("Pesan belum terkirim. "+error);return;}driverChatInput.setText("");driverChatSignature="";loadChat();});
    }

    private void success(){
        // Green banner card with the completed artwork, title and thanks, used above the rating
        // form.
        LinearLayout card=card();card.setPadding(d(12),d(10),d(12),d(10));card.setBackground(bg(0xFFE5F8E9,12));card.addView(new RideArtwork( this,true ),new LinearLayout.LayoutParams(-1,d(48)));
        TextView title=text("Perjalanan Selesai",21,GREEN,true);title.setGravity(Gravity.CENTER);card.addView(title,new LinearLayout.LayoutParams(-1,-2));
        TextView ok=text("Terima kasih telah mengantar pelanggan dengan aman.",12,NAVY,false);ok.setGravity(Gravity.CENTER);card.addView(ok,new LinearLayout.LayoutParams(-1,-2));
    }

    private void rideServiceStrip()
    {
        LinearLayout strip = card();
        LinearLayout line = new LinearLayout( this );
        line.setGravity( Gravity.CENTER_VERTICAL );
        line.addView( new SymbolView( this,"bike", BLUE ),
            new LinearLayout.LayoutParams( d(34), d(34) ) );
        LinearLayout text = column(); text.setPadding( d(8),0,0,0 );
        text.addView( this.text( "SatSet Ride",16,NAVY,true ) );
        TextView date = this.text( date(),11,GREEN,true );
        date.setPadding( 0,d(2),0,0 ); text.addView( date );
        line.addView( text,new LinearLayout.LayoutParams( 0,-2,1 ) );
        strip.addView( line );
        // Shows the formatted order code in a lighter grey and lets it be selected.
        TextView id=text("ID Pesanan: "+RidePresentation.orderCode( order,orderId ),10,0xFF617087,false);
        id.setPadding(0,d(7),0,0); id.setTextIsSelectable(true); strip.addView(id);
    }

    private void rideRatingForm(){
        LinearLayout ratingCard=card(); ratingCard.setPadding(d(12),d(12),d(12),d(10));
        TextView rateTitle=text("Beri Penilaian untuk Pelanggan",16,NAVY,true); rateTitle.setGravity(Gravity.CENTER); ratingCard.addView(rateTitle);
        // Whole stars only; rideStars is restored into the bar on each rebuild.
        final RatingBar bar=new RatingBar(this); bar.setNumStars(5); bar.setStepSize(1); bar.setRating(rideStars);
        bar.setProgressTintList(ColorStateList.valueOf(0xFFD6A84B));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFFE3E7ED));
        LinearLayout.LayoutParams barPlace=new LinearLayout.LayoutParams(-2,-2); barPlace.gravity=Gravity.CENTER_HORIZONTAL; barPlace.topMargin=d(6); ratingCard.addView(bar,barPlace);
        bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener(){public void onRatingChanged(RatingBar b,float value,boolean fromUser){rideStars=(int)value;}});
        LinearLayout tagCard=card(); tagCard.setPadding(d(12),d(12),d(12),d(10));
        TextView tagTitle=text("Apa yang paling menggambarkan pelanggan ini?",14,NAVY,true); tagTitle.setPadding(0,0,0,d(6)); tagCard.addView(tagTitle);
        String[] choices={"Ramah","Tepat Waktu","Lokasi Sesuai","Komunikatif","Lainnya"}; LinearLayout pairLine=null;
        for(int i=0;i<choices.length;i++){
            // Tags are laid out two per row, with a new row at each even index.
            final String choice=choices[i]; if(i%2==0){pairLine=new LinearLayout(this); tagCard.addView(pairLine,new LinearLayout.LayoutParams(-1,-2));}
            CheckBox box=new CheckBox(this); box.setText(choice); box.setTextSize(12); box.setTextColor(NAVY); box.setMinHeight(d(44)); box.setPadding(0,0,d(4),0);
            box.setButtonTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked},{}},new int[]{0xFFD6A84B,0xFF8995A5}));
            box.setChecked(rideRatingTags.contains(choice));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){public void onCheckedChanged(CompoundButton b,boolean checked){if(checked)rideRatingTags.add(choice);else rideRatingTags.remove(choice);}});
            pairLine.addView(box,new LinearLayout.LayoutParams(0,-2,1));
        }
        // An odd tag count gets a spacer so the last box keeps half the width.
        if(choices.length%2!=0) pairLine.addView(new View(this),new LinearLayout.LayoutParams(0,1,1));

        LinearLayout noteCard=card(); noteCard.setPadding(d(12),d(12),d(12),d(12));
        TextView noteTitle=text("Tulis Catatan (Opsional)",14,NAVY,true); noteTitle.setPadding(0,0,0,d(8)); noteCard.addView(noteTitle);
        rideNoteInput=new EditText(this); rideNoteInput.setTextSize(13); rideNoteInput.setTextColor(NAVY);
        rideNoteInput.setHintTextColor(0xFF7A8595);
        rideNoteInput.setHint("Contoh: Pelanggan ramah dan kooperatif.");
        rideNoteInput.setMinLines(3); rideNoteInput.setGravity(Gravity.TOP|Gravity.LEFT);
        GradientDrawable inputFrame=bg(0xFFF7F9FC,8); inputFrame.setStroke(d(1),0xFFDCE3ED);
        rideNoteInput.setBackground(inputFrame); rideNoteInput.setPadding(d(10),d(10),d(10),d(10));
        rideNoteInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        rideNoteInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        // The note starts from rideDraft, which render() and onSaveInstanceState keep updated.
        rideNoteInput.setText(rideDraft); noteCard.addView(rideNoteInput,new LinearLayout.LayoutParams(-1,-2));

        button("Kirim Penilaian",GREEN,new Runnable(){public void run(){
            // Needs at least one star; tags and note are joined as tags, then ". ", then the note:
            // Ramah and Tepat Waktu with note "ok" give "Ramah, Tepat Waktu. ok", and with no tags
            // and no note the text is "".
            if(rideStars<1){message("Pilih penilaian bintang terlebih dahulu.");return;} if(orderActionBusy)return;
            // Tag terpilih dan catatan dikirim sebagai satu teks ulasan.
            final String combined=String.join(", ",rideRatingTags)+(rideRatingTags.isEmpty()?"":". ")+rideNoteInput.getText().toString().trim();
            // A saved review closes the screen; on error the form stays so the driver can try
            // again.
            orderActionBusy=true; runtime.submit(repository->repository.rideReview(orderId,rideStars,combined),(result,error)->{orderActionBusy=false;if(isFinishing()||isDestroyed())return;if(error!=null)message(error);else{message("Penilaian tersimpan.");finish();}});
        }});
        // Skipping closes without sending a review.
        button("Lewati",NAVY,new Runnable(){public void run(){finish();}});
    }

    private long pickupWaitDeadline(){
        // No arrival time means no deadline (0); callers show a waiting message instead.
        long arrivedAt=order.optLong("pickupArrivedAt");
        if(arrivedAt<=0)return 0L;
        // The key joins uid, order and arrival time, so the deadline is worked out again when any
        // of them changes.
        String key=sessionUid+":"+orderId+":"+arrivedAt;
        if(!key.equals(rideWaitClockKey)){
            // The deadline is the larger of arrival + 5 min + rideExtraWait and the value stored
            // under the key. With no extension kept in memory but T + 10 min stored, it is T + 10
            // min.
            rideWaitClockKey=key; long base=arrivedAt+300000L;
            waitDeadline=Math.max(base+Math.max(0L,rideExtraWait),
                getSharedPreferences("ride_wait_clock",MODE_PRIVATE).getLong(key,base));
        } return waitDeadline;
    }

    private void extendPickupWait(){
        // Only while waiting for the customer and with no command running.
        if(orderActionBusy||stage()!=4)return;
        long current=pickupWaitDeadline();
        if(current<=0){message("Waktu kedatangan belum tersedia. Muat ulang pesanan.");return;}
        // PickupWaitClock.extend computes the new deadline from the current one and now.
        waitDeadline=PickupWaitClock.extend(current,System.currentTimeMillis());
        // Only the part beyond the 5-minute base is kept in rideExtraWait. This matches how
        // pickupWaitDeadline() adds it back after a restore.
        rideExtraWait=waitDeadline-order.optLong("pickupArrivedAt")-300000L;
        // Stored under the current key so the extension survives the process being stopped.
        getSharedPreferences("ride_wait_clock",MODE_PRIVATE).edit().putLong(rideWaitClockKey,waitDeadline).apply();
        updateClock(); Toast.makeText(this,"Waktu tunggu diperpanjang 5 menit",Toast.LENGTH_SHORT).show();
    }

    private void updateClock(){
        // Updates the waiting-mode timer first, since that page has no clock view.
        updatePayWait();
        if(clock==null)return; long now=System.currentTimeMillis();
        // Offer countdown to the expiresAt of dispatchOffer445 as mm:ss, never below 00:00; it
        // shows a server-wait message when there is no expiry.
        if(stage()==1){ JSONObject offer=order.optJSONObject("dispatchOffer445"); long expiresAt=offer==null?0:offer.optLong("expiresAt");
            if(expiresAt<=0){clock.setText("Menunggu waktu server");return;}
            long seconds=Math.max(0,(expiresAt-now)/1000);
            clock.setTextColor(RED);
            clock.setText(String.format(Locale.ROOT,"%02d:%02d",seconds/60,seconds%60)); return; }
        if(stage()!=4)return;
        // Pickup countdown at stage 4, worked out from the arrival time and any extensions.
        long deadline=pickupWaitDeadline();
        if(deadline<=0){clock.setText("Menunggu waktu kedatangan");return;}
        // Merah menandakan batas waktu tunggu sudah terlewat.
        clock.setTextColor(now<=deadline?NAVY:RED);
        // PickupWaitClock.display formats the time left, or the time past the deadline, for
        // display.
        clock.setText(PickupWaitClock.display(deadline,now));
    }

    /**
     * Completion time in Indonesian day-month-year format, or a dash when it is missing.
     */
    private String date(){ long t=order.optLong("completedAt"); return t>0?new SimpleDateFormat("dd MMM yyyy, HH:mm",new Locale("id","ID")).format(new Date(t)):"—"; }
    /**
     * First non-empty string among the keys; numbers and other types are skipped, and a dash is
     * returned if none matches.
     */
    private String value(String... keys){ for(String key:keys){ Object v=order.opt(key); if(v instanceof String&&!((String)v).isEmpty())return (String)v; } return "—"; }
    /**
     * The server road overrides the order's own distance or ETA when it belongs to the current
     * phase. Which value is replaced depends on whether the primary key contains "distance" or
     * "eta". The whole trip's "distance" is never a road leg from the driver, so it keeps the
     * order's value.
     */
    private String number(String primary,String fallback,String suffix){
        double value=RideFlow.number(order,primary,fallback);
        if(rideRoute!=null&&rideRoutePhase==roadPhase()&&!primary.equals("distance")){
            if(primary.toLowerCase(Locale.ROOT).contains("distance"))value=FoodOrderData.number(rideRoute,"distanceKm");
            else if(primary.toLowerCase(Locale.ROOT).contains("eta"))value=FoodOrderData.number(rideRoute,"etaMinutes");
        }
        // Formats by suffix: "menit" goes through minutesText, "km" through kmText, anything else
        // shows a dash.
        return suffix.contains("menit")?FoodRouteState.minutesText(value):suffix.contains("km")?FoodRouteState.kmText(value):"—";
    }
    private float rideDensityScale()
    {
        // Standard stages 2 and 3 draw 10 % smaller so the map and actions fit; d() and text()
        // both use this.
        return !muslimah() && (stage()==2 || stage()==3) ? .9f : 1f;
    }
    private int d( float value ){
        // In chat, sizes follow screen width instead of density: a 1080 px wide screen turns each
        // unit into about 2.89 px (1.85 × 1080 / 691).
        if(chatOpen)return Math.round(value*1.85f*getResources().getDisplayMetrics().widthPixels/691f);
        // Otherwise it is density times the stage scale.
        return Math.round(value*getResources().getDisplayMetrics().density*rideDensityScale());
    }
    private GradientDrawable bg( int color, int r ){ GradientDrawable drawable=new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(d(r)); return drawable; }
    private LinearLayout column(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout card()
    {
        LinearLayout l=column();
        // Payment summary cards get 12-unit padding and top margin instead of 8/6.
        boolean payment=completedPaymentPage();
        l.setPadding(d(payment?12:8),d(payment?12:6),d(payment?12:8),d(payment?12:6));
        l.setBackground(bg(0xFFFFFFFF,12)); l.setElevation(d(1));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);
        // The card is added to body right away and returned empty; callers fill it afterwards.
        p.topMargin=d(payment?8:6); p.bottomMargin=d(3); body.addView(l,p); return l;
    }
    private TextView text(String s,int sp,int color,boolean bold){
        TextView t=new TextView(this); t.setText(s);
        // In chat, text size uses the same width formula in pixels, multiplied by the system font
        // scale; otherwise it is sp times the stage scale.
        if(chatOpen)t.setTextSize(TypedValue.COMPLEX_UNIT_PX,Math.round(sp*1.85f*getResources().getDisplayMetrics().widthPixels/691f)*getResources().getConfiguration().fontScale);
        else t.setTextSize(sp*rideDensityScale()); t.setTextColor(color); if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); return t;
    }
    private void row(LinearLayout p,String label,String data,int color){
        LinearLayout r=new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL);
        boolean payment=completedPaymentPage();
        r.setPadding(d(3),d(payment?8:5),d(3),d(payment?8:5));
        // The label is navy unless the data colour is white, in which case both are white.
        TextView labelView=text(label,12,color!=Color.WHITE?NAVY:Color.WHITE,false),dataView=text(data,13,color,true);
        dataView.setGravity(Gravity.RIGHT);
        // On the payment page these two rows get a bold label and a wider label column.
        boolean emphasized=payment&&(label.equals("Biaya Layanan ( Dibayar Customer )")
            ||label.equals("Pendapatan bersih Anda"));
        if(emphasized)labelView.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        r.addView(labelView,new LinearLayout.LayoutParams(0,-2,emphasized?1.65f:.9f)); r.addView(dataView,new LinearLayout.LayoutParams(0,-2,emphasized?.85f:1.4f)); p.addView(r);
    }
    private void button(String label,int color,final Runnable action){
        // While a command runs every button shows "Memproses…" and is disabled; the click also
        // re-checks the flag.
        TextView b=text(orderActionBusy?"Memproses…":label,15,color==GREEN?Color.WHITE:color,true);
        b.setGravity(Gravity.CENTER); b.setPadding(d(8),d(7),d(8),d(7));
        // GREEN buttons are filled with white text; every other colour gets a white fill with a
        // coloured outline.
        GradientDrawable background=bg(color==GREEN?GREEN:Color.WHITE,9);
        if(color!=GREEN)background.setStroke(d(1),color);
        b.setBackground(background); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.topMargin=d(8);
        b.setMinHeight(d(39)); body.addView(b,p);
        b.setEnabled(!orderActionBusy);
        b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){if(!orderActionBusy)action.run();}});
    }
    private void contact(LinearLayout p,String label,String symbol,int color,final Runnable action){
        LinearLayout b=column(); b.setGravity(Gravity.CENTER);
        b.setPadding(d(3),d(2),d(3),d(2)); b.setBackground(bg(0xFFEFF5FC,8));
        SymbolView icon=new SymbolView(this,symbol,Color.WHITE); icon.setBackground(bg(color,8));
        b.addView(icon,new LinearLayout.LayoutParams(d(33),d(29)));
        TextView text=text(label,10,NAVY,false); text.setGravity(Gravity.CENTER); b.addView(text);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(d(47),-2); lp.leftMargin=d(4);
        p.addView(b,lp);
        // Contact buttons are not tied to the busy flag, so chat and phone still work during a
        // command.
        b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){action.run();}});
    }
    private void small(LinearLayout p,String label,int color,final Runnable action){
        TextView b=text(label,11,color,true); b.setGravity(Gravity.CENTER); b.setPadding(d(5),d(9),d(5),d(9));
        b.setBackground(bg(0xFFEEF5FF,9));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,d(40)); lp.setMargins(d(3),d(3),d(3),d(3));
        p.addView(b,lp);
        b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){action.run();}});
    }
    /**
     * The highlighted style is green; the plain one is blue.
     */
    private void info(String s,boolean highlight){ TextView t=text(s,12,highlight?0xFF164C23:NAVY,false); t.setPadding(d(9),d(8),d(9),d(8)); t.setBackground(bg(highlight?0xFFE3F4E6:0xFFDFEDFF,9)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.topMargin=d(7); body.addView(t,p); }
    /**
     * Toasts are skipped once the activity is closing.
     */
    private void message(String value){ if(!isFinishing()&&!isDestroyed()) Toast.makeText(this,value,Toast.LENGTH_LONG).show(); }
    /**
     * The Muslimah flow applies when MuslimahFlow recognises the order, or when the "service"
     * extra contains "muslimah" in any case.
     */
    private boolean muslimah(){ return MuslimahFlow.supported(order) || getIntent().getStringExtra("service")!=null && getIntent().getStringExtra("service").toLowerCase(Locale.ROOT).contains("muslimah"); }

    /** Potongan gambar storyboard SatSet Muslimah Ride yang dimuat dari asset aplikasi. */
    private static final class MuslimahArt extends View
    {
        /**
         * Decoded asset drawn by this view; null if the asset could not be loaded, in which case
         * nothing is drawn.
         */
        private Bitmap image;
        private Rect source;
        private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);

        MuslimahArt(Context context,int kind){
            super(context);
            // Kinds 2, 3 and 4 use the completed-trip picture and kinds 0 and 1 the order-detail
            // picture.
            String name=kind==2||kind==3||kind==4 ? "05 - Perjalanan Selesai.png" : "01 - Detail Pesanan.png";
            try(InputStream stream=context.getAssets().open("muslimah_storyboard/"+name))
            {
                image=BitmapFactory.decodeStream(stream);
                if(image!=null){int width=image.getWidth(),height=image.getHeight();
                    // Each kind draws a fixed pixel region of the picture; kind 4 takes a 65-pixel
                    // band ending 56 pixels above the bottom, across the full width.
                    source=kind==0||kind==2 ? new Rect(0,105,194,215)
                        : kind==1||kind==3 ? new Rect(518,40,Math.min(685,width),211)
                        : new Rect(0,height-121,width,height-56);}
            }catch(Exception ignored){}
        }

        @Override
        protected void onDetachedFromWindow()
        {
            // Frees the bitmap when the view leaves the window.
            super.onDetachedFromWindow(); if(image!=null){image.recycle();image=null;}
        }

        @Override
        protected void onDraw(Canvas canvas){
            // Stretches the chosen region over the whole view.
            if(image!=null)canvas.drawBitmap(image,source,new Rect(0,0,getWidth(),getHeight()),paint);
        }
    }

    /** Tampilan SatSet Muslimah Ride. */
    private void renderMuslimah()
    {
        // Keeps the camera the driver set on the old map, exactly like render(), before the views
        // are dropped.
        int s=stage();
        if(rideMap!=null){
            if(rideMap.hasUserCamera()){rideUserMapCamera=rideMap.userCamera();rideUserMapPhase=rideMapPhase;}
            else rideUserMapCamera=null;
        }
        if(rideUserMapPhase!=roadPhase())rideUserMapCamera=null;
        rideMap=null; rideMapFrame=null; rideNavPopup=null; clock=null; rideNoteInput=null; rideCustomerCard=null; rideRouteLabel=null;

        LinearLayout root=column(); root.setBackgroundColor(0xFFFFF6FF);

        FrameLayout head = new FrameLayout( this );
        head.setBackground( new GradientDrawable( GradientDrawable.Orientation.TL_BR,
            new int[]{0xFF5D117C,0xFFA41AB2} ) );
        // Corner art changes to the completed pictures at stage 7.
        head.addView( new MuslimahArt( this,s==7 ? 2 : 0 ), new FrameLayout.LayoutParams(
            d(118), d(90), Gravity.BOTTOM | Gravity.LEFT ) );
        head.addView( new MuslimahArt( this,s==7 ? 3 : 1 ), new FrameLayout.LayoutParams(
            d(100), d(106), Gravity.BOTTOM | Gravity.RIGHT ) );
        LinearLayout center = column(); center.setGravity( Gravity.CENTER );
        center.setPadding( d(70), 0, d(98), 0 );
        ImageView brand=new ImageView( this ); brand.setImageResource( R.drawable.satset_driver_logo_light );
        brand.setScaleType( ImageView.ScaleType.FIT_CENTER );
        center.addView( brand,new LinearLayout.LayoutParams( d(148), d(35) ) );
        TextView badge = text( "Muslimah",14,Color.WHITE,true );
        badge.setGravity( Gravity.CENTER ); badge.setBackground( bg(0xFFED14AB,15) );
        center.addView( badge,new LinearLayout.LayoutParams( d(94), d(24) ) );
        TextView satset=text("Ride",14,Color.WHITE,true);
        satset.setGravity(Gravity.CENTER); satset.setBackground(bg(0xFF740789,15));
        LinearLayout.LayoutParams satsetPlace=new LinearLayout.LayoutParams(d(83),d(22));
        satsetPlace.topMargin=d(3); center.addView(satset,satsetPlace);
        TextView title = text( MuslimahFlow.title( s ),19,Color.WHITE,true );
        title.setGravity( Gravity.CENTER );
        center.addView( title,new LinearLayout.LayoutParams(-1,d(30)) ); head.addView( center,new FrameLayout.LayoutParams(-1,-1) );
        TextView back=text("‹",32,Color.WHITE,false); back.setGravity(Gravity.CENTER);
        head.addView(back,new FrameLayout.LayoutParams(d(45),d(44),Gravity.TOP|Gravity.LEFT));
        back.setOnClickListener(new View.OnClickListener(){public void onClick(View v){onBackPressed();}});
        root.addView(head,new LinearLayout.LayoutParams(-1,d(112)));

        ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true);
        body=column(); body.setPadding(d(8),0,d(8),d(6)); scroll.addView(body);
        root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1f));
        // Footer art band fixed below the scroll area.
        root.addView(new MuslimahArt(this,4),new LinearLayout.LayoutParams(-1,d(42)));
        setContentView(root);

        // With no order yet this layout offers a manual reload through refresh(true), unlike the
        // standard spinner.
        if(order.length()==0){info("Memuat pesanan…",false);button("Muat ulang",BLUE,new Runnable(){public void run(){refresh(true);}});return;}
        if(s==0){info("Pesanan telah berakhir: "+order.optString("status"),false);button("Kembali",BLUE,new Runnable(){public void run(){finish();}});return;}

        if(s==7){LinearLayout card=card();card.setBackground(bg(0xFFDFF8DF,12));card.addView(text("Perjalanan Berhasil Diselesaikan",20,GREEN,true));card.addView(text("Terima kasih telah menyelesaikan pesanan dengan aman dan nyaman.",13,NAVY,false));}
        muslimahStrip(s);
        if(s!=7){
            // Map heights in dp: 130 for the offer, 222 while waiting, 250 otherwise; none on the
            // completed page.
            addMap(s==1?130:s==4?222:250);
            if(rideMap!=null)rideMap.setRouteColor(0xFF9800BB);
        }

        // Customer card with a purple avatar, name, star rating when numeric, and chat and phone
        // buttons.
        LinearLayout customerCard=card();customerCard.setBackground(bg(0xFFFFF8FF,12));LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);SymbolView avatar=new SymbolView(this,"user",0xFFA600A8);avatar.setBackground(bg(0xFFF5D7F0,40));row.addView(avatar,new LinearLayout.LayoutParams(d(52),d(55)));LinearLayout details=column();details.setPadding(d(8),0,0,0);details.addView(text("Pelanggan  Muslimah",11,0xFFA600A8,true));details.addView(text(customerName(),17,NAVY,true));Object rating=order.opt("customerAverageRating");if(rating instanceof Number)details.addView(text("★ "+rating,12,0xFFAD7900,true));row.addView(details,new LinearLayout.LayoutParams(0,-2,1));contact(row,"Chat","chat",BLUE,new Runnable(){public void run(){chat();}});contact(row,"Telepon","phone",GREEN,new Runnable(){public void run(){phone();}});customerCard.addView(row);
        muslimahLine(customerCard,"Titik Jemput (Penumpang)",address(false),GREEN); muslimahLine(customerCard,"Tujuan",address(true),RED);
        // The estimate strip is left out at stage 7, where the payment card shows the totals.
        if(s!=7){ LinearLayout estimate=column(); estimate.setBackground(bg(0xFFF6D7FA,12)); row(estimate,"Estimasi Tarif",RideFlow.money(order,"customerTotal"),GREEN); customerCard.addView(estimate); }

        // The fare breakdown shows for the offer and the completed trip; the distance in the label
        // comes from number().
        if(s==1||s==7){
            LinearLayout fare=card(); muslimahSection(fare,s==7?"Rincian Pembayaran":"Rincian Tarif");
            row(fare,"Tarif Perjalanan ("+number("distance","distanceKm"," km")+")",RideFlow.money(order,"fare"),NAVY);
            row(fare,"Biaya Layanan",RideFlow.money(order,"customerServiceFee"),NAVY);
            row(fare,s==7?"Total Pembayaran Pelanggan":"Total Estimasi",RideFlow.money(order,"customerTotal"),GREEN);
        }
        if(s==7){
            LinearLayout earning=card(); muslimahSection(earning,"Rincian Pendapatan Driver");
            row(earning,"Tarif Perjalanan (Ongkir)",RideFlow.money(order,"fare"),NAVY);
            row(earning,"Komisi Aplikasi",RideFlow.money(order,"driverCommission"),RED);
            LinearLayout net=column(); net.setBackground(bg(0xFFD7F6D9,12)); row(net,"Pendapatan Bersih Anda",RideFlow.money(order,"driverIncome"),GREEN); earning.addView(net);
        }

        // Status text by stage; stages not listed show the service description.
        LinearLayout status=card(); status.setBackground(bg(0xFFF8DAFA,12)); status.addView(text(s==4?"Anda sudah tiba di lokasi jemput.\nSilakan hubungi pelanggan untuk konfirmasi penjemputan." : s==5?"Perjalanan sedang berlangsung.\nAntarkan pelanggan ke tujuan dengan aman dan nyaman." : s==7?"Perjalanan SatSet Muslimah Ride\ntelah selesai sesuai prosedur." : "Layanan SatSet Muslimah Ride:\nKhusus untuk pelanggan perempuan dengan driver perempuan.",13,NAVY,true));
        // Buttons by stage: stages 2 and 3 both confirm arrival at pickup, stage 4 departs or
        // cancels, stage 5 completes, stage 7 offers two ways to leave.
        if(s==1){button("Terima Pesanan",GREEN,new Runnable(){public void run(){command(OrderCommands.Action.ACCEPT,null);}});button("Tolak Pesanan",RED,new Runnable(){public void run(){reject();}});}
        else if(s==2||s==3)button("Sudah Tiba di Lokasi Jemput\n(Pelanggan)",GREEN,new Runnable(){public void run(){command(OrderCommands.Action.ARRIVE_PICKUP,null);}});
        else if(s==4){button("Jemput Pelanggan\n(Mulai Perjalanan)",GREEN,new Runnable(){public void run(){command(OrderCommands.Action.DEPART,null);}});button("Batalkan Pesanan",RED,new Runnable(){public void run(){cancel();}});}
        else if(s==5)button("Sampai di Tujuan\n(Selesaikan Perjalanan)",GREEN,new Runnable(){public void run(){complete();}});
        else if(s==7){button("Selesai",GREEN,new Runnable(){public void run(){finish();}});button("Kembali ke Beranda",0xFF880086,new Runnable(){public void run(){Intent home=new Intent(RideActivity.this,HybridHomeActivity.class);home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);startActivity(home);finish();}});}
    }

    private void muslimahStrip(int s)
    {
        LinearLayout strip=card();
        LinearLayout line = new LinearLayout( this );
        line.setGravity( Gravity.CENTER_VERTICAL );
        SymbolView bike = new SymbolView( this,"bike",0xFFA200AC );
        bike.setBackground( bg( 0xFFF5D3F9,12 ) );
        line.addView( bike, new LinearLayout.LayoutParams( d(47), d(47) ) );
        LinearLayout text=column(); text.setPadding(d(7),0,0,0);
        text.addView(text("SatSet Muslimah Ride",16,NAVY,true));
        // Shows the raw order id instead of the formatted code.
        text.addView(text("ID Pesanan: "+orderId,12,NAVY,false));
        line.addView( text,new LinearLayout.LayoutParams(0,-2,1) );
        LinearLayout state = column(); state.setPadding( d(9),d(6),d(9),d(6) );
        state.setBackground( bg( s==1 ? 0xFFFFE5A3 : s==5 ? 0xFFDBF4D9 : 0xFFF0DCFC,13 ) );
        state.addView( text( s==1 ? "Batas Respons" : s==7 ? "Selesai" : "Status Pesanan", 10,NAVY,true ) );
        // The offer stage shows the red response countdown, which the tick keeps updating through
        // clock.
        if( s == 1 )
        {
            clock=text("",17,RED,true);
            state.addView(clock); updateClock();
        }
        else {
            // The other stages show a fixed status label, or the completion date at stage 7.
            String trip=s==7 ? date() : s==4 ? "Menunggu Pelanggan" : s==5 ? "Dalam Perjalanan" : "Menuju Jemput";
            state.addView(text(trip,11,s==5?GREEN:0xFF650080,true));
        } line.addView(state);
        strip.addView(line);
    }
    private void muslimahLine(LinearLayout p,String label,String address,int color){
        LinearLayout r=new LinearLayout(this);r.setGravity(Gravity.CENTER_VERTICAL);
        // The address takes the wider column and is right-aligned.
        r.addView(new SymbolView(this,"pin",color),new LinearLayout.LayoutParams(d(35),d(39)));r.addView(text(label,11,NAVY,false),new LinearLayout.LayoutParams(0,-2,1));TextView t=text(address,13,NAVY,true);t.setGravity(Gravity.RIGHT);r.addView(t,new LinearLayout.LayoutParams(0,-2,1.25f));p.addView(r);
        View divider=new View(this);divider.setBackgroundColor(0xFFF1DFF4);p.addView(divider,new LinearLayout.LayoutParams(-1,d(1)));
    }
    private void muslimahSection(LinearLayout p,String title){ TextView t=text(title,16,NAVY,true); t.setPadding(d(6),d(6),d(6),d(6)); t.setBackground(bg(0xFFF8D6FA,10)); p.addView(t); }

    private String address(boolean destination){
        String value = new RideOrderData( order ).address( destination );
        // An empty address shows a placeholder instead.
        return value.isEmpty() ? "Alamat belum tersedia" : value;
    }

    private String customerName(){
        String embedded = new RideOrderData( order ).customer();
        // A name inside the order wins, then the looked-up name, then a placeholder.
        return embedded.isEmpty()
            ? ( resolvedCustomerName.isEmpty() ? "Nama belum tersedia" : resolvedCustomerName )
            : embedded;
    }

    private void lookupCustomer()
    {
        // At most one lookup per 60 s. The time is recorded when the lookup starts, so failed
        // lookups count toward the limit too.
        if(customerLookupBusy||System.currentTimeMillis()-customerLookupAt<60000L)return;
        customerLookupBusy=true;
        customerLookupAt=System.currentTimeMillis();
        runtime.submit( repository -> repository.orderCustomer( orderId ), ( user, error ) -> {
            customerLookupBusy=false;
            if( isFinishing() || isDestroyed() || error != null || user == null ) return;
            // Tries several name keys in order and takes the first non-empty one; photos are read
            // the same way.
            String name=FoodOrderData.text(user,"name","displayName","fullName","customerName","customer.name","customer.displayName","profile.name");
            String photo=FoodOrderData.image(FoodOrderData.text(user,"customerPhoto","photoURL","photoUrl","photo"));
            // Hanya render ulang bila nama atau foto pelanggan benar-benar berubah.
            boolean changed=(!name.isEmpty()&&!name.equals(resolvedCustomerName))
                ||(!photo.isEmpty()&&!photo.equals(resolvedCustomerPhoto));
            // Empty values never overwrite what is already known.
            if(!name.isEmpty())resolvedCustomerName=name;
            if(!photo.isEmpty())resolvedCustomerPhoto=photo;
            if(changed)renderKeepingScroll();
        } );
    }

    private void renderKeepingScroll()
    {
        // Same drag deferral as render(): retried every 250 ms until the map is released.
        if(rideMap!=null&&rideMap.isInteracting()){
            handler.postDelayed(new Runnable(){public void run(){renderKeepingScroll();}},250);
            return;
        }
        // Reads the scroll offset before the tree is replaced; it is 0 when there is no scrolling
        // body, as in full navigation.
        final int scroll=body!=null&&body.getParent() instanceof ScrollView
            ? ((ScrollView)body.getParent()).getScrollY(): 0;
        render();
        if(body!=null&&body.getParent() instanceof ScrollView)
        {
            final ScrollView parent=(ScrollView)body.getParent();
            // Restores the offset after layout, since the new scroll view has no height yet.
            parent.post(new Runnable(){public void run(){parent.scrollTo(0,scroll);}});
        }
    }

    private void setRouteStatus(String value)
    {
        // The text is kept so views built later show it, and the label on screen is updated if
        // there is one.
        rideRouteStatus = value;
        if( rideRouteLabel != null )
        {
            rideRouteLabel.setText( value );
            rideRouteLabel.setVisibility( routeReady() ? View.GONE : View.VISIBLE );
        }
    }

    /**
     * Phase 5 during the trip and 2 otherwise, so the pickup and arrival stages share one road.
     */
    private int roadPhase(){ return stage() == 5 ? 5 : 2; }

    private void seedRideGps()
    {
        if(locations==null)return;
        // Keeps the newest last-known fix from GPS or network that FoodRouteState.validFix accepts
        // for its age and accuracy.
        for(String provider:new String[]{LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER})
        {
            try
            {
                Location last=locations.getLastKnownLocation(provider);
                if(last!=null&&last.hasAccuracy()&&FoodRouteState.validFix(
                    System.currentTimeMillis()-last.getTime(),last.getAccuracy())
                    &&(rideGpsFix==null||last.getTime()>rideGpsFix.getTime()))
                    rideGpsFix=new Location(last);
            }
            catch(RuntimeException ignored){}
        }
    }

    private void requestDriverRoad(final boolean manual)
    {
        // Only while resumed, with an order loaded, in stages 2, 3 or 5.
        if(!resumed||order.length()==0||(stage()!=2&&stage()!=3&&stage()!=5))return;
        if(rideRouteBusy)
        {
            if(manual)
                message("Rute sedang dihitung…");
            return;
        }
        // Tries last-known fixes before giving up on GPS.
        if(rideGpsFix==null)seedRideGps();
        if(rideGpsFix==null||!rideGpsFix.hasAccuracy()||!FoodRouteState.validFix(
            System.currentTimeMillis()-rideGpsFix.getTime(),rideGpsFix.getAccuracy()))
        {
            // The status line keeps asking for GPS until a valid fix exists; manual calls also
            // show a toast.
            setRouteStatus("Menunggu lokasi GPS yang akurat");
            if(manual) message(FoodRouteState.message("waiting_gps"));
            return;
        }
        final int phase=roadPhase();
        final boolean phaseChanged=rideRoutePhase!=phase;
        // On a leg change, the road snapshot stored in the order for the new leg is shown until a
        // fresh one arrives.
        if(phaseChanged)
        {
            rideRoute=FoodRoadSnapshot.read(order,phase==5);
            rideRoutePhase=phase;
        }
        // Automatic calls wait at least 20 s since the last request when no road is known, or 60 s
        // when one is. A manual call, a leg change or the very first call skips every wait.
        long age=System.currentTimeMillis()-rideRouteAt;
        boolean forced=manual||phaseChanged||rideRouteAt==0;
        float[] moved={0};
        if(Double.isFinite(rideRouteLat))
            Location.distanceBetween(rideRouteLat,rideRouteLon,rideGpsFix.getLatitude(),rideGpsFix.getLongitude(),moved);
        // Rute diminta ulang hanya setelah jeda tertentu atau bila driver sudah berpindah cukup jauh.
        if(!manual&&!forced&&age<(rideRoute==null?20000:60000))
            return;
        // With a road already known, an automatic refresh also needs 100 m of movement or 5 min of
        // age. 90 s after the last request with 40 m moved it is skipped; with 150 m moved it is
        // sent.
        if(!manual&&!forced&&rideRoute!=null&&moved[0]<100&&age<300000)
            return;
        final Location source=new Location(rideGpsFix);
        // The time and position are recorded before the request, so failures count toward the
        // throttle too.
        rideRouteBusy=true;
        setRouteStatus("Menghitung rute jalan…");
        rideRouteAt=System.currentTimeMillis();
        if(rideRoutePhase!=phase)rideRoute=null;
        rideRoutePhase=phase;
        rideRouteLat=source.getLatitude();
        rideRouteLon=source.getLongitude();
        // The version ties this request to its 45 s timeout and its reply; the timeout bumps it so
        // a late reply is ignored.
        final long requestVersion=++rideRouteRequestVersion;
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(!rideRouteBusy||requestVersion!=rideRouteRequestVersion
                    ||isFinishing()||isDestroyed())return;
                rideRouteBusy=false;
                rideRouteRequestVersion++;
                // The timeout clears the busy flag so a later fix or a manual tap can try again.
                setRouteStatus("Pemuatan rute terlalu lama • ketuk Navigasi untuk mencoba lagi");
            }
        },45000L);
        runtime.submit( repository -> repository.orderMap( orderId, source.getLatitude(), source.getLongitude() ),
            ( result, error ) -> {
                // Replies for older requests are dropped, as are replies that arrive after the
                // stage or leg has changed.
                if(requestVersion!=rideRouteRequestVersion)return;
                rideRouteBusy=false;
                if(isFinishing()||isDestroyed()||(stage()!=2&&stage()!=3&&stage()!=5)
                    ||roadPhase()!=phase)return;
                if(error!=null||result==null)
                {
                    // Errors keep the current road; only the status text changes.
                    setRouteStatus("Rute belum tersedia • ketuk Navigasi untuk mencoba lagi");
                    if(manual)message(error!=null?error:"Rute belum tersedia.");
                    return;
                }
                JSONObject road=result.optJSONObject("route");
                if(road==null)
                {
                    // With no route, the server's routeState text is shown.
                    setRouteStatus(FoodRouteState.message(result.optString("routeState")));
                    if(manual)message(rideRouteStatus);
                    return;
                }
                // The reply must be for the same leg: "pickup" for phase 2, "delivery" for phase
                // 5.
                if(!result.optString("phase").equals(phase==5?"delivery":"pickup"))return;
                rideRoute=road;
                setRouteStatus("Rute "+road.optString("source","jalan")+" • estimasi perjalanan");
                // Redraws with the new road while keeping the scroll position.
                int scrollY=0;
                if(body!=null&&body.getParent() instanceof ScrollView)
                    scrollY=((ScrollView)body.getParent()).getScrollY();
                render();
                if(body!=null&&body.getParent() instanceof ScrollView)
                {
                    final ScrollView parent=(ScrollView)body.getParent();
                    final int restore=scrollY;
                    parent.post(new Runnable(){public void run(){parent.scrollTo(0,restore);}});
                }
            });
    }

    private void rideApplyRoad(final TileMapView map)
    {
        // Nothing to draw unless the road belongs to the current leg.
        if(rideRoute==null||rideRoutePhase!=roadPhase())return;
        JSONArray road=rideRoute.optJSONArray("points");
        if(road==null)return;
        ArrayList<Double> lat=new ArrayList<>(),lon=new ArrayList<>();
        // Reads at most 5000 points, skipping entries that are not objects or have non-finite
        // coordinates.
        for(int i=0;i<Math.min(5000,road.length());i++)
        {
            JSONObject point=road.optJSONObject(i);if(point==null)continue;
            double y=FoodOrderData.number(point,"lat"),x=FoodOrderData.number(point,"lon");
            if(Double.isFinite(y)&&Double.isFinite(x)){lat.add(y);lon.add(x);}
        }
        double[] yy=new double[lat.size()],xx=new double[lon.size()];
        for(int i=0;i<yy.length;i++){yy[i]=lat.get(i);xx[i]=lon.get(i);}
        // A road needs at least two points; it replaces the order's route, and then the camera
        // either follows the driver (navigation) or fits the whole road.
        if(yy.length>1){
            map.setRoute(yy,xx);
            if(rideSatsetNavigation){map.setNorthUp(false);map.setFollowing(true);}
            else map.post(new Runnable(){public void run(){map.fitRoute();}});
        }
    }

    // Meneruskan exception apa pun apa adanya tanpa perlu dideklarasikan.
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
    {
        // The unchecked cast lets T be inferred as RuntimeException at the call site, so checked
        // exceptions pass through undeclared; the RuntimeException return type lets callers write
        // "throw rethrow(e)".
        throw (T) thrown;
    }

}
