/*
 * Checks the launch path end to end. SplashActivity must start MainActivity and finish itself, and
 * the intent it sent, replayed into a MainActivity build, must make the X5 WebView load
 * Contants.url. The load is read from the shadow of the system WebView behind the X5 view.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void startsMainActivityOnTheHomePage() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Building from the captured intent passes on the same url extra that SplashActivity set.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(Contants.url, shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl());
    }
}
