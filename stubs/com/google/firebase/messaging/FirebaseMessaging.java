// Stand-in for Firebase Cloud Messaging: one registration token for this install and the topics it
// follows, kept in memory. A topic name the service would refuse fails the task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    /**
     * A fresh value each process start; FCM's token survives restarts.
     */
    private final String token = UUID.randomUUID().toString();
    private final Set<String> topics = new HashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return new Task<>(token, null);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return follow(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return follow(topic, false);
    }

    private Task<Void> follow(String topic, boolean subscribe) {
        if (!TOPIC_NAME.matcher(topic).matches()) {
            return new Task<>(null, new IllegalArgumentException("Invalid topic name: " + topic));
        }
        if (subscribe) {
            topics.add(topic);
        } else {
            topics.remove(topic);
        }
        return new Task<>(null, null);
    }
}
