/*
 * Shows a place on an embedded map inside a WebView, using the query part of the "location" extra,
 * with a back arrow that closes the screen. The page is an iframe snippet loaded as inline HTML.
 * myWebClient keeps later navigation inside the same WebView and hides the progress bar when a
 * page finishes.
 */
package com.belbetix.mmg;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belbetix.mmg.Utility.Utility;

public class LocationActivity extends Activity {
    private ImageView backBtn;
    ProgressBar progressBar;
    Utility utility;
    WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_layout);

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        backBtn = (ImageView) findViewById(R.id.arrow_img);
        utility = new Utility();

        getSharedPreferences("Login", MODE_PRIVATE);
        String location = getIntent().getStringExtra("location");

        // the extra has the form "<label>:<query>"
        String geo = location.split(":")[1];

        // geo is the text between the first and second colon, e.g. "Site:Main St" gives "Main St"
        // and "a:b:c" gives "b"; an extra with no colon throws before this line.
        String location1 = "<iframe width=1000 height=1800 frameborder=0 style=border:0 src=\"https://www.google.com/maps/embed/v1/place?key=YOUR_API_KEY&q=";
        String location2 = "\" ,allowfullscreen></iframe>";
        String locationMap = location1+geo+location2;

        webView = (WebView) findViewById(R.id.webview);

        webView.setWebViewClient(new myWebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadData(locationMap, "text/html", null);
        WebSettings webSettings = webView.getSettings();
        // Zooming out and using a wide viewport with overview mode let the fixed 1000 by 1800
        // iframe fit the screen width.
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }


    public class myWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
        }

        /**
         * Loads every followed link in this WebView instead of an outside browser, showing the
         * progress bar until onPageFinished hides it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            progressBar.setVisibility(View.VISIBLE);
            view.loadUrl(url);
            return true;
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }
    }
}
