/*
 * Runs the inbox screen and the panels laid over it, keeping arrConversation as the one list of
 * conversations they all read. Full rereads go through updateSMSData on the calling thread. Later
 * pages come from an SMSLoader in the background when the inbox posts a load-more event, and at
 * most one loader is kept, cancelled whenever the list is reread. EventBus events from the inbox
 * open a conversation by its position in the list, and the toolbar switches between inbox mode and
 * conversation mode. Back closes the topmost panel first.
 */
package com.teltario.messaging.messenger.zenui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.teltario.messaging.messenger.zenui.ContextSessionData;
import com.teltario.messaging.messenger.zenui.R;
import com.teltario.messaging.messenger.zenui.custom.BottomView;
import com.teltario.messaging.messenger.zenui.entity.ItemThreadMessage;
import com.teltario.messaging.messenger.zenui.fragment.MessageDetailFragment;
import com.teltario.messaging.messenger.zenui.fragment.MyInboxFragment;
import com.teltario.messaging.messenger.zenui.fragment.MyProfileDetailFragment;
import com.teltario.messaging.messenger.zenui.fragment.NewSMSFragment;
import com.teltario.messaging.messenger.zenui.receiver.delivery.IncomingSmsReceiver;
import com.teltario.messaging.messenger.zenui.smsUltils.SMSUltils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts the inbox, with the conversation, its contact's details and the new-message screen over
 * it.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Conversations read per page; also the fewest a full reread asks for.
     */
    public static final int PAGE_SIZE = 20;
    /**
     * Tag of the open conversation's fragment, so it can be found again after the activity is
     * recreated.
     */
    private static final String CONVERSATION = "conversation";

    /**
     * The conversations shown, newest first; the inbox holds this same list.
     */
    public ArrayList<ItemThreadMessage> arrConversation = new ArrayList<>();
    public boolean isEditing = false;
    /**
     * Set once a read returns fewer rows than asked, or permission is lacking; while set,
     * load-more events start no loader.
     */
    public boolean isLoadAllSMS = false;
    /**
     * The one page load in flight, or null; cleared in onPostExecute so the next load-more can
     * start.
     */
    public SMSLoader currentSMSLoader;
    public BottomView bottom_view;

    private MyInboxFragment inboxFragment;
    private NewSMSFragment newSMSFragment;
    private MessageDetailFragment messageDetailFragment;
    /**
     * The conversation whose fragment is open, taken from arrConversation at its position; null
     * while the inbox shows.
     */
    private ItemThreadMessage openConversation;
    private TextView tv_edit, tv_back, tv_title, tv_compose, tv_details;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before the layout is inflated, so anything reading ContextSessionData while the
        // views are built finds the theme.
        ContextSessionData.getInstance().loadTheme(this);
        setContentView(R.layout.activity_main);
        tv_edit = (TextView) findViewById(R.id.tv_edit);
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_compose = (TextView) findViewById(R.id.tv_compose);
        tv_details = (TextView) findViewById(R.id.tv_details);
        bottom_view = (BottomView) findViewById(R.id.bottom_view);

        // On a first start both panels are added once; the conversation panel is added later, on
        // each tap.
        if (savedInstanceState == null) {
            inboxFragment = MyInboxFragment.newInstance();
            newSMSFragment = NewSMSFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_inbox, inboxFragment)
                    .add(R.id.fl_new_message, newSMSFragment)
                    .commit();
        } else {
            // Recreated: the screens come back by themselves, and a conversation open reads its
            // place in the list before its view is made.
            inboxFragment = (MyInboxFragment) getSupportFragmentManager().findFragmentById(R.id.fl_inbox);
            newSMSFragment = (NewSMSFragment) getSupportFragmentManager().findFragmentById(R.id.fl_new_message);
            messageDetailFragment = (MessageDetailFragment) getSupportFragmentManager().findFragmentByTag(CONVERSATION);
            // The new instance starts with an empty list; this rereads at least PAGE_SIZE
            // conversations so the saved position below points into it.
            updateSMSData();
            if (messageDetailFragment != null) {
                openConversation = arrConversation.get(messageDetailFragment.getArguments().getInt("position"));
                showToolbar(true);
            }
        }

        tv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips edit mode, tells the bar and the inbox, and refreshes the bar's
                // count from the inbox's marked ids.
                isEditing = !isEditing;
                tv_edit.setText(isEditing ? R.string.done : R.string.edit);
                bottom_view.setVisibility(isEditing ? View.VISIBLE : View.GONE);
                inboxFragment.requestEditModeStateChange(isEditing);
                bottom_view.updateUI(arrConversation, inboxFragment.arrThreadIdMarkToDelete);
            }
        });
        bottom_view.tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMarkedConversations();
            }
        });
        tv_compose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newSMSFragment.showView();
            }
        });
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tv_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contact's panel goes over the conversation in the same container, under its
                // own tag, which onBackPressed looks for first.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fl_detail, MyProfileDetailFragment.newInstance(openConversation), MyProfileDetailFragment.PROFILE_DETAIL_FRAGMENT)
                        .commit();
            }
        });
        // Registered here and unregistered in onDestroy, so the @Subscribe handlers below run only
        // for a live activity, on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // Focus left on the recipients would change their text, and the new-message screen's
        // icon, while the fragments go with the activity.
        getWindow().getDecorView().clearFocus();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // A cancelled AsyncTask doesn't run onPostExecute, so no page is added to the list of a
        // destroyed activity.
        if (currentSMSLoader != null) currentSMSLoader.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Closes the topmost layer only: the contact panel, then the new-message panel, then the
        // conversation; with none open, the activity itself goes back.
        Fragment profile = getSupportFragmentManager().findFragmentByTag(MyProfileDetailFragment.PROFILE_DETAIL_FRAGMENT);
        if (profile != null) {
            getSupportFragmentManager().beginTransaction().remove(profile).commit();
        } else if (newSMSFragment.isShow()) {
            newSMSFragment.hideView();
        } else if (messageDetailFragment != null) {
            // The draft is saved while the fragment is still attached, before its removal.
            messageDetailFragment.saveDraft();
            getSupportFragmentManager().beginTransaction().remove(messageDetailFragment).commit();
            messageDetailFragment = null;
            openConversation = null;
            showToolbar(false);
            // Rereads the list so the inbox shows the conversation's latest state, such as a
            // message just sent.
            updateSMSData();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * True puts the toolbar in conversation mode, with back, details and the contact's name as
     * title; false brings back edit, compose and the app name.
     */
    private void showToolbar(boolean isConversation) {
        tv_edit.setVisibility(isConversation ? View.GONE : View.VISIBLE);
        tv_compose.setVisibility(isConversation ? View.GONE : View.VISIBLE);
        tv_back.setVisibility(isConversation ? View.VISIBLE : View.GONE);
        tv_details.setVisibility(isConversation ? View.VISIBLE : View.GONE);
        tv_title.setText(isConversation ? senderName(openConversation) : getString(R.string.app_name));
    }

    /**
     * Each recipient's name, else number, else "Anonymous", joined with " & ".
     */
    private static String senderName(ItemThreadMessage conversation) {
        StringBuilder name = new StringBuilder();
        // Walks recipient_ids with the same index into names and numbers. Two recipients, the
        // first with neither name nor number and the second named Bo, give "Anonymous1 & Bo"; a
        // lone recipient with neither gives "Anonymous".
        for (int i = 0; i < conversation.recipient_ids.length; i++) {
            if (i > 0) name.append(" & ");
            if (!conversation.names[i].equals("")) name.append(conversation.names[i]);
            else if (!conversation.numbers[i].equals("")) name.append(conversation.numbers[i]);
            else name.append(conversation.recipient_ids.length == 1 ? "Anonymous" : "Anonymous" + (i + 1));
        }
        return name.toString();
    }

    private void deleteMarkedConversations() {
        // The inbox's own list, read and then cleared here.
        ArrayList<Long> marked = inboxFragment.arrThreadIdMarkToDelete;
        // A copy is handed to the delete, since marked is cleared below.
        SMSUltils.startDelete(this, false, new ArrayList<>(marked));
        // Walks backwards so removing row i doesn't shift rows not yet checked; each removal is
        // reported to the inbox at its index.
        for (int i = arrConversation.size() - 1; i >= 0; i--) {
            if (marked.contains(arrConversation.get(i).threadId)) {
                arrConversation.remove(i);
                inboxFragment.notifyDataRemove(i, 1);
            }
        }
        // Emptying the list the inbox holds ends all marks; the bar then shows zero and disables
        // Delete.
        marked.clear();
        bottom_view.updateUI(arrConversation, marked);
    }

    /**
     * Reads again the conversations shown, at least a page.
     */
    public void updateSMSData() {
        // A page in flight would be appended to the list read here, so it's cancelled first.
        if (currentSMSLoader != null) {
            currentSMSLoader.cancel(true);
            currentSMSLoader = null;
        }
        // Rereads as many as are shown, or a page: 45 shown asks for 45, 3 shown asks for 20.
        int count = Math.max(arrConversation.size(), PAGE_SIZE);
        try {
            // Runs on the calling thread, unlike SMSLoader.
            ArrayList<ItemThreadMessage> data = SMSUltils.readConversations(this, 0, count);
            arrConversation.clear();
            arrConversation.addAll(data);
            // Fewer rows than asked means the end was reached: asking for 45 and getting 44 stops
            // further paging.
            isLoadAllSMS = data.size() < count;
        } catch (SMSUltils.NoPermissionException e) {
            // Without permission nothing more can be read, so paging stops and the list keeps what
            // it had.
            isLoadAllSMS = true;
        }
        // The whole list may have changed, so every row is redrawn.
        if (inboxFragment != null) inboxFragment.notifyDataSetChange();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MyInboxFragment.LoadMoreDataMessageEvent event) {
        // One loader at a time, and none once the end is known; the next page starts at the count
        // already shown.
        if (currentSMSLoader == null && !isLoadAllSMS) {
            currentSMSLoader = new SMSLoader(arrConversation.size());
            currentSMSLoader.execute();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MyInboxFragment.OpenMessageDetailMessageEvent event) {
        // The event carries a position in arrConversation; the fragment gets the same position in
        // its arguments, which onCreate reads after recreation.
        openConversation = arrConversation.get(event.getClickPosition());
        messageDetailFragment = MessageDetailFragment.newInstance(event.getClickPosition());
        getSupportFragmentManager().beginTransaction().add(R.id.fl_detail, messageDetailFragment, CONVERSATION).commit();
        showToolbar(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MyProfileDetailFragment.ProfileDetailDoneClickMessageEvent event) {
        onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IncomingSmsReceiver.IncomingSmsMessageEvent event) {
        // A new SMS may change the order and contents anywhere, so the whole list is reread.
        updateSMSData();
    }

    /**
     * Reads the next page of conversations and adds it to the list shown.
     */
    public class SMSLoader extends AsyncTask<Void, Void, ArrayList<ItemThreadMessage>> {
        /**
         * Index of the first conversation to read: the list's size when the loader was made.
         */
        private final int offset;

        SMSLoader(int offset) {
            this.offset = offset;
        }

        @Override
        protected ArrayList<ItemThreadMessage> doInBackground(Void... voids) {
            try {
                // Runs off the main thread; a missing permission yields an empty page, which
                // onPostExecute treats as the end.
                return SMSUltils.readConversations(MainActivity.this, offset, PAGE_SIZE);
            } catch (SMSUltils.NoPermissionException e) {
                return new ArrayList<>();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<ItemThreadMessage> data) {
            // Cleared first so the next load-more event can start a loader.
            currentSMSLoader = null;
            // New rows go after the current last: with 20 shown and 20 read, rows 20 to 39 are
            // reported.
            int start = arrConversation.size();
            arrConversation.addAll(data);
            if (!data.isEmpty()) inboxFragment.notifyItemAddWithRange(start, data.size());
            // A short page marks the end, and the inbox is told that the one row at the index just
            // past the last conversation is gone.
            if (data.size() < PAGE_SIZE) {
                isLoadAllSMS = true;
                inboxFragment.notifyDataRemove(arrConversation.size(), 1);
            }
        }
    }
}
