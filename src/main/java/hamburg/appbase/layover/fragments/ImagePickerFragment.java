/*
 * Lets a subclass pick an image for a numbered slot, uploads it, and reports back through its two
 * abstract callbacks. selectPicture asks MainActivity for storage permission and opens a content
 * chooser under a random request code. It records code to id in a static map, and onActivityResult
 * looks the id up and pulls the URI out of the returned intent. uploadImage then starts the
 * upload. While it runs, the uploadInProgress flag keeps the loading indicator on against outside
 * setLoading calls until finishUpload clears it.
 */
package hamburg.appbase.layover.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseIntArray;

import hamburg.appbase.layover.LayoverApplication;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.model.AppSetup;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.lib.upload.FileUploader;

import java.util.Random;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * Base for fragments that let the user pick an image and upload it. The caller's id is passed
 * through to onUrisReady, called with the local URI right after the upload starts. It also reaches
 * onUrlsReady, called with the upload result when it completes, or with no urls when it fails.
 */
public abstract class ImagePickerFragment extends BaseFragment {

    // maps activity request codes to the caller's picture id
    private final static SparseIntArray pendingRequests = new SparseIntArray();
    /**
     * Static, so shared by every instance. It is read only when a result arrives with no intent,
     * and is cleared after that one use.
     */
    private static Uri pendingUri = null;

    /**
     * Changed only through setUploadInProgress; while true, setLoading ignores its callers.
     */
    private boolean uploadInProgress = false;

    /**
     * Yields 1 to 10000: nextInt(10000) gives 0 to 9999, plus one. If the same code is drawn while
     * an earlier one is still pending, put overwrites that entry.
     */
    private int randomRequestCode() {
        return new Random().nextInt(10000) + 1;
    }

    /**
     * Tries the intent's data URI first and falls back to the EXTRA_STREAM extra; returns null
     * when neither is set.
     */
    private Uri extractUri(Intent data) {
        Uri fileUri = data.getData();

        if (fileUri == null) {
            fileUri = data.getParcelableExtra(Intent.EXTRA_STREAM);
        }

        if (fileUri == null) {
            logDebug("no uri from intent");
        }

        return fileUri;
    }

    private void uploadImage(final int id, Uri fileUri) {
        // Turns the loading indicator on before the request, so setLoading from elsewhere cannot
        // switch it off mid-upload.
        setUploadInProgress(true);

        SessionManager.instance.httpClient.upload(LayoverApplication.instance.getApplicationContext(),
                fileUri,
                SessionManager.instance.connection.sessionId,
                1000,
                FileUploader.getFileName(fileUri, LayoverApplication.instance.getApplicationContext())
            ).then(new DoneCallback<String>() {
                @Override
                public void onDone(String result) {
                    logDebug("uploadImage - done ", result);
                    finishUpload(id, result);
                }
            }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception result) {
                result.printStackTrace();
                // A failed upload ends like a finished one, with no urls.
                finishUpload(id);
            }
        });

        // Called as soon as the upload is started, without waiting for its result, and with the
        // local URI rather than a server url.
        onUrisReady(id, fileUri);
    }

    private static void logDebug(Object... debug) {
        AppSetup.log("MediaHelperSF", debug);
    }

    /**
     * With no uris given, onUrlsReady receives an empty array, which is how a failed upload is
     * reported.
     */
    private void finishUpload(int endedUploadId, String... uris) {
        logDebug("endUpload", endedUploadId);
        setUploadInProgress(false);
        onUrlsReady(endedUploadId, uris);
    }

    /**
     * Calls super.setLoading directly to get past this class's own guard in setLoading.
     */
    private void setUploadInProgress(boolean uploadInProgress) {
        this.uploadInProgress = uploadInProgress;
        super.setLoading(uploadInProgress);
    }

    public void onImagePicked(final int id, Intent data) {
        uploadImage(id, extractUri(data));
    }

    public abstract void onUrisReady(int id, Uri... uris);

    public abstract void onUrlsReady(int id, String... urls);

    /**
     * Outside calls are dropped while an upload runs, so the indicator stays on until
     * finishUpload.
     */
    @Override
    public void setLoading(boolean enabled) {
        if (!uploadInProgress) {
            super.setLoading(enabled);
        }
    }

    public void selectPicture(final int id) {
        logDebug("selectPicture", id);

        ((MainActivity)getActivity())
            .requestPermissions(false, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
            .done(new DoneCallback<Void>() {
                @Override
                public void onDone(Void result) {
                    logDebug("selectPicture", "done", id);

                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");

                    LayoverApplication.instance.disableTimer();

                    // The code-to-id pair is stored before the chooser starts, since the result is
                    // matched back only through this map.
                    final int requestCode = randomRequestCode();
                    pendingRequests.put(requestCode, id);
                    startActivityForResult(intent, requestCode);
                }
            });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logDebug("onActivityResult", requestCode, resultCode, data);

        // SparseIntArray.get returns 0 for an unknown code, so only codes stored with a nonzero id
        // pass. A result other than RESULT_OK skips the branch and leaves the entry in place.
        if (pendingRequests.get(requestCode) !=  0 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                onImagePicked(pendingRequests.get(requestCode), data);
            } else if (pendingUri != null) {
                uploadImage(pendingRequests.get(requestCode), pendingUri);
                pendingUri = null;
            }

            // Removes the entry once an OK result is handled, whether or not an upload was
            // started.
            pendingRequests.delete(requestCode);
        }
    }
}
