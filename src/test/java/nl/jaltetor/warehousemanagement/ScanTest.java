/*
 * Drives every scan button through two ways of scanning and checks that the scanned text ends up
 * in the field listed in BUTTONS. The built-in way starts BarcodeScannerActivity, draws a real
 * EAN-13 or QR code with a ZXing writer into an NV21 preview frame and feeds it to the
 * ZXingScannerView. The other way answers the scanner app's SCAN intent with a hand-made result.
 * Both tests end on the Web screen, where a scanned JSON code must lead to a loginbarcode post.
 * The third test covers a refused camera permission and a scan left with back. Preferences are
 * written before the screens are built.
 */
package nl.jaltetor.warehousemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** Every scan button, on the built-in scanner fed drawn frames and on the scanner app. */
public class ScanTest extends AppTest {
    /** Each scan button (screen, its n-th Scan button) and the field its code must end in; locations typed by name. */
    private static final Object[][] BUTTONS = {
            {InActivity.class, 0, R.id.edtTraceId}, {InActivity.class, 1, R.id.edtBarcodeLocation},
            {OutActivity.class, 0, R.id.edtTraceId}, {MoveActivity.class, 0, R.id.edtTraceId},
            {MoveActivity.class, 1, R.id.edtSourceLocationName}, {MoveActivity.class, 2, R.id.edtDestinationLocationName},
            {InformationActivity.class, 0, R.id.edtTraceId}, {ProductSelectActivity.class, 0, R.id.edtTraceId}};
    /**
     * The Web screen must turn keys s, i and c into the login fields session, ip and code, as the
     * first test asserts.
     */
    private static final String PORTAL = "{\"s\":\"sess-7\",\"i\":\"10.0.0.9\",\"c\":\"c0de\"}";

    @Test
    public void builtInScannerReadsDrawnCodesIntoEachScreen() throws Exception {
        // Granting CAMERA keeps the scan buttons off the permission-request path that the third
        // test covers. Registering camera 0 gives Camera.open() in scanDrawn a camera to return.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // With this on, In and Move show the typed location fields listed in BUTTONS rather than
        // the location spinner.
        setting("useBarcodeLocation", true);
        for (int i = 0; i < BUTTONS.length; i++) {
            Activity screen = open(BUTTONS[i][0]);
            pressScan(screen, (Integer) BUTTONS[i][1]);
            // Even rows get an EAN-13 of the fixed 13-digit code and odd rows a QR of "SHELF-"
            // plus the index. For example, i = 1 draws a QR "SHELF-1" that must land in In's
            // edtBarcodeLocation.
            String code = i % 2 == 0 ? "4006381333931" : "SHELF-" + i;
            scanDrawn(screen, i % 2 == 0 ? new EAN13Writer() : new QRCodeWriter(), i % 2 == 0 ? BarcodeFormat.EAN_13 : BarcodeFormat.QR_CODE, code);
            assertEquals(code, ((TextView) screen.findViewById((Integer) BUTTONS[i][2])).getText().toString());
        }
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        // Counting the toasts first lets loggedIn wait for a toast newer than any already shown.
        int toasts = ShadowToast.shownToastCount();
        click(web, R.string.web_button_scan);
        scanDrawn(web, new QRCodeWriter(), BarcodeFormat.QR_CODE, PORTAL);
        Map<String, String> login = loggedIn(web, toasts);
        assertEquals("sess-7 10.0.0.9 c0de", login.get("session") + " " + login.get("ip") + " " + login.get("code"));
    }

    @Test
    public void alternativeScannerAppFillsEachScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        setting("useBarcodeLocation", true);
        // Turning this off makes the scan buttons start the external SCAN action. installApp
        // registers a package for that action so the intent resolves.
        setting("useDm7BarcodeLib", false);
        installApp("com.google.zxing.client.android", "com.google.zxing.client.android.SCAN", null);
        for (int i = 0; i < BUTTONS.length; i++) {
            Activity screen = open(BUTTONS[i][0]);
            pressScan(screen, (Integer) BUTTONS[i][1]);
            scannerAppAnswers(screen, "SHELF-" + i);
            assertEquals("SHELF-" + i, ((TextView) screen.findViewById((Integer) BUTTONS[i][2])).getText().toString());
            // A second scan from the same button answers RESULT_OK but carries no SCAN_RESULT,
            // which must give the novalidbarcode toast.
            pressScan(screen, (Integer) BUTTONS[i][1]);
            scannerAppAnswers(screen, null);
            assertEquals(screen.getString(R.string.novalidbarcode), ShadowToast.getTextOfLatestToast());
        }
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        int toasts = ShadowToast.shownToastCount();
        click(web, R.string.web_button_scan);
        scannerAppAnswers(web, PORTAL);
        assertEquals("c0de", loggedIn(web, toasts).get("code"));
    }

    @Test
    public void refusedCameraAndCancelledScanAreExplained() throws Exception {
        InActivity in = Robolectric.buildActivity(InActivity.class).setup().get();
        pressScan(in, 0);
        ShadowActivity.IntentForResult asked = shadowOf(in).getNextStartedActivityForResult();
        // Without the permission, the button must only ask for CAMERA, using request code 103. No
        // scanner may start yet, which the next assertion checks.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS 103", asked.intent.getAction() + " " + asked.requestCode);
        assertNull(shadowOf(in).getNextStartedActivityForResult());
        // The permission answer is handed straight to the screen. A denial must explain itself
        // with a toast.
        in.onRequestPermissionsResult(103, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(in.getString(R.string.campermissionbarcode), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Once the permission is granted and the answer is delivered again, the screen must start
        // the scanner.
        in.onRequestPermissionsResult(103, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult started = shadowOf(in).getNextStartedActivityForResult();
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, started.intent).setup().get();
        // Backing out of the scanner finishes it with a result that In must treat as no valid
        // code.
        scanner.onBackPressed();
        shadowOf(in).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals(in.getString(R.string.novalidbarcode), ShadowToast.getTextOfLatestToast());
    }

    /** The Web screen's login post, once its answer is shown (a newer toast than those counted before). */
    private Map<String, String> loggedIn(WebActivity web, int toastsBefore) {
        // The toast and the recorded post arrive at their own time, so this waits for both before
        // checking the text.
        waitFor(() -> ShadowToast.shownToastCount() > toastsBefore && lastRequest("loginbarcode") != null);
        assertEquals(web.getString(R.string.barcodescanned), ShadowToast.getTextOfLatestToast());
        return lastRequest("loginbarcode");
    }

    private void setting(String key, boolean value) {
        // commit() writes synchronously, so the value is stored before the next screen is built.
        app.getSharedPreferences(app.getString(R.string.preferences_name), 0).edit().putBoolean(key, value).commit();
    }

    @SuppressWarnings("unchecked")
    private Activity open(Object screen) {
        // The cast is unchecked because BUTTONS holds plain Objects.
        return Robolectric.buildActivity((Class<? extends Activity>) screen).setup().get();
    }

    /** Clicks the n-th shown Scan button of the screen. */
    private static void pressScan(Activity activity, int n) {
        List<View> buttons = new ArrayList<>();
        // The search runs depth-first from the decor view, so n counts visible Scan buttons in
        // layout order.
        find(activity.getWindow().getDecorView(), activity.getString(R.string.screen_scan), buttons);
        buttons.get(n).performClick();
    }

    private static void find(View view, String text, List<View> found) {
        // A hidden view is skipped along with its whole subtree, so buttons in hidden layouts are
        // not counted.
        if (!view.isShown()) return;
        // contentEquals compares against any CharSequence, including styled text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    /** The scanner app that the screen started answers with the code, or without contents when it read none. */
    private static void scannerAppAnswers(Activity caller, String code) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
        Intent answer = new Intent();
        // For a null code the answer carries no extras, as when the scanner app read nothing.
        if (code != null) answer.putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(caller).receiveResult(started.intent, Activity.RESULT_OK, answer);
    }

    /** Runs the scanner the screen started, holds the drawn code into its viewfinder and hands its answer back. */
    private static void scanDrawn(Activity caller, Writer writer, BarcodeFormat format, String code) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        ActivityController<BarcodeScannerActivity> scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, started.intent).setup();
        // The scanner view is expected as the first child of the content frame.
        ZXingScannerView view = (ZXingScannerView) ((ViewGroup) scanner.get().findViewById(android.R.id.content)).getChildAt(0);
        // The size is read only after the view holds two children.
        waitFor(() -> view.getChildCount() == 2);
        int width = view.getWidth(), height = view.getHeight();
        // Setting the preview size to the view's size makes the framing rect below match the frame
        // buffer built afterwards.
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        camera.setParameters(parameters);
        // The framing rect in preview coordinates is the area the view decodes, so the code is
        // drawn exactly there.
        Rect frame = view.getFramingRectInPreview(width, height);
        BitMatrix matrix = writer.encode(code, format, frame.width(), frame.height());
        // NV21 holds width*height luminance bytes followed by half as many chroma bytes. For
        // example, 480x640 gives 307200 + 153600 = 460800 bytes. Only the luminance part is drawn
        // into.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Filling with 255 gives a white background.
        java.util.Arrays.fill(nv21, (byte) 255);
        for (int y = 0; y < matrix.getHeight(); y++) {
            // Each set module becomes a black luminance byte at index (frame.top + y) * width +
            // frame.left + x.
            for (int x = 0; x < matrix.getWidth(); x++) if (matrix.get(x, y)) nv21[(frame.top + y) * width + frame.left + x] = 0;
        }
        // The frame is handed over as a camera preview callback would hand it.
        view.onPreviewFrame(nv21, camera);
        waitFor(() -> scanner.get().isFinishing());
        // The scanner's result code and intent go back to the caller as the system would deliver
        // them.
        shadowOf(caller).receiveResult(started.intent, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
    }
}
