// Stand-in for Firebase Authentication (not served by any registry): an anonymous user.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "FirebaseUser{anonymous, uid=" + uid + "}";
    }
}
