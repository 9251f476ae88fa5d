package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

/**
 * Stand-in for Firebase Instance ID (its token comes from Google's servers): one id and one push
 * token made at random for this install (this process) and kept. Test hook: {@code instance = null}
 * makes a new install.
 */
public class FirebaseInstanceId {

    public static FirebaseInstanceId instance;

    public final String id, token;

    FirebaseInstanceId() {
        SecureRandom random = new SecureRandom();
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 22 + 1 + 140; i++) s.append(i == 22 ? ':' : chars.charAt(random.nextInt(chars.length())));
        id = s.substring(0, 22);
        token = s.toString();
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // The task is already complete here, whereas Firebase's task fetches the token over the
        // network and completes later.
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
