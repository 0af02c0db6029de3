/*
 * Turns one SMS_DELIVER broadcast into inbox rows. The PDUs are grouped by originating address,
 * and each sender's parts are joined into one body. That body is stored unread in the sender's
 * thread. A single IncomingSmsMessageEvent is then posted on the default EventBus, so subscribers
 * reload only after the rows exist.
 */
package com.teltario.messaging.messenger.zenui.receiver.delivery;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.teltario.messaging.messenger.zenui.entity.ItemMessageEntity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * SMS_DELIVER, which the phone sends to the default SMS app only: stores each received SMS in the
 * inbox, unread.
 */
public class IncomingSmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The parts of one long SMS come together and are joined per sender.
        Map<String, String> bodies = new LinkedHashMap<>();
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            String address = message.getDisplayOriginatingAddress();
            // Parts are appended in PDU order, e.g. "Hel" then "lo" from one address store one row
            // "Hello".
            String body = bodies.containsKey(address) ? bodies.get(address) : "";
            bodies.put(address, body + message.getDisplayMessageBody());
        }
        for (Map.Entry<String, String> entry : bodies.entrySet()) {
            ContentValues values = new ContentValues();
            values.put("address", entry.getKey());
            values.put("body", entry.getValue());
            // The stored date is the time of receipt on this phone.
            values.put("date", System.currentTimeMillis());
            values.put("read", 0);
            values.put("type", ItemMessageEntity.INBOX);
            values.put("thread_id", Telephony.Threads.getOrCreateThreadId(context, entry.getKey()));
            context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        }
        // Posted once per broadcast, even when the intent held no messages.
        EventBus.getDefault().post(new IncomingSmsMessageEvent());
    }

    public static class IncomingSmsMessageEvent {
    }
}
