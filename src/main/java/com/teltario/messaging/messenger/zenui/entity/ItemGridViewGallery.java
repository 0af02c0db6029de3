/*
 * Holds two image URI strings, a top one and a bottom one.
 */
package com.teltario.messaging.messenger.zenui.entity;

public class ItemGridViewGallery {
    public String uriTop;
    public String uriBottom;
}
