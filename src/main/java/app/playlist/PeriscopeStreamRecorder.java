/*
 * Sets up a PlaylistLinkFinder on a fixed live-stream listing address passed through
 * AppConstants.serverUrl; it has no recording code of its own.
 */
package app.playlist;

import app.login.AppConstants;

public class PeriscopeStreamRecorder extends PlaylistLinkFinder{
    static final String urlPeriscopeLiveStream = "http://liveomg.com/?filter=periscope.tv&sort=hot";

    /** @noinspection unused*/
    public PeriscopeStreamRecorder() {
        super(AppConstants.serverUrl(urlPeriscopeLiveStream));
    }


}
