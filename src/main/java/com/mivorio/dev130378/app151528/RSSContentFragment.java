/*
 * Shows one item's title, date text and content in a WebView. newInstance stores these values in
 * the arguments bundle, and onCreateView reads them back without a null check, so the arguments
 * must be set first, as newInstance does. When the open-in-app flag is set and the link is
 * non-empty, the WebView loads the link; otherwise it renders the content string as HTML, with the
 * link as its base URL.
 */
package com.mivorio.dev130378.app151528;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * One item's page: its title, its age and its content, or, when links open in the app, the page
 * at its link.
 */
public class RSSContentFragment extends Fragment {
    /**
     * Values go into the arguments Bundle rather than fields so the framework can restore them
     * when it recreates the fragment.
     */
    public static RSSContentFragment newInstance(String title, String link, String content, String date, boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("date", date);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        Bundle args = getArguments();
        String link = args.getString("link");
        ((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.date)).setText(args.getString("date"));
        WebView webView = (WebView) view.findViewById(R.id.content);
        // Setting a plain WebViewClient keeps link clicks inside this WebView instead of handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());
        if (args.getBoolean("openLinkInApp") && link != null && !link.equals("")) {
            webView.loadUrl(link);
        } else {
            webView.loadDataWithBaseURL(link, args.getString("content"), "text/html", "utf-8", null);
        }
        return view;
    }
}
