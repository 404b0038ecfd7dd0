/*
 * Hosts one WebView that loads either a URL or an HTML string taken from the arguments, and keeps
 * it in a field so that later onCreateView calls return the same view. Link clicks are sorted by
 * scheme or file extension: some are handed to other apps through intents, some are rewritten and
 * loaded in the view, and the rest are loaded normally. Progress is shown when a page starts and
 * hidden when a new picture is drawn or a load error occurs. Page titles are copied to the
 * activity title.
 */
package com.drarivio.base.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarivio.base.R;
import com.drarivio.util.IntentSupport;
import com.drarivio.util.Utils;

public class WebFragment extends Fragment implements WebView.PictureListener
{	
    private static final String TAG = WebFragment.class.getSimpleName();
    
    /**
     * Argument keys: DATA holds the HTML string, URL the address to load, BASE_URL the base used
     * to resolve the HTML's relative links, and EXTRA_TRANSPARENT_BG whether the background is
     * see-through.
     */
    public static final String DATA = "webfragment.data";
    public static final String URL = "webfragment.url";
    public static final String BASE_URL = "webfragment.baseurl";
    public static final String EXTRA_TRANSPARENT_BG = "webfragment.transparent";
	
	private WebView mWebView;
	private WebViewClient mWebClient;
	private WebChromeClient mChromeClient;
	private String mURL;
	private String mData;
	private boolean mTransparentBG = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		if (getArguments() != null) 
		{
			mURL = getArguments().getString(URL);
			mData = getArguments().getString(DATA);
			// The background stays transparent unless the arguments turn it off.
			mTransparentBG = getArguments().getBoolean(EXTRA_TRANSPARENT_BG, true);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// A view can have only one parent, so a reused WebView must first be removed from the
		// container it was in before it can be returned again.
		if (mWebView != null)
		{
			// reuse the retained web view, detaching it from its previous parent
			ViewParent oldParent = mWebView.getParent();
			if (oldParent != container) 
				((ViewGroup) oldParent).removeView(mWebView);
		}
		else
		{
			mWebView = new WebView(getActivity());
			mWebView.setId(R.id.webView);
			mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	        mWebView.setScrollBarStyle( WebView.SCROLLBARS_INSIDE_OVERLAY );
	        
	        mWebView.getSettings().setSavePassword(false);
	        mWebView.getSettings().setBuiltInZoomControls(true);
	        mWebView.getSettings().setUseWideViewPort(true);
	        mWebView.getSettings().setLoadWithOverviewMode(true);
	        mWebView.getSettings().setDomStorageEnabled(true);
	        
	        mWebClient = new WebViewClient()
	        {
	        	@Override
	        	public void onPageStarted(WebView view, String url, Bitmap favicon)
	        	{
	        		super.onPageStarted(view, url, favicon);
	        		showProgress(true);
	        	}
	        	
	        	@Override
	        	public boolean shouldOverrideUrlLoading (WebView view, String url)
				{
					// Returning true tells the WebView that the link has been handled; returning
					// false lets the WebView load the URL itself.
					boolean retval = false;
					
					// we handle mailto: links explicitly
					if (url.startsWith("mailto:")) {
						MailTo mt = MailTo.parse(url);
						Intent i = IntentSupport.newEmailIntent(getActivity(), mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
						
						// For links containing "support", the subject is replaced by the app name
						// and the body by device information.
						if (url.contains("support")) {
							i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
							i.putExtra(Intent.EXTRA_TEXT, Utils.getAndroidDeviceInfo(getActivity()));
						}
						
						startActivity(i);
						view.reload();
						retval = true;
					}
					
					else if (url.contains("youtube.com")) {
						String vid = Uri.parse(url).getQueryParameter("v");
						// With no "v" parameter, the page loads in the view. For "...watch?v=abc"
						// the intent URI is "vnd.youtube:abc"; if no app can handle it, false lets
						// the WebView load the page instead.
						if (vid == null) {
							view.loadUrl(url);
							retval = true;
						} else {
							Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("vnd.youtube:"+vid));
							if (IntentSupport.isIntentAvailable(getActivity(), i)) {
								startActivity(i);
								retval = true;
							} else {
								retval = false;
							}
						}
					}
					
					else if (url.endsWith(".pdf") || url.endsWith(".doc") || url.endsWith(".docx") || url.endsWith(".ppt") || url.endsWith(".pptx") || url.endsWith(".zip") || url.endsWith(".rar") || url.endsWith(".xls") || url.endsWith(".xlsx")) {
						if (mWebView.getUrl().contains("docs.google.com")) {
							// already inside the document viewer, hand the link to another app
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							startActivity(i);
							retval = true;
						}
						
						else {
							String googleApi = "https://docs.google.com/gview?embedded=true&url=%s";
							String newURL = String.format(googleApi, url);
							mWebView.loadUrl(newURL);
							retval = true;
						}
					} 
					
					// m4v video.. send to a video player
					else if (url.endsWith(".m4v")) 
					{
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setDataAndType(Uri.parse(url), "video/*");
						// If no video app can handle the link, retval stays false and the WebView
						// tries to load it.
						if (IntentSupport.isIntentAvailable(getActivity(), i)) {
							getActivity().startActivity(i);
							retval = true;
						} 
					}
					
					else if(url.startsWith("wtai:")) 
					{
						// Only the scheme is rewritten: "wtai:X" becomes "tel:X".
						String tel = url.replace("wtai:", "tel:");
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(tel));
						if (IntentSupport.isIntentAvailable(getActivity(), i)) {
							startActivity(i);
							retval = true;
						}
					}
					
					else if(url.startsWith("http"))
					{
						// This also matches "https" links, which the WebView loads itself.
						retval = false;
					}
					
					// for other random schemes (geo:, tel:, sms:, etc)
					else
					{
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						if (IntentSupport.isIntentAvailable(getActivity(), i)) {
							startActivity(i);
							retval = true;
						} 
					}
					
					return retval;
				}
	        	
	        	@Override
	        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
	        	{
	        		showProgress(false);
	        		super.onReceivedError(view, errorCode, description, failingUrl);
	        		// Logs the fragment's starting URL, not the failing URL.
	        		Log.d(TAG, String.format("Error loading %s", mURL));
	        	}
			};
			mChromeClient = new WebChromeClient()
	        {
	        	@Override
	        	public void onReceivedTitle(WebView view, String title) 
	    		{
	    			super.onReceivedTitle(view, title);
	    			// The activity may already be detached when the title arrives.
	    			if (getActivity() != null) getActivity().setTitle(title);
	    		}
			};
	        
	        mWebView.getSettings().setJavaScriptEnabled(true);
	        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
	        mWebView.getSettings().setSupportZoom(true);
	        mWebView.setWebViewClient(mWebClient);
	        mWebView.setWebChromeClient(mChromeClient);
	        
	        // A fully transparent colour lets the container's background show through the page.
	        if (mTransparentBG)
	        	mWebView.setBackgroundColor(0x00000000);
	        
	        // onNewPicture hides the progress indicator once content has been drawn.
	        mWebView.setPictureListener(this);
	        // A URL takes precedence over data if both are given, and loading happens only when
	        // the view is created, so a reused view keeps the page it has.
	        if (mURL != null) 
			{
				mWebView.loadUrl(mURL);
			} 
	        else if (mData != null)
			{
	        	// Relative links in the HTML resolve against BASE_URL; the history URL is null.
	        	mWebView.loadDataWithBaseURL(getArguments().getString(BASE_URL), mData, "text/html", "utf-8", null);
			}
	        
	        Log.d(TAG, "on create webview");
		}
		
		return mWebView;
		
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
	}
	
	@Override
	public void onNewPicture(WebView view, Picture picture)
	{
		showProgress(false);
	}
	
	public WebView getWebView() 
	{
		return mWebView;
	}
}
