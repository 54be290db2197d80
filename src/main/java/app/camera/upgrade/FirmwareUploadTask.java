/*
 * Uploads a file to the camera as one multipart/form-data POST on an AsyncTask worker thread, and
 * reports progress fractions and a final integer code to a listener on the main thread.
 * doInBackground opens the connection, bound to a Wi-Fi network when the camera connects over
 * Wi-Fi. It declares the exact body length, streams the file in chunks and reads the response
 * status, mapping the outcome to 0, -14004, -14005 or -14046. onPostExecute and onCancelled turn
 * that code into one listener callback and then drop the listener. The connection field is shared
 * with cancelUpload, which can disconnect it from another thread.
 */
package app.camera.upgrade;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.melsatra.insta360.basecamera.CameraModule;
import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.insta360.basecamera.log.CameraLogger;
import com.melsatra.sdkcamera.upgrade.CameraFwUpgradeListener;
import com.melsatra.sdkcamera.upgrade.FwUpgradeListener;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Uploads a firmware file to the camera as a multipart form POST.
 */
public final class FirmwareUploadTask extends AsyncTask<String, Double, Integer> {

    public static final CameraLogger LOGGER = CameraLogger.getLogger(FirmwareUploadTask.class);

    public final File file;
    public FwUpgradeListener listener;
    /**
     * A fresh random UUID per task delimits the multipart body, so it is unlikely to occur inside
     * the file bytes.
     */
    public final String boundary;

    public final BaseCamera camera;
    /**
     * Written by the worker thread and read by cancelUpload from the caller's thread.
     */
    public HttpURLConnection connection;

    public FirmwareUploadTask(BaseCamera camera, String filePath, CameraFwUpgradeListener listener) {
        this.file = new File(filePath);
        this.listener = listener;
        this.boundary = UUID.randomUUID().toString();
        this.camera = camera;
    }

    @Override
    public final Integer doInBackground(String... params) {

        // Returns -14046 before any I/O if the task was cancelled before it started.
        if (isCancelled()) {
            // cancelled by user
            return -14046;
        }
        publishProgress(0.0);

        int result;
        FileInputStream fis;
        DataOutputStream ds;

        try {
            // A missing file throws FileNotFoundException, which is an IOException, so it ends in
            // -14005.
            fis = new FileInputStream(file);
            // The host, port and path are joined as-is with no separators added.
            String urlString = this.camera.getCameraHost() + this.camera.getPort() + this.camera.getFirmwareUploadPath();
            URL url = new URL(urlString);

            // decide what kind of network to use
            Network network = null;
            // Binding to the first network reported as TYPE_WIFI sends the request over Wi-Fi even
            // when the default route is another network; with no such network, the default route
            // is used.
            if (this.camera.getConnectType() == BaseCamera.ConnectType.WIFI) {
                ConnectivityManager connectivityManager = (ConnectivityManager) CameraModule.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
                for (Network n : connectivityManager.getAllNetworks()) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(n);
                    if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        network = n;
                        break;
                    }
                }
            }
            if (network != null) {
                connection = (HttpURLConnection) network.openConnection(url);
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }

            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);

            // compute total length
            long totalLength = ("--" + boundary + "\r\n").getBytes("UTF-8").length;
            totalLength += ("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n").getBytes("UTF-8").length;
            totalLength += "Content-Type:application/octet-stream \r\n".getBytes("UTF-8").length;
            totalLength += "\r\n".getBytes("UTF-8").length;
            totalLength += "\r\n".getBytes("UTF-8").length;
            totalLength += ("--" + boundary + "--\r\n").getBytes("UTF-8").length;
            totalLength += file.length();
            LOGGER.i("totalLength: " + totalLength);

            connection.setFixedLengthStreamingMode(totalLength);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Close");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);

            // upload file
            connection.connect();
            ds = new DataOutputStream(connection.getOutputStream());
            ds.writeBytes("--" + boundary + "\r\n");
            ds.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n");
            ds.writeBytes("Content-Type:application/octet-stream \r\n");
            ds.writeBytes("\r\n");

            // Each read is capped at 256 KiB. A 600 KiB file goes out as 256, 256 and 88 KiB
            // chunks, and the loop ends when read returns 0 or -1.
            int bufferSize = Math.min(fis.available(), 256 * 1024);
            byte[] buffer = new byte[bufferSize];
            long sum = 0;
            int length = fis.read(buffer, 0, bufferSize);
            while (length > 0) {
                // Checked per chunk so a cancel stops the upload within one chunk.
                if (isCancelled()) {
                    return -14046;
                }
                ds.write(buffer, 0, length);
                sum += length;
                // Reports a fraction of the file; after 256 KiB of a 1 MiB file it is 0.25.
                publishProgress(sum * 1.0 / file.length());
                bufferSize = Math.min(fis.available(), 256 * 1024);
                length = fis.read(buffer, 0, bufferSize);
            }
            ds.writeBytes("\r\n");
            ds.writeBytes("--" + boundary + "--\r\n");

            publishProgress(1.0);

            // get response
            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();
            LOGGER.d("update firmware to camera, http url connection: response code: " + responseCode
                    + ", response message: " + responseMessage);

            fis.close();
            ds.flush();
            ds.close();

            // close connection
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }

            // cancel
            if (isCancelled()) {
                return -14046;
            }

            // upload is finished, check if success
            if (responseCode == 200) {
                LOGGER.d("camera upload firmware ok");
                result = 0;
            } else {
                if (responseCode == 400) {
                    LOGGER.e("camera upload firmware http error 400");
                } else if (responseCode == 500) {
                    LOGGER.e("camera upload firmware http error 500");
                } else {
                    LOGGER.e("camera upload firmware http error other");
                }
                // http server error
                result = -14004;
            }
        } catch (IOException e) {
            // Timeouts, a missing file, and a disconnect from cancelUpload all end here as -14005.
            // If the task was cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
            // the listener sees a cancel.
            LOGGER.e("camera upload firmware io exception");
            e.printStackTrace();
            // request failed
            result = -14005;

            // close connection if need
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }

        return result;
    }

    @Override
    public final void onProgressUpdate(Double... values) {
        // Runs on the main thread with the fraction passed to publishProgress.
        LOGGER.d("upload firmware to camera progress: " + values[0]);

        if (listener != null) {
            listener.onUpgradeProgress(values[0]);
        }
    }

    @Override
    public final void onPostExecute(Integer result) {
        LOGGER.d("upload firmware to camera result: " + result);

        if (listener != null) {
            // 0 means success and -14046 means cancel; every other code, including -14005, is
            // passed to onUpgradeFail.
            if (result == 0) {
                listener.onUpgradeSuccess();
            } else {
                if (result == -14046) {
                    listener.onUpgradeCancel();
                } else {
                    listener.onUpgradeFail(result, "Http Server Error");
                }
            }
            // Clearing the listener makes sure only one final callback is delivered.
            listener = null;
        }
    }

    @Override
    public final void onCancelled() {
        LOGGER.d("upload firmware to camera cancel");
        super.onCancelled();

        // AsyncTask calls this instead of onPostExecute once cancel has been requested.
        if (listener != null) {
            listener.onUpgradeCancel();
            listener = null;
        }
    }

    /**
     * cancel uploading firmware
     */
    public final void cancelUpload() {
        // cancel task
        cancel(false);

        // cancel(false) does not interrupt the worker, so disconnecting is what unblocks a pending
        // write or read. The field is copied first because the worker may set it to null at any
        // time.
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }
}
