// Stand-in for Cloud Firestore (not served by any registry): what addSnapshotListener returns.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
