// Stand-in for the client of Firebase Cloud Messaging, whose servers and project settings can't be
// had here. It holds only what the app calls: a registration token, made once for this run of the
// app and handed out in a completed Play services Task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Unlike the real client, no server is contacted, so getToken never waits and never fails.
 */
public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
