package com.aldavio.anker;

import android.app.ActivityManager;
import android.arch.persistence.room.Room;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.aldavio.anker.database.AppDatabase;
import com.aldavio.anker.database.LinkDao;
import com.aldavio.anker.database.MigrationHandling;
import com.aldavio.anker.helper.Link;

import java.net.URISyntaxException;

public class WebActivity extends AppCompatActivity {

    /**
     * Kept so the background task can read the extras after onCreate returns.
     */
    Intent launchIntent;
    /**
     * Null until GetLinkAsync has finished in the background.
     */
    Link link;

    private Context cntx = this;
    private WebView webView;
    private SwipeRefreshLayout refresh;
    /**
     * Armed by a back press at the start of the history and reset whenever a back press can still
     * navigate.
     */
    boolean backToQuit = false;
    /**
     * Diagnostic toasts in the clients appear only when this is true.
     */
    boolean showLogsAsToasts = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        launchIntent = getIntent();
        new GetLinkAsync().execute();
    }

    private void initWebView(){
        // Sets the title, icon and color used for this task in the recent-apps screen.
        setTaskDescription(new ActivityManager.TaskDescription(link.getTitle(), link.getBitmap(this), link.getColor()));

        webView = findViewById(R.id.mainWebView);
        webView.setWebViewClient(new myWebViewClient());
        webView.setWebChromeClient(new myWebChromeClient());

        // Exposes jsWebInerface to page scripts as the global object "Android"; only its
        // @JavascriptInterface methods are callable.
        webView.addJavascriptInterface(new jsWebInerface(this), "Android");

        WebSettings webSettings = webView.getSettings();

        // Desktop links use the user agent from a string resource; otherwise on API 23 and up a
        // custom mobile agent containing the base OS is set, and below 23 the WebView default is
        // kept.
        if (link.isDesktop())
        {
            String fakeUserAgent = getResources().getString(R.string.fakeAgent);
            webSettings.setUserAgentString(fakeUserAgent);
        }
        else if (Build.VERSION.SDK_INT >= 23){
            String fakeUserAgent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.BASE_OS + "; Anker 1.4.1.3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/71.0.3578.99 Mobile Safari/537.36\n";
            webSettings.setUserAgentString(fakeUserAgent);
        }

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptEnabled(true);
        // With wide viewport and overview mode, pages are laid out at their declared width and
        // first shown zoomed out to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSavePassword(true);

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Downloads are handed to another app as ACTION_VIEW on the URL; if no app can take it,
        // the exception is caught and the download does nothing.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {

                }
            }
        });

        // Loading is asynchronous and page callbacks arrive on the main thread after this method
        // returns, so refresh is already assigned when onPageStarted uses it.
        webView.loadUrl(link.getUrl());

        webView.setLongClickable(true);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The hit-test extra holds the pressed link or image URL; only values matching
                // WEB_URL are opened externally. Returning false lets the WebView's default
                // long-press handling run as well.
                WebView.HitTestResult result = ((WebView) v).getHitTestResult();
                if (result.getExtra() != null && Patterns.WEB_URL.matcher(result.getExtra()).matches()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getExtra()));
                    startActivity(intent);
                }
                return false;
            }
        });

        refresh = findViewById(R.id.swipeRefreshLayout);
        refresh.setColorSchemeColors(link.getColor());
        // With refresh deactivated, the swipe gesture is disabled and no listener is attached.
        refresh.setEnabled(link.isRefreshActivated());
        if(link.isRefreshActivated()) {
            refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The reload starts 2000 ms later while the spinner is hidden at once;
                    // onPageStarted shows it again when the reload begins.
                    refresh.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.reload();
                        }
                    }, 2000);
                    refresh.setRefreshing(false);
                }
            });
        }

        getWindow().setStatusBarColor(link.getColor());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The WebView exists only after the async load, and the activity can resume or pause
        // before that.
        if(webView != null){
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(webView != null){
            webView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private ValueCallback<Uri> uploadMessage;
    /**
     * Callback of the pending file chooser; it is answered once and then cleared.
     */
    private ValueCallback<Uri[]> uploadMessageArray;
    private String cameraPhotoPath;
    /**
     * Request code that ties the chooser result in onActivityResult to onShowFileChooser.
     */
    private static final int FCR = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Stays null on cancel or another request code; a null answer tells the page that no file
        // was chosen.
        Uri[] results = null;
        if (resultCode == RESULT_OK && requestCode == FCR) {
            if (uploadMessageArray == null) return;

            if (intent == null) {
                // Without result data, a stored camera photo path is used as the single result if
                // one is set.
                if (cameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(cameraPhotoPath)};
                }
            } else {
                String dataString = intent.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }
        if (uploadMessageArray != null) uploadMessageArray.onReceiveValue(results);
        // Cleared so a later chooser starts with no pending callback.
        uploadMessageArray = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Three cases, for example: a page with history goes back; at the first page the first
        // press shows the quit toast and arms backToQuit, and the next press clears history and
        // cache (disk files too) and finishes. Other keys, or no WebView yet, go to the default
        // handler.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) && webView != null)
        {
            if (webView.canGoBack())
            {
                webView.goBack();
                backToQuit = false;
            }
            else if (!backToQuit)
            {
                Toast.makeText(this, getResources().getText(R.string.quit), Toast.LENGTH_LONG).show();
                backToQuit = true;
            }
            else
            {
                webView.clearHistory();
                webView.clearCache(true);
                Toast.makeText(this, getResources().getText(R.string.cacheCleared), Toast.LENGTH_SHORT).show();
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public class myWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(showLogsAsToasts){
                Toast toast = Toast.makeText(cntx,"Url: " + url, Toast.LENGTH_SHORT);
                toast.show();
            }

            // Open intent links in a matching app, otherwise load the fallback url
            if (url.startsWith("intent://"))
            {
                try
                {
                    Context context = view.getContext();
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null)
                    {
                        // Clearing component and selector and adding BROWSABLE means only
                        // activities that accept browsable intents can match, not a component
                        // named by the page.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        view.stopLoading();
                        PackageManager packageManager = context.getPackageManager();
                        ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        // If an app resolves the intent it is started; otherwise the page's
                        // browser_fallback_url extra is loaded in place.
                        if (info != null)
                            context.startActivity(intent);
                        else
                        {
                            String fallbackUrl = intent.getStringExtra ("browser_fallback_url");
                            view.loadUrl(fallbackUrl);
                        }
                        return true;
                    }
                }
                catch (URISyntaxException e)
                {

                }
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if(showLogsAsToasts){
                Toast toast = Toast.makeText(cntx,"WebView error code"+ ":\n" + errorCode, Toast.LENGTH_LONG);
                toast.show();
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The spinner runs from page start to page finish, including reloads triggered by pull
            // to refresh.
            refresh.setRefreshing(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            refresh.setRefreshing(false);
        }

    }

    public class myWebChromeClient extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
        {
            // An earlier pending callback is answered with null before being replaced, so each
            // page request gets exactly one answer.
            if (uploadMessageArray != null) {
                uploadMessageArray.onReceiveValue(null);
            }
            uploadMessageArray = filePathCallback;

            Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentIntent.addCategory(Intent.CATEGORY_OPENABLE);

            String[] mimes = fileChooserParams.getAcceptTypes();
            String all_mimes = "";
            if (mimes[0].length() > 1)
            {
                for (String mime : mimes)
                {
                    all_mimes += mime + ",";
                }
            }
            else
            {
                all_mimes = "application/*,image/*,audio/*,video/*,text/*";
            }

            String[] all_mime_array = all_mimes.split(",");
            contentIntent.putExtra(Intent.EXTRA_MIME_TYPES, all_mime_array);
            contentIntent.setType(all_mime_array.length == 1 ? all_mime_array[0] : "*/*");

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            // The picked file comes back in onActivityResult under request code FCR.
            startActivityForResult(chooserIntent, FCR);

            // Returning true tells the WebView that this activity now owns the callback.
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {

            if(showLogsAsToasts){
                String consMessage = "ChromeView console message:\n" + message.message()
                        + " -- From line "
                        + message.lineNumber() + " of "
                        + message.sourceId();
                Toast toast = Toast.makeText(cntx, consMessage, Toast.LENGTH_LONG);
                toast.show();
            }

            return super.onConsoleMessage(message);
        }

    }

    /**
     * Both methods simply show the string passed from page script as a short toast.
     */
    public class jsWebInerface {
        Context mContext;

        jsWebInerface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void playSound(String toast)
        {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void pauseSound(String toast)
        {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * doInBackground runs off the main thread, so the database query is allowed there;
     * onPostExecute runs on the main thread and builds the WebView.
     */
    private class GetLinkAsync extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] params) {
            String uuid = launchIntent.getStringExtra("EXTRA_UUID");
            link = getLink(uuid);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            initWebView();
        }

        private Link getLink(String uuid){

            // A non-empty UUID loads the stored link by id; otherwise the link is built from
            // extras, defaulting to dark gray, no desktop mode and refresh enabled.
            if(uuid != null && !uuid.equals("")){
                AppDatabase db = Room.databaseBuilder(cntx, AppDatabase.class, "link-database").addMigrations(MigrationHandling.MIGRATION_1_2).build();
                LinkDao lnkDao = db.linkDao();
                Link l = lnkDao.getById(uuid);
                db.close();
                return l;
            }
            else {
                String title = launchIntent.getStringExtra("EXTRA_TITLE_TEXT");
                String iconpackName = launchIntent.getStringExtra("EXTRA_ICONPACKNAME");
                String iconName = launchIntent.getStringExtra("EXTRA_ICONNAME");
                String url = launchIntent.getStringExtra("EXTRA_URL_TEXT");
                int color = launchIntent.getIntExtra("EXTRA_COLOR", Color.DKGRAY);
                boolean bDesktop = launchIntent.getBooleanExtra("FORCE_DESKTOP", false);
                boolean bRefresh = launchIntent.getBooleanExtra("REFRESH_ACTIVATED", true);
                return new Link(title, iconpackName, iconName, url, bDesktop, color, bRefresh);
            }
        }
    }
}
