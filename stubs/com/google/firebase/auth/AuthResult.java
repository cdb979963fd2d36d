// Stand-in for Firebase Authentication (not served by any registry): a sign-in's result.
package com.google.firebase.auth;

public interface AuthResult {
}
