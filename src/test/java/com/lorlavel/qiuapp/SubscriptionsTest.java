/*
 * Tests the AndroidJS subscription calls for teams and matches. Each toggle shows a toast, updates
 * the page's JSON string and stores the topic list in the Firestore document, under notifications,
 * named by the messaging token. Before each test, the Firestore client's document map is emptied
 * and a fresh activity is started, so no subscription carries over from another test.
 */
package com.lorlavel.qiuapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    private CustomActivity.AndroidJS page;

    @Before
    public void startOnANewToken() {
        // Reaches the Firestore client's documents field by reflection; clearing it empties every
        // stored document.
        ReflectionHelpers.<Map<?, ?>>getField(FirebaseFirestore.getInstance(), "documents").clear();
        page = startPage();
    }

    private static CustomActivity.AndroidJS startPage() {
        WebView webView = Launcher.start().findViewById(R.id.activity_main_webview);
        return (CustomActivity.AndroidJS) shadowOf(webView).getJavascriptInterface("AndroidJS");
    }

    @Test
    public void teamSubscriptionIsStoredAndFollowedUntilToggledOff() {
        // Before any check the team string is empty; checking an empty store gives the JSON {}.
        assertEquals("", page.getSubscriptions());
        page.checkSubscriptions();
        assertEquals("{}", page.getSubscriptions());

        page.toggleSubscription("12", "goals", true);

        assertEquals("Subscribed to team_12_goals", ShadowToast.getTextOfLatestToast());
        // Stored as the team id mapped to its list of event names.
        assertEquals(Collections.singletonMap("12", Arrays.asList("goals")), stored("teams"));
        page.checkSubscriptions();
        assertEquals("{\"12\":[\"goals\"]}", page.getSubscriptions());

        page.toggleSubscription("12", "goals", false);

        assertEquals("Unsubscribed from team_12_goals", ShadowToast.getTextOfLatestToast());
        // Toggling off leaves the team with an empty list instead of removing the key.
        assertEquals(Collections.singletonMap("12", Collections.emptyList()), stored("teams"));
    }

    @Test
    public void matchSubscriptionIsStoredAndFollowedUntilToggledOff() {
        page.checkMatchSubscriptions();
        assertEquals("{}", page.getMatchSubscriptions());

        page.toggleMatchSubscription("42", "cards", true);

        assertEquals("Subscribed to match_42_cards", ShadowToast.getTextOfLatestToast());
        // The match string is updated by the toggle itself, without a check call.
        assertEquals("{\"42\":[\"cards\"]}", page.getMatchSubscriptions());
        assertEquals(Collections.singletonMap("42", Arrays.asList("cards")), stored("matches"));

        page.toggleMatchSubscription("42", "cards", false);

        assertEquals("Unsubscribed from match_42_cards", ShadowToast.getTextOfLatestToast());
        assertEquals("{\"42\":[]}", page.getMatchSubscriptions());
        assertEquals(Collections.singletonMap("42", Collections.emptyList()), stored("matches"));
    }

    @Test
    public void aMatchToggleBeforeAnyCheckStartsFromTheStoredDocument() {
        // No check call comes first; the toggle starts from whatever the stored document holds.
        page.toggleMatchSubscription("42", "cards", true);
        assertEquals("{\"42\":[\"cards\"]}", page.getMatchSubscriptions());

        // Clears the store and starts a new page mid-test. The team toggle made first must not
        // show up in the match string.
        startOnANewToken();
        page.toggleSubscription("12", "goals", true);
        page.toggleMatchSubscription("42", "cards", true);
        assertEquals("{\"42\":[\"cards\"]}", page.getMatchSubscriptions());

        // A new page on the same store: turning cards off starts from the stored list and leaves
        // 42 with an empty one.
        page = startPage();
        page.toggleMatchSubscription("42", "cards", false);
        assertEquals("{\"42\":[]}", page.getMatchSubscriptions());
    }

    @Test
    public void aTopicTheServiceRefusesShowsTheFailure() {
        // An event name with a space gives the topic team_12_red cards; the service refuses it,
        // and only the failure toast follows.
        page.toggleSubscription("12", "red cards", true);

        assertEquals("Subscription failed for team_12_red cards", ShadowToast.getTextOfLatestToast());
    }

    private static Object stored(String field) {
        // The document id is the messaging token; with the Task shown, getResult already holds it.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        return FirebaseFirestore.getInstance().collection("notifications").document(token).get()
                .getResult().get(field);
    }
}
