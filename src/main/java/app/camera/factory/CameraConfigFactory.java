/*
 * Picks the capture support config for a connected camera. The camera's type value is resolved to
 * a CameraType, and for every listed type except ONEX a second property of the same camera chooses
 * between two or more config classes: its sensor type, the prefix of its media offset, its
 * single-sensor mode, or a lens type parsed from the media offset. Each branch builds its config
 * from the camera itself. Types with no case fall back to PhotoOnlyCaptureConfig.
 */
package app.camera.factory;

import com.melsatra.graphicpath.render.util.OffsetUtil;
import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.insta360.basecamera.camera.CameraType;
import com.melsatra.sdkcamera.camera.config.AkikoCaptureSupportConfig;
import com.melsatra.sdkcamera.camera.config.PlaneCaptureConfig;
import com.melsatra.sdkcamera.camera.config.BulletTimeCaptureConfig;
import com.melsatra.sdkcamera.camera.config.CaptureSupportConfig;
import com.melsatra.sdkcamera.camera.config.DefaultCaptureSupportConfig;
import com.melsatra.sdkcamera.camera.config.OneRSCaptureSupportConfig;
import com.melsatra.sdkcamera.camera.config.OneRsCaptureConfig;
import com.melsatra.sdkcamera.camera.config.OneX2CaptureConfig;
import com.melsatra.sdkcamera.camera.config.OneX2CaptureConfig2;
import com.melsatra.sdkcamera.camera.config.OneXCaptureConfig;
import com.melsatra.sdkcamera.camera.config.OnersCaptureSupportConfig;
import com.melsatra.sdkcamera.camera.config.OneRsCaptureSupportConfig;
import com.melsatra.sdkcamera.camera.config.PhotoOnlyCaptureConfig;
import com.melsatra.sdkcamera.camera.config.SelfieCaptureConfig;
import com.melsatra.sdkcamera.camera.config.StandardCaptureConfig;
import com.melsatra.sdkcamera.camera.config.StreamingCaptureConfig;
import com.melsatra.sdkcamera.camera.config.X3CaptureConfig;
import com.melsatra.sdkcamera.camera.config.X4CaptureConfig;
import com.melsatra.sdkcamera.camera.config.X5CaptureConfig;

/**
 * Picks the capture support config that matches the connected camera.
 */
public abstract class CameraConfigFactory {

    public static CaptureSupportConfig createConfig(BaseCamera camera) {
        CameraType cameraType = CameraType.getForType(camera.getCameraType());
        switch (cameraType) {
            case ONERS:
                // Sensor types 0, 2 and 5 each get their own class, and any other value falls to
                // the default branch. The three support classes differ only in letter case, so
                // keep their exact spelling when editing.
                switch (camera.getSensorType()) {
                    case 0:
                        return new OneRsCaptureConfig(camera);
                    case 2:
                        return new OneRSCaptureSupportConfig(camera);
                    case 5:
                        return new OneRsCaptureSupportConfig(camera);
                    default:
                        return new OnersCaptureSupportConfig(camera);
                }
            case ONEX:
                return new OneXCaptureConfig(camera);
            case ONEX2:
                // Only a media offset beginning with "2_" selects OneX2CaptureConfig; any other
                // offset, such as "3_x", gets OneX2CaptureConfig2.
                if (camera.getMediaOffset().startsWith("2_")) {
                    return new OneX2CaptureConfig(camera);
                } else {
                    return new OneX2CaptureConfig2(camera);
                }
            case X3:
                // The same "2_" prefix test as ONEX2, but here the matching offset gets
                // DefaultCaptureSupportConfig and the rest get X3CaptureConfig.
                if (camera.getMediaOffset().startsWith("2_")) {
                    return new DefaultCaptureSupportConfig(camera);
                } else {
                    return new X3CaptureConfig(camera);
                }
            case X4:
                // X4, X5 and B2 all branch on single-sensor mode, and in each one the
                // single-sensor case gets the alternate config.
                if (camera.isCameraSingleSensorMode()) {
                    return new StreamingCaptureConfig(camera);
                } else {
                    return new X4CaptureConfig(camera);
                }
            case X5:
                if (camera.isCameraSingleSensorMode()) {
                    return new StandardCaptureConfig(camera);
                } else {
                    return new X5CaptureConfig(camera);
                }
            case B2:
                if (camera.isCameraSingleSensorMode()) {
                    return new SelfieCaptureConfig(camera);
                } else {
                    return new BulletTimeCaptureConfig(camera);
                }
            case AKIKO:
                // The lens type is parsed from the media offset string, and only the value 33
                // selects AkikoCaptureSupportConfig; every other lens type gets
                // PlaneCaptureConfig.
                int lensType = OffsetUtil.getLensType(camera.getMediaOffset());
                boolean isNativeFish = (lensType == 33);
                if (isNativeFish) {
                    return new AkikoCaptureSupportConfig(camera);
                } else {
                    return new PlaneCaptureConfig(camera);
                }
            default:
                // Camera types with no case of their own, including new ones, get
                // PhotoOnlyCaptureConfig.
                return new PhotoOnlyCaptureConfig(camera);
        }
    }
}
