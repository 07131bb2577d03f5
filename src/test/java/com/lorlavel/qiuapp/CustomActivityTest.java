/*
 * Robolectric tests of how CustomActivity starts and how it answers the notification permission
 * and the back key. Each test starts the activity through Launcher.start, which registers a back
 * camera first. The checks read the WebView's shadow, the system services, the toast record and
 * the log lines written under CustomActivity.TAG.
 */
package com.lorlavel.qiuapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CustomActivityTest {

    @Test
    public void startShowsThePageWithTheBridgeAndAsksForNotifications() {
        CustomActivity activity = Launcher.start();
        WebView webView = activity.findViewById(R.id.activity_main_webview);

        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The page's script reaches the app through the object bound under this name.
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidJS"));
        assertEquals(activity.getString(R.string.pwa_url), shadowOf(webView).getLastLoadedUrl());
        // The ids are sorted, so the check does not depend on the order in which the channels were
        // created.
        assertEquals(Arrays.asList("channel_1", "channel_2", "channel_3", "channel_4"),
                activity.getSystemService(NotificationManager.class).getNotificationChannels().stream()
                        .map(channel -> channel.getId()).sorted().collect(Collectors.toList()));
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void grantedNotificationsSignInAndFetchTheTokenAgain() {
        CustomActivity activity = Launcher.start();

        Launcher.answerPermissions(activity, true);

        List<String> logs = logs();
        assertTrue(logs.contains("signInAnonymously:success"));
        // Exactly two token lines are expected: one fetch at start and one more after the grant.
        assertEquals(2, logs.stream().filter(line -> line.startsWith("FB FCM registration token: ")).count());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void deniedNotificationsShowPermissionDenied() {
        CustomActivity activity = Launcher.start();

        Launcher.answerPermissions(activity, false);

        assertEquals("Permission Denied!", ShadowToast.getTextOfLatestToast());
        // After a refusal, anonymous sign-in is never logged as a success.
        assertFalse(logs().contains("signInAnonymously:success"));
    }

    @Test
    public void backWalksTheWebViewHistoryBeforeClosing() {
        CustomActivity activity = Launcher.start();
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        // The page loads, then the person follows one of its links.
        shadowOf(webView).pushEntryToHistory(activity.getString(R.string.pwa_url));
        shadowOf(webView).pushEntryToHistory("http://localhost:8080/match/42");

        // With two history entries the WebView can go back once, so this press returns to the
        // start page and keeps the activity open.
        Launcher.pressBack(activity);

        assertEquals(activity.getString(R.string.pwa_url), webView.getUrl());
        assertFalse(activity.isFinishing());

        // At the first entry there is no history left, so this press finishes the activity.
        Launcher.pressBack(activity);

        assertTrue(activity.isFinishing());
    }

    /**
     * Returns only the messages, in the order logged, of lines tagged CustomActivity.TAG.
     */
    private static List<String> logs() {
        return ShadowLog.getLogsForTag(CustomActivity.TAG).stream().map(item -> item.msg)
                .collect(Collectors.toList());
    }
}
