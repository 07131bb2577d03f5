/*
 * Drives the app from standard input the way a host would. run launches CustomActivity, then reads
 * one command per line, acts it out and prints what followed. A command is grant or deny for the
 * open permission dialog, back, home, return, scan with text, or else an AndroidJS method name
 * with its arguments. After each command, run drains the main looper, updates the preview surface
 * and prints any new permission dialog or toast. The tests also use the static helpers to launch
 * the activity, answer dialogs and feed camera frames.
 */
package com.lorlavel.qiuapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorlavel.qiuapp.utility.CameraSourcePreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's start: Robolectric plays the device, this class the host around the app. It installs
 * the app, starts CustomActivity and then reads from standard input what the person or the page
 * does, a line each. Run by the README's start command; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * The frame size that qrFrame draws in; the tests also use it to size raw frames.
     */
    static final int FRAME_WIDTH = 640;
    static final int FRAME_HEIGHT = 480;

    @Test
    public void run() throws Exception {
        // Sends the app's log lines to standard output, mixed in with the printed events.
        ShadowLog.stream = System.out;
        ActivityController<CustomActivity> controller = launch();
        CustomActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        Object androidJS = shadowOf(webView).getJavascriptInterface("AndroidJS");
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        // Counts the toasts so far; a rise after a command means there is a new toast to print.
        int toasts = ShadowToast.shownToastCount();
        // Keeps the dialog already printed, so each dialog is printed once.
        Intent dialog = showDialog(activity, null);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            // A blank line trims and splits to a single empty word, so it is skipped.
            if (words[0].isEmpty()) {
                continue;
            }
            switch (words[0]) {
                case "grant":
                case "deny":
                    answerPermissions(activity, words[0].equals("grant"));
                    break;
                case "back":
                    pressBack(activity);
                    System.out.println("finishing: " + activity.isFinishing());
                    break;
                case "home":
                    controller.pause().stop();
                    break;
                case "return":
                    controller.restart().resume();
                    break;
                case "scan":
                    // The text is the rest of the trimmed line after the four letters of scan, so
                    // it may hold spaces: "scan MATCH 42" gives "MATCH 42".
                    scan(activity, line.trim().substring(4).trim());
                    break;
                default:
                    // Any other first word is taken as an AndroidJS method name.
                    call(androidJS, words);
            }
            // Runs the work the command posted to the main thread, so the surface, dialog and
            // toast checks below see its effects.
            shadowOf(Looper.getMainLooper()).idle();
            playWindowSystem(activity);
            dialog = showDialog(activity, dialog);
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    /** Installs the app on a device with a back camera, then starts CustomActivity. */
    static CustomActivity start() {
        return launch().get();
    }

    static ActivityController<CustomActivity> launch() {
        // INTERNET is granted before setup. A back-facing camera is registered as id 0 so that
        // CameraSource.openCamera finds one. setup then takes the activity through create, start
        // and resume.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        return Robolectric.buildActivity(CustomActivity.class).setup();
    }

    /** Prints the permissions that the open permission dialog asks for, once a dialog. */
    private static Intent showDialog(Activity activity, Intent shown) {
        // Peeks without consuming, so answerPermissions can still take the same request later.
        // Comparing identity with the last printed intent stops the same dialog from being printed
        // again.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).peekNextStartedActivityForResult();
        if (dialog == null || dialog.intent == shown) {
            return shown;
        }
        System.out.println("permission dialog: " + Arrays.toString(
                dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        return dialog.intent;
    }

    /** Answers the open permission dialog as the system does. */
    static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        if (dialog == null) {
            System.out.println("no permission dialog is open");
            return;
        }
        // Permissions are granted to the application before the result is delivered, so a
        // permission check made while the result is handled already sees them.
        String[] permissions = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        }
        // Gives one result per requested permission, all the same, so granting or denying answers
        // the whole dialog; one permission gives an array of length 1.
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The activity receives this as the result of the request it started, carrying the names
        // and results under the framework's permission extras.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    static void pressBack(Activity activity) {
        // Sends a full press, down then up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Plays the window system: the preview's SurfaceView has its surface while the scanner shows. */
    static void playWindowSystem(Activity activity) {
        CameraSourcePreview preview = activity.findViewById(R.id.cameraPreview);
        // The SurfaceView is the preview's first child, added in its constructor.
        SurfaceView surfaceView = (SurfaceView) preview.getChildAt(0);
        SurfaceHolder holder = surfaceView.getHolder();
        boolean shown = preview.getVisibility() == View.VISIBLE;
        // The tag marks whether the surface counts as created. Callbacks fire only when visibility
        // and tag disagree, so calling again with no change does nothing. Showing the preview
        // plays surfaceCreated, which lets CameraSourcePreview open a requested camera; hiding it
        // plays surfaceDestroyed.
        if (shown != (surfaceView.getTag() != null)) {
            surfaceView.setTag(shown ? holder : null);
            // Walks a copy of the callback list, so a callback that adds or removes callbacks
            // cannot disturb the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks())) {
                if (shown) {
                    callback.surfaceCreated(holder);
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
        }
    }

    /** Hands the open camera a frame that shows a QR code of the text as its next preview frame. */
    static void scan(Activity activity, String text) throws WriterException {
        deliverFrame(activity, qrFrame(text));
    }

    static void deliverFrame(Activity activity, byte[] frame) {
        // Reads private fields. camera is null before the surface has started it and after stop,
        // and then no frame is sent.
        Object cameraSource = ReflectionHelpers.getField(activity, "cameraSource");
        Camera camera = cameraSource == null ? null : ReflectionHelpers.getField(cameraSource, "camera");
        if (camera == null) {
            System.out.println("no camera is open");
            return;
        }
        // Runs the preview callback that CameraSource.start registered, which passes the frame to
        // the barcode processor.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** A 640x480 NV21 frame whose luminance is a QR code of the text on white. */
    static byte[] qrFrame(String text) throws WriterException {
        // The code is drawn 400 pixels square and centered, so left is (640-400)/2 = 120 and top
        // is (480-400)/2 = 40.
        int size = 400;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // NV21 is a luminance plane of 640*480 = 307200 bytes followed by chroma at half that,
        // 153600, for 460800 bytes.
        byte[] frame = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
        // 128 is neutral chroma, so the frame carries no colour; the loop below then overwrites
        // every luminance byte.
        Arrays.fill(frame, (byte) 128);
        int left = (FRAME_WIDTH - size) / 2;
        int top = (FRAME_HEIGHT - size) / 2;
        for (int y = 0; y < FRAME_HEIGHT; y++) {
            for (int x = 0; x < FRAME_WIDTH; x++) {
                boolean dark = x >= left && x < left + size && y >= top && y < top + size
                        && code.get(x - left, y - top);
                // Dark module pixels become 0 and everything else, the margin around the code
                // included, becomes 255.
                frame[y * FRAME_WIDTH + x] = dark ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    /** Calls the AndroidJS method named by the first word with the others as its arguments. */
    private static void call(Object androidJS, String[] words) throws Exception {
        for (Method method : androidJS.getClass().getMethods()) {
            // The first public method with this name and parameter count is used, so overloads
            // that differ only in parameter types are not told apart.
            if (method.getName().equals(words[0]) && method.getParameterCount() == words.length - 1) {
                Object[] args = new Object[words.length - 1];
                for (int i = 0; i < args.length; i++) {
                    // A boolean parameter is parsed from the word, so only "true" in any letter
                    // case gives true. Every other parameter gets the word as a String.
                    args[i] = method.getParameterTypes()[i] == boolean.class
                            ? Boolean.parseBoolean(words[i + 1]) : words[i + 1];
                }
                Object result = method.invoke(androidJS, args);
                if (method.getReturnType() != void.class) {
                    // Only non-void results are printed; for example, after a scan, "getQRCode"
                    // prints "getQRCode: MATCH-42".
                    System.out.println(words[0] + ": " + result);
                }
                return;
            }
        }
        // Reached when no method matches both the name and the argument count.
        System.out.println("no such AndroidJS method: " + words[0] + " with " + (words.length - 1) + " arguments");
    }
}
