/*
 * Uploads one recorded audio file on a new background thread and reports the outcome on the main
 * thread. upload starts the thread; post reads the file, sends its raw bytes, parses the JSON
 * reply and, on code 8000 with a body object, swaps the TeamUploadBody's url for the returned one.
 * The same body object then goes to the callback, so its url shows whether the local path was
 * replaced. A file that cannot be read, a network error or a reply that is not JSON all become
 * code 1002.
 */
package com.fenrorex.intercom.model;

import android.os.Handler;
import android.os.Looper;

import com.fenrorex.intercom.common.ICMConstant;
import com.fenrorex.intercom.entity.TeamUploadBody;
import com.fenrorex.universal.utils.FileUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a recorded audio file to the business server; the result (8000 = success, with the
 * file's URL in the body) is reported on the main thread.
 */
public class UploadModel {
    private static final String UPLOAD_PATH = "/mono-biz-app/file/upload";

    public interface ICallback {
        void onResult(int err, TeamUploadBody body);
    }

    private final ICallback mCallback;
    /**
     * Bound to the main looper, so onResult always runs on the main thread, whichever thread
     * finished the upload.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public UploadModel(ICallback callback) {
        mCallback = callback;
    }

    public void upload(final TeamUploadBody body) {
        // One new thread per call: several uploads can run at once, and their callbacks may arrive
        // in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int code = post(body);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onResult(code, body);
                    }
                });
            }
        }).start();
    }

    /** Sends the file and stores the returned URL in the body; returns the server code, or 1002. */
    private int post(TeamUploadBody body) {
        byte[] audio = FileUtils.fileToBytes(body.getAudioPath());
        if (audio == null) return 1002;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ICMConstant.bizUrl() + UPLOAD_PATH).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(audio);
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) reply.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(reply.toString("UTF-8"));
            // A reply without a code counts as 1002, the same as a failure.
            int code = json.optInt("code", 1002);
            JSONObject result = json.optJSONObject("body");
            // On 8000 without a body object, the code is still returned but url stays the local
            // path.
            if (code == 8000 && result != null) body.setUrl(result.optString("url"));
            return code;
        } catch (Exception e) {
            // Any exception, including the IOException that getInputStream throws for an HTTP
            // error status and the JSONException from invalid JSON, maps to 1002.
            return 1002;
        }
    }
}
