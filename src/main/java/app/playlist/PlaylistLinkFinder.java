/*
 * Downloads one page and collects the watch links quoted in it. fetchLinks sends a single blocking
 * GET for the inherited uri, scans the body line by line with WATCH_LINK_PATTERN and returns each
 * match's full URL in order of appearance, duplicates included; any failure returns whatever was
 * found up to that point.
 */
package app.playlist;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.login.AppConstants;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

// a naive watch link finder
public class PlaylistLinkFinder extends UriHolder {

    /**
     * A link must sit between quote or space characters and look like an http URL whose path has
     * .tv/w/ after one of the two host words. Group 1 is the whole URL without the delimiters and
     * group 3 the id, and case is ignored.
     */
    public static final Pattern WATCH_LINK_PATTERN =
            Pattern.compile("[\"' ]+(http[^\"' ]+(pscp|periscope).tv/w/([^/?\"'\\s]+)[^\"'\\s]*)[\"' ]+", Pattern.CASE_INSENSITIVE);

    public PlaylistLinkFinder(String playlistUri) {
        super(playlistUri);
    }

    public List<String> fetchLinks() {
        final Pattern pattern = PlaylistLinkFinder.WATCH_LINK_PATTERN;
        List<String> links = new ArrayList<>();
        BufferedReader reader = null;
        Response response = null;
        InputStream contentStream = null;
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(uri);
            builder.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; Win64; x64)");
            builder.addHeader("Cache-Control", "no-cache");
            Request request = builder.build();
            response = AppConstants.httpClient.newCall(request).execute();

            // Any status other than 200 returns an empty list without reading the body.
            if (response.code() == 200) {
                ResponseBody body = response.body();
                if (body != null) {
                    contentStream = body.byteStream();
                    // An InputStreamReader built without a charset decodes with the platform
                    // default.
                    reader = new BufferedReader(new InputStreamReader(contentStream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        Matcher m = pattern.matcher(line);
                        while (m.find()) {
                            if (m.groupCount() > 0) {
                                links.add(m.group(1));
                            } else {
                                links.add(line);
                            }
                        }
                    }
                    body.close();
                }
            }
        } catch (Throwable t) {
            // the links found so far are returned
        } finally {
            // Runs on every path, including after the catch, so response, reader and stream are
            // closed even after a partial read.
            if (response != null) {
                response.close();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
            if (contentStream != null) {
                try {
                    contentStream.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return links;
    }

}
