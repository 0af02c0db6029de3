package com.teltario.messaging.messenger.zenui.entity;

import io.realm.RealmObject;

/**
 * Realm-persisted contact entry keyed by phone number, with its display name and do-not-disturb
 * flag.
 */
public class ContactEntity extends RealmObject {
    public ContactEntity(){
        super();
        // New contacts start with do-not-disturb off.
        this.isDND = false;
    }

    public String phoneNumber;

    public String phoneName;

    public boolean isDND;

    public boolean realmGet$isDND() {
        return isDND;
    }

    public void realmSet$isDND(boolean isDND) {
        this.isDND = isDND;
    }

    public void realmSet$phoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public void realmSet$phoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
