package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PAGE = "http://m.reader.example/m/book/7";

    @Test
    public void loadsTheUrlExtraWithTheSpinnerShown() {
        Intent intent = new Intent().putExtra("url", PAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spin_kit).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.net_error).getVisibility());
        assertEquals(PAGE, shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl());
    }
}
