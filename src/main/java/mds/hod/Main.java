/*
 * Runs a game whose screens are web pages shown in a visible WebView, while a hidden second
 * WebView handles login and purchase posts. onCreate reads host settings, sets up billing, Tapjoy
 * and Facebook helpers, builds the tabs and both WebViews, then posts a login. When the hidden
 * view finishes a page while forceLogin is set, setNewSid either posts a stored unacknowledged
 * purchase or loads the current tab's page. Links tapped in the visible view go to the market,
 * Facebook sharing, Tapjoy offers, the external browser, a billing request, or a plain in-view
 * load. pendingOrderId is shared by both WebView clients and the purchase methods: while it is
 * set, no other stored purchase is posted.
 */
package mds.hod;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.tapjoy.TapjoyConnect;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mds.billing.BillingService;
import mds.billing.DragonPurchaseObserver;
import mds.billing.Item;
import mds.billing.PurchaseDatabase;
import mds.billing.PurchaseObserver;
import mds.billing.ResponseHandler;
import mds.util.DialogGenerator;

import org.apache.http.util.EncodingUtils;

public class Main extends Activity implements FakeTabView.TabClickedListener, FacebookPoster.FacebookPostListener {
    // Dialog identifiers
    public static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private volatile String sid;
    /**
     * Filled by checkVersion with the package version name, ":a:", then "Tablet" or "Phone".
     */
    private volatile String version;
    /**
     * Account-based id, sent as uid when logging in and as auth with every purchase post.
     */
    private volatile Uid dane;
    public static final String TAG = "@@@";
    private FakeTabView tabs;
    private WebView webView;
    private WebView secretWebView;

    private String urlSufix = "";
    /**
     * Replaced in onCreate by R.string.host. Every login, tab, buy and Facebook return URL is
     * built from it, and links to any other host open outside the app.
     */
    private String lastHost = "game.server.example";
    /**
     * Starts true so the first page the hidden view finishes after a login triggers setNewSid. The
     * handler resets it, so later hidden-view pages do not reload the tab; loadTab sets it again.
     */
    private boolean forceLogin = true;

    /**
     * While true, disablingTouchListener consumes touches on the visible WebView; notBusy clears
     * it.
     */
    private volatile boolean webviewDisabled = false;
    private volatile boolean uiBlocked = false;
    /**
     * Screen whose path setNewSid loads; tabClicked changes it.
     */
    private Ekran aktualnyEkran = Ekran.HOME;
    private ProgressBar progressBar;
    private Handler handler = new Handler();
    private final Pattern coinsExtractor = Pattern.compile(".*[Tt]*[0-9]*_([0-9]+)coins.*");

    private PurchaseObserver purchaseObserver;
    private BillingService mBillingService;
    /**
     * Order id of a stored purchase that was posted to the server but not yet acknowledged. A
     * non-null value stops processNewPurchase from posting another and lets a hidden-view recipe
     * redirect acknowledge it.
     */
    private String pendingOrderId = null;

    private String pendingItemId = null;

    private FacebookPoster facebookPoster;

    /**
     * Logs only whether cookies exist for the URL, never their values.
     */
    private void dumpCookies(final String context) {
        String cookies = CookieManager.getInstance().getCookie(context);
        Log.i("@@@cookie", context + (cookies == null ? ": no cookies" : ": cookies set"));
    }

    private String tmpMessage;
    private String tmpIcon;

    /**
     * Keeps the text and icon, then hands them to FacebookPoster, which may authorize first; a
     * successful post comes back through posted.
     */
    private void share(final String t, final String i) {
        tmpMessage = t;
        tmpIcon = i;
        facebookPoster.tryToPostAndAuthorize(t, i);
    }

    /**
     * Every result is forwarded to FacebookPoster so that its authorization flow can finish.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        facebookPoster.authorizeCallback(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Undoes the busy state: touches reach the WebView again, the progress bar hides, and tabs
     * accept clicks that tabClicked had turned off.
     */
    private void notBusy() {
        webviewDisabled = false;
        progressBar.setVisibility(View.GONE);
        tabs.setClickable(true);
    }

    WebViewClient secretWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true for every URL means the hidden view never follows redirects. A
            // redirect containing "recipe" while an order is pending is taken as the server's
            // confirmation, so the order is acknowledged locally.
            if (url.contains("recipe") && pendingOrderId != null) {
                Log.i(TAG, "secret wv If url ma recipe w sobie");
                Log.i(TAG, "secret wv pendingItemId: " + pendingItemId);
                acceptPurchase("");
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i(TAG, "secret wv loaded: " + url);
            Log.i(TAG, "secret wv pendingOrderId: " + pendingOrderId);
            Log.i(TAG, "secret wv pendingItemId: " + pendingItemId);
            Log.i(TAG, "secret wv forcelogin: " + forceLogin);
            // Only the first page finished after a login request drives setNewSid. Clearing the
            // flag keeps the response to a purchase post from loading the tab again.
            if (forceLogin) {
                Log.i(TAG, "If w on Page Finished ");
                forceLogin = false;
                setNewSid();
            }
        }
    };

    WebViewClient webViewClient = new WebViewClient() {
        // Captures everything after "LaunchTapJoy/" as the Tapjoy user id.
        private final Pattern tapjoyExtractor = Pattern.compile(".*LaunchTapJoy/(.*)");
        // Captures the URL-encoded message and icon placed between the FacebookText and
        // FacebookIcon markers.
        private final Pattern facebookExtractor = Pattern.compile(".*FacebookText:::(.*):::FacebookIcon:::(.*)");

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            Log.i(TAG, "url =" + url);
            boolean returnValue = false;
            // Market links open in another activity and return true, so the WebView does not try
            // to load them.
            if (url.startsWith("market")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                returnValue = true;
            } else if (url.startsWith("http")) {
                dumpCookies(url);
                Matcher facebookMatcher = facebookExtractor.matcher(url);
                Matcher tapjoyMatcher = tapjoyExtractor.matcher(url);
                // For example, a URL ending "FacebookText:::Hi%20there:::FacebookIcon:::a.png"
                // gives the message "Hi there" and the icon "a.png".
                if (facebookMatcher.matches()) {
                    String message = URLDecoder.decode(facebookMatcher.group(1));
                    String icon = URLDecoder.decode(facebookMatcher.group(2));
                    share(message, icon);
                } else if (tapjoyMatcher.matches()) {
                    String id = tapjoyMatcher.group(1);
                    TapjoyConnect.getTapjoyConnectInstance().setUserID(id);
                    Log.i(TAG, "dane: " + url + " ; id=" + id);
                    TapjoyConnect.getTapjoyConnectInstance().showOffers();
                    return true;
                } else if (!lastHost.equals(Uri.parse(url).getHost())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    // A same-host link that names a product starts a purchase. Loading stops, the
                    // hidden view loads the link, and billing is asked for the item with the buy
                    // URL. processNewPurchase later matches a stored developerPayload against that
                    // same URL.
                    if (url.contains("com.heroesofdeneos.")) {
                        Item item = Item.extractFromString(url);
                        String recipeUrl = makeBuyUrl(lastHost);
                        view.stopLoading();
                        secretWebView.loadUrl(url);
                        boolean requestPurchase = mBillingService.requestPurchase(item.itemId, recipeUrl);
                        // False means the billing request could not be sent, so the user sees the
                        // no-billing dialog.
                        if (!requestPurchase) {
                            showDialog(DIALOG_CANNOT_CONNECT_ID);
                        }
                    } else {
                        view.loadUrl(url);
                    }
                }
                returnValue = true;
            }
            return returnValue;
        }

        public void onPageFinished(WebView view, String url) {
            if (url.startsWith("http")) {
                Log.i(TAG + "urlwczytany", url);
            }
        }

    };
    private boolean realmWybrany = false;

    /**
     * These Runnables are kept as fields so unblockUi can post them to the UI thread without
     * allocating new ones.
     */
    private final Runnable notBusyRunner = new Runnable() {
        public void run() {
            notBusy();
        }
    };
    private final Runnable showTabsRunner = new Runnable() {
        public void run() {
            showTabs();
        }
    };

    /**
     * Once a press starts while the view is disabled, every event until ACTION_UP is consumed,
     * even if webviewDisabled clears partway. The WebView therefore never receives a move or up
     * without its down.
     */
    private final View.OnTouchListener disablingTouchListener = new View.OnTouchListener() {
        volatile boolean suppressingMove;

        public boolean onTouch(View arg0, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                suppressingMove = false;
            }
            if (webviewDisabled && event.getAction() == MotionEvent.ACTION_DOWN) {
                suppressingMove = true;
            }
            return webviewDisabled || suppressingMove;
        }
    };

    /**
     * Builds a form body from the user id, the product name from Item.fromItemId, the receipt json
     * and the signature, and posts it through the hidden view. The server's redirect to a recipe
     * URL then triggers acceptPurchase.
     */
    private void postPurchase(final String itemId, final String url, final String json, final String signature) {
        Log.d(TAG, "adres zakupowy = " + url);
        final String bData = "&auth=" + dane.uID + "&pt=com.heroesofdeneos.pl." + Item.fromItemId(itemId) + "&rcpt=" + json + "&sig="
                + signature;
        Log.d(TAG, "post = " + Item.fromItemId(itemId));
        Log.i(TAG, "post: " + url);
        secretWebView.postUrl(url, EncodingUtils.getBytes(bData, "BASE64"));
    }

    /**
     * Marks the pending order as acknowledged in the local purchase database and clears
     * pendingOrderId, so a later setNewSid can post the next stored purchase. The json argument is
     * only logged.
     */
    public void acceptPurchase(String json) {
        Log.i(TAG, "purchase res: " + json);
        PurchaseDatabase pc = PurchaseDatabase.getPurchaseDatabase(getApplicationContext());
        pc.ackItem(pendingOrderId);
        pendingOrderId = null;
    }

    private void showTabs() {
        Animation aFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

        tabs.setVisibility(View.VISIBLE);
        tabs.startAnimation(aFadeIn);
    }

    private void realmWybrany() {
        showTabs();
        realmWybrany = true;
    }

    /**
     * The billing service is unbound so the activity no longer holds its connection.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBillingService.unbind();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values come from resources before any URL is built, overriding the field defaults.
        lastHost = getResources().getString(R.string.host);
        urlSufix = getResources().getString(R.string.url_sufix);

        TapjoyConnect.requestTapjoyConnect(getApplicationContext(), getResources().getString(R.string.tapjoy_id), getResources().getString(R.string.tapjoy_secret));

        // The sync manager is created before CookieManager is used, as older Android versions
        // require. Removing session cookies makes each launch start a fresh login.
        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager cm = CookieManager.getInstance();
        cm.removeSessionCookie();

        // The observer receives billing callbacks once setNewSid registers it with
        // ResponseHandler.
        purchaseObserver = new DragonPurchaseObserver(this, handler);
        mBillingService = new BillingService();
        mBillingService.setContext(this);

        facebookPoster = new FacebookPoster(this, this);

        // Reads the device accounts now; requestNewSid needs the result at the end of onCreate.
        dane = new Uid(this);

        Resources r = getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        Log.i(TAG, "density: " + dm.densityDpi);

        checkVersion();
        setContentView(R.layout.main);

        tabs = findViewById(R.id.tab);

        // Each tab carries its Ekran, which tabClicked receives back as ekran.
        tabs.addTab("Start", R.drawable.hometab, Ekran.HOME);
        tabs.addTab("Zadanie", R.drawable.questtab, Ekran.QUEST);
        tabs.addTab("Zamek", R.drawable.castletab, Ekran.CASTLE);
        tabs.addTab("Arena", R.drawable.arenatab, Ekran.ARENA);
        tabs.addTab("Ranking", R.drawable.rankingtab, Ekran.RANKING);

        tabs.setTabClickedListener(this);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        secretWebView = new WebView(this);
        secretWebView.setWebViewClient(secretWebViewClient);
        secretWebView.getSettings().setJavaScriptEnabled(true);

        // Page scripts in either view reach this activity under the name DragonLords.
        secretWebView.addJavascriptInterface(this, "DragonLords");
        secretWebView.setVisibility(View.INVISIBLE);

        webView = new WebView(this);
        webView.setId(98765);

        webView.addJavascriptInterface(this, "DragonLords");
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollBarStyle(1);
        // A black placeholder stays on screen until the first tab page arrives.
        webView.loadData("<body style='background-color: black'>&nbsp</body>", "text/html", "UTF-8");
        webView.setOnTouchListener(disablingTouchListener);

        LinearLayout ll = findViewById(R.id.kontener);

        ll.addView(webView);
        ll.addView(secretWebView);

        // Starts the login cycle, which ends in setNewSid through the hidden view's
        // onPageFinished.
        requestNewSid();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void requestNewSid() {

        String url = "http://" + lastHost + "/" + "login";
        final String bData = "uid=" + dane.uID;
        Log.i(TAG, "UID: " + (dane.uID.length() == 0 ? "none" : "from account"));

        secretWebView.postUrl(url, EncodingUtils.getBytes(bData, "BASE64"));
        Log.i(TAG, "próba o sessid: " + url);

    }

    /**
     * Registers the purchase observer and loads the current tab's page, unless processNewPurchase
     * posted a stored purchase; in that case the tab is not loaded in this cycle. runOnUiThread
     * lets this be called off the UI thread.
     */
    public void setNewSid() {
        Log.i(TAG, "Aktualny ekran: " + aktualnyEkran.path);
        ResponseHandler.register(purchaseObserver);
        final String url = "http://" + lastHost + "/" + aktualnyEkran.path;
        boolean czyBylZakup = processNewPurchase();
        if (!czyBylZakup) {
            Main.this.runOnUiThread(new Runnable() {
                public void run() {
                    Main.this.webView.loadUrl(url);
                }
            });
        }
    }

    /**
     * Both steps are posted with runOnUiThread, so this may be called from any thread.
     */
    public void unblockUi() {
        uiBlocked = false;
        Main.this.runOnUiThread(notBusyRunner);
        Main.this.runOnUiThread(showTabsRunner);
    }

    /**
     * Scans unacknowledged purchases and posts the first one whose payload equals this host's buy
     * URL, making it pending; it returns true only then. Rows for other hosts are skipped. If an
     * order is already pending, it returns false at once without querying.
     */
    public boolean processNewPurchase() {
        if (pendingOrderId != null) {
            Log.i(TAG, "pendingOrderId != null");
            return false;
        }
        PurchaseDatabase pc = PurchaseDatabase.getPurchaseDatabase(getApplicationContext());
        Cursor qiQuery = pc.queryItemsNotAcked();
        final int ITEM_ID_COLUMN = qiQuery.getColumnIndex("productId");
        final int DEVELOPER_PAYLOAD_COLUMN = qiQuery.getColumnIndex("developerPayload");
        final int JSON_COLUMN = qiQuery.getColumnIndex("json");
        final int ORDER_ID_COLUMN = qiQuery.getColumnIndex("_id");
        final int SIGNATURE_COLUMN = qiQuery.getColumnIndex("signature");
        Log.i(TAG, "sprawdzam nowe zakupy");
        try {
            while (qiQuery.moveToNext()) {
                String itemId = qiQuery.getString(ITEM_ID_COLUMN);
                String json = qiQuery.getString(JSON_COLUMN);
                String url = qiQuery.getString(DEVELOPER_PAYLOAD_COLUMN);
                String orderId = qiQuery.getString(ORDER_ID_COLUMN);
                String signature = qiQuery.getString(SIGNATURE_COLUMN);
                Log.i(TAG, " : " + itemId + ", " + url + ", " + orderId);
                if (makeBuyUrl(lastHost).equals(url)) {
                    Log.i(TAG, "zakup: " + makeBuyUrl(lastHost) + " : " + url);
                    pendingOrderId = orderId;
                    pendingItemId = itemId;
                    Log.i(TAG, "creating pedingOrder: " + pendingOrderId);
                    postPurchase(itemId, url, json, signature);
                    return true;
                }
            }
        } catch (Exception e) {

        } finally {
            // Runs on every path, including the early return inside the loop.
            qiQuery.close();
        }
        Log.i(TAG, "koniec sprawdzania");
        return false;
    }

    static String makeBuyUrl(String host) {
        return "http://" + host + "/" + "castle/temple/recipe";
    }

    /**
     * Compares the smaller display side with the tablet layout width. For example, an 800×1200
     * display against 600 gives 800 > 600, so "Tablet". A missing entry for this app's own package
     * becomes an unchecked exception.
     */
    private void checkVersion() {
        final int width = getResources().getDimensionPixelSize(R.dimen.tablet_layout_width);
        final int widthD = Math
                .min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        Log.i(TAG, "szer. strony: " + width + "; szer. ekranu: " + widthD);
        String tablet;
        if (widthD > width) {
            tablet = "Tablet";
        } else {
            tablet = "Phone";
        }
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pinfo.versionName + ":a:" + tablet;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Setting forceLogin before the login post makes the next finished hidden page call setNewSid.
     */
    public void loadTab() {
        forceLogin = true;

        requestNewSid();
    }

    /**
     * Tabs stay unclickable until notBusy runs.
     */
    public void tabClicked(FakeTabView context, Object ekran) {
        aktualnyEkran = (Ekran) ekran;
        tabs.setClickable(false);
        Log.i(TAG, "TEST TABS ");
        loadTab();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_CANNOT_CONNECT_ID:
            return DialogGenerator.createNoBillingDialog(this, getString(R.string.billing_not_supported_title),
                    getString(R.string.billing_not_supported_message), getString(R.string.help_url));
        }
        return null;
    }

    /**
     * Reports the Facebook post id to the game server by loading its return page in the visible
     * view.
     */
    public void posted(final String postId) {
        Log.i(TAG, "post_id: " + postId);
        String url = "http://" + lastHost + "/fb_return.php?post_id=" + postId;
        webView.loadUrl(url);
    }

}
