/*
 * Robolectric tests drive MainActivity through its X5 WebView without a network. Each test builds
 * the activity from an intent carrying a "url" extra and reaches the system WebView behind the X5
 * view. It then calls that view's WebViewClient or WebChromeClient callbacks directly, as a page
 * load would. The RecordingWebView shadow logs every loadUrl call, so the order of injected
 * scripts can be checked, not just the last URL. After each callback the tests read the visibility
 * of the spinner (spin_kit) and the error screen (net_error). start() reassigns all fields, so
 * calling it twice in one test gives a fresh activity.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

    /**
     * Default url extra. The page-finish test expects one script fewer for this URL than for the
     * "/m/account" URL.
     */
    private static final String PAGE = "http://m.reader.example/m/book/7";

    /** Keeps every URL loaded into the system WebView under the X5 one. */
    @Implements(android.webkit.WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Holds every URL and injected script passed to loadUrl, in call order. Tests clear it
         * before the step they check.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            // Calling super keeps ShadowWebView's own record, so getLastLoadedUrl still works
            // alongside this list.
            super.loadUrl(url);
        }
    }

    private MainActivity activity;
    private android.webkit.WebView view;
    private RecordingWebView shadow;
    private WebViewClient client;

    private void start(Intent intent) {
        // setup() runs create, start, resume and visible, so the initial load and layout have
        // already happened when this returns.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The cast holds because under this shadow config the X5 view is backed by a system
        // WebView.
        view = (android.webkit.WebView) ((WebView) activity.findViewById(R.id.webview)).getView();
        shadow = Shadow.extract(view);
        // This is the client the activity installed, so tests can call its callbacks directly.
        client = shadow.getWebViewClient();
    }

    private void start() {
        start(new Intent().putExtra("url", PAGE));
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void loadsTheUrlExtraWithTheSpinnerShown() {
        start();
        assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
        assertEquals(View.GONE, visibility(R.id.net_error));
        assertEquals(PAGE, shadow.getLastLoadedUrl());
    }

    @Test
    public void pageLoadShowsTheSpinnerThenInjectsTheHidingScripts() {
        start();
        // Both overlays are put in the opposite state first, so the assertions show that
        // onPageStarted reset them.
        activity.findViewById(R.id.spin_kit).setVisibility(View.GONE);
        activity.findViewById(R.id.net_error).setVisibility(View.VISIBLE);
        client.onPageStarted(view, PAGE, null);
        assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
        assertEquals(View.GONE, visibility(R.id.net_error));

        // Cleared so that only the scripts from onPageFinished are compared.
        shadow.urls.clear();
        client.onPageFinished(view, "http://m.reader.example/m/account");
        // The account URL gets five scripts in this exact order, with hideNodeByJss between Js1
        // and Js2. List equality also checks the order.
        assertEquals(Arrays.asList(activity.hideNodeByJs(), activity.hideNodeByJs1(), activity.hideNodeByJss(),
                activity.hideNodeByJs2(), activity.hideNodeByJs3()), shadow.urls);
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.GONE, visibility(R.id.net_error));

        shadow.urls.clear();
        // For PAGE the expected list leaves out hideNodeByJss.
        client.onPageFinished(view, PAGE);
        assertEquals(Arrays.asList(activity.hideNodeByJs(), activity.hideNodeByJs1(),
                activity.hideNodeByJs2(), activity.hideNodeByJs3()), shadow.urls);
    }

    @Test
    public void webLinksLoadInPlaceAndOtherSchemesGoToAnotherApp() {
        start();
        // An http(s) link is consumed and loaded into the same view, and no intent is sent.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://m.reader.example/m/book/8"));
        assertEquals("https://m.reader.example/m/book/8", shadow.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Other schemes become an ACTION_VIEW intent with CATEGORY_BROWSABLE, and the view stays
        // on PAGE.
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://dl/business"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse("weixin://dl/business"), sent.getData());
        assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        // Running the looper 499 ms and then 1 ms more shows that clearHistory is posted with a
        // 500 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(shadow.wasClearHistoryCalled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadow.wasClearHistoryCalled());
    }

    @Test
    public void loadErrorShowsTheErrorScreenWhichReloadsOnTap() {
        start();
        String failing = "http://m.reader.example/m/book/9";
        // After a load error, the error screen replaces the spinner.
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", failing);
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        assertEquals(View.GONE, visibility(R.id.spin_kit));

        // A page finish after an error must leave the error screen showing.
        client.onPageFinished(view, failing);
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        // A tap reloads the URL that failed, not the starting PAGE.
        activity.findViewById(R.id.net_error).performClick();
        assertEquals(failing, shadow.getLastLoadedUrl());
    }

    @Test
    public void errorPageTitleShowsTheErrorScreen() {
        start();
        // An ordinary title leaves the error screen hidden. Only the second, error-page title
        // shows it.
        shadow.getWebChromeClient().onReceivedTitle(view, "书城");
        assertEquals(View.GONE, visibility(R.id.net_error));
        shadow.getWebChromeClient().onReceivedTitle(view, "网页无法打开");
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        assertEquals(View.GONE, visibility(R.id.spin_kit));
    }

    private WebResourceRequest request(String url) {
        // The proxy returns false for every boolean method and a parsed Uri for getUrl. All other
        // methods return null, so a client that reads headers or the method gets null.
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getReturnType() == boolean.class ? (Object) false
                                : "getUrl".equals(method.getName()) ? Uri.parse(url) : null);
    }

    @Test
    public void theTwoLogosAreBlockedAndOtherRequestsGoThrough() {
        start();
        // A non-null response blocks the request. A null response lets the WebView fetch the
        // resource itself, as for the cover image.
        assertNotNull(client.shouldInterceptRequest(view,
                request("http://img.reader.example/ea86a534-2b26-4990-bcf1-c145f1ff8190.png")));
        assertNotNull(client.shouldInterceptRequest(view, request("http://m.reader.example/static/logo.png")));
        assertNull(client.shouldInterceptRequest(view, request("http://m.reader.example/static/cover.png")));
    }

    private boolean back() {
        // The return value tells whether the activity consumed the back key.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyGoesBackInTheHistoryOrFinishes() {
        start();
        // The URL from the page start decides how back behaves, as the "type=2" case below shows.
        client.onPageStarted(view, PAGE, null);
        shadow.setCanGoBack(true);
        assertTrue(back());
        // With history, back consumes the key and calls goBack once without finishing.
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadow.setCanGoBack(false);
        // Without history, the key is not consumed and the activity finishes.
        assertFalse(back());
        assertTrue(activity.isFinishing());

        // The new activity has a fresh shadow, so the goBack count starts again at zero.
        start();
        client.onPageStarted(view, "http://m.reader.example/m/4?type=2", null);
        shadow.setCanGoBack(true);
        assertTrue(back());
        // On a "type=2" URL, back finishes at once and skips goBack even though history exists.
        assertEquals(0, shadow.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gotoqqDropsTheWebViewMargins() {
        start();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.findViewById(R.id.webview).getLayoutParams();
        // Without the gotoqq extra, the WebView keeps positive top and bottom margins.
        assertTrue(params.topMargin > 0 && params.bottomMargin > 0);

        start(new Intent().putExtra("url", PAGE).putExtra("gotoqq", true));
        params = (RelativeLayout.LayoutParams) activity.findViewById(R.id.webview).getLayoutParams();
        assertEquals(0, params.topMargin);
        assertEquals(0, params.bottomMargin);
    }

    @Test
    public void theQqBrowserLabelIsHiddenOnTheNextLayout() {
        start();
        TextView label = new TextView(activity);
        label.setText("QQ浏览器");
        ((ViewGroup) activity.findViewById(R.id.net_error).getParent()).addView(label);
        // Idling runs the pending layout pass, which is when the activity hides the label.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, label.getVisibility());
    }
}
