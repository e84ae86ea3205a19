/*
 * Part of the device stand-in: the web engine behind the app's WebViews, which Robolectric only records. A URL the app
 * loads into a WebView on screen is fetched from the network; a server redirect goes to the WebViewClient's
 * shouldOverrideUrlLoading first, as the phone's WebView does; a page that arrives is "shown" (onPageStarted,
 * onPageFinished) and its text kept, and the user may fill in and submit its form.
 */
package stubs.device;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WebEngine {
    /** The page each WebView shows: its URL and HTML. */
    private static final Map<WebView, String[]> pages = new WeakHashMap<>();
    /** The last loadUrl() of each WebView that the engine has followed. */
    private final Map<WebView, String> followed = new WeakHashMap<>();
    private WebView lastShown;

    /** Follows the loads the app asked of the WebViews under these windows; whether there were any. */
    boolean run(List<View> windows) {
        boolean any = false;
        for (View root : windows) {
            for (WebView w : webViews(root, new java.util.ArrayList<>())) {
                String url = ((ShadowWebView) Shadow.extract(w)).getLastLoadedUrl();
                if (url == null || url == followed.get(w) || !url.startsWith("http")) continue;
                followed.put(w, url);
                navigate(w, url, null);
                any = true;
            }
        }
        return any;
    }

    /** Fills in the form of the page shown last (name, value pairs) and presses its button with this text. */
    void submit(String button, String... fields) {
        String[] page = lastShown == null ? null : pages.get(lastShown);
        if (page == null) throw new IllegalStateException("no web page on screen");
        Matcher form = Pattern.compile("<form([^>]*)>(.*?)</form>", Pattern.DOTALL).matcher(page[1]);
        if (!form.find()) throw new IllegalStateException("no form on the page " + page[0]);
        Map<String, String> values = new LinkedHashMap<>();
        Matcher input = Pattern.compile("<input([^>]*)>").matcher(form.group(2));
        while (input.find()) values.put(attr(input.group(1), "name"), String.valueOf(attr(input.group(1), "value")).replace("null", ""));
        for (int i = 0; i + 1 < fields.length; i += 2) values.put(fields[i], fields[i + 1]);
        Matcher b = Pattern.compile("<button([^>]*)>(.*?)</button>", Pattern.DOTALL).matcher(form.group(2));
        boolean pressed = false;
        while (!pressed && b.find()) {
            if (!b.group(2).trim().equals(button)) continue;
            if (attr(b.group(1), "name") != null) values.put(attr(b.group(1), "name"), attr(b.group(1), "value"));
            pressed = true;
        }
        if (!pressed) throw new IllegalStateException("no button " + button + " on the page " + page[0]);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        try {
            navigate(lastShown, new URL(new URL(page[0]), String.valueOf(attr(form.group(1), "action")).replace("null", "")).toString(), body.toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text the page of this WebView shows (fetched, or HTML the app wrote into it), or "" when it shows none. */
    static String text(WebView w) {
        String[] page = pages.get(w);
        ShadowWebView shadow = Shadow.extract(w);
        String html = page != null ? page[1] : shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL().data
                : shadow.getLastLoadData() != null ? shadow.getLastLoadData().data : null;
        if (html == null || w.getVisibility() != View.VISIBLE) return "";
        return html.replaceAll("(?s)<head>.*?</head>|(?s)<style.*?</style>|(?s)<script.*?</script>", "").replaceAll("<[^>]*>", "\n")
                .replace("&nbsp;", " ").replace("&amp;", "&").replaceAll("\n\\s*\n+", "\n").trim();
    }

    /** The text of the page shown last, or "". */
    String text() {
        return lastShown == null ? "" : text(lastShown);
    }

    private void navigate(WebView w, String url, String form) {
        WebViewClient client = ((ShadowWebView) Shadow.extract(w)).getWebViewClient();
        try {
            for (int hops = 0; hops < 20; hops++) {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setInstanceFollowRedirects(false);
                if (form != null) {
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(form.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = c.getResponseCode();
                String location = c.getHeaderField("Location");
                if (code / 100 == 3 && location != null) {
                    url = new URL(new URL(url), location).toString();
                    form = null;
                    if (client != null && client.shouldOverrideUrlLoading(w, url)) return;
                    continue;
                }
                String html;
                try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
                    html = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                if (client != null) client.onPageStarted(w, url, null);
                pages.put(w, new String[] {url, html});
                lastShown = w;
                if (client != null) client.onPageFinished(w, url);
                return;
            }
        } catch (IOException e) {
            pages.put(w, new String[] {url, "Web page not available: " + e.getMessage()});
            lastShown = w;
        }
    }

    private static String attr(String tag, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=(['\"])(.*?)\\1").matcher(tag);
        return m.find() ? m.group(2).replace("&#39;", "'") : null;
    }

    private static List<WebView> webViews(View v, List<WebView> into) {
        if (v instanceof WebView) into.add((WebView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) webViews(((ViewGroup) v).getChildAt(i), into);
        }
        return into;
    }
}
