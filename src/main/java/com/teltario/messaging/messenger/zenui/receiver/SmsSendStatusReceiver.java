package com.teltario.messaging.messenger.zenui.receiver;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.klinker.android.send_message.SentReceiver;

import org.greenrobot.eventbus.EventBus;

/**
 * The send status of an SMS sent with the action "com.i.message_sound.ip.sms_status". SentReceiver
 * has already given the stored row its sent or failed type.
 */
public class SmsSendStatusReceiver extends SentReceiver {
    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
        String uri = intent.getStringExtra("message_uri");
        if (uri != null && !uri.isEmpty())
            EventBus.getDefault().post(new SmsResultMessageEvent(ContentUris.parseId(Uri.parse(uri))));
    }

    public static class SmsResultMessageEvent {
        public long messageID;

        public SmsResultMessageEvent(long messageID) {
            this.messageID = messageID;
        }
    }
}
