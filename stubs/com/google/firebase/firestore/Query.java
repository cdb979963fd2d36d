// Stand-in for Cloud Firestore (not served by any registry): filters and ordering evaluated for
// real over the in-memory documents of FirebaseFirestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    /** A condition on one document's fields. */
    private interface Filter {
        boolean accepts(Map<String, Object> fields);
    }

    private final FirebaseFirestore firestore;
    private final String path;
    private final List<Filter> filters = new ArrayList<>();
    private final List<String> orderFields = new ArrayList<>();
    private final List<Direction> orderDirections = new ArrayList<>();

    Query(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(firestore, path);
        query.filters.addAll(filters);
        query.orderFields.addAll(orderFields);
        query.orderDirections.addAll(orderDirections);
        return query;
    }

    /** As in Firestore, documents without the field are left out of an ordered query. */
    public Query orderBy(final String field, Direction direction) {
        Query query = copy();
        query.orderFields.add(field);
        query.orderDirections.add(direction);
        query.filters.add(fields -> fields.get(field) != null);
        return query;
    }

    public Query whereEqualTo(final String field, final Object value) {
        Query query = copy();
        query.filters.add(fields -> Objects.equals(comparable(fields.get(field)), comparable(value)));
        return query;
    }

    public Query whereArrayContains(final String field, final Object value) {
        Query query = copy();
        query.filters.add(fields -> {
            Object array = fields.get(field);
            if (!(array instanceof List)) return false;
            for (Object item : (List<?>) array) {
                if (Objects.equals(comparable(item), comparable(value))) return true;
            }
            return false;
        });
        return query;
    }

    public Task<QuerySnapshot> get() {
        final TaskCompletionSource<QuerySnapshot> source = new TaskCompletionSource<>();
        FirebaseFirestore.deliver(() -> {
            try {
                source.setResult(run());
            } catch (FirebaseFirestoreException e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    /** Delivers the current result once, every document as an ADDED change, unless removed before. */
    public ListenerRegistration addSnapshotListener(final EventListener<QuerySnapshot> listener) {
        final boolean[] removed = {false};
        FirebaseFirestore.deliver(() -> {
            if (removed[0]) return;
            QuerySnapshot snapshot;
            try {
                snapshot = run();
            } catch (FirebaseFirestoreException e) {
                listener.onEvent(null, e);
                return;
            }
            listener.onEvent(snapshot, null);
        });
        return () -> removed[0] = true;
    }

    /** Matching documents, by document id unless ordered, the id breaking ties. */
    @SuppressWarnings("unchecked")
    private QuerySnapshot run() throws FirebaseFirestoreException {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        // Any mix of filters and orderings runs here over the collection's documents, whereas
        // Firestore rejects a query that needs a composite index it lacks.
        for (Map.Entry<String, Object> entry : new TreeMap<>(firestore.documents(path)).entrySet()) {
            Map<String, Object> fields = (Map<String, Object>) entry.getValue();
            boolean accepted = true;
            for (Filter filter : filters) accepted &= filter.accepts(fields);
            if (accepted) result.add(new QueryDocumentSnapshot(entry.getKey(), fields));
        }
        for (int i = orderFields.size() - 1; i >= 0; i--) {
            final String field = orderFields.get(i);
            Comparator<QueryDocumentSnapshot> order = (a, b) -> compare(a.getData().get(field), b.getData().get(field));
            Collections.sort(result, orderDirections.get(i) == Direction.DESCENDING ? order.reversed() : order);
        }
        return new QuerySnapshot(result);
    }

    /** Numbers compare by value whatever their type, as in Firestore. */
    private static Object comparable(Object value) {
        return value instanceof Number ? (Object) ((Number) value).doubleValue() : value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        Object x = comparable(a), y = comparable(b);
        // Values of different types order here by their Java class name, whereas Firestore ranks
        // types in a fixed order (null, booleans, numbers, timestamps, strings and onward).
        if (x.getClass() != y.getClass()) return x.getClass().getName().compareTo(y.getClass().getName());
        return ((Comparable) x).compareTo(y);
    }
}
