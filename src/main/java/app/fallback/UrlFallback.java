/*
 * Walks a WebView through an ordered list of candidate URLs, moving to the next one when a load
 * fails, and ends on a generated HTML page that lists every candidate with its recorded error. The
 * constructor builds the list: the primary address first, then the mirror entries, with duplicates
 * dropped. loadCandidate starts a load and arms timeoutTask on the main-thread handler.
 * onLoadError records the error and then does one of three things: advances index, schedules one
 * more round once the list runs out, or renders buildErrorPage. done and pending are shared flags:
 * done makes onLoadError do nothing, and pending stops repeated error callbacks from advancing
 * twice.
 */
package app.fallback;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.local.webapp.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

public final class UrlFallback {
    public final Handler mainHandler;

    public final ArrayList<String> urls = new ArrayList<String>();
    /**
     * Maps a URL to its error label; buildErrorPage looks up each candidate here to annotate its
     * line.
     */
    public final HashMap errors = new HashMap();

    public int index = 0;
    /**
     * Counts passes over the list, starting at 1, so exactly one extra pass (up to 2) is allowed
     * before giving up.
     */
    public int retryRound = 1;
    public boolean done = false;
    public boolean pending = false;
    public String failedUrl = "";

    public long startTime = 0;
    public final PageTimerTask timeoutTask = new PageTimerTask(this, 0);
    public final WebView webView;

    public UrlFallback(MainActivity activity, WebView webView) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        activity.getApplicationContext();
        this.webView = webView;

        // Insertion order is kept and repeats are ignored, so the primary address stays at index
        // 0, which the error page labels as the main line.
        LinkedHashSet merged = new LinkedHashSet();
        merged.add("https://primary.example");
        String csv = "https://mirror.example/index.html";
        // Candidates may be separated by commas, semicolons (ASCII or full-width) or whitespace
        String[] parts = csv.split("[,，;；\\s]+");
        int i = 0;
        while (i < parts.length) {
            // Split can yield empty pieces, for example a leading separator gives "" first;
            // trimming plus the length check skips them.
            String url = parts[i] == null ? "" : parts[i].trim();
            if (url.length() > 0) {
                merged.add(url);
            }
            i++;
        }
        this.urls.addAll(merged);
    }

    /**
     * Probes with a one-byte ranged GET. Any exception, such as a malformed URL or a timeout,
     * leaves the result false. For example, 206 or 404 gives true, while 503 or a -1 code gives
     * false.
     */
    public static boolean probe(UrlFallback owner, String target) {
        boolean reachable = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3500);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Range", "bytes=0-0");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppSwitch/1.0");
            int responseCode = connection.getResponseCode();
            // Any answer below a server error counts as reachable
            if (responseCode > 0 && responseCode < 500) {
                reachable = true;
            }
        } catch (Throwable ignored) {
        } finally {
            try {
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Throwable ignored) {
            }
        }
        return reachable;
    }

    /**
     * at must be within [0, urls.size()), or get throws. Clearing the flags lets the new load
     * report errors again.
     */
    public final void loadCandidate(int at) {
        index = at;
        done = false;
        pending = false;
        startTime = System.currentTimeMillis();
        // Dropping any earlier posting first keeps at most one timeout queued per load.
        mainHandler.removeCallbacks(timeoutTask);
        final String url = urls.get(at);
        webView.loadUrl(url);
        // Watchdog that checks on the load after two seconds
        mainHandler.postDelayed(timeoutTask, 2000L);
    }

    public final void onLoadError(String failingUrl, int code, String desc) {
        if (done) return;

        if (failingUrl != null && failingUrl.length() > 0) {
            failedUrl = failingUrl;
            // For example, code -2 with desc "net error" becomes "错误 -2 · net error"; an empty
            // desc gives just "错误 -2".
            String mark = desc == null || desc.length() == 0 ? "错误 " + code : "错误 " + code + " · " + desc;
            errors.put(failingUrl, mark);
            if (index < urls.size()) {
                // Also tags the current candidate with the bare code, so its line is marked even
                // when the failing URL differs from it, for example after a redirect.
                errors.put(urls.get(index), "错误 " + code);
            }
        }

        // A further error while one is already being handled only updates errors; pending stays
        // true until loadCandidate clears it.
        if (pending) {
            return;
        }
        pending = true;
        mainHandler.removeCallbacks(timeoutTask);

        // With two URLs at index 1, next is 2. The first time, retryRound goes from 1 to 2 and
        // PageTimerTask(this, 1) is posted after 3 s. The next time this point is reached, the
        // error page is shown.
        int next = index + 1;
        if (next >= urls.size()) {
            if (retryRound < 2) {
                retryRound = retryRound + 1;
                mainHandler.postDelayed(new PageTimerTask(this, 1), 3000L);
                return;
            }
            pending = false;
            mainHandler.removeCallbacks(timeoutTask);
            webView.loadDataWithBaseURL(null, buildErrorPage("暂时无法连接"), "text/html", "utf-8", null);
            return;
        }
        loadCandidate(next);
    }

    public final String buildErrorPage(String title) {
        StringBuilder b = new StringBuilder();
        b.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">");
        b.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1\">");
        b.append("<style>body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;background:#0b0e15;color:#e9edf6;font-family:-apple-system,\"PingFang SC\",sans-serif;padding:24px}.box{text-align:center;max-width:340px;width:100%}h3{font-size:18px;margin:0 0 8px}p{font-size:13px;color:#8d96ab;line-height:1.7;margin:0 0 18px}a.line{display:flex;justify-content:space-between;align-items:center;gap:10px;margin:8px 0;padding:13px 16px;border-radius:12px;background:#151a24;border:1px solid rgba(255,255,255,.1);color:#e9edf6;text-decoration:none;font-size:14px}a.line small{color:#ff5c7a;font-size:11px;font-weight:400}a.retry{display:block;margin-top:16px;padding:13px;border-radius:12px;background:linear-gradient(100deg,#7c5cff,#22d3ee);color:#fff;text-decoration:none;font-size:15px;font-weight:600}</style></head><body><div class=\"box\">");
        b.append("<h3>").append(escapeHtml(title)).append("</h3>");
        b.append("<p>主线路暂时打不开，可以点下面任意一条线路重试</p>");
        int i = 0;
        while (i < urls.size()) {
            final String url = urls.get(i);
            // Index 0 is labelled the main line; the others are numbered by their position,
            // starting at 1.
            final String line = i == 0 ? "主线路" : "备用线路 " + i;
            final String err = (String) errors.get(url);
            b.append("<a class=\"line\" href=\"").append(escapeHtml(url)).append("\"><span>");
            b.append(escapeHtml(line)).append("</span>");
            if (err != null && err.length() > 0) {
                b.append("<small>").append(escapeHtml(err)).append("</small>");
            }
            b.append("</a>");
            i = i + 1;
        }
        // Used only when the list is empty, so the reload link always has a target.
        String primary = urls.isEmpty() ? "https://example.com" : urls.get(0);
        b.append("<a class=\"retry\" href=\"").append(escapeHtml(primary)).append("\">重新加载</a>");
        b.append("</div></body></html>");
        return b.toString();
    }

    public static String escapeHtml(String raw) {
        if (raw == null) return "";
        // The ampersand is replaced first, so the entities that the later replacements add are not
        // escaped a second time.
        return raw.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static String originOf(String raw) {
        if (raw == null) return null;
        try {
            URL url = new URL(raw);
            int port = url.getPort();
            String host = url.getHost();
            if (host == null) return null;
            String base = url.getProtocol() + "://" + host;
            return port > 0 ? base + ":" + port : base;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
