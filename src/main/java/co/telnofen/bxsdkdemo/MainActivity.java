/*
 * Hosts a Tencent X5 WebView that opens the page URL passed in the launching intent and tidies
 * each loaded page. onCreate binds the web view, a loading spinner and an error panel, then MyWeb
 * configures the view, installs the clients and starts the first load. The WebViewClient callbacks
 * keep the shared fields current: onPageStarted records the page URL and clears the error flag,
 * onReceivedError sets it, and onPageFinished reads it to pick between hiding both overlays or
 * showing the error panel with a retry click. onKeyDown reads the recorded URL to decide whether
 * Back navigates the web history or closes the activity.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

public class MainActivity extends Activity {

    private WebSettings webSettings;
    private WebView webView;
    private WebChromeClient webChromeClient;
    private RelativeLayout net_error;
    /**
     * Read once from the intent in onCreate; when true, onResume strips the web view's top and
     * bottom margins.
     */
    private boolean gotoqq = false;
    private SpinKitView spin_kit;
    /**
     * Set true by onReceivedError and false by onPageStarted, so it reports whether the current
     * page load hit an error by the time onPageFinished runs.
     */
    private boolean net_err = false;
    /**
     * Last page URL seen by onPageStarted; onKeyDown compares it against the top-level pages, and
     * it stays empty until the first page starts loading.
     */
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This local variable only feeds MyWeb; the field of the same name is filled later by
        // onPageStarted.
        String url = getIntent().getStringExtra("url");
        gotoqq = getIntent().getBooleanExtra("gotoqq", false);
        webView = findViewById(R.id.webview);
        net_error = findViewById(R.id.net_error);
        spin_kit = findViewById(R.id.spin_kit);
        // Must run after the findViewById calls, because the clients installed in MyWeb use the
        // spinner and error panel.
        MyWeb(url);
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (gotoqq) {
            // The cast assumes the web view sits in a RelativeLayout; any exception, such as a
            // failed cast, is only printed and the margins stay as they are.
            try {
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; at density 2.75, 10 dp gives
        // 27.5 + 0.5 = 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /***   加载网页  */
    private void MyWeb(final String url_top) {
        webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(final WebView view, String title) {
                // A page whose title equals this fixed string is treated as a failed load, so the
                // spinner is hidden and the error panel is shown.
                if ("网页无法打开".equals(title)) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                }
                super.onReceivedTitle(view, title);
            }
        };

        webView.setWebChromeClient(webChromeClient);
        webSettings = webView.getSettings();
        // Several settings here are set more than once; the last call wins, so overview mode ends
        // up enabled by the call further down.
        webSettings.setLoadWithOverviewMode(false);// 缩放至屏幕大小
        webSettings.setSaveFormData(true);// 保存表单数据
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true);// 原WebView的缩放
        webSettings.setBuiltInZoomControls(true);// 原WebView的缩放
        webSettings.setDisplayZoomControls(false);
        webView.requestFocus();
        webView.setFocusable(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true);//启用地理定位
        webSettings.setDomStorageEnabled(true);//开启本地DOM存储
        webSettings.setJavaScriptEnabled(true);// 是否打开网页脚本支持
        webSettings.setAppCacheEnabled(true);// 设置是否使用缓存
        webSettings.setUseWideViewPort(true);//Sets whether the WebView should enable support for the &quot;viewport&quot; HTML meta tag or should use a wide viewport.
        webSettings.setSupportZoom(true);// 原WebView的缩放
        webSettings.setBuiltInZoomControls(true);// 原WebView的缩放
        webSettings.setDomStorageEnabled(true);// 开启本地DOM存储
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportMultipleWindows(true); //Sets whether the WebView whether supports multiple windows. If set to true, WebChromeClient#onCreateWindow(WebView, boolean, boolean, Message) must be implemented by the host application.
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true); //设置可以访问文件
        webSettings.setUseWideViewPort(true);//Sets whether the WebView should enable support for the &quot;viewport&quot; HTML meta tag or should use a wide viewport. When the value of the setting is false, the layout width is always set to the width of the WebView control in device-independent (CSS) pixels. When the value is true and the page contains the viewport meta tag, the value of the width specified in the tag is used.
        webSettings.setLoadWithOverviewMode(true);//Sets whether the WebView loads pages in overview mode, that is, zooms out the content to fit on screen by width.
        webSettings.setAllowFileAccess(true);// 设置可以访问文件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true); //// 设置是否自动加载图片
        webSettings.setDefaultTextEncodingName("utf-8");//设置编码格式
        webView.getSettings().setUseWideViewPort(true);
        webView.setDrawingCacheEnabled(true);

        //隐藏窗口中显示"QQ浏览器"文字的视图
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ArrayList<View> outView = new ArrayList<>();
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    outView.get(0).setVisibility(View.GONE);
                }
            }
        });

        //加载网页
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("ssssssss", "shouldOverrideUrlLoading");
                // Any URL starting with "http" also covers "https"; every other scheme is handed
                // to the system, and http(s) URLs are loaded in place. Returning true in both
                // cases means the web view never does its own default navigation.
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    try {
                        Log.e("ssssssss", "clearHistory");
                        Intent in = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        in.addCategory(Intent.CATEGORY_BROWSABLE);
                        // With no explicit component, Android resolves the intent through the
                        // intent filters of installed apps; if none matches, startActivity throws
                        // and the catch only prints it.
                        in.setComponent(null);
                        MainActivity.this.startActivity(in);
                        // Reloads the starting page behind the external app so the web view is not
                        // left on the unhandled URL.
                        view.loadUrl(url_top);
                        // The delay lets the reload of the starting page begin before the history
                        // is cleared, so Back cannot return to the earlier pages.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.clearHistory();
                            }
                        }, 500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Writes the activity's field, not the callback parameter, so onKeyDown sees the
                // page currently loading.
                MainActivity.this.url = url;
                Log.e("ssssssss", url);
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("ssssssss", "onReceivedError");
                super.onReceivedError(view, errorCode, description, failingUrl);
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                net_err = true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                String url = webResourceRequest.getUrl().toString();
                // Requests for two fixed image paths, and for any URL containing "/logo.png", get
                // an empty response, so those images never load; all other requests take the
                // default path.
                if (url.contains("/ea86a534-2b26-4990-bcf1-c145f1ff8190.png") || url.contains("/2016/01/23/original/ea86a534-2b26-4990-bcf1-c145f1ff8190.png")) {
                    return new WebResourceResponse();
                } else if (url.contains("/logo.png")) {
                    return new WebResourceResponse();
                } else {
                    return super.shouldInterceptRequest(webView, webResourceRequest);
                }
            }

            @Override
            public void onPageFinished(final WebView webView, final String pageUrl) {
                Log.e("ssssssss", "onPageFinished");
                super.onPageFinished(webView, pageUrl);
                // Each script runs in the page as its own javascript: URL after every page load;
                // if its selector finds nothing, the script fails inside the page and the Java
                // side is unaffected.
                webView.loadUrl(hideNodeByJs());
                webView.loadUrl(hideNodeByJs1());
                // The extra hiding script runs only when the finished page is exactly the account
                // URL.
                if (pageUrl.equals("http://m.reader.example/m/account")) {
                    webView.loadUrl(hideNodeByJss());
                }
                if (pageUrl.equals("http://m.reader.example/m/register")) {
                }
                webView.loadUrl(hideNodeByJs2());
                webView.loadUrl(hideNodeByJs3());
                // net_err stays true only if onReceivedError fired after this load's
                // onPageStarted; the retry click then reloads the same URL, which resets the flag
                // through onPageStarted.
                if (net_err) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.loadUrl(pageUrl);
                            Log.e("ssssssss", "重新记载网页:" + pageUrl);
                        }
                    });
                } else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }
            }
        });

        webView.loadUrl(url_top);
    }

    //替换Html中内容
    public String getReplaceAllInnerHTML(String title, String newTitle) {
        // The title is used as a regular expression with the global and multiline flags, so its
        // special characters act as regex syntax; rewriting innerHTML rebuilds the whole body.
        return "javascript:(function() { var nodeTemp = document.body;nodeTemp.innerHTML = nodeTemp.innerHTML.replace(new RegExp(\"" + title + "\",\"gm\"),\"" + newTitle + "\");})()";
    }

    //隐藏 .from-view.platform-box 节点
    public String hideNodeByJs() {
        return "javascript:(function() { var lis = document.querySelector('.from-view.platform-box');lis.style.visibility=\"hidden\";})()";
    }

    //隐藏 .main-content 中的第三个链接
    public String hideNodeByJss() {
        // Index 2 selects the third link inside .main-content; with fewer links the script fails
        // and nothing is hidden.
        return "javascript:(function() { var lis = document.querySelector('.main-content').getElementsByTagName('a')[2];lis.style.visibility=\"hidden\";})()";
    }

    //隐藏 .main-content 中的第三个链接
    public String hideNodeByJsss() {
        return "javascript:(function() { var lis = document.querySelector('.main-content').getElementsByTagName('a')[2];lis.style.visibility=\"hidden\";})()";
    }

    //隐藏顶部横幅
    public String hideNodeByJs1() {
        // display none removes the banner from the layout, unlike visibility hidden used by the
        // other scripts, which keeps the element's space.
        return "javascript:(function() { var temp = document.querySelector('.top-banner.new-post-goto-index.post-goto-index');temp.style.display=\"none\";})()";
    }

    //隐藏 .app-icon 节点
    public String hideNodeByJs2() {
        return "javascript:(function() { var temp1 = document.querySelector('.app-icon');temp1.style.visibility=\"hidden\";})()";
    }

    //隐藏 .personal-manage-card 中的链接
    public String hideNodeByJs3() {
        // Walks to the third div inside the card and then the third link inside that div; if
        // either is missing, the script fails before hiding anything.
        return "javascript:(function() { var temp = document.querySelector('.personal-manage-card').getElementsByTagName('div')[2].getElementsByTagName('a')[2];temp.style.display=\"none\";})()";
    }

    //建立监听事件监听返回按钮
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On these top-level pages, Back closes the activity instead of walking the web
            // history; before any page has started the recorded URL is empty, so it falls through
            // to the history check.
            if (url.equals("http://m.reader.example/m/3?type=2") ||
                    url.equals("http://m.reader.example/m/3?type=2&nav=1") ||
                    url.equals("http://m.reader.example/m/3?type=2&nav=2") ||
                    url.equals("http://m.reader.example/m/3?type=2&nav=3") ||
                    url.equals("http://m.reader.example/m/4?type=2") ||
                    url.equals("http://m.reader.example/m/") ||
                    url.equals("http://m.reader.example/m/1?type=2") ||
                    url.equals("http://m.reader.example/m/5?type=2"))        //不支持返回时的页面
            {
                finish();
                return true;
            } else {
                if (webView.canGoBack()) {
                    webView.goBack();// 返回前一页面
                    return true;
                }
                finish();
                // Reached when there is no web history left: the activity is finished and false
                // lets the key event continue to default handling.
                return false;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
