// Stand-in for Firebase Authentication (a sign-in service, not served by any registry): an
// anonymous sign-in always succeeds with a new user, unless a test's own call to
// failNextSignIn says otherwise; the user stays signed in until signOut.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;
    private Exception nextSignInError;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Completes on the main thread, after the call returns. */
    public Task<AuthResult> signInAnonymously() {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (FirebaseAuth.this) {
                if (nextSignInError != null) {
                    source.setException(nextSignInError);
                    nextSignInError = null;
                    return;
                }
                currentUser = new FirebaseUser(UUID.randomUUID().toString());
            }
            source.setResult(new AuthResult() { });
        });
        return source.getTask();
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** For a test's own call only: the next sign-in fails with this error. */
    public synchronized void failNextSignIn(Exception error) {
        nextSignInError = error;
    }
}
