/*
 * Stand-in for io.realm (served, but its native library runs on Android devices only): keeps the
 * objects made with createObject in memory for as long as the app runs.
 */
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Realm defaultInstance = new Realm();
    private final Map<Class<?>, List<Object>> objects = new HashMap<>();

    public static Realm getDefaultInstance() {
        return defaultInstance;
    }

    private synchronized List<Object> of(Class<?> clazz) {
        if (!objects.containsKey(clazz)) objects.put(clazz, new ArrayList<>());
        return objects.get(clazz);
    }

    @SuppressWarnings("unchecked")
    public synchronized <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>((List<E>) (List<?>) of(clazz));
    }

    public synchronized <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.getConstructor().newInstance();
            of(clazz).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName(), e);
        }
    }

    synchronized void delete(RealmObject object) {
        of(object.getClass()).remove(object);
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    /**
     * The objects stay kept for the next instance.
     */
    public void close() {
    }
}
