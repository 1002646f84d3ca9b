/*
 * Follows a QR invitation end to end. With a child's classrooms shown, the menu opens the scanner,
 * and generated QR frames are fed straight into the scanner view's preview callback. A link that
 * is not an invitation keeps the scanner open. An invitation link stores the hash and finishes the
 * scanner, and home then shows exactly one invitation dialog when restarted. show() builds each
 * frame, and reflection reaches the camera that the scanner view opened.
 */
package com.lorletro.ovrhead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** Scanning a classroom's invitation QR code, which home then follows. */
public class ScanTest extends AppTest {

    /**
     * Shows the text as a QR code to the scanner: a 640x480 camera frame (NV21), handed to the view
     * laid out at that size, as the camera's preview callback would.
     */
    private static void show(ZXingScannerView view, Camera camera, String text) throws Exception {
        // The preview size is set on the camera's parameters so the view decodes the frame at
        // 640x480.
        int width = 640, height = 480;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        camera.setParameters(parameters);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        // NV21 holds width*height luminance bytes and then half as many chroma bytes: 640*480*3/2
        // = 460800. Filling with 255 makes the luminance plane white.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Each dark module is centred: it is shifted (480-240)/2 = 120 rows down and
                    // (640-240)/2 = 200 columns across. The code's top-left pixel therefore lands
                    // at index 120*640+200 = 77000.
                    nv21[(y + (height - code.getHeight()) / 2) * width + x + (width - code.getWidth()) / 2] = 0;
                }
            }
        }
        // The view decodes the frame, and idling the main looper lets the result reach
        // handleResult.
        view.onPreviewFrame(nv21, camera);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannedInvitationIsStoredAndFollowedAtHome() throws Exception {
        // Registers a back-facing camera 0 so the scanner has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Intent started = logIn(newEmail(), "Sam", "Vega");
        api("a", "8", "fname", "Mia", "lname", "Stone", "classroomId", "2");
        api("a", "8", "fname", "Leo", "lname", "Stone", "classroomId", "2");
        // FirstLoginPrompt 0 keeps the welcome dialog out of the way.
        prefs().edit().putInt("FirstLoginPrompt", 0).commit();
        // The controller is kept so home's lifecycle can be driven later.
        ActivityController<HomeParent> home = Robolectric.buildActivity(HomeParent.class, started).setup();
        waitFor(() -> rows(home.get()).equals(Arrays.asList("Mia Stone 1 1", "Leo Stone 1 1")));
        // Opening the first child shows its classrooms, the state in which the invitation must
        // still produce only one dialog.
        HomeTest.clickRow(home.get(), 0);
        waitFor(() -> rows(home.get()).equals(Collections.singletonList("Rocket Club 1 1")));

        shadowOf(home.get()).clickMenuItem(R.id.menu_QR);
        // Home is paused and stopped as it would be when the scanner covers it. Its later restart
        // then runs onRestart.
        home.pause().stop();
        scan_QR_code scanner = open(scan_QR_code.class, waitForStarted(scan_QR_code.class));
        // The scanner's content holds the ZXingScannerView set in onCreate as its first child.
        ZXingScannerView view = (ZXingScannerView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        // the camera that the scanner opened on resume, once its preview is set up
        Field wrapper = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
        // The field is private. It is polled because the camera wrapper is set only once the
        // camera has been opened.
        wrapper.setAccessible(true);
        waitFor(() -> {
            try {
                return wrapper.get(view) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        Camera camera = ((CameraWrapper) wrapper.get(view)).mCamera;

        // any other code keeps the scanner open
        show(view, camera, "https://example.org/not/an/invitation");
        // The scanner keeps running, and nothing is stored, so the default value is returned.
        assertFalse(scanner.isFinishing());
        assertEquals("none", prefs().getString("classHash", "none"));

        // a fixed link, not BACKEND's: its port changes each run, and ZXing misreads some of those images
        show(view, camera, "https://example.com/classHash/sunflower7Q2");
        assertTrue(scanner.isFinishing());
        assertEquals("sunflower7Q2", prefs().getString("classHash", ""));

        // with a child's classrooms shown, one invitation opens one dialog
        home.restart().resume();
        TextView invitation = dialogWith(home.get(), R.id.dialog_details, null).findViewById(R.id.dialog_details);
        assertTrue(invitation.getText().toString().contains("follow the classroom: Sunflower Room"));
        // A further second lets any duplicate dialog appear before exactly one matching dialog is
        // required.
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> showsFor(d, home.get(), R.id.dialog_details)).count());
    }
}
