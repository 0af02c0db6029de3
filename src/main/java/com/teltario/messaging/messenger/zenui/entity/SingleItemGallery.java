/*
 * Holds the URI string of one gallery image.
 */
package com.teltario.messaging.messenger.zenui.entity;

public class SingleItemGallery {
    public String imageUri;
}
