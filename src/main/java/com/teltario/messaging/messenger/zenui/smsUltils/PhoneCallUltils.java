/*
 * Places a phone call only when CALL_PHONE is granted; otherwise makePhoneCall throws
 * NoPhoneCallPermissionException. askPhoneCallPermission asks the user, and the answer comes back
 * to the activity under REQUEST_CALL_PHONE_PERMISSION.
 */
package com.teltario.messaging.messenger.zenui.smsUltils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class PhoneCallUltils {
    public static final int REQUEST_CALL_PHONE_PERMISSION = 65479;

    public static class NoPhoneCallPermissionException extends Exception {
    }

    public static void makePhoneCall(Context context, String number) throws NoPhoneCallPermissionException {
        if (context.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
            throw new NoPhoneCallPermissionException();
        // ACTION_CALL starts the call at once without the dialer, which is why the permission
        // check comes first.
        context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
    }

    public static void askPhoneCallPermission(Activity activity) {
        activity.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE_PERMISSION);
    }
}
