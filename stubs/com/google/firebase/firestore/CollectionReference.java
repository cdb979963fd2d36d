// Stand-in for Cloud Firestore (not served by any registry): a query over a whole collection.
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }
}
