/*
 * A serializable conversation summary. MyInboxFragment reads names and numbers at the same index
 * as each recipient_ids entry.
 */
package com.teltario.messaging.messenger.zenui.entity;

public class ItemThreadMessage implements java.io.Serializable {
    public long threadId;
    public long date;
    public String[] names;
    public String[] uriPhotos;
    public long[] recipient_ids;
    public String []numbers;
    public int hasAttach;
    public int read;
    public String body;
}
