/*
 * Shows the terms of service page in a web view as a registration step whose Next handler always
 * returns true. A progress indicator is shown when loading starts and hidden whenever the web view
 * reports a new picture. The window title reads "Loading..." until the page supplies its own
 * title.
 */
package com.drarivio.registration;

import android.graphics.Color;
import android.graphics.Picture;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;

public class TOSFragment extends AbsRegistrationFragment implements WebView.PictureListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMetricText("TOS");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tos_view, null);
        WebView web = (WebView) v.findViewById(R.id.webView);
        web.setPictureListener(this);
        showProgress(true);
        getActivity().setTitle("Loading...");
        web.loadUrl(ApplicationSettingsActivity.getTosUrl(getActivity()));
        web.setBackgroundColor(Color.TRANSPARENT);
        web.setWebChromeClient(new WebChromeClient() {
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A title can arrive after the fragment is detached, when there is no activity to
                // update.
                if (getActivity() != null)
                    getActivity().setTitle(title);
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The button belongs to the registration controls' layout, so it can only be looked up once
        // the activity exists; another host (the generic FragmentActivity) has none.
        Button b = (Button) getActivity().findViewById(R.id.positiveButton);
        if (b != null)
            b.setText("I Agree");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean handleNextButton() {
        // Returns true without any check.
        return true;
    }

    @Override
    public void onNewPicture(WebView view, Picture picture) {
        // Runs on every new picture, not only the first, so progress is hidden again after each
        // redraw.
        showProgress(false);

    }

}
