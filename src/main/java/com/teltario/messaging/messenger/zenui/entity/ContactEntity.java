/*
 * A Realm-stored contact that pairs a phone number with a display name and an isDND flag, which
 * the constructor sets to false.
 */
package com.teltario.messaging.messenger.zenui.entity;

import io.realm.RealmObject;

public class ContactEntity extends RealmObject {
    public ContactEntity(){
        super();
        this.isDND = false;
    }

    public String phoneNumber;

    public String phoneName;

    public boolean isDND;
}
