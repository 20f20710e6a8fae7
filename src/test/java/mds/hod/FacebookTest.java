/*
 * Checks sharing to Facebook from a game link whose parts are separated by :::. It also checks the
 * token and expiry kept in the activity's preferences, and that a stored, unexpired token avoids a
 * new sign-in.
 */
package mds.hod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * With both text and icon present the link is a share; the %20 in the text arrives as a space
     * in the description.
     */
    private static final String SHARE = Phone.SERVER + "x/FacebookText:::Mam%20zamek:::FacebookIcon:::zamek.png";
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone("ala@gmail.com");
    }

    private SharedPreferences preferences() {
        return phone.main.getPreferences(0);
    }

    private String token() {
        return preferences().getString("facebook_token", null);
    }

    /** Shares, checks that the post id came back to the game server, and gives the token then stored. */
    private String share() {
        assertTrue(phone.follow(SHARE));
        // The post id is read back from the log and must be returned to the game server's page in
        // the visible web view.
        String postId = Phone.log(Main.TAG, "post_id: ").substring("post_id: ".length());
        assertEquals(Phone.SERVER + "fb_return.php?post_id=" + postId, shadowOf(phone.visible()).getLastLoadedUrl());
        assertTrue(preferences().getLong("facebook_expires", 0) > System.currentTimeMillis());
        return token();
    }

    @Test
    public void shareSignsInOncePostsTheFeedAndReturnsThePostId() {
        String token = share();
        assertNotNull(token);
        String feed = Phone.log("Facebook", "feed: ");
        String[] params = { "link=" + phone.main.getString(R.string.facebook_link),
                "title=" + phone.main.getString(R.string.facebook_title),
                "caption=" + phone.main.getString(R.string.facebook_caption),
                "picture=" + phone.main.getString(R.string.facebook_base_image_url) + "zamek.png",
                "description=Mam zamek" };
        for (String param : params) {
            assertTrue(feed, feed.contains(param));
        }
        // Sharing again with the stored token gives the same token, so no second sign-in took
        // place.
        assertEquals(token, share());
    }

    @Test
    public void expiredTokenSignsInAgain() {
        // An expiry of 1 ms after the epoch is long past, so the old token must be replaced.
        preferences().edit().putString("facebook_token", "old").putLong("facebook_expires", 1L).commit();
        assertNotEquals("old", share());
    }

    @Test
    public void textWithoutIconLoadsAsAPage() {
        String link = Phone.SERVER + "x/FacebookText:::Mam%20zamek";
        assertTrue(phone.follow(link));
        // Without an icon the link is an ordinary page, and no sign-in happens.
        assertEquals(link, shadowOf(phone.visible()).getLastLoadedUrl());
        assertNull(token());
    }

    @Test
    public void logoutForgetsTheTokenSoTheNextShareSignsIn() {
        String token = share();
        new FacebookPoster(phone.main, phone.main).logout();
        assertNull(token());
        // Logout clears the stored token, so the next share signs in and gets a different one.
        assertNotEquals(token, share());
    }
}
