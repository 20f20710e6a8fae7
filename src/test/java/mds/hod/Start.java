package mds.hod;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, as README says: a phone with one Google account and the
 * market's billing stand-in, where the game server finishes the login page. It prints what the
 * screen shows. The test runs leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone("ala@gmail.com");
        // Tabs and progress bar are read after the login page finishes, so they show the state
        // that follows it.
        phone.loginPageFinished();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < phone.tabs().getChildCount(); i++) {
            // Three tabs print as A | B | C: the separator goes before every title but the first.
            titles.append(i == 0 ? "" : " | ").append(Phone.title(phone.tabs().getChildAt(i)));
        }
        boolean progress = phone.main.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE;
        System.out.println("tabs: " + titles);
        System.out.println("progress bar: " + (progress ? "shown" : "hidden"));
        System.out.println("page: " + shadowOf(phone.visible()).getLastLoadedUrl());
    }
}
