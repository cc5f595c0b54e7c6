/*
 * Lets the user paste or type a broadcast URL and start a capture for it. The paste button fills
 * the text field from the clipboard, and passes Twitter links to
 * TwitterUrlUtils.resolveTwitterUrl, whose callback writes the result into the field. The download
 * button checks the text and hands it to the activity's DownloadService. If the service is not
 * bound, it binds it and posts a delayed retry instead. It then switches the pager to item 1 and
 * logs the event. The fragment assumes its activity is a MainActivity.
 */
package app.download;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quavitix.app.snagscope.MainActivity;
import com.quavitix.app.snagscope.R;
import com.quavitix.app.snagscope.api.ParameterizedCallable;
import com.quavitix.app.snagscope.service.DownloadService;

import app.login.AnalyticsTracker;
import app.util.AppSettings;
import app.util.AppUtils;
import app.util.TwitterUrlUtils;

import ui.ShowDownloadRunnable;
import ui.ToastHelper;

public final class DownloadFragment extends Fragment {
    public static final String TAG = DownloadFragment.class.getSimpleName();

    public static MainActivity getMainActivity(DownloadFragment download) {
        // Casts without checking the type. While the fragment is detached, getActivity() returns
        // null, so this returns null too.
        return (MainActivity) download.getActivity();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so it and its fields survive when
        // the activity is recreated.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Only changes the visibility of the trending entry. This fragment inflates no menu items
        // of its own.
        AppSettings.setTrendingVisible(menu, false);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        final View root = layoutInflater.inflate(R.layout.fragment_download, viewGroup, false);
        final View descText = root.findViewById(R.id.download_desc_text);
        final EditText urlText = (EditText) root.findViewById(R.id.download_url_text);
        // Hide the description while the soft keyboard takes up the screen.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The gap between the root view's height and this view's height approximates the
                // space taken by the keyboard. This listener runs on every layout pass, so the
                // description comes back as soon as the gap drops to 200dp or less.
                if (((float) (root.getRootView().getHeight() - root.getHeight())) > AppUtils.dpToPx(DownloadFragment.this.getActivity(), 200.0f)) {
                    descText.setVisibility(8);
                } else {
                    descText.setVisibility(0);
                }
            }
        });
        root.findViewById(R.id.paste_url_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadFragment.this.pasteTextFromClipboard(urlText);
            }
        });
        root.findViewById(R.id.download_video_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = urlText.getText().toString();
                // Empty text and non-Periscope text each show a toast and return without starting
                // anything.
                if (url.length() > 0) {
                    if (TwitterUrlUtils.isPeriscopeUrl(url)) {
                        MainActivity mainActivity = DownloadFragment.getMainActivity(DownloadFragment.this);
                        mainActivity.hideKeyboard();
                        // The field is cleared before the download starts, so from here on the URL
                        // lives only in the local variable.
                        urlText.setText("");
                        DownloadService downloadService = mainActivity.downloadService;
                        // When the service is not bound yet, binding is requested and
                        // ShowDownloadRunnable is posted with the URL one second later. The
                        // Handler is tied to the thread running this click, which is the main
                        // thread.
                        if (downloadService != null) {
                            downloadService.startDownloadFor(url);
                        } else {
                            mainActivity.bindDownloadService();
                            new Handler().postDelayed(new ShowDownloadRunnable(mainActivity, url), 1000);
                        }
                        DownloadFragment.getMainActivity(DownloadFragment.this).viewPager.setCurrentItem(1);
                        AnalyticsTracker tracker = AnalyticsTracker.getInstance(DownloadFragment.this.getActivity());
                        Bundle bundle = new Bundle();
                        // Only the first 36 characters are logged. Math.min keeps substring from
                        // throwing on shorter input; for example, a 20-character URL is logged
                        // whole.
                        bundle.putString("download_url", url.substring(0, Math.min(url.length(), 36)));
                        tracker.analytics.logEvent("capture_url", bundle);
                        return;
                    }
                    ToastHelper.makeText(DownloadFragment.this.getContext(), "Not a valid Periscope URL.", 0).toast.show();
                    String str = DownloadFragment.TAG;
                } else {
                    ToastHelper.makeText(DownloadFragment.this.getContext(), "Missing URL.", 0).toast.show();
                }
            }
        });
        return root;
    }

    /**
     * Uses only the first item of a plain-text primary clip. A missing activity, clipboard, clip,
     * MIME type or text ends the method silently. Only text that is neither a Periscope URL nor a
     * Twitter URL shows a toast.
     */
    private void pasteTextFromClipboard(final EditText editText) {
        ClipboardManager clipboardManager = null;
        if (getActivity() != null) {
            clipboardManager = (ClipboardManager) getActivity().getSystemService("clipboard");
        }
        if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData != null && clipData.getDescription().hasMimeType("text/plain")) {
                ClipData.Item clipItem = clipData.getItemAt(0);
                if (clipItem != null && clipItem.getText() != null) {
                    String url = clipItem.getText().toString();
                    if (TwitterUrlUtils.isPeriscopeUrl(url)) {
                        editText.setText(url, TextView.BufferType.EDITABLE);
                    } else if (TwitterUrlUtils.isTwitterUrl(url)) {
                        // For Twitter links the field is filled by this callback with params[0].
                        // When, and on which thread, it runs depends on resolveTwitterUrl.
                        TwitterUrlUtils.resolveTwitterUrl(url, new ParameterizedCallable<Void, String>() {
                            @Override
                            public Void call(String... params) throws Exception {
                                editText.setText(params[0], TextView.BufferType.EDITABLE);
                                return null;
                            }
                        });
                    } else {
                        ToastHelper.makeText(getContext(), "No valid Periscope URL in clipboard.", 0).toast.show();
                        String str = TAG;
                    }
                }
            }
        }
    }
}
