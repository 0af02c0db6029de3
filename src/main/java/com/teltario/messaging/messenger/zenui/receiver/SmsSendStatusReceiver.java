package com.teltario.messaging.messenger.zenui.receiver;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.klinker.android.send_message.SentReceiver;

import org.greenrobot.eventbus.EventBus;

/**
 * The send status of an SMS sent with the action "com.i.message_sound.ip.sms_status": SentReceiver
 * gives the stored row its sent or failed type, then the row's id is posted.
 */
public class SmsSendStatusReceiver extends SentReceiver {
    @Override
    public void updateInInternalDatabase(Context context, Intent intent, int resultCode) {
        super.updateInInternalDatabase(context, intent, resultCode);
        String uri = intent.getStringExtra("message_uri");
        if (uri != null && !uri.isEmpty())
            EventBus.getDefault().post(new SmsResultMessageEvent(ContentUris.parseId(Uri.parse(uri))));
    }

    /**
     * Called before the row is updated: the event waits for the update.
     */
    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
    }

    public static class SmsResultMessageEvent {
        public long messageID;

        public SmsResultMessageEvent(long messageID) {
            this.messageID = messageID;
        }
    }
}
