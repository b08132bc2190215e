/*
 * A WebView that wraps HTML body fragments in a full page with app colors, fonts and list padding,
 * and routes link taps through app handlers instead of navigating. loadUTF8Body builds the page
 * through getFullHtml. That method adds the styled head, lets WebAudioPlayer rewrite the body, and
 * turns the first iframe into a plain link. The view also stores audio player data and passes
 * scroll changes to an optional callback.
 */
package com.weltenex.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.LinkHandler;
import com.weltenex.modules.videnom.ArticleActivity;
import com.weltenex.tools.pdf.PDFTools;
import com.weltenex.ui.web.WebAudioPlayer;
import com.selrolor.ui.UITools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MFWebView extends WebView {

    private static final int DEFAULT_FONT_SIZE_SP = 16;
    /**
     * Padding for list (ol i html)
     */
    private static final int LIST_DEFAULT_LEFT_PADDING_LARGE_PX = 60;
    private static final int LIST_DEFAULT_LEFT_PADDING_XLARGE_PX = 80;

    /**
     * Only stored here; this class reads it back only through its getter.
     */
    private WebAudioPlayer.WebViewAudioPlayerData mAudioPlayerData;
    private OnScrollChangedCallback mOnScrollChangedCallback;

    /**
     * Returns true in every case, so the WebView itself never follows a link. WebAudioPlayer gets
     * the first chance to claim the URL, then ArticleActivity; only when both decline does the
     * scheme and PDF handling below run.
     */
    private WebViewClient client = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!WebAudioPlayer.urlLoad((MFWebView) view, url)) {
                if(!ArticleActivity.urlLoad((MFWebView)view,url)){
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    // A non-http URL that has a scheme, such as mailto:, goes to an ACTION_VIEW
                    // activity. If no app can handle it, the error is only logged and the tap is
                    // still consumed.
                    if (Uri.parse(url).getScheme() != null) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            view.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e("", "", e);
                        }
                        return true;
                    }
                    url = "http://" + url;
                }
                // The check is a plain suffix test, so a URL with a query string after .pdf goes
                // to LinkHandler instead.
                if (url.endsWith(".pdf")) {
                    PDFTools.showPDFUrl(view.getContext(), url);
                } else {
                    LinkHandler.handleLink(getContext(),url);
                }
            }}
            return true;
        }
    };
    private WebChromeClient chromeClient = new WebChromeClient();

    /**
     * true attaches the shared WebChromeClient, and false re-attaches the link-routing
     * WebViewClient. init already attaches both, so a call here only sets one of them again.
     */
    public void setChromeClient(boolean useChrome) {
        if(useChrome) {
            setWebChromeClient(chromeClient);
        }else{
            setWebViewClient(client);
        }
    }
    public MFWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MFWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MFWebView(Context context) {
        super(context);
        init();
    }

    private void init() {
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Kept inside try so that a failure in these two settings is logged and the remaining
        // settings still apply.
        try {
            getSettings().setLoadWithOverviewMode(true);
            getSettings().setUseWideViewPort(true);
        } catch (Throwable t) {
            Log.e("", "", t);
        }
        // The default font size scales with the screen factor: a factor of 1.5 gives 1.5 × 16 =
        // 24, and a fractional result is truncated.
        getSettings().setDefaultFontSize((int) (UITools.getScreenSizeFactor(getContext()) * DEFAULT_FONT_SIZE_SP));
        getSettings().setLoadsImagesAutomatically(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(false);
        setWebViewClient(client);
        setWebChromeClient(chromeClient);
    }

    private String getFullHtml(String body) {
        // Every img tag is forced to full width before wrapping. The builder reserves 1024 extra
        // chars for the head markup.
        body = body.replaceAll("<img ", "<img width=\"100%\" ");
        StringBuilder sb = new StringBuilder(body.length() + 1024);
        sb.append("<html ><head><meta name=\"viewport\" content=\"width=device-width,minimum-scale=1.0,maximum-scale=1.0,initial-scale=1.0, user-scalable=yes\" />");
        appendHeadContent(sb);
        sb.append("</head><body style='background-color: transparent'>");

        sb.append(WebAudioPlayer.parseHtmlBody(getContext(), body));
        sb.append("</body></html>");
        // Only the first iframe, from its opening tag to the first closing tag, becomes a link.
        // With no iframe, indexOf returns -1 and substring throws; the exception is caught and
        // logged, and the page is returned without that change.
        try{
            String youtubeBody=sb.substring(sb.indexOf("<iframe"),sb.indexOf("</iframe>")+"</iframe>".length());
            youtubeBody=getYouTubeLinkFormattedFromString(youtubeBody);
            sb.replace(sb.indexOf("<iframe"),sb.indexOf("</iframe>")+"</iframe>".length(),youtubeBody);
        }catch(Exception e){
            Log.i("","No youtube video",e);  }

        WelteNexApplication.LogDebug("Full HTML: %s", sb.toString());
        return sb.toString();
    }
    /*
    Replaces an embedded iframe by a link to its source url.
     */
    private String getYouTubeLinkFormattedFromString(String youtubeBody) throws Exception{
        // Takes the value of the first src attribute. If none matches, s stays null and is
        // concatenated into the href as the text null.
        final Pattern regExp = Pattern.compile("src=\"(.*?)\"");
        Matcher m = regExp.matcher(youtubeBody);
        String s =null;
         if (m.find()) {
            s=m.group(1);
        }

        youtubeBody = "<a href='"+ s +"' >Se video p\u00e5 YouTube</a>";
        return youtubeBody;
    }

    /**
     * Drops alpha and writes a CSS rgb() value: 0xFF3366CC gives rgb(51,102,204).
     */
    private void appendRgbColor(StringBuilder sb, int color) {
        final int r = (color & 0xFF0000) >> 16;
        final int g = (color & 0xFF00) >> 8;
        final int b = color & 0xFF;
        sb.append("rgb(").append(r).append(',').append(g).append(',').append(b).append(")");
    }

    private void appendHeadContent(StringBuilder sb) {
        sb.append("<style type='text/css'> ");
        final String fontRegularTtf = ApplicationConfiguration.getString("app.font_regular_ttf", null);
        final String fontBoldTtf = ApplicationConfiguration.getString("app.font_bold_ttf", null);

        sb.append("h1{font-size:150%}");
        sb.append("h2{font-size:125%}");
        sb.append("body{margin:0px;}");

        sb.append("html,body,form,fieldset,table,tr,td,img{");
        sb.append("color:");
        appendRgbColor(sb, getResources().getColor(R.color.default_text_color));
        sb.append(";");
        sb.append("}");

        sb.append("a{color:");
        appendRgbColor(sb, getResources().getColor(R.color.theme_color_text));
        sb.append(";}");

        // The mask keeps only the size bits of screenLayout. Small and normal screens match no
        // case and add no list rule, so they keep the browser default.
        switch (getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                sb.append("ol,ul{padding-left:");
                sb.append(LIST_DEFAULT_LEFT_PADDING_LARGE_PX);
                sb.append("px;}");
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                sb.append("ol,ul{padding-left:");
                sb.append(LIST_DEFAULT_LEFT_PADDING_XLARGE_PX);
                sb.append("px;}");
                break;
        }

        if(fontRegularTtf != null) {
            // The font is loaded from the app assets by its configured file name. The regular face
            // applies to body, and the bold face, below, only to b tags.
            sb.append("@font-face{font-family:'mffontregular';src:url('file:///android_asset/");
            sb.append(fontRegularTtf);
            sb.append("');}");
            sb.append("body{font-family:'mffontregular',serif;}");
        }
        if(fontBoldTtf != null) {
            sb.append("@font-face{font-family:'mffontbold';src:url('file:///android_asset/");
            sb.append(fontBoldTtf);
            sb.append("');}");
            sb.append("b{font-family:'mffontbold',serif;}");
        }
        sb.append("</style>");
    }

    public void loadUTF8Body(String body) {
        loadUTF8Data(getFullHtml(body));
    }

    private void loadUTF8Data(String html) {
        // With a null base URL the page loads as about:blank, so relative URLs have no site to
        // resolve against.
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    public void setAudioPlayerData(WebAudioPlayer.WebViewAudioPlayerData audioPlayerData) {
        mAudioPlayerData = audioPlayerData;
    }

    public WebAudioPlayer.WebViewAudioPlayerData getAudioPlayerData() {
        return mAudioPlayerData;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The callback runs after the superclass has handled the change, and receives only the new
        // horizontal and vertical offsets.
        if(mOnScrollChangedCallback != null) {
            mOnScrollChangedCallback.onScroll(l,t);
        }
    }

    public OnScrollChangedCallback getOnScrollChangedCallback() {
        return mOnScrollChangedCallback;
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
        mOnScrollChangedCallback = onScrollChangedCallback;
    }

    /**
     * Receives the new scroll offsets in pixels: l is horizontal and t is vertical.
     */
    public interface OnScrollChangedCallback {
        void onScroll(int l, int t);
    }
}
