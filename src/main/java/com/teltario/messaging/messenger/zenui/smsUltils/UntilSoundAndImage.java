/*
 * Encodes a bitmap as PNG bytes; PNG is lossless, so the quality of 100 is ignored.
 */
package com.teltario.messaging.messenger.zenui.smsUltils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class UntilSoundAndImage {
    public static byte[] bitmapToByte(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
