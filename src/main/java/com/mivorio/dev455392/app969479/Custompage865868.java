/*
 * Shows one page inside an embedded WebView with a toolbar, a refresh menu item and an ad area,
 * and routes links the page cannot show to other apps. onCreate configures the WebView and picks
 * the first content from an asset-page extra, from saved state or from a string resource.
 * PageViewClient keeps currentUrl and pageLoading up to date and decides for each link whether to
 * hand it off or load it; the refresh item and the load-error retry read that state. ChromeClient
 * answers geolocation prompts, parking the callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult delivers the outcome. onResume and onPause resume or pause the
 * WebView and cookie sync and toggle resumed, which gates the error dialog.
 */
package com.mivorio.dev455392.app969479;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage865868 extends MivorioActivity {

		/**
		 * Holds the label resource id obtained from AppLabels in onCreate.
		 */
		int appLabelId = -1;

		@Override
		protected boolean isDetailActivity() {
		    return false;
		}

	    @Override
	    protected String getActivityTitleForAnalytics() {
	        return getString(R.string.Custompage865868_activity_title);
	    }

	    @Override
	    protected String getActivityTypeForAnalytics() {
	        return "Custom Page";
	    }

	    @Override
	    protected boolean getHandleCustomWindowColor() {
	        return false;
	    }

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a shared string array resource, so changing the parents
		// means editing that resource and not this class.
		String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
		return parentClasses;
	}

    @Override
    protected boolean isToolbarEnabled() {
	    return true;
    }

	@Override
	protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker with the fixed key "material".
        return navigationHelper.isReachable(this, "material");
	}

    /**
     * These flags are set here and never reassigned in this class. externalLinksEnabled selects
     * which branch of handleUrl runs. geolocationEnabled gates both the WebView setting and the
     * prompt handler. zoomEnabled drives four zoom-related settings in onCreate.
     */
    private boolean externalLinksEnabled = true;
    /**
     * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so that a menu
     * built mid-load still shows the spinner.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

	/**
	 * Last non-blank URL that started loading, used by refresh, by the retry dialog and to tell
	 * whether a load error concerns the main page. It stays null until the first page starts.
	 */
	private String currentUrl;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	WebView webView;

	/**
	 * True only between onResume and onPause; handleLoadError reads it before showing its dialog.
	 */
	private boolean resumed = false;

    /**
     * Calls a public no-argument WebView method by name through reflection, so the call is
     * resolved at runtime. A null webView makes this a no-op, and lookup or invocation exceptions
     * are caught silently, so callers get no signal whether the call happened.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public methods, inherited ones included.
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException nsm) {
                // Doesn't exist.
            } catch (IllegalAccessException iae) {
            } catch (InvocationTargetException ite) {
            }
        }
    }

	@Override
    protected void setContentView() {
        // The layout has to provide webView1 and contentAdLayout, because onCreate looks both up
        // and uses the WebView without a null check.
        setContentView(R.layout.webview_main);
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means unset, so a appLabelId that is already set is kept.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getAppNameId(this);
        }
        
        setToolbarTitle(R.string.Custompage865868_activity_title);

        // getInstance is called on the CookieSyncManager in onResume, onPause and onPageFinished,
        // so this creation has to run before any of them.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView) findViewById(R.id.webView1);
        // The chrome client's geolocation prompt handling checks the same geolocationEnabled flag
        // that turns on the WebView setting below.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, e.g. package com.example gives
        // /data/data/com.example/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are set only on Lollipop and later, where
        // these APIs exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

            // One flag controls built-in zoom, zoom support, overview mode and wide viewport
            // together, while the on-screen zoom buttons stay hidden either way.
            webView.getSettings().setBuiltInZoomControls(zoomEnabled);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setSupportZoom(zoomEnabled);
            webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
            webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hand downloads to an external app.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The download is offered as a VIEW intent carrying only the URL and the server's
                // MIME type; user agent, content disposition and length are not passed on.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No app handles the download; fall back to opening the URL.
                    IntentUtils.openUrl(webView.getContext(), url);
                }            
            }
        });

		// The first content is chosen in this order: a non-empty NAVIGATION_PAGE extra, then saved
		// WebView state, then the URL in the activity's string resource. A missing extra and an
		// empty one are treated alike.
		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.mivorio.dev455392.app969479.NAVIGATION_PAGE");
		}
		if (page == null || page.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Custompage865868_webview_content));
			}
		} else {
			String url = "file:///android_asset/Custompage865868" + page;
			webView.loadUrl(url);
		}

        // Load the built-in ad view.
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is requested here and again in onDelayedAdLoad, both times into the same
        // container.
        AdHelper.loadAd(this, adView, AdConstants.AdPosition.DEFAULT);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The WebView is resumed by reflection before cookie syncing restarts, and resumed is set
        // last so that load errors from now on can show a dialog.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Repeats the onCreate ad request into the same container when the base activity signals a
        // delayed load.
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adView, AdConstants.AdPosition.DEFAULT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: it pauses the WebView, stops cookie sync and clears resumed, so load
        // errors while the activity is paused show no dialog.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Swaps the refresh item's icon for the progress layout; onPageFinished undoes this by
     * clearing the action view. Before the menu exists it does nothing.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }        
    }

    /**
     * Null until onCreateOptionsMenu runs, which is why both page callbacks and updateRefreshItem
     * check it.
     */
    MenuItem refreshItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be built after a page has already started loading, so the spinner is
        // reapplied here from pageLoading.
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
         switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // After a load error the WebView shows about:blank, but currentUrl still holds
                    // the failed page, so refresh retries that page. reload() is used only when no
                    // page has started yet.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; the activity's default handling runs only when
        // there is nothing to go back to. This relies on onCreate having assigned webView.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
	/**
	 * Its lastUrl field records the most recent URL that was handled, handed off or left to the
	 * WebView, and the about:blank branch of handleUrl re-dispatches or reloads it.
	 */
	private final class PageViewClient extends WebViewClient {
        // Tracks page loading and routes links to the WebView or to other apps.
		
		String lastUrl = "";

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // handleLoadError loads about:blank as a placeholder, so that URL is kept out of
            // currentUrl; otherwise refresh and retry would target the blank page and not the page
            // that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            updateRefreshItem();
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }        

            // Cookies are flushed to storage after each page finishes.
            CookieSyncManager.getInstance().sync();
            // Clearing all history once the blank placeholder finishes means the back key, which
            // follows canGoBack, no longer steps through pages from before the error.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
       }

		/**
		 * Starts an activity for the action and URI and reports success. Any exception, not only a
		 * missing handler, yields false, with a toast unless errorResourceId is 0. lastUrl is set
		 * before the attempt, so it changes even when the launch fails.
		 */
		private boolean launchIntent(String action, Uri uri, int errorResourceId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorResourceId != 0) {
                    Toast.makeText(getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Works like launchIntent, except that the Intent comes from IntentUtils.createIntent with
         * the given default action, and every failure shows the generic no-app message.
         */
        private boolean launchUriIntent(Uri uri, String defaultAction) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, defaultAction);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL was dealt with here, by a hand-off or an error message, and
         * false when the WebView should load it itself. Special schemes are tested in a fixed
         * order before the general branch, so a tel: link, for example, always goes to the dialer
         * and never reaches the external-link logic. Each special-scheme branch returns true
         * whether or not its launch succeeded.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Handle intent URIs.
            if (UriUtils.isIntentUri(uri)) {
                // Intent URIs count as handled even when starting them fails; the failure is shown
                // as a toast with the display form of the URI.
                if (!IntentUtils.startIntentUri(Custompage865868.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // tel: links are turned into a dial URI and sent with ACTION_DIAL, which opens the
                // dialer without placing the call.
                Uri intentUri = LinkUtils.prepare(UriUtils.toDialUri(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
                return true;
            }

            // sms and smsto are handled here only when externalLinksEnabled is false; when it is
            // true they fall through to the general external-link branch below.
            if (!externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri intentUri = LinkUtils.prepare(uri, 5432);
                launchUriIntent(intentUri, scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                Uri intentUri = LinkUtils.prepare(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                Uri intentUri = LinkUtils.prepare(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                Uri intentUri = LinkUtils.prepare(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                Uri intentUri = LinkUtils.prepare(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
                return true;
            }

            // With external links enabled, URLs that UriUtils.shouldLoadInWebView accepts stay in
            // the WebView; every other URL is converted with LinkUtils.toExternalUri and opened in
            // another app.
            if (externalLinksEnabled) {
                // Open the link in another app unless the WebView should load it.
                Uri intentUri = null;
                String intentUrl = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    intentUri = LinkUtils.toExternalUri(uri);
                    intentUrl = intentUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                } catch (Exception e) {
                }
                
                // Opening the link failed; report it.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    // A URL meant for the WebView still counts as handled here, so once an
                    // exception has escaped the try above, that URL is reported and not loaded.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }            
            
                // If the conversion to an external URI succeeded before the failure, the message
                // shows that converted URI and lastUrl records it; otherwise the original URL is
                // used for both.
                if (intentUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = intentUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();            
                    lastUrl = url;
                    return true;
                }
            } else {
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                if ("about:blank".equalsIgnoreCase(url)) {
                    // about:blank is loaded after a load error; retry the last URL.
                    Uri retryUri = Uri.parse(lastUrl);
                    // A saved URL with one of the listed schemes is re-dispatched through
                    // handleUrl, so a mailto link that led to the error opens the mail app again;
                    // any other saved URL is loaded straight into the WebView. The about scheme is
                    // not in the list, so the recursive call cannot come back into this branch.
                    boolean handled = retryUri != null &&
                            ("mivorio".equals(retryUri.getScheme()) ||
                            "tel".equals(retryUri.getScheme()) ||
                            "mailto".equals(retryUri.getScheme()) ||
                            "geo".equals(retryUri.getScheme()) ||
                            "market".equals(retryUri.getScheme()) ||
                            "vnd.youtube".equals(retryUri.getScheme()) ||
                            "sms".equals(retryUri.getScheme()) ||
                            "smsto".equals(retryUri.getScheme())
                            );
                    if (handled) {
                        handleUrl(view, retryUri);
                        return true;
                    } else {
                        view.loadUrl(lastUrl);
                        return true;
                    }
                }
                // Any other URL is recorded and left for the WebView to load.
                lastUrl = url;
                return false;
            }
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL counts as handled, so the WebView loads nothing, and lastUrl
            // takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
            	return handleUrl(view, Uri.parse(url));            
            }
		}

        /**
         * The WebView calls this request-based overload from API 24 on; it skips the empty-URL
         * check and passes the request's URI straight to handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads funnel into handleLoadError with only the failing URL.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            final int errorCode = error.getErrorCode();
            final String url = request.getUrl().toString();
            handleLoadError(view, url);
        }

	    /**
	     * Only errors whose URL equals currentUrl, that is the main page, get a response; failures
	     * of resources with other URLs change nothing. The page is swapped for about:blank even
	     * when no dialog is shown, and the dialog appears only while the activity is resumed and
	     * not finishing. Retry reloads currentUrl, which still holds the failed page because
	     * onPageStarted skips about:blank.
	     */
	    private void handleLoadError(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");

                if (!resumed || isFinishing()) {
                    return;
                }

                android.app.AlertDialog.Builder dlgAlert = new android.app.AlertDialog.Builder(Custompage865868.this);
                dlgAlert.setTitle("No Internet connection");
                dlgAlert.setMessage("Please check your connection and try again.");
                dlgAlert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                dlgAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dlgAlert.create().show();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
            // Defers to the default, so the WebView fetches every resource normally.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }
   	}

	/**
	 * Sets the storage quota policy and answers geolocation prompts, either at once or later
	 * through the saved geoCallback.
	 */
	private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each quota request is granted twice the estimated size, e.g. an estimate of 5 MB
            // yields a 10 MB quota; the current and total quotas play no part.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                boolean hasFinePermission = ContextCompat.checkSelfPermission(Custompage865868.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean hasCoarsePermission = ContextCompat.checkSelfPermission(Custompage865868.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // Both fine and coarse permission must already be granted for an immediate yes;
                // the final false asks the WebView not to retain the decision.
                if (hasFinePermission && hasCoarsePermission) {
                    callback.invoke(origin, true, false);
                } else {
                    // Callback and origin are stored on the activity because the answer arrives
                    // later, from a dialog button or from onRequestPermissionsResult. A second
                    // prompt before the first is answered overwrites them, so only the latest
                    // origin gets an answer.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // If the system wants a rationale for either permission, a dialog comes first:
                    // OK requests both permissions, while Cancel or dismissing the dialog denies
                    // the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage865868.this, android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage865868.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE: //ok
                                        ActivityCompat.requestPermissions(Custompage865868.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: //cancel
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        new android.app.AlertDialog.Builder(Custompage865868.this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        }).create().show();
                    } else {
                        // Otherwise both permissions are requested directly with request code 1,
                        // the code that onRequestPermissionsResult checks.
                        ActivityCompat.requestPermissions(Custompage865868.this, locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation off every origin is refused at once, and nothing is stored.
                callback.invoke(origin, false, false);
            }
		}

	}

    /**
     * Requested together in every request, matching the two checks in the prompt handler.
     */
    private static String[] locationPermissions = new String[] {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Pending geolocation answer: set by the prompt handler and cleared once
     * onRequestPermissionsResult delivers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with any other request code, or results that arrive with no pending prompt, go
        // to the base class unchanged.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Access is granted only if the result array is non-empty and every entry is granted; e.g.
        // {GRANTED, DENIED} gives false, and an empty array also counts as denial.
        boolean hasRequiredPermissions = false;
        if (grantResults.length > 0) {
            hasRequiredPermissions = true;
            for (int v : grantResults) {
                if (v != PackageManager.PERMISSION_GRANTED) {
                    hasRequiredPermissions = false;
                    break;
                }
            }
        }
        geoCallback.invoke(geoOrigin, hasRequiredPermissions, false);
        // Clearing both fields sends later results with code 1 to the base class until a new
        // prompt is stored.
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView's history is saved into the same Bundle as the activity state; onCreate
		// restores it only when no NAVIGATION_PAGE extra is present.
		webView.saveState(outState);
	}

}
