/*
 * Wraps the platform WebView so JavaScript can be handed to it before any page exists. Until a
 * page has been loaded, inject queues each script; after that, inject runs the script at once.
 * loadDataWithBaseUrl builds the page in three steps. It removes mraid.js script tags from the ad
 * markup and adds the OM SDK script when one is configured. It then puts a style and a script
 * block holding every queued command in front of the markup and calls the framework load.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.util.AttributeSet;

import com.iab.omid.library.mobilityware.ScriptInjector;

import java.util.LinkedList;
import java.util.Queue;

public class WebView extends android.webkit.WebView {

    /**
     * Set only by loadDataWithBaseUrl; until then inject queues scripts instead of running them.
     */
    private boolean loaded = false;
    private Queue<String> cmds = new LinkedList<>();

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Before the first load the script is queued for the page's inline script block; after it, the
     * script runs in the current page through a javascript: URL.
     */
    public void inject(final String js) {
        if (loaded) {
            loadUrl("javascript:" + js);
        } else {
            cmds.add(js);
        }
    }

    /**
     * Differs from the framework's loadDataWithBaseURL in the case of "Url", so it adds a method
     * rather than overriding one. Each queued command ends in a newline, so inject("a()") then
     * inject("b()") yields "a()\nb()\n". That script block comes before the ad markup, so it runs
     * first.
     */
    public void loadDataWithBaseUrl(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        StringBuilder b = new StringBuilder();

        for (String s : cmds) {
            b.append(s);
            b.append("\n");
        }

        // Strip the ad's own mraid.js includes; the queued bridge script is inlined below instead
        try {
            String find = "<script src=\"mraid.js\"></script>";

            if (data.indexOf(find) != -1) {
                data = data.replace(find, "");
            }

            find = "&lt;script src=&quot;mraid.js&quot;&gt;&lt;/script&gt;";

            if (data.indexOf(find) != -1) {
                data = data.replace(find, "");
            }

            find = "<script src='mraid.js'></script>";

            if (data.indexOf(find) != -1) {
                data = data.replace(find, "");
            }

            find = "<script type=\"text/javascript\" src=\"mraid.js\"></script>";

            if (data.indexOf(find) != -1) {
                data = data.replace(find, "");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Any failure in the OM step is logged, and the markup is loaded without that script.
        try {
            if (MWX2OMManager.omidJS != null && !MWX2OMManager.omidJS.isEmpty()) {
                data = ScriptInjector.injectScriptContentIntoHtml(MWX2OMManager.omidJS, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Inject the queued commands and zero the body margin ahead of the ad markup
        super.loadDataWithBaseURL(baseUrl, "<style>body{margin: 0px;}</style>" + "<script>" + b.toString() + "</script>" + data,
                mimeType, encoding, historyUrl);

        // Set only after the framework call, so later inject calls target this page through
        // loadUrl.
        loaded = true;
    }
}
