/*
 * Entry activity that routes its launch intent after a half-second delay. Shared text that is a
 * Periscope link starts the download service at once, and a Twitter link is resolved first, with
 * the result downloaded. A view intent's last path segment is built into a Periscope link, and any
 * other launch opens the main screen. The activity finishes itself after routing, whichever branch
 * ran.
 */
package com.quavitix.app.snagscope;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import app.util.TwitterUrlUtils;
import ui.BaseActivity;

import com.quavitix.app.snagscope.api.ParameterizedCallable;
import com.quavitix.app.snagscope.service.DownloadService;

public class LaunchActivity extends BaseActivity {
    /**
     * The URL travels to DownloadService as EXTRA_TEXT; the call goes through this class's
     * override so it also works below Android O.
     */
    public static void startDownload(LaunchActivity launchActivity, String url) {
        Intent intent = new Intent(launchActivity, DownloadService.class);
        intent.putExtra(Intent.EXTRA_TEXT, url);

        launchActivity.startForegroundService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-argument Handler posts to the looper of the thread running onCreate, here the
        // main thread, after 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent launchIntent = getIntent();
                String extra = launchIntent.getStringExtra(Intent.EXTRA_TEXT);

                if (extra != null) {
                    if (TwitterUrlUtils.isPeriscopeUrl(extra)) {
                        startDownload(LaunchActivity.this, extra);
                    } else if (TwitterUrlUtils.isTwitterUrl(extra)) {
                        // The callback receives the resolved link as its first argument and
                        // downloads that link, not the shared text.
                        TwitterUrlUtils.resolveTwitterUrl(extra, new ParameterizedCallable<Void, String>() {
                            @Override
                            public Void call(final String... arguments) throws Exception {
                                startDownload(LaunchActivity.this, arguments[0]);

                                return null;
                            }
                        });
                    }
                } else {
                    if (Intent.ACTION_VIEW.equals(launchIntent.getAction())) {
                        String data = launchIntent.getDataString();

                        if (data != null) {
                            // For data ending "a/b/1x", the text after the last slash gives "1x";
                            // with no slash, lastIndexOf returns -1 and the whole string is used.
                            String broadcastId = data.substring(data.lastIndexOf("/") + 1);
                            startDownload(LaunchActivity.this, TwitterUrlUtils.buildPeriscopeUrl(broadcastId));
                        }
                    } else {
                        Intent mainIntent = new Intent(LaunchActivity.this, MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // REORDER_TO_FRONT and SINGLE_TOP bring an existing main screen forward
                        // instead of stacking a new one.
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(mainIntent);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                }
                // Reached in every branch, including shared text that is neither kind of link,
                // which is then dropped.
                finish();
            }
        }, 500);
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        // startForegroundService only exists from API 26, so older releases fall back to a plain
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return super.startForegroundService(service);
        } else {
            return super.startService(service);
        }
    }
}
