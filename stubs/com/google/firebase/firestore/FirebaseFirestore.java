// Stand-in for Cloud Firestore (not served by any registry): a small in-memory document store.
// Its documents come from the JSON file that the system property "firestore.data" names, shaped
// { "collection/path": { "documentId": { "field": value, ... }, ... }, ... }.
// A file that can't be read makes every query fail, as an unreachable backend would.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseFirestore {
    /** The setting that names the JSON file of documents. */
    public static final String DATA_PROPERTY = "firestore.data";
    private static final String LogTAG = "FirestoreStandIn";
    private static FirebaseFirestore instance;
    private static boolean loggingEnabled;

    private final String dataFile;
    /** collection path -> document id -> fields; null when the file could not be read. */
    private final Map<String, Object> collections;

    private FirebaseFirestore(String dataFile) {
        this.dataFile = dataFile;
        Map<String, Object> loaded = null;
        if (dataFile != null) {
            try (Reader reader = new FileReader(dataFile)) {
                //noinspection unchecked
                loaded = (Map<String, Object>) fromJson(JsonParser.parseReader(reader));
            } catch (Exception e) {
                Log.w(LogTAG, "Can not read " + dataFile, e);
            }
        }
        collections = loaded;
    }

    /** One store per data file: a changed setting gives a store loaded from the new file. */
    public static synchronized FirebaseFirestore getInstance() {
        String file = System.getProperty(DATA_PROPERTY);
        if (instance == null || !Objects.equals(instance.dataFile, file)) {
            instance = new FirebaseFirestore(file);
        }
        return instance;
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, trimSlashes(collectionPath));
    }

    /** The documents of one collection, as id -> fields. */
    @SuppressWarnings("unchecked")
    Map<String, Object> documents(String path) throws FirebaseFirestoreException {
        if (collections == null) {
            throw new FirebaseFirestoreException("UNAVAILABLE: no readable data file (" + dataFile + ")");
        }
        Map<String, Object> documents = null;
        for (Map.Entry<String, Object> entry : collections.entrySet()) {
            if (trimSlashes(entry.getKey()).equals(path)) documents = (Map<String, Object>) entry.getValue();
        }
        if (loggingEnabled) Log.d(LogTAG, "read " + path + ": " + (documents == null ? 0 : documents.size()) + " documents");
        return documents == null ? new LinkedHashMap<String, Object>() : documents;
    }

    /** Like the real client, results reach their listeners on the main thread, after the call. */
    static void deliver(Runnable delivery) {
        new Handler(Looper.getMainLooper()).post(delivery);
    }

    private static String trimSlashes(String path) {
        return path.replaceAll("^/+|/+$", "");
    }

    /** JSON to Firestore's Java values: Long or Double, String, Boolean, List, Map. */
    private static Object fromJson(JsonElement element) {
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), fromJson(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) list.add(fromJson(item));
            return list;
        }
        if (element.isJsonNull()) return null;
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isNumber()) {
            String number = primitive.getAsString();
            return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
        }
        return primitive.getAsString();
    }
}
