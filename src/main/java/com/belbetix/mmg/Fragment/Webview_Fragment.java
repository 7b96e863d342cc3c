/*
 * Shows a web page inside the host MainActivity. onCreateView reads the "menu", "url" and "title"
 * arguments, puts the title on the activity's toolbar, and loads the URL into a WebView with
 * JavaScript turned on. It also shows the activity's web_back button and gives it a click handler
 * that pops this fragment off the back stack and restores the menu title. The nested myWebClient
 * keeps tapped links inside the same WebView and shows progressBar while they load. progressBar is
 * shared between the fragment and that client.
 */
package com.belbetix.mmg.Fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belbetix.mmg.MainActivity;
import com.belbetix.mmg.R;
import com.belbetix.mmg.Utility.Utility;

public class Webview_Fragment extends Fragment {
    /**
     * Filled from the fragment arguments; menu_title is not shown here but is put back on the
     * toolbar when web_back is clicked.
     */
    String url, menu_title, title;
    WebView webview;
    ImageView img_back;
    ProgressBar progressBar;
    private Utility utility;
    LinearLayout main_fragmentlayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout supplies the progress bar, the container and the WebView that are
        // looked up below.
        View view = inflater.inflate(R.layout.fragment_product3, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        main_fragmentlayout = (LinearLayout) view.findViewById(R.id.main_fragmentlayout);
        main_fragmentlayout.setBackgroundColor(getResources().getColor(R.color.white));
        utility = new Utility();
        // Without arguments the three strings stay null and the title step below is skipped.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            menu_title = bundle.getString("menu");
            url = bundle.getString("url");
            title = bundle.getString("title");
        }
        // to set title in toolbar
        if (title != null && !title.equalsIgnoreCase(""))
            ((MainActivity) getActivity()).toolbar.setTitle(title);
        Log.i("url", url);
        // The client is set before loadUrl so that links tapped on the page already go through
        // myWebClient.
        webview = (WebView) view.findViewById(R.id.webview);
        webview.setWebViewClient(new myWebClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(url);
        ((MainActivity) getActivity()).web_back.setVisibility(View.VISIBLE);
        // This reads the WebView's history once, when the view is built; the click handler below
        // then makes the button unclickable again.
        if (webview.canGoBack())
            ((MainActivity) getActivity()).web_back.setClickable(true);
        else
            ((MainActivity) getActivity()).web_back.setClickable(false);

        ((MainActivity) getActivity()).web_back.setOnClickListener(new View.OnClickListener() {
            // Hides the back button and restores menu_title before leaving. With at least one
            // back-stack entry it pops immediately and then steps the WebView back if it has
            // history; with an empty stack it only shows a toast.
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).web_back.setClickable(false);
                ((MainActivity) getActivity()).web_back.setVisibility(View.GONE);
                ((MainActivity) getActivity()).toolbar.setTitle(menu_title);

                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStackImmediate();
                    // Runs after the synchronous pop, on the same WebView field.
                    if (webview.canGoBack())
                        webview.goBack();
                } else
                    Toast.makeText(getActivity(), "No previous result found", Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    /**
     * Loads every link the page navigates to inside the same WebView and brackets that load with
     * the progress bar.
     */
    public class myWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Only delegates; the progress bar is made visible in shouldOverrideUrlLoading, not
            // here.
            super.onPageStarted(view, url, favicon);
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Shown before the new load starts and hidden again in onPageFinished.
            progressBar.setVisibility(View.VISIBLE);
            view.loadUrl(url);
            // Returning true marks the URL as handled by the app, so the view.loadUrl call above
            // is what keeps navigation in this WebView.
            return true;

        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the bar that shouldOverrideUrlLoading showed, once the page is done.
            progressBar.setVisibility(View.GONE);
        }

    }

}
