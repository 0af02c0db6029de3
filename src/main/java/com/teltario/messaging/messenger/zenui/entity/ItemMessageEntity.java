/*
 * Holds one message: its ids, date, read state, a type from the INBOX to FAILED constants, and its
 * text body. For MMS it also holds raw data bytes, with typeMMS set to IS_SMS, IS_MMS_IMG or
 * IS_MMS_AUDIO.
 */
package com.teltario.messaging.messenger.zenui.entity;

public class ItemMessageEntity {
    public long id;
    public long threadId;
    public long date;
    public int read;
    public int type;
    /**
     * Returns true for every type except INBOX, so SENT, DRAFT, OUTBOX, FAILED and any value
     * outside the constants all count.
     */
    public boolean isMe(){
        return type != ItemMessageEntity.INBOX;
    }
    public String body;
    public byte[] dataMMS;
    public int typeMMS;
    public static final int IS_SMS=0;
    public static final int IS_MMS_IMG=1;
    public static final int IS_MMS_AUDIO=2;
    public boolean isResending = false;

    // SMS message types
    public static final int INBOX = 1;
    public static final int SENT = 2;
    public static final int DRAFT = 3;
    public static final int OUTBOX = 4;
    public static final int FAILED = 5;

}
