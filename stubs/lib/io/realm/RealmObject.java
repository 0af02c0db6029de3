/*
 * Stand-in for io.realm (served, but its native library runs on Android devices only): an object
 * kept by Realm.
 */
package io.realm;

public abstract class RealmObject {
    public final void deleteFromRealm() {
        Realm.getDefaultInstance().delete(this);
    }
}
