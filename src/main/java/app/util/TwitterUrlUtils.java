/*
 * Recognises Periscope and Twitter status URLs and resolves a Twitter status to a link.
 * resolveTwitterUrl rebuilds the status URL from the user name and status id. TwitterResolveTask
 * then fetches the first link PlaylistLinkFinder finds there on a background thread and hands it
 * to the callback on the main thread.
 */
package app.util;

import android.os.AsyncTask;

import app.login.AppConstants;
import app.playlist.PlaylistLinkFinder;

import com.quavitix.app.snagscope.api.ParameterizedCallable;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterUrlUtils {

    /**
     * Case-insensitive, and allows leading whitespace and any prefix; group 2 is the second path
     * segment, up to the next slash or question mark, and group 3 is the rest.
     */
    public static final Pattern PERISCOPE_URL_PATTERN =
            Pattern.compile("[\\s]*\\b.*(pscp|periscope)\\.tv/[^/]+/([^/?]+)(.*)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the user name, and group 2 is the status id, ending at a slash or question mark.
     */
    public static final Pattern TWITTER_URL_PATTERN =
            Pattern.compile("[\\s]*\\b.*twitter.com/([^/]+)/status/([^/?]+)(.*)", Pattern.CASE_INSENSITIVE);

    public static String buildPeriscopeUrl(String broadcastId) {
        return "https://www.pscp.tv/w/" + broadcastId;
    }

    public static boolean isTwitterUrl(String url) {
        if (url != null) {
            Matcher matcher = TWITTER_URL_PATTERN.matcher(url);
            return matcher.matches();
        }
        return false;
    }

    public static boolean isPeriscopeUrl(String url) {
        if (url != null) {
            Matcher matcher = PERISCOPE_URL_PATTERN.matcher(url);
            return matcher.matches();
        }
        return false;
    }

    public static void resolveTwitterUrl(String url, ParameterizedCallable<Void, String> callback) {
        // Rebuild the status URL from the user name and status id in the given URL
        Matcher matcher = TWITTER_URL_PATTERN.matcher(url);

        // A URL that does not match starts no task, so the callback is never called.
        if (matcher.matches()) {
            StringBuilder str = new StringBuilder(AppConstants.serverUrl("https://twitter.com/"));
            str.append(matcher.group(1));
            str.append("/status/");
            str.append(matcher.group(2));
            url = str.toString();
            new TwitterResolveTask(callback).execute(url);
        }
    }

    public static class TwitterResolveTask extends AsyncTask<String, Integer, String> {
        public final ParameterizedCallable<Void, String> callback;

        public TwitterResolveTask(ParameterizedCallable<Void, String> callback) {
            this.callback = callback;
        }

        @Override
        public String doInBackground(String... strPermalinks) {
            String url = null;
            // No argument, or no links found, leaves the result null.
            if (strPermalinks != null && strPermalinks.length > 0) {
                List<String> permalinks = new PlaylistLinkFinder(strPermalinks[0]).fetchLinks();
                if (permalinks.size() > 0) {
                    url = permalinks.get(0);
                }
            }
            return url;
        }

        @Override
        public void onPostExecute(String url) {
            // A null result skips the callback, and exceptions the callback throws are ignored.
            if (url != null) {
                try {
                    callback.call(url);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
}
