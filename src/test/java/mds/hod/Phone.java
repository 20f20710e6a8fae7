package mds.hod;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingStandIn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mds.billing.BillingService;
import mds.billing.PurchaseDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the phone and the game server for {@link Main} under Robolectric: the device's account,
 * the market's billing service, the services the system starts and the pages the server answers.
 */
public class Phone {
    static final String SERVER = "http://game.server.example/";
    /** The prefix of the product names that the game server knows. */
    static final String ITEM_PREFIX = "com.heroesofdeneos.";
    /** A page link that buys an item: this with the name of an Item after it. */
    static final String BUY_LINK = SERVER + "castle/temple/buy/" + ITEM_PREFIX;

    final Application app = RuntimeEnvironment.getApplication();
    final MarketBillingStandIn market;
    /** What the app asked the market. */
    final List<Bundle> marketRequests = new ArrayList<Bundle>();
    final ActivityController<Main> controller;
    final Main main;
    private BillingService billingService;

    /** Starts Main on a phone with the given Google account (none when null) and the market bound. */
    Phone(String googleAccount) throws Exception {
        // Runs before anything opens the purchase database, so Main starts with none stored.
        forgetPurchases();
        if (googleAccount != null) {
            // Account type com.google makes it a Google account to lookups by type.
            shadowOf(AccountManager.get(app)).addAccount(new Account(googleAccount, "com.google"));
        }
        market = new MarketBillingStandIn(app) {
            @Override
            public synchronized Bundle sendBillingRequest(Bundle request) {
                // Recorded before the answer, so a request is kept even when answering it throws.
                marketRequests.add(request);
                return super.sendBillingRequest(request);
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.MarketBillingService"), market);
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
    }

    /** Each run starts with no stored purchases, as a newly installed app. */
    public static void forgetPurchases() throws Exception {
        Field self = PurchaseDatabase.class.getDeclaredField("self");
        self.setAccessible(true);
        // Closes the held database before the reference is dropped, so no connection stays open.
        if (self.get(null) != null) {
            ((PurchaseDatabase) self.get(null)).getReadableDatabase().close();
        }
        self.set(null, null);
    }

    FakeTabView tabs() {
        return (FakeTabView) main.findViewById(R.id.tab);
    }

    static String title(View tab) {
        return ((TextView) tab.findViewById(android.R.id.title)).getText().toString();
    }

    WebView visible() {
        return (WebView) main.findViewById(98765);
    }

    WebView hidden() {
        LinearLayout kontener = (LinearLayout) main.findViewById(R.id.kontener);
        // The hidden view is taken to be the last child, so nothing may be added after it.
        return (WebView) kontener.getChildAt(kontener.getChildCount() - 1);
    }

    /** The game server finishes the hidden login page. */
    void loginPageFinished() {
        // Calls the client directly; no page is loaded.
        shadowOf(hidden()).getWebViewClient().onPageFinished(hidden(), SERVER + "login");
    }

    /** The user follows a link in the visible page. */
    boolean follow(String url) {
        return shadowOf(visible()).getWebViewClient().shouldOverrideUrlLoading(visible(), url);
    }

    /** Delivers what is pending on the main thread, and runs the services that it starts. */
    void settle() {
        // Work posted so far runs first, since it may start the services below.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
            // Only BillingService is run; other started services are dropped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(BillingService.class.getName())) {
                if (billingService == null) {
                    // One instance takes every command of the run.
                    billingService = Robolectric.setupService(BillingService.class);
                }
                billingService.onStartCommand(intent, 0, 0);
            }
            // A command may post work or start more services; the loop ends when none is left.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The newest log line of a tag that starts so; null when none. */
    static String log(String tag, String start) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Scans from the end, so the newest match wins.
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).msg.startsWith(start)) {
                return logs.get(i).msg;
            }
        }
        return null;
    }

    /** Whether any log line tells this. */
    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** What the hidden web view posted, as url?data, in order. */
    List<String> posts() {
        return ((PostingWebView) Shadow.extract(hidden())).posts;
    }

    /** The first of posts(), which another thread may send: waits for it up to 5 s. */
    String awaitPost() throws InterruptedException {
        // 100 tries 50 ms apart make the 5 s; after that it gives null.
        for (int i = 0; posts().isEmpty() && i < 100; i++) {
            Thread.sleep(50);
        }
        return posts().isEmpty() ? null : posts().get(0);
    }

    /** Keeps what a web view posts, which Robolectric's own shadow drops; robolectric.properties names it. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Synchronized since the poster may be another thread than the reader.
         */
        final List<String> posts = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            posts.add(url + "?" + new String(postData));
        }
    }
}
