// Stand-in: the phone's camera as the capture SDK sees it. No device can be had here, so the host
// shows it an image file (document and face capture) or a QR code's text (QR scan).
package sdk;

import java.io.File;

public final class DeviceCamera {
    static File image;
    static String qrText;

    private DeviceCamera() {
    }

    public static void show(File image) {
        DeviceCamera.image = image;
    }

    public static void showQrCode(String text) {
        qrText = text;
    }
}
