/*
 * Checks the main activity: the login post at start, the five tabs and their pages, and how links
 * from pages are routed. It also checks the page script's call that unblocks the UI, and that
 * billing is unbound when the activity is destroyed.
 */
package mds.hod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void startLogsInAndShowsThePlayersPage() throws Exception {
        Phone phone = new Phone("ala@gmail.com");
        // Starting posts a login whose uid is xda2 followed by the account name; the account
        // itself must not appear in the logs.
        assertEquals(Phone.SERVER + "login?uid=xda2ala@gmail.com", phone.awaitPost());
        assertFalse(Phone.logged("ala@gmail.com"));
        assertNotNull(Phone.log(Main.TAG, "próba o sessid: " + Phone.SERVER + "login"));
        String[] titles = { "Start", "Zadanie", "Zamek", "Arena", "Ranking" };
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], Phone.title(phone.tabs().getChildAt(i)));
        }
        assertEquals(View.VISIBLE, phone.tabs().getVisibility());
        assertEquals(View.GONE, phone.main.findViewById(R.id.progressBar).getVisibility());
        // The players page loads only once the login page has finished.
        phone.loginPageFinished();
        assertEquals(Phone.SERVER + "players/", shadowOf(phone.visible()).getLastLoadedUrl());
    }

    @Test
    public void startWithoutGoogleAccountLogsInWithEmptyUid() throws Exception {
        Phone phone = new Phone(null);
        // With no account, the uid parameter is left empty.
        assertEquals(Phone.SERVER + "login?uid=", phone.awaitPost());
        phone.loginPageFinished();
        assertEquals(Phone.SERVER + "players/", shadowOf(phone.visible()).getLastLoadedUrl());
    }

    @Test
    public void tabLogsInAgainAndLoadsItsPage() throws Exception {
        Phone phone = new Phone("ala@gmail.com");
        phone.loginPageFinished();
        ShadowLog.clear();
        phone.tabs().getChildAt(2).performClick();
        for (int i = 0; i < 5; i++) {
            assertEquals(i == 2, phone.tabs().getChildAt(i).isSelected());
        }
        // Every tab change logs in again, and the tab's page loads after that login page has
        // finished.
        assertNotNull(Phone.log(Main.TAG, "próba o sessid: " + Phone.SERVER + "login"));
        phone.loginPageFinished();
        assertEquals(Phone.SERVER + "castle/", shadowOf(phone.visible()).getLastLoadedUrl());
        phone.tabs().getChildAt(3).performClick();
        phone.loginPageFinished();
        assertEquals(Phone.SERVER + "challenge/", shadowOf(phone.visible()).getLastLoadedUrl());
    }

    @Test
    public void pageLinksGoToTheStoreTheWebViewTheBrowserOrAreLeftAlone() throws Exception {
        Phone phone = new Phone("ala@gmail.com");
        // The session cookie is set so the test can check that its value never reaches the log.
        CookieManager.getInstance().setCookie(Phone.SERVER, "sid=s3cr3t");
        // A market link is handled by the app (true) and opened as a viewing activity, not in a
        // web view.
        assertTrue(phone.follow("market://details?id=mds.hod"));
        Intent store = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=mds.hod", store.getDataString());
        assertTrue(phone.follow(Phone.SERVER + "dungeons/1"));
        assertEquals(Phone.SERVER + "dungeons/1", shadowOf(phone.visible()).getLastLoadedUrl());
        assertFalse(Phone.logged("s3cr3t"));
        // A link to another host opens in the browser while the visible web view keeps its page;
        // it still counts as handled.
        assertTrue(phone.follow("http://other.example/news"));
        assertEquals(Phone.SERVER + "dungeons/1", shadowOf(phone.visible()).getLastLoadedUrl());
        assertEquals("http://other.example/news", shadowOf(phone.app).getNextStartedActivity().getDataString());
        // A mailto link is left alone: follow returns false.
        assertFalse(phone.follow("mailto:ala@gmail.com"));
    }

    @Test
    public void tapjoyLinkShowsOffersForTheUser() throws Exception {
        Phone phone = new Phone("ala@gmail.com");
        assertTrue(phone.follow(Phone.SERVER + "LaunchTapJoy/77"));
        // The number after LaunchTapJoy/ is the user the offers are shown for.
        assertTrue(Phone.log("TapjoyConnect", "offers ").endsWith(" for user 77"));
    }

    @Test
    public void pageScriptUnblocksTheUi() throws Exception {
        Phone phone = new Phone("ala@gmail.com");
        View progressBar = phone.main.findViewById(R.id.progressBar);
        // The UI is blocked first so the call's effect can be seen: progress bar hidden and tabs
        // shown.
        progressBar.setVisibility(View.VISIBLE);
        phone.tabs().setVisibility(View.GONE);
        // Both web views expose the same Main object to page scripts under the name DragonLords.
        Main pageObject = (Main) shadowOf(phone.visible()).getJavascriptInterface("DragonLords");
        assertSame(pageObject, shadowOf(phone.hidden()).getJavascriptInterface("DragonLords"));
        pageObject.unblockUi();
        assertEquals(View.GONE, progressBar.getVisibility());
        assertEquals(View.VISIBLE, phone.tabs().getVisibility());
    }

    @Test
    public void closingUnbindsTheBillingService() throws Exception {
        Phone phone = new Phone("ala@gmail.com");
        phone.loginPageFinished();
        phone.follow(Phone.BUY_LINK + "T1_30coins");
        phone.settle();
        // A buy binds the billing service; destroying the activity must leave no connection bound.
        assertFalse(shadowOf(phone.app).getBoundServiceConnections().isEmpty());
        phone.controller.destroy();
        assertTrue(shadowOf(phone.app).getBoundServiceConnections().isEmpty());
    }
}
