// Stand-in for Firebase Cloud Messaging (Google's push service, which can't be had here): a token made
// once and then kept, and the topics kept as subscribed or unsubscribed. No message is ever pushed.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;
    private final Set<String> topics = Collections.synchronizedSet(new HashSet<String>());

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            // This is a random UUID made on the device, while the library's token is issued by the
            // Firebase servers.
            token = UUID.randomUUID().toString();
        }
        return new Task<>(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return new Task<>(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return new Task<>(null);
    }

    /** Not in the real API: lets a test see which topics the stand-in holds. */
    public Set<String> getSubscribedTopics() {
        return topics;
    }
}
