/*
 * Sends a camera activation request to a remote service on a background thread and reports
 * progress through a listener. activate queues doActivate on a single worker thread. doActivate
 * encrypts the serial with the app secret, wraps the result in a JSON body, signs it through
 * buildHeaders, and posts it with OkGo, which hands the response to ActivateCallback. Start and
 * exception reports are posted to the main thread, but a missing SecretInfo is reported directly
 * on the worker thread.
 */
package app.activation;

import android.os.Handler;
import android.os.Looper;

import com.melsatra.insta360.basecamera.log.CameraLogger;
import com.melsatra.insta360.basecamera.util.DeviceUtils;
import com.melsatra.sdkcamera.api.bean.CameraActivateRequest;
import com.melsatra.sdkcamera.api.bean.SecretInfo;
import com.melsatra.sdkcamera.camera.ActivateCameraListener;
import com.melsatra.sdkcamera.okgo.OkGo;
import com.melsatra.sdkcamera.okgo.model.HttpHeaders;
import com.google.gson.Gson;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import app.version.CryptoUtil;

public final class CameraActivator {
    /**
     * Having only one thread means activations run one at a time, in the order they were
     * submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final CameraLogger logger = CameraLogger.getLogger("ApiRepositoryManager");
    public final Gson gson = new Gson();

    public final void activate(CameraActivateRequest request, ActivateCameraListener callback) {
        // Returns at once, because all crypto and network work happens on the executor.
        executor.execute(() -> doActivate(request, callback));
    }

    public final void doActivate(CameraActivateRequest cameraActivateRequest, ActivateListener activateListener) {
        SecretInfo secretInfo = cameraActivateRequest.getSecretInfo();
        if (secretInfo == null) {
            if (activateListener != null) {
                // This cast requires every listener passed here to be an ActivateCameraListener.
                ActivateCameraListener listener = (ActivateCameraListener)activateListener;
                if (listener.callback != null)
                    listener.callback.onFailed("Api Error: Params Error: SecretInfo is null");
            }
            return;
        }

        // Posting to the handler makes onActivateStart run on the main thread, even though
        // doActivate itself runs on the executor.
        if (activateListener != null)
            mainHandler.post(activateListener::onActivateStart);

        try {
            String activatePath = "https://openapi.camera-vendor.example/device/v2/common/activate";
            MediaType mediaType = MediaType.parse("application/json");

            JSONObject param = new JSONObject();
            param.put("serial", cameraActivateRequest.getSerial());
            logger.d("NotEncryptBody: " + param);

            // Only the encrypted form of the serial JSON goes into the body; the plain form is
            // only logged.
            String encrypt = CryptoUtil.encrypt(param.toString(), secretInfo.getSecret());

            JSONObject obj = new JSONObject();
            obj.put("encrypt", encrypt);

            RequestBody requestBody = RequestBody.create(mediaType, obj.toString());

            // The same encrypt string goes into both the body and the signature, so the two match.
            HttpHeaders headers = buildHeaders(encrypt, secretInfo.getAppId(), secretInfo.getSecret());

            // ActivateCallback receives this activator and the listener so it can report the
            // response.
            OkGo.<String>post(activatePath)
                    .headers(headers)
                    .upRequestBody(requestBody)
                    .execute(new ActivateCallback(this, activateListener));
        } catch (Exception e) {
            // Any exception from building the JSON, encrypting, or setting up the request becomes
            // a failure report on the main thread; with a null listener, the exception is dropped.
            if (activateListener != null)
                mainHandler.post(() -> reportFailure(activateListener, e));
        }
    }

    public static HttpHeaders buildHeaders(String encrypt, String appId, String secret) {
        // The UUID's string form has 36 characters including four dashes, so removing the dashes
        // leaves exactly 32 hex characters and the substring keeps all of them.
        String nonce = UUID.randomUUID().toString().replace("-", "").substring(0,32);
        // Integer division truncates to whole seconds, so 1234567 ms becomes "1234".
        String timestamp = String.valueOf(System.currentTimeMillis()/1000);

        // The request is signed with the app secret over the sorted parameters
        String signStr = "appId="+appId+"&encrypt="+encrypt+"&nonce="+nonce+"&timestamp="+timestamp;
        // The keys appear in alphabetical order (appId, encrypt, nonce, timestamp); reordering
        // them would change the signature.
        String sign = CryptoUtil.sign(signStr, secret);

        HttpHeaders headers = new HttpHeaders();
        headers.put("X-Insta360-AppId", appId);
        headers.put("X-Insta360-Nonce", nonce);
        headers.put("X-Insta360-Timestamp", timestamp);
        headers.put("X-Insta360-Sign", sign);
        headers.put("X-Insta360-Schema", "1.0");
        headers.put("X-Equipment-Code", DeviceUtils.getCustomizedDeviceID());
        headers.put("Content-Type", "application/json; charset= utf-8");
        headers.put("Accept","application/json");
        return headers;
    }

    /**
     * A null exception message becomes "Api Error: null" through string concatenation.
     */
    public static void reportFailure(ActivateListener listener, Exception e) {
        String msg = e.getMessage();
        ActivateCameraListener activateCameraListener = (ActivateCameraListener) listener;
        if (activateCameraListener.callback != null)
            activateCameraListener.callback.onFailed("Api Error: " + msg);
    }
}
