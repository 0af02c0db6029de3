/*
 * Lists the conversations held in MainActivity.arrConversation in a RecyclerView, with one
 * trailing loading row while MainActivity.isLoadAllSMS is false; binding that row posts
 * LoadMoreDataMessageEvent on EventBus when no loader is running. The list object is shared with
 * the activity, not copied, so changes to it are reported through notifyItemAddWithRange,
 * notifyItemChange, notifyDataRemove or notifyDataSetChange. Colors, icons and an optional blurred
 * background come from ContextSessionData and its theme JSON. A row tap either toggles the thread
 * id in arrThreadIdMarkToDelete, when MainActivity.isEditing is set, or posts
 * OpenMessageDetailMessageEvent. requestEditModeStateChange must follow each change of isEditing.
 */
package com.teltario.messaging.messenger.zenui.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltario.messaging.messenger.zenui.ContextSessionData;
import com.teltario.messaging.messenger.zenui.R;
import com.teltario.messaging.messenger.zenui.activity.MainActivity;
import com.teltario.messaging.messenger.zenui.entity.ItemThreadMessage;
import com.teltario.messaging.messenger.zenui.fragment.base.BaseFragment;
import com.teltario.messaging.messenger.zenui.smsUltils.SMSUltils;
import com.teltario.messaging.messenger.zenui.ultility.Ultility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.Arrays;

import jp.wasabeef.blurry.Blurry;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MyInboxFragment extends BaseFragment {
    private RecyclerView rv_sms;
    String[] names = {"Alice Carter",  "Beth Dunmore","Carl Whitby","Dana Orwell","Family","Evan Prescott","Fiona Lark",
            "Newton","UMass", "Grant","Hollis","Ivy"};
    String[] message = {"At 8h45 pm, play football in the marica stadium","Hehe",
            "I have a song for you, its called want u back","From totally awesome teeth, Hi, we have an opening at 2:00","Thank so much","Your mom is hk people",
            "You are currently in 'dogfood' as 'user1'","Hey, Sexy!!!","The Early English Text Society, present, past and future","Am here, it's rainy","Open the package","Was sunny in los gatos"};
    /**
     * This stays null until onViewCreated runs, which is why each notify method checks it before
     * use.
     */
    public SMSAdapter adapter;
    private FrameLayout fl_content_container;
    private ImageView imv_overlay;
    /**
     * Holds the thread ids ticked in editing mode. Each id appears at most once, because a click
     * adds an id only when it is absent. The list is rebuilt in onViewCreated, so marks do not
     * outlive the view.
     */
    public ArrayList<Long> arrThreadIdMarkToDelete;
    /**
     * This is the same object as MainActivity.arrConversation, so getItemCount and
     * onBindViewHolder always see the activity's current contents.
     */
    private ArrayList<ItemThreadMessage> arrConversation;
    private LinearLayoutManager layoutManager;

    public MyInboxFragment(){}
    public static MyInboxFragment newInstance() {
        MyInboxFragment fragment = new MyInboxFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_inbox, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rv_sms = (RecyclerView) rootView.findViewById(R.id.rv_sms);
        fl_content_container = (FrameLayout) rootView.findViewById(R.id.fl_content_container);
        imv_overlay = (ImageView) rootView.findViewById(R.id.imv_overlay);
        arrThreadIdMarkToDelete = new ArrayList<Long>();
        // The cast means the host activity must be a MainActivity; any other host throws
        // ClassCastException here.
        this.arrConversation = ((MainActivity) getActivity()).arrConversation;
        adapter = new SMSAdapter();

        // Kept in a field because notifyItemAddWithRange needs the visible positions and the
        // scroll call.
        layoutManager = new LinearLayoutManager(getContext());
        rv_sms.setLayoutManager(layoutManager);
        rv_sms.setAdapter(adapter);
        // The custom background is used only when the URI is non-empty and the switch is on.
        // backgroundImageUri must not be null, since equals is called on it.
        if (!ContextSessionData.getInstance().backgroundImageUri.equals("")
                && ContextSessionData.getInstance().customBackgroundOn){
            Glide.with(getContext())
                    .load(ContextSessionData.getInstance().backgroundImageUri)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            try {
                                // Scales the image to the screen height and keeps its aspect
                                // ratio. For example, a 1000x2000 bitmap on a 1920-pixel screen
                                // becomes 960x1920. Any exception in scaling or blurring is
                                // caught, and the overlay then stays empty.
                                int newHeight = Ultility.getScreenHeight(getContext()); // in pixels
                                int newWidth = (int) (((float) newHeight / (float) resource.getHeight()) * resource.getWidth());
                                Bitmap bitmap = Bitmap.createScaledBitmap(resource, newWidth, newHeight, true);
                                Blurry.with(getContext())
                                        .radius(ContextSessionData.getInstance().blurRadius)
                                        .async()
                                        .from(bitmap)
                                        .into(imv_overlay);
                            }
                            catch (Exception e){
                            }
                        }
                    });

        }
        // apply theme
        try {
            // The path is fragment, then inbox_fragment, then background_color. If any key is
            // missing, a JSONException is printed and the container keeps its layout background.
            JSONObject jsonInboxFragment = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("inbox_fragment");
            fl_content_container.setBackgroundColor(Color.parseColor(jsonInboxFragment.getString("background_color")));

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void updateUI() {
        Ultility.log("update UI ...");
        adapter.notifyDataSetChanged();
    }
    /**
     * The adapter is also the click listener for every conversation row and the swipe listener for
     * every row's SwipeLayout. That is why it holds the open-swipe state used by onClick.
     */
    private class SMSAdapter extends RecyclerView.Adapter<SMSVH> implements View.OnClickListener, SwipeLayout.SwipeListener {
        @Override
        public SMSVH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SMSVH(LayoutInflater.from(getContext()).inflate(R.layout.item_sms_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(final SMSVH holder, final int position) {

            // Positions below the list size are conversations. Position size is the loading row,
            // which exists only while not all SMS are loaded.
            if (position < arrConversation.size()) {
                try {
                    // In editing mode the checkbox is shown and right swipe is turned off, so the
                    // clear action cannot be pulled out while rows are being ticked.
                    if (((MainActivity) getActivity()).isEditing) {
                        // show checkBox
                        holder.showChecker();
                        holder.swipe_layout.setRightSwipeEnabled(false);
                        boolean isMark = false;
                        for (int i = 0; i < arrThreadIdMarkToDelete.size(); i++) {
                            // The Long from the list is unboxed here, so the test compares values,
                            // not references.
                            if (arrThreadIdMarkToDelete.get(i) == arrConversation.get(position).threadId) {
                                isMark = true;
                                break;
                            }
                        }
                        holder.imv_checked.setImageResource(isMark ? R.drawable.ic_checked : R.drawable.ic_unchecked);

                    } else {
                        // Both branches set swipe and checker state because holders are recycled,
                        // and the state a holder had in the other mode would otherwise remain.
                        holder.swipe_layout.setRightSwipeEnabled(true);
                        // hide checkbox
                        holder.hideChecker();
                    }
                }
                catch (Exception e){}
                // onClick reads the holder back from this tag to find the row's adapter position.
                holder.itemView.setTag(holder);
                holder.itemView.setOnClickListener(this);

                // Removing before adding keeps the adapter registered only once, however often the
                // same holder is rebound.
                holder.swipe_layout.removeSwipeListener(this);
                holder.swipe_layout.addSwipeListener(this);
                ItemThreadMessage smsEntity = arrConversation.get(position);

                holder.tv_clear.setTag(holder);
                holder.tv_clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Deletes the thread through SMSUltils, then drops it from the shared list
                        // right away instead of waiting for a reload. A second tap before the row
                        // goes finds it removed already.
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        // The position is read from the holder at tap time, not from the bound
                        // position, because rows may have shifted since binding.
                        long threadId = arrConversation.get(holder.getAdapterPosition()).threadId;
                        SMSUltils.startDelete(getContext(), false, new ArrayList<Long>(Arrays.asList(threadId)));
                        // update list data immediately
                        arrConversation.remove(holder.getAdapterPosition());
                        // update UI immediately
                        adapter.notifyItemRemoved(holder.getAdapterPosition());
                    }
                });

                // A read value of 0 means unread, shown in bold with the theme's unread colors.
                // Both branches reset typeface and color because a recycled holder would otherwise
                // keep the previous row's style.
                if (smsEntity.read == 0) {
                    holder.tv_receive_time.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.tv_message_content.setTypeface(Typeface.DEFAULT_BOLD);
                    try {
                        JSONObject jsonInboxFragment = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("inbox_fragment");
                        JSONObject jsonViewHolder = jsonInboxFragment.getJSONObject("SMSVH");
                        holder.tv_receive_time.setTextColor(Color.parseColor(jsonViewHolder.getString("tv_receive_time_text_color_unread")));
                        holder.tv_message_content.setTextColor(Color.parseColor(jsonViewHolder.getString("tv_message_content_text_color_unread")));
                    }
                    catch (JSONException e) {}
                } else {
                    // Passing null with NORMAL goes back to the default font family in plain
                    // style.
                    holder.tv_receive_time.setTypeface(null, Typeface.NORMAL);
                    holder.tv_message_content.setTypeface(null, Typeface.NORMAL);
                    try {
                        JSONObject jsonInboxFragment = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("inbox_fragment");
                        JSONObject jsonViewHolder = jsonInboxFragment.getJSONObject("SMSVH");
                        holder.tv_receive_time.setTextColor(Color.parseColor(jsonViewHolder.getString("tv_receive_time_text_color_read")));
                        holder.tv_message_content.setTextColor(Color.parseColor(jsonViewHolder.getString("tv_message_content_text_color_read")));
                    }
                    catch (JSONException e) {}
                }

                // With one recipient the text is the name, or else the number, or else Anonymous.
                // With several recipients each one falls back the same way and the parts are
                // joined with " & ". For example, names {"", ""} and numbers {"", "12345"} give
                // "Anonymous1 & 12345". With no recipients the text stays empty. names and numbers
                // must be at least as long as recipient_ids.
                String senderText = "";
                if (smsEntity.recipient_ids.length == 1) {
                    if (!smsEntity.names[0].equals(""))
                        senderText += smsEntity.names[0];
                    else if (!smsEntity.numbers[0].equals(""))
                        senderText += smsEntity.numbers[0];
                    else senderText = "Anonymous";
                }
                else if (smsEntity.recipient_ids.length > 1) {
                    for (int i = 0; i < smsEntity.recipient_ids.length;i++) {
                        if (!smsEntity.names[i].equals(""))
                            senderText += (i == 0 ? smsEntity.names[i] : " & " + smsEntity.names[i]);
                        else if (!smsEntity.numbers[i].equals(""))
                            senderText += (i == 0 ? smsEntity.numbers[i] : " & " +smsEntity.numbers[i]);
                        else senderText += (i == 0 ? "Anonymous" + (i+1) : " & Anonymous" + (i+1));
                    }

                }
                holder.tv_sender.setText(senderText);

                // Concatenating with an empty string shows a null body as the text "null" rather
                // than throwing.
                holder.tv_message_content.setText(smsEntity.body + "");
                holder.tv_receive_time.setText(Ultility.getTimeAgo(smsEntity.date));
                // Only the first recipient's photo is used. With no photo, the row shows the
                // theme's default avatar.
                String avatar = "file:///android_asset/" + ContextSessionData.getInstance().theme_path + "ic_contact.png";
                // The asset path joins theme_path and the file name directly, with no separator
                // added.
                if (smsEntity.uriPhotos.length != 0) {
                    // an empty uri means there is no avatar
                    if (!smsEntity.uriPhotos[0].equals("")) {
                        avatar = smsEntity.uriPhotos[0];
                    }
                }
                // Loaded into the view, it replaces what the view was loading before: the default
                // avatar, or the photo of the conversation the holder showed.
                Glide.with(getContext())
                        .load(avatar)
                        .asBitmap()
                        .into(holder.imv_avatar);

                // This undoes the loading-row state in case this holder last showed the spinner.
                holder.progress_bar.setVisibility(View.GONE);
                holder.ll_conversation_container.setVisibility(View.VISIBLE);
            }
            else {
                // The loading row cannot be swiped or clicked. Its swipe listener is removed so
                // its layout never becomes currentOpenSwipeLayout.
                holder.swipe_layout.setRightSwipeEnabled(false);
                holder.swipe_layout.removeSwipeListener(this);

                holder.itemView.setTag(holder);
                holder.itemView.setOnClickListener(null);

                holder.progress_bar.setVisibility(View.VISIBLE);
                holder.ll_conversation_container.setVisibility(View.GONE);
                MainActivity mainActivity = (MainActivity) getActivity();
                // Binding the loading row again while a loader is running, or after everything is
                // loaded, posts nothing. This limits load requests to one at a time.
                if (mainActivity.currentSMSLoader == null && !mainActivity.isLoadAllSMS) {
                    EventBus.getDefault().post(new LoadMoreDataMessageEvent());
                }
            }
        }

        @Override
        public int getItemCount() {
            MainActivity mainActivity = (MainActivity) getActivity();
            // For example, 20 conversations that are not all loaded give 21 items, and position 20
            // is the loading row.
            return mainActivity.isLoadAllSMS ? arrConversation.size() : arrConversation.size() + 1;
        }

        @Override
        public void onClick(View v) {
            try {
                if (((MainActivity) getActivity()).isEditing) {
                    // update checkbox
                    RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag();
                    // get position of this view when click
                    int position = holder.getAdapterPosition();
                    int index = -1;
                    boolean isMark = false;
                    // A linear search; when the id is found, index is its slot in the mark list.
                    for (int i = 0; i < arrThreadIdMarkToDelete.size(); i++) {
                        if (arrConversation.get(position).threadId == arrThreadIdMarkToDelete.get(i)) {
                            index = i;
                            break;
                        }
                    }
                    // if this item not found, add it
                    if (index < 0)
                        arrThreadIdMarkToDelete.add(arrConversation.get(position).threadId);
                    // if found, remove it
                    else arrThreadIdMarkToDelete.remove(index);
                    // update ui
                    if (holder instanceof SMSVH) {
                        SMSVH vh = (SMSVH) holder;
                        // This rescan gives the same answer as finding no index before the toggle:
                        // a newly added id shows as checked.
                        for (int i = 0; i < arrThreadIdMarkToDelete.size(); i++) {
                            if (arrThreadIdMarkToDelete.get(i) == arrConversation.get(position).threadId) {
                                isMark = true;
                                break;
                            }
                        }
                        vh.imv_checked.setImageResource(isMark ? R.drawable.ic_checked : R.drawable.ic_unchecked);
                    }
                    // update menu bottom
                    ((MainActivity) getActivity()).bottom_view.updateUI(arrConversation, arrThreadIdMarkToDelete);

                } else {
                    // check any item is open, then close it

                    if (shouldDismissNextTouch) {
                        shouldDismissNextTouch = false;
                    } else if (currentOpenSwipeLayout != null) {
                        closeAndReleasecurrentOpenSwipeLayoutIffPossible();
                    } else {
                        RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag();
                        // The adapter position equals the index in arrConversation, because
                        // conversation rows come first.
                        int position = holder.getAdapterPosition();

                        // go to message detail
                        EventBus.getDefault().post(new OpenMessageDetailMessageEvent(position));
                    }
                }
            }
            catch (Exception e){}

        }
        // swipe_layout listener, avoid display 2 item open
        private SwipeLayout currentOpenSwipeLayout = null;
        private boolean shouldDismissNextTouch = false;
        @Override
        public void onStartOpen(SwipeLayout layout) {
            // A different row that is still open is closed before this one is recorded. onOpen
            // repeats the same steps, which does nothing more when the layout is already current.
            if (currentOpenSwipeLayout != layout && currentOpenSwipeLayout != null) {
                closeAndReleasecurrentOpenSwipeLayoutIffPossible();
            }
            currentOpenSwipeLayout = layout;
            shouldDismissNextTouch = true;
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            if (currentOpenSwipeLayout != layout && currentOpenSwipeLayout != null) {
                closeAndReleasecurrentOpenSwipeLayoutIffPossible();
            }
            currentOpenSwipeLayout = layout;
            shouldDismissNextTouch = true;
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
            // The field is cleared only when the closing layout is the recorded one. This way, a
            // close callback from a row that was shut when another opened does not forget the new
            // row.
            if (currentOpenSwipeLayout == layout)
                currentOpenSwipeLayout = null;
        }

        @Override
        public void onClose(SwipeLayout layout) {
            if (currentOpenSwipeLayout == layout)
                currentOpenSwipeLayout = null;
        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
        }

        /**
         * Closes the recorded layout and forgets it, and returns true only when there was one to
         * close.
         */
        private boolean closeAndReleasecurrentOpenSwipeLayoutIffPossible() {
            boolean movedAnyView = false;
            if (currentOpenSwipeLayout != null) {
                currentOpenSwipeLayout.close();
                currentOpenSwipeLayout = null;
                movedAnyView = true;
            }

            return movedAnyView;
        }

    }

    /**
     * The constructor finds the row views, sets the swipe to PullOut, sets the first checker
     * visibility from the editing mode, and applies the theme colors, icons and the default
     * avatar. onBindViewHolder then overrides the state for each row.
     */
    private class SMSVH extends RecyclerView.ViewHolder {
        ImageView imv_avatar;
        TextView tv_sender;
        TextView tv_message_content;
        TextView tv_receive_time;
        ProgressBar progress_bar;
        LinearLayout ll_conversation_container; // hide/show
        ImageView imv_right_arrow;
        SwipeLayout swipe_layout;
        TextView tv_clear;
        View divider;
        ImageView imv_checked;

        public SMSVH(View itemView) {

            super(itemView);
            this.imv_avatar = (ImageView) itemView.findViewById(R.id.imv_avatar);
            this.tv_sender  =  (TextView) itemView.findViewById(R.id.tv_sender);
            this.tv_receive_time  =  (TextView) itemView.findViewById(R.id.tv_receive_time);
            this.tv_message_content  =  (TextView) itemView.findViewById(R.id.tv_message_content);
            this.progress_bar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            this.ll_conversation_container = (LinearLayout) itemView.findViewById(R.id.ll_conversation_container);
            this.imv_right_arrow = (ImageView) itemView.findViewById(R.id.imv_right_arrow);
            this.swipe_layout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
            this.swipe_layout.setShowMode(SwipeLayout.ShowMode.PullOut);
            this.tv_clear = (TextView) itemView.findViewById(R.id.tv_clear);
            this.divider = itemView.findViewById(R.id.divider);
            this.imv_checked = (ImageView) itemView.findViewById(R.id.imv_checked);
            try {
                // This is only the initial visibility; each bind sets it again.
                if (((MainActivity) getActivity()).isEditing) {
                    // show checkBox
                    showChecker();
                } else {
                    // hide checkbox
                    hideChecker();
                }
            } catch (Exception e) {
            }
            // apply theme
            try {
                // Styling is applied in order. A missing key throws at that point, so the later
                // settings are skipped and the earlier ones remain.
                JSONObject jsonInboxFragment = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("inbox_fragment");
                JSONObject jsonViewHolder = jsonInboxFragment.getJSONObject("SMSVH");
                String themePath = ContextSessionData.getInstance().theme_path;
                tv_clear.setBackgroundColor(Color.parseColor(jsonViewHolder.getString("tv_clear_background_color")));
                tv_clear.setTextColor(Color.parseColor(jsonViewHolder.getString("tv_clear_color")));
                Glide.with(getContext())
                        .load("file:///android_asset/" + themePath + jsonViewHolder.getString("imv_checked_icon"))
                        .into(imv_checked);
                tv_sender.setTextColor(Color.parseColor(jsonViewHolder.getString("tv_sender_text_color")));
                Glide.with(getContext())
                        .load("file:///android_asset/" + themePath + jsonViewHolder.getString("imv_right_arrow_icon"))
                        .into(imv_right_arrow);
                divider.setBackgroundColor(Color.parseColor(jsonViewHolder.getString("divider_background_color")));
                Glide.with(getContext())
                        .load("file:///android_asset/" + themePath + "ic_contact.png")
                        .into(imv_avatar);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        void showChecker() {
            imv_checked.setVisibility(View.VISIBLE);
        }

        void hideChecker(){
            imv_checked.setVisibility(View.GONE);
        }
    }

    public void notifyItemAddWithRange(int position, int range) {
        if (adapter != null) {
            // Both values are NO_POSITION (-1) when no row is fully visible. Then the range check
            // fails for any real position, and nothing scrolls.
            int firstPostion = layoutManager.findFirstCompletelyVisibleItemPosition();
            int lastPostion = layoutManager.findLastCompletelyVisibleItemPosition();

            // A range of 1 uses the single-item notify; any other value uses the range form.
            if (range == 1) {
                adapter.notifyItemInserted(position);
            } else {
                adapter.notifyItemRangeInserted(position, range);
            }

            if (position >= firstPostion && position <= lastPostion) {
                // An insert at the top scrolls the list to show it, but only when the top was
                // already fully visible. For example, with rows 0 to 7 fully visible, an insert at
                // 0 scrolls to 0. With the view scrolled so that row 3 is first, the view stays
                // where it is.
                if (position == 0) {
                    layoutManager.scrollToPositionWithOffset(position, 0);
                }
            }
        }
    }

    /**
     * Like the other notify methods, this is a no-op before onViewCreated has created the adapter.
     */
    public void notifyItemChange(int position, int range) {
        if (adapter != null) {
            if (range == 1) {
                adapter.notifyItemChanged(position);
            } else {
                adapter.notifyItemRangeChanged(position, range);
            }
        }
    }

    public void notifyDataSetChange() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * The caller must already have removed the range from the shared list, because getItemCount
     * reads the list directly.
     */
    public void notifyDataRemove(int position, int range) {
        if (adapter != null) {
            if (range == 1) {
                adapter.notifyItemRemoved(position);
            } else {
                adapter.notifyItemRangeRemoved(position, range);
            }

        }
    }

    public static final boolean IS_FAKE = false;

    /**
     * Carries no data; it is posted when the loading row is bound.
     */
    public static class LoadMoreDataMessageEvent { }
    public static class OpenMessageDetailMessageEvent {
        /**
         * The adapter position at tap time, which is the index of the tapped conversation in
         * arrConversation.
         */
        int clickPosition;

        public OpenMessageDetailMessageEvent(int clickPosition) {
            this.clickPosition = clickPosition;
        }

        public int getClickPosition() {
            return clickPosition;
        }
    }

    /**
     * Entering editing mode closes any open swipe, so no clear action stays visible beside the
     * checkboxes. Leaving it drops all marks, so the next session starts empty. The parameter is
     * not stored anywhere. Binding reads MainActivity.isEditing, so that flag must already hold
     * the new value when this is called.
     */
    public void requestEditModeStateChange(boolean isEditing) {
        if (adapter != null) {
            if (isEditing) {
                adapter.closeAndReleasecurrentOpenSwipeLayoutIffPossible();
            } else {
                arrThreadIdMarkToDelete.clear();
            }
            adapter.notifyDataSetChanged();
        }
    }
}
