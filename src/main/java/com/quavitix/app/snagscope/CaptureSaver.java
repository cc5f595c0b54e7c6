/*
 * Saves a finished capture's segment files as one video and hands it to the chosen output. In TS
 * mode a background task appends the sorted .ts segments into merged.mp4 in the capture directory.
 * In MP4 mode, saveCapture first turns duration.list into a concat.list of file and duration lines
 * and queues a ConcatTask that writes merged.mp4, whose onComplete starts that same background
 * task. The task copies or moves merged.mp4 to a document tree, a plain path or a new MediaStore
 * video, and moves the capture from SAVING to SAVED or FAILED. fileName must be set before saving,
 * because buildFileName appends the extension to it.
 */
package com.quavitix.app.snagscope;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import app.capture.download.DownloadTaskManager;
import app.capture.download.SnagDownloadTask;
import app.login.AnalyticsTracker;
import app.login.AppConstants;
import app.util.AppSettings;
import app.util.FileUtils;
import app.util.FilenamePatternFilter;

import callback.CallbackRegistry;
import tasks.DownloadTask;

import merge.ConcatTask;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;
import okio.Source;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

import ui.ShowDownloadRunnable;

public class CaptureSaver {
    public final Context context;
    public final ContentResolver resolver;
    public final AppSettings settings;
    /**
     * Read once from settings in the constructor; it picks both the merge path (concat task or
     * byte append) and the extension and MIME type of the output.
     */
    public boolean useMp4;
    public boolean writable;
    /**
     * Base name without extension; a null value turns into "null.mp4" or "null.ts" through string
     * concatenation.
     */
    public String fileName;
    public final static int successCode = 0;


    public CaptureSaver(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
        this.settings = new AppSettings(context);
        this.useMp4 = settings.isMp4Output();
    }


    public final String getOutputDirectory() {
        String downloadDirectory = Environment.DIRECTORY_MOVIES;
        StringBuilder downloadPath = new StringBuilder();
        // From Q on, MediaStore takes a relative path, so the leading separator is stripped,
        // giving "Movies/Snagscope/"; older versions get an absolute path under the public Movies
        // directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String separator = File.separator;
            downloadDirectory = downloadDirectory.startsWith(separator)
                    ? downloadDirectory.substring(1) : downloadDirectory;
            downloadPath.append(downloadDirectory);
            if (!downloadDirectory.endsWith(separator)) {
                downloadPath.append(separator);
            }
            downloadPath.append("Snagscope");
            downloadPath.append(separator);
        } else {
            downloadPath.append(Environment.getExternalStoragePublicDirectory(downloadDirectory));
            downloadPath.append(File.separator);
            downloadPath.append("Snagscope");
            downloadPath.append(File.separator);
        }
        return downloadPath.toString();
    }


    /**
     * Inserts " (%)" before the last dot, so "clip.v1.mp4" becomes "clip.v1 (%).mp4"; the name
     * must contain a dot, since the extension is cut at lastIndexOf(".").
     */
    public final String withPercentSuffix(String filename) {
        String extension;
        int index = filename.lastIndexOf(".");
        extension = filename.substring(index);
        filename = filename.substring(0, index) + " (%)" + extension;
        return filename;
    }


    /**
     * Appends ".mp4" or ".ts" according to useMp4, so fileName "clip" gives "clip.ts" in TS mode.
     */
    public final String buildFileName() {
        String fileName = this.fileName;
        fileName += useMp4 ? ".mp4" : ".ts";
        return fileName;
    }


    @SuppressLint("StaticFieldLeak")
    public final void saveCapture(final SnagDownloadTask task, final File dir) {
        // Taken up front so that both ending callbacks, onCancelled and onPostExecute, and the
        // concat error path can report the task's removal.
        final DownloadTaskManager manager = task.service.snagQueue;
        // Intermediate file in the capture directory; the content-tree and MediaStore branches
        // delete it after copying, while the absolute-path branch moves it by rename.
        final File merged = new File(dir, "merged.mp4");
        @SuppressLint("StaticFieldLeak") AsyncTask<Void,Void,Void> saveTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // Runs on the main thread before doInBackground, so the capture shows SAVING while
                // segments are merged.
                task.setState(CaptureStatus.SAVING, null);
            }

            @Override
            protected Void doInBackground(Void... args) {
                // Only TS mode merges here; in MP4 mode merged.mp4 was already written by the
                // concat task before this task is started.
                if (!useMp4) {
                    Source source = null;
                    BufferedSink sink = null;
                    // With a missing directory or no matching files this stays empty, so the loop
                    // writes an empty merged.mp4 instead of failing.
                    File[] segments = FileUtils.EMPTY_FILES;
                    if (dir != null && dir.exists()) {
                        File[] files;
                        if (dir.isDirectory()) {
                            // Only names matching the pattern and ending in .ts are taken, so
                            // merged.mp4 and the .list files in the same directory are never
                            // appended.
                            files = dir.listFiles(new FilenamePatternFilter("^[A-Za-z0-9-_,\\s]+[.]ts$"));
                        } else {
                            files = segments;
                        }
                        if (files != null && files.length > 0) {
                            // listFiles() gives no order, so sort the segments
                            FileUtils.VersionedFile[] versionedFiles = new FileUtils.VersionedFile[files.length];
                            for (int i = 0; i < files.length; ++i) {
                                versionedFiles[i] = new FileUtils.VersionedFile(files[i]);
                            }
                            Arrays.sort(versionedFiles);
                            for (int i = 0; i < files.length; ++i) {
                                files[i] = versionedFiles[i].file;
                            }
                            segments = files;
                        }
                    }
                    try {
                        // Okio.sink(File) creates or truncates merged.mp4, and each segment is
                        // then appended byte for byte in sorted order.
                        sink = Okio.buffer(Okio.sink(merged));
                        for (File file : segments) {
                            source = Okio.source(file);
                            sink.writeAll(source);
                            source.close();
                        }
                    } catch (Exception ex) {
                        // A merge that fails is not saved: the capture ends FAILED in onCancelled.
                        showError("Cannot save file.");
                        merged.delete();
                        // cancel(false) does not interrupt the thread; returning right after ends
                        // doInBackground, and AsyncTask then calls onCancelled instead of
                        // onPostExecute.
                        cancel(false);
                        return null;
                    } finally {
                        if (source != null) {
                            try {
                                source.close();
                            } catch (IOException ex) {
                                // ignore
                            }
                        }
                        // Closing the buffered sink flushes its last buffered bytes into
                        // merged.mp4.
                        FileUtils.closeQuietly(sink);
                    }
                }

                Context prefsContext = settings.context;
                // The stored value is either a content tree URI or an absolute path; with no value
                // the output goes to MediaStore.
                String outputDir = AppSettings.getStoragePrefs(prefsContext)
                        .getString(prefsContext.getString(R.string.pref_storage_output_dir), null);
                Uri outputUri;
                if (outputDir != null) {
                    outputUri = Uri.parse(outputDir);
                } else {
                    outputUri = null;
                }
                String mimeType = "video/mp4";
                if (outputUri != null) {
                    String outputPath = outputUri.toString();
                    if (outputPath.startsWith("content:")) {
                        // output dir is a document tree picked by the user
                        DocumentFile treeDir;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Builds the document URI of the tree's root from its tree document
                            // id, so the DocumentFile refers to the picked folder itself.
                            treeDir = DocumentFile.fromTreeUri(context,
                                    DocumentsContract.buildDocumentUriUsingTree(outputUri,
                                            DocumentsContract.getTreeDocumentId(outputUri)));
                        } else {
                            treeDir = null;
                        }
                        if (treeDir != null) {
                            if (treeDir.canWrite()) {
                                if (!useMp4) {
                                    mimeType = "video/MP2T";
                                }
                                String displayName = buildFileName();
                                Uri documentUri = null;
                                try {
                                    // If creation throws, documentUri stays null and the copy
                                    // below is skipped.
                                    documentUri = DocumentsContract.createDocument(context.getContentResolver(),
                                            treeDir.getUri(), mimeType, displayName);
                                } catch (Exception ex) {
                                    // ignore
                                }
                                DocumentFile document;
                                if (documentUri != null) {
                                    document = DocumentFile.fromSingleUri(context, documentUri);
                                } else {
                                    document = null;
                                }
                                if (document != null && document.canWrite()) {
                                    try (OutputStream stream = resolver.openOutputStream(document.getUri())) {
                                        copyToStream(merged, stream, outputUri);
                                    } catch (Exception ex) {
                                        showError("Cannot save file. Change output dir.");
                                    }
                                }
                            }
                        }
                        // Runs whether or not the copy succeeded, so a failed copy leaves no
                        // merged file behind.
                        merged.delete();
                    } else if (outputPath.startsWith("/")) {
                        // For example, the path "/sdcard/Clips" and the name "clip.ts" give
                        // "/sdcard/Clips/clip.ts"; if the rename fails, merged.mp4 stays in the
                        // capture directory.
                        File target = new File(outputPath, buildFileName());
                        if (!merged.renameTo(target)) {
                            showError("Cannot save file. Invalid path.");
                        }
                    }
                } else {
                    // The string keys are the MediaStore column names for display name, MIME type,
                    // relative path and data path.
                    ContentValues values = new ContentValues();
                    values.put("_display_name", fileName);
                    values.put("mime_type", !useMp4 ? "video/MP2T" : mimeType);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        values.put("relative_path", getOutputDirectory());
                    } else {
                        File outputDirectory = new File(getOutputDirectory());
                        File outputFile = new File(outputDirectory, buildFileName());
                        try {
                            // Before Q the entry needs an absolute "_data" path, so the directory
                            // and an empty file are created first; failures here are ignored and
                            // surface at insert or open.
                            outputDirectory.mkdirs();
                            outputFile.createNewFile();
                        } catch (IOException ex) {
                            // ignore
                        }
                        values.put("_data", outputFile.getAbsolutePath());
                    }
                    // A null URI means the row was not created; then nothing is copied, but
                    // merged.mp4 is still deleted.
                    Uri itemUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    if (itemUri != null) {
                        try (OutputStream stream = resolver.openOutputStream(itemUri)) {
                            copyToStream(merged, stream, itemUri);
                        } catch (Exception ex) {
                            showError("Cannot save file.");
                        }
                    }
                    merged.delete();
                }
                return null;
            }

            @Override
            protected void onCancelled(Void aVoid) {
                task.setState(CaptureStatus.FAILED, null);
                manager.notifyRemoved(task);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                task.setState(CaptureStatus.SAVED, null);
                manager.notifyRemoved(task);
                AnalyticsTracker tracker = AnalyticsTracker.getInstance(CaptureSaver.this.context);
                String savedName = CaptureSaver.this.buildFileName();
                Bundle bundle = new Bundle();
                // Names longer than 36 characters are cut, so a 40-character name is logged as its
                // first 36.
                bundle.putString("output_file_name", savedName.substring(0, Math.min(savedName.length(), 36)));
                tracker.analytics.logEvent("capture_saved", bundle);
                Context prefsContext = settings.context;
                // The capture is deleted only when the preference is on and recording has stopped,
                // so a capture that is still recording is never removed here.
                if (AppSettings.getGeneralPrefs(prefsContext).getBoolean(prefsContext.getString(R.string.pref_general_remove_capture_on_save), false) &&
                        !task.isCapturing()) {
                    task.deleteThen(null);
                }
            }
        };
        if (useMp4) {
            TreeSet<String> durations = null;
            final File concat = new File(dir, "concat.list");
            File duration = new File(dir, "duration.list");
            BufferedSource source = null;
            Writer out = null;
            try {
                // The TreeSet sorts lines by segment number, as FileUtils.VersionedFile sorts the
                // segment files, and drops duplicates, so "seg2;…" comes before "seg10;…".
                durations = new TreeSet<>((a, b) -> {
                    int order = new FileUtils.VersionedFile(new File(a.split(";")[0]))
                            .compareTo(new FileUtils.VersionedFile(new File(b.split(";")[0])));
                    return order != 0 ? order : a.compareTo(b);
                });
                // Opening duration.list comes before creating concat.list, so a missing
                // duration.list throws before concat.list is written.
                source = Okio.buffer(Okio.source(duration));
                BufferedWriter writer = new BufferedWriter(new FileWriter(concat));
                out = writer;
                String line;
                while ((line = source.readUtf8Line()) != null) {
                    durations.add(line);
                }
                for (String durationFile: durations) {
                    String[] el = durationFile.split(";");
                    // Lines without ";" are skipped; "seg3.ts;4.004" becomes the lines "file
                    // 'seg3.ts'" and "duration 4.004".
                    if (el.length > 1) {
                        String fileName = el[0];
                        String time = el[1];
                        writer.write("file '" + fileName + "'");
                        writer.newLine();
                        writer.write("duration " + time);
                        writer.newLine();
                    }
                }
            } catch (IOException x) {
                // ignore
            } finally {
                if (source != null) {
                    try {
                        source.close();
                    } catch (IOException ex) {
                        // ignore
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                        // ignore
                    }
                }
            }

            // ConcatTask reads concat.list and writes merged.mp4; its three callbacks move the
            // capture to SAVING, hand over to saveTask, or end it as FAILED.
            DownloadTask concatTask = new ConcatTask(concat, merged) {
                @Override
                public void onStart() {
                    task.setState(CaptureStatus.SAVING, null);
                }

                @Override
                public void onComplete(String file) {
                    // An AsyncTask can be executed only once, which holds here because each
                    // saveCapture call builds a new saveTask.
                    saveTask.execute();
                }

                @Override
                public void onError(int result) {
                    task.setState(CaptureStatus.FAILED, null);
                    manager.notifyRemoved(task);
                }
            };

            CallbackRegistry registry = AppConstants.callbacks;
            // drop tasks that are already done before queueing the new one
            // Recorder threads add thumbnail tasks to the same list, so it is walked under its lock.
            synchronized (registry.tasks) {
            Iterator iterator = registry.tasks.iterator();
            while (iterator.hasNext()) {
                if (((DownloadTask) iterator.next()).done) {
                    iterator.remove();
                }
            }
            }
            // The task gets its registry before it is added, and process() then runs the queued
            // tasks.
            concatTask.registry = registry;
            registry.tasks.add(concatTask);
            registry.process();
        } else {
            // In TS mode no concat step is needed, so the merge and save start at once.
            saveTask.execute();
        }
    }
    /**
     * Called from background threads, so the message is posted to the UI thread; when the context
     * is not an Activity it is dropped.
     */
    public final void showError(String message) {
        Context context = this.context;
        if (context instanceof Activity) {
            ((Activity)context).runOnUiThread(new ShowDownloadRunnable(this, message));
        }
    }


    /**
     * A null stream means nothing is copied and no duration is written.
     */
    public final void copyToStream(File file, OutputStream out, Uri uri) throws IOException {
        if (out != null) {
            Source bytesIn = Okio.source(file);
            try {
                Sink sink = Okio.sink(out);
                // Closing the buffered sink in try-with-resources flushes the copied bytes and
                // closes the wrapped stream.
                try (BufferedSink bytesOut = Okio.buffer(sink)) {
                    bytesOut.writeAll(bytesIn);
                }
            } finally {
                bytesIn.close();
            }
        }
        if (out != null) {
            // Below Q the duration is read back from the written item and stored in the MediaStore
            // DURATION column; from Q on this step is skipped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues(1);
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(context, uri);
                long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                retriever.release();
                values.put(MediaStore.Video.Media.DURATION, duration);
                resolver.update(uri, values, null, null);
            }
        }
    }
}
