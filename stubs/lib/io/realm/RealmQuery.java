/*
 * Stand-in for io.realm: finds the kept objects of a class whose fields equal the values given.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E> {
    private final List<E> candidates;

    RealmQuery(List<E> candidates) {
        this.candidates = new ArrayList<>(candidates);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        List<E> kept = new ArrayList<>();
        for (E object : candidates) {
            try {
                Field field = object.getClass().getField(fieldName);
                Object fieldValue = field.get(object);
                if (value == null ? fieldValue == null : value.equals(fieldValue)) kept.add(object);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(fieldName, e);
            }
        }
        candidates.retainAll(kept);
        return this;
    }

    public RealmResults<E> findAll() {
        // A fixed copy here: later created or deleted objects don't show, unlike Realm's live
        // results.
        return new RealmResults<>(candidates);
    }
}
