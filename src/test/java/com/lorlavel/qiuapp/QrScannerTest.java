/*
 * Tests the QR scanner of CustomActivity through its AndroidJS interface: opening and closing it,
 * keeping a scanned code, asking for the camera when it is missing, and giving the camera up and
 * back across leaving and returning. Each test picks its granted permissions before launch. Frames
 * are pushed into the open camera through Launcher, and Launcher.playWindowSystem plays the
 * surface's creation.
 */
package com.lorlavel.qiuapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QrScannerTest {

    private ActivityController<CustomActivity> controller;
    private CustomActivity activity;
    private CustomActivity.AndroidJS page;
    private View scanner;

    private void start(String... granted) {
        // Granted before launch, so the activity sees them from its first check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        controller = Launcher.launch();
        activity = controller.get();
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        page = (CustomActivity.AndroidJS) shadowOf(webView).getJavascriptInterface("AndroidJS");
        scanner = activity.findViewById(R.id.cameraPreview);
    }

    private void openQR() {
        page.openQR();
        // Showing the preview alone opens no camera; the surface must also be created, which this
        // plays.
        Launcher.playWindowSystem(activity);
    }

    @Test
    public void theFirstCodeScannedIsKeptForThePageAndHidesTheScanner() throws Exception {
        start(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        openQR();
        assertEquals(View.VISIBLE, scanner.getVisibility());

        // A blank frame of the right size holds no code, so nothing is kept and the scanner stays
        // open.
        Launcher.deliverFrame(activity, new byte[Launcher.FRAME_WIDTH * Launcher.FRAME_HEIGHT * 3 / 2]);
        assertNull(page.getQRCode());
        assertEquals(View.VISIBLE, scanner.getVisibility());

        // The first code found is kept for the page, and the scanner closes.
        Launcher.scan(activity, "MATCH-42");
        assertEquals("MATCH-42", page.getQRCode());
        assertEquals(View.GONE, scanner.getVisibility());

        // Clearing empties the kept code, so the page reads null again.
        page.clearQRCode();
        assertNull(page.getQRCode());
    }

    @Test
    public void closeQRAndTheButtonHideAndShowTheScanner() {
        start(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        ViewGroup root = (ViewGroup) scanner.getParent();
        // The toggle button is taken to be the last child of the scanner's parent.
        View button = root.getChildAt(root.getChildCount() - 1);
        openQR();

        // closeQR hides the scanner, and the button then toggles its visibility on each click.
        page.closeQR();
        assertEquals(View.GONE, scanner.getVisibility());

        button.performClick();
        assertEquals(View.VISIBLE, scanner.getVisibility());
        button.performClick();
        assertEquals(View.GONE, scanner.getVisibility());
    }

    @Test
    public void withoutTheCameraOpenQRAsksForItAndOpensOnceGranted() throws Exception {
        start(Manifest.permission.POST_NOTIFICATIONS);

        openQR();

        // Without the camera, openQR leaves the scanner hidden and requests only CAMERA.
        assertEquals(View.GONE, scanner.getVisibility());
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        Launcher.answerPermissions(activity, true);
        // Once granted, the scanner shows, and playing its surface opens the camera.
        Launcher.playWindowSystem(activity);

        assertEquals(View.VISIBLE, scanner.getVisibility());
        Launcher.scan(activity, "MATCH-42");
        assertEquals("MATCH-42", page.getQRCode());
    }

    @Test
    public void leavingTheAppReleasesTheCameraAndComingBackOpensItAgain() throws Exception {
        start(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        openQR();

        controller.pause().stop();
        // After stop the camera is released, so deliverFrame finds none and no code is kept.
        Launcher.scan(activity, "MATCH-42");
        assertNull(page.getQRCode());

        controller.restart().resume();
        // No surface callback is played in between, so the surface still counts as available and
        // resume can reopen the camera at once.
        Launcher.scan(activity, "MATCH-42");
        assertEquals("MATCH-42", page.getQRCode());
    }
}
