/*
 * Shows one SMS/MMS conversation in a reversed RecyclerView and lets the user write text, attach a
 * gallery image or a handwriting drawing, and send it to each number of the thread. onViewCreated
 * reads the thread's messages, wires the input bar, restores the draft and loads theme icons and
 * colours. The send button runs performSendMessage, which sends plain SMS itself or hands off to
 * sendMMS when an image or drawing is attached. Sent messages first appear as local placeholders
 * with id -1; EventBus events later swap them for stored rows or drop them when the thread is read
 * again. A panel below the input bar is animated open and closed, and hosts a gallery or
 * handwriting fragment chosen through updateMoreFeature.
 */
package com.teltario.messaging.messenger.zenui.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.teltario.messaging.messenger.zenui.ContextSessionData;
import com.teltario.messaging.messenger.zenui.R;
import com.teltario.messaging.messenger.zenui.activity.MainActivity;
import com.teltario.messaging.messenger.zenui.custom.handwriting.MyHandWritingCanvas;
import com.teltario.messaging.messenger.zenui.custom.handwriting.PointPaint;
import com.teltario.messaging.messenger.zenui.custom.message_item.PreviewLinkView;
import com.teltario.messaging.messenger.zenui.entity.ItemMessageEntity;
import com.teltario.messaging.messenger.zenui.fragment.base.BaseFragment;
import com.teltario.messaging.messenger.zenui.fragment.morefeature.MyGalleryFragment;
import com.teltario.messaging.messenger.zenui.fragment.morefeature.MyHandWritingFragment;
import com.teltario.messaging.messenger.zenui.receiver.SmsSendStatusReceiver;
import com.teltario.messaging.messenger.zenui.receiver.delivery.IncomingSmsReceiver;
import com.teltario.messaging.messenger.zenui.smsUltils.SMSUltils;
import com.teltario.messaging.messenger.zenui.smsUltils.Settings;
import com.teltario.messaging.messenger.zenui.smsUltils.UntilSoundAndImage;
import com.teltario.messaging.messenger.zenui.ultility.BitmapLoader;
import com.teltario.messaging.messenger.zenui.ultility.Ultility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.joooonho.SelectableRoundedImageView;
import com.klinker.android.send_message.ApnUtils;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Transaction;
import com.klinker.android.send_message.Utils;
import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkOnClickListener;
import com.luseen.autolinklibrary.AutoLinkTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wasabeef.blurry.Blurry;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.IOverScrollState;
import me.everything.android.ui.overscroll.IOverScrollStateListener;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailFragment extends BaseFragment implements MyGalleryFragment.OnSelectedListener, MyHandWritingFragment.SendHandWritingListener {
    /**
     * Request code passed to askForDefaultSmsApp when this app is not the default SMS app;
     * onActivityResult in this class only calls super and does not act on it.
     */
    public final static int REQUEST_DEFAULT_SMS_PERMISSION = 65478;

    /**
     * The "position" argument is read back in onViewCreated and used as an index into
     * MainActivity.arrConversation, so it must be a valid index there when the view is created.
     */
    public static MessageDetailFragment newInstance(int position) {
        MessageDetailFragment fragment = new MessageDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    private int position;

    private VerticalOverScrollBounceEffectDecorator overScrollBounceEffectDecorator;

    private MessageAdapter adapter;
    /**
     * Backs the adapter. Because the layout manager is reversed, index 0 is drawn at the bottom;
     * sent, resent and newly received messages are inserted at 0 so they appear there.
     */
    private ArrayList<ItemMessageEntity> contentMessageData;

    private RecyclerView rv_message_detail;
    private EditText edt_message_input;
    private ImageView imv_more_and_draw;
    private ImageView imv_camera;
    private ImageView imv_send_btn;
    private LinearLayoutManager layoutManager;
    private LinearLayout ll_message_input_bottom_view;
    private LinearLayout ll_plugin_container;
    private ImageView imv_overlay;

    private FrameLayout more_feature_view;
    private LinearLayout ll_bottom_view_container;

    private RelativeLayout rlMmsImage;
    private SelectableRoundedImageView imvMMS;
    private ImageView imvCloseImMms;

    private RelativeLayout rlMmsPaint;
    private MyHandWritingCanvas handWritingCanvas;
    private ImageView imvCloseCanvas;

    /**
     * Points of the pending handwriting drawing. A non-null value counts as an attachment: it
     * keeps the send icon green and sends the next message through sendMMS.
     */
    private ArrayList<PointPaint> arrPointPaint;

    /**
     * Full width of the camera icon, measured after layout and before the icon is collapsed to 0;
     * showMoreFeature animates the width back up to this value.
     */
    private int imv_camera_width;

    /**
     * Delayed scroll posted when the input is touched; it is kept so the next touch can cancel it
     * before posting a new one.
     */
    private Runnable rv_message_detailRunnable;

    /**
     * Shared by every plain SMS send and by resendSMS; sendMMS builds its own Transaction for each
     * recipient.
     */
    private Transaction sendTransaction;

    /**
     * Thread id, numbers and recipient ids are copied once from the selected conversation and used
     * for reading, sending and drafts.
     */
    private long threadID;
    private String[] numbers;
    private long[] recipient_ids;

    /**
     * Set true on the background thread when an MMS send starts and false on the UI thread as soon
     * as the first placeholder is shown.
     */
    public boolean isSendingMMS = false;

    private com.klinker.android.send_message.Settings sendSettings;
    private Settings mmsSettings;

    private LinearLayout ll_content_container;

    /**
     * True while the camera icon is expanded and the more button shows the draw icon.
     */
    private boolean isShowMoreFeature = false;
    private ViewAnimator moreFeatureAnimator;
    private ViewAnimator currentMoreFeatureBottomViewAnimator;

    private String imv_more_icon_path;
    private String imv_camera_icon_path;
    private String imv_camera_selected_icon_path;
    private String imv_draw_icon_path;
    private String imv_draw_selected_icon_path;
    private String imv_send_btn_brown_icon_path;
    private String imv_send_btn_green_icon_path;

    private NewSMSFragment.MORE_FEATURE_SELECTED_ITEM moreFeatureSelectedItem;
    private float moreFeatureViewHeight;

    /**
     * True while the panel under the input bar is open. The post in onViewCreated sets it to true
     * just before hideMoreFeatureBottomView(true), because that method only collapses the panel
     * when the flag is set.
     */
    private boolean isMoreFeatureModeEnable = false;

    /**
     * Uri of the chosen gallery media. While non-null, the next send goes through sendMMS and uses
     * this image.
     */
    private Uri currentUri;
    /**
     * Bitmap shown in the image preview, or the drawing rendered by sendMMS; its bytes are stored
     * in the MMS placeholders so the list can show them.
     */
    private Bitmap currentBitmap;

    private boolean isImage;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is used by onViewCreated for every view lookup.
        rootView = inflater.inflate(R.layout.fragment_message_detail, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contentMessageData = new ArrayList<>();

        moreFeatureSelectedItem = NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.NONE;

        imv_overlay = (ImageView) rootView.findViewById(R.id.imv_overlay);
        rv_message_detail = (RecyclerView) rootView.findViewById(R.id.rv_message_detail);
        ll_message_input_bottom_view = (LinearLayout) rootView.findViewById(R.id.ll_message_input_bottom_view);

        layoutManager = new LinearLayoutManager(getContext());
        // With reverse layout, adapter position 0 sits at the bottom, so inserting at 0 and
        // scrolling to position 0 brings the newest message into view.
        layoutManager.setReverseLayout(true);
        rv_message_detail.setLayoutManager(layoutManager);

        // Adds the bounce over-scroll effect; initEvent attaches a state listener to it that hides
        // the keyboard when an over-scroll drag starts.
        overScrollBounceEffectDecorator = new VerticalOverScrollBounceEffectDecorator(new RecyclerViewOverScrollDecorAdapter(rv_message_detail));

        adapter = new MessageAdapter();
        rv_message_detail.setAdapter(adapter);
        ll_plugin_container = (LinearLayout) rootView.findViewById(R.id.ll_plugin_container);
        imv_camera = (ImageView) rootView.findViewById(R.id.imv_camera);
        imv_more_and_draw = (ImageView) rootView.findViewById(R.id.imv_more_and_draw);
        edt_message_input = (EditText) rootView.findViewById(R.id.edt_message_input);
        imv_send_btn = (ImageView) rootView.findViewById(R.id.imv_send_btn);


        //read messages
        position = this.getArguments().getInt("position");
        // The cast requires the host activity to be MainActivity, and position must index its
        // arrConversation list.
        threadID = ((MainActivity) getActivity()).arrConversation.get(position).threadId;
        numbers = ((MainActivity) getActivity()).arrConversation.get(position).numbers;
        recipient_ids = ((MainActivity) getActivity()).arrConversation.get(position).recipient_ids;
        try {
            // The false flag is passed to readMessageContent for the first load. The callback
            // appends each message to the end of the list, notifies the adapter one item at a time
            // and marks unread messages as read. An exception inside the loop ends it silently,
            // leaving only the messages added so far.
            SMSUltils.readMessageContent(getContext(), threadID, false, new SMSUltils.OnReadContentMessageCallback() {
                @Override
                public void onReadContentMessageComplete(ArrayList<ItemMessageEntity> data) {
                    try {
                        for (int i = 0; i < data.size(); i++) {
                            contentMessageData.add(data.get(i));
                            adapter.notifyItemInserted(contentMessageData.size() - 1);
                            if (data.get(i).read == 0) {
                                SMSUltils.markMessageRead(getContext(), data.get(i).id);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (SMSUltils.NoPermissionException e) {
            // Without permission the list stays empty and only the stack trace is printed.
            e.printStackTrace();
        }

        more_feature_view = (FrameLayout) rootView.findViewById(R.id.more_feature_view);
        ll_bottom_view_container = (LinearLayout) rootView.findViewById(R.id.ll_bottom_view_container);

        rlMmsImage = (RelativeLayout) rootView.findViewById(R.id.rl_mms_image);
        imvMMS = (SelectableRoundedImageView) rootView.findViewById(R.id.imTabTextMms);
        imvCloseImMms = (ImageView) rootView.findViewById(R.id.imTabTextClose);

        rlMmsPaint = (RelativeLayout) rootView.findViewById(R.id.rl_mms_paint);
        handWritingCanvas = (MyHandWritingCanvas) rootView.findViewById(R.id.view_mms_paint);
        handWritingCanvas.setTouchActive(false);
        imvCloseCanvas = (ImageView) rootView.findViewById(R.id.imTabTextClosePaint);

        isShowMoreFeature = false;
        // Posted so it runs after the first layout pass, when the camera icon and panel have real
        // sizes. It saves the camera width and collapses the icon to 0, saves the panel height for
        // later expansion, then closes the panel at once with a zero-length animation.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                imv_camera_width = imv_camera.getWidth();
                LinearLayout.LayoutParams currentParams = (LinearLayout.LayoutParams) imv_camera.getLayoutParams();
                currentParams.width = 0;
                imv_camera.setLayoutParams(currentParams);


                // Target height that showMoreFeatureBottomView animates the panel back to.
                moreFeatureViewHeight = more_feature_view.getHeight();
                isMoreFeatureModeEnable = true;
                hideMoreFeatureBottomView(true);
            }
        });

        // Settings must come before initSMS's transaction setup, and initEvent registers the
        // TextWatcher before the draft text is set below, so setting the draft already fires it.
        initSettings();
        initSMS();
        initEvent();

        // Restores this thread's saved draft into the input.
        String currentDraft = SMSUltils.getDraft(getContext(), threadID);
        edt_message_input.setText("" + currentDraft);

        ll_content_container = (LinearLayout) rootView.findViewById(R.id.ll_content_container);
        try {
            // Theme values come from the JSON object fragment.message_detail_fragment; each icon
            // path is the asset URL prefix plus the theme folder plus the file name from the JSON.
            // A missing key throws JSONException and skips the rest of this block, including
            // updateUI and the background colour.
            JSONObject messageDetailJson = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("message_detail_fragment");
            String theme_path = ContextSessionData.getInstance().theme_path;
            imv_more_icon_path = "file:///android_asset/" + theme_path + messageDetailJson.getString("imv_more_icon");
            imv_camera_icon_path = "file:///android_asset/" + theme_path + messageDetailJson.getString("imv_camera_icon");
            imv_camera_selected_icon_path = "file:///android_asset/" + theme_path + messageDetailJson.getString("imv_camera_selected_icon");
            imv_draw_icon_path = "file:///android_asset/" + theme_path + messageDetailJson.getString("imv_draw_icon");
            imv_draw_selected_icon_path = "file:///android_asset/" + theme_path + messageDetailJson.getString("imv_draw_selected_icon");
            imv_send_btn_brown_icon_path = "file:///android_asset/" + theme_path + messageDetailJson.getString("imv_send_brown_icon");
            imv_send_btn_green_icon_path = "file:///android_asset/" + theme_path + messageDetailJson.getString("imv_send_btn_green_icon");


            ll_message_input_bottom_view.setBackgroundColor(Color.parseColor(messageDetailJson.getString("ll_message_input_bottom_view_bg_color")));
            Glide.with(getContext()).load(imv_more_icon_path).into(imv_more_and_draw);

            // The camera icon is decoded as a bitmap and set by hand once Glide delivers it.
            Glide.with(getContext()).load(imv_camera_icon_path).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    imv_camera.setImageBitmap(resource);
                }
            });
            // The icon follows the draft set above, now that its paths are known.
            updateUI();

            ll_content_container.setBackgroundColor(Color.parseColor(messageDetailJson.getString("background_color")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A custom background is loaded only when an image URI is set and the custom background
        // option is on.
        if (!ContextSessionData.getInstance().backgroundImageUri.equals("") && ContextSessionData.getInstance().customBackgroundOn)
            Glide.with(getContext()).load(ContextSessionData.getInstance().backgroundImageUri).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    //bitmap input
                    try {
                        // Scales the image to the screen height while keeping its aspect ratio,
                        // then blurs it asynchronously into the overlay. For example, a 1000x2000
                        // image on a 1920 px tall screen gives width (1920 / 2000) * 1000 = 960.
                        // Any exception leaves the overlay unchanged.
                        int newHeight = Ultility.getScreenHeight(getContext());
                        int newWidth = (int) (((float) newHeight / (float) resource.getHeight()) * (float) resource.getWidth());
                        Bitmap newInputBitmap = Bitmap.createScaledBitmap(resource, newWidth, newHeight, true);
                        Blurry.with(getContext()).radius(ContextSessionData.getInstance().blurRadius).async().from(newInputBitmap).into(imv_overlay);
                    } catch (Exception e) {
                    }
                }
            });


    }


    /**
     * Init send sms & mms
     */
    private void initSMS() {
        // Default send settings are enough for plain SMS; sendMMS builds its own settings with the
        // MMSC, proxy and port.
        sendSettings = new com.klinker.android.send_message.Settings();
        sendTransaction = new Transaction(getContext(), sendSettings);

        // Results of sent SMS are broadcast explicitly with this action.
        Intent i = new Intent("com.i.message_sound.ip.sms_status");
        sendTransaction.setExplicitBroadcastForSentSms(i);
    }


    /**
     * Init setting values.
     */
    private void initSettings() {
        //reference for send mms
        mmsSettings = Settings.get(getActivity());
        // On versions below Lollipop with no MMSC configured, default APNs are set up first and
        // the MMS settings are read again once that finishes.
        if (TextUtils.isEmpty(mmsSettings.getMmsc()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            initApns();
        }
    }

    /**
     * Init apns.
     */
    private void initApns() {
        ApnUtils.initDefaultApns(getActivity(), new ApnUtils.OnApnFinishedListener() {
            @Override
            public void onFinished() {
                mmsSettings = Settings.get(getActivity(), true);
            }
        });
    }


    /**
     * Init event.
     */
    private void initEvent() {
        // The first tap expands the camera icon. Once it is expanded, a tap opens the panel if it
        // is closed and selects handwriting.
        imv_more_and_draw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowMoreFeature) {
                    if (!isMoreFeatureModeEnable)
                        showMoreFeatureBottomView();
                    updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.HAND_WRITING);
                } else {
                    showMoreFeature();
                }

            }
        });

        // Opens the panel if it is closed and selects the gallery.
        imv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isMoreFeatureModeEnable)
                    showMoreFeatureBottomView();
                updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.CAMERA);
            }
        });


        rv_message_detail.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Starting to drag the message list hides the keyboard.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    Ultility.hideKeyboard(getContext(), edt_message_input);
                }
            }
        });

        overScrollBounceEffectDecorator.setOverScrollStateListener(new IOverScrollStateListener() {
            @Override
            public void onOverScrollStateChange(IOverScrollDecor decor, int oldState, int newState) {
                // from idle into an over-scroll drag on either side
                if (oldState == IOverScrollState.STATE_IDLE) {
                    if (newState == IOverScrollState.STATE_DRAG_START_SIDE || newState == IOverScrollState.STATE_DRAG_END_SIDE) {
                        Ultility.hideKeyboard(getContext(), edt_message_input);
                        edt_message_input.clearFocus();
                    }
                }
            }
        });
        // Each touch cancels any pending scroll and posts a new scroll to the newest message after
        // 500 ms, which leaves the keyboard time to open. It also collapses the camera icon.
        // Returning false lets the EditText handle the touch as usual for focus and cursor
        // placement.
        edt_message_input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (rv_message_detailRunnable != null)
                    rv_message_detail.removeCallbacks(rv_message_detailRunnable);

                rv_message_detailRunnable = new Runnable() {
                    @Override
                    public void run() {
                        rv_message_detail.smoothScrollToPosition(0);
                        rv_message_detailRunnable = null;
                    }
                };
                rv_message_detail.postDelayed(rv_message_detailRunnable, 500);

                hideMoreFeature();
                return false;
            }
        });

        imv_send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSendMessage();
            }
        });

        edt_message_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus closes the panel with the 300 ms animation so it does not sit
                // beside the keyboard.
                if (hasFocus) {
                    hideMoreFeatureBottomView(false);
                }
            }
        });

        imvCloseImMms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the attached image clears currentUri, so the next send with no drawing
                // is a plain SMS; updateUI then refreshes the send icon.
                rlMmsImage.setVisibility(View.GONE);
                currentUri = null;
                updateUI();
            }
        });

        imvCloseCanvas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the drawing clears arrPointPaint so it no longer counts as an
                // attachment.
                rlMmsPaint.setVisibility(View.GONE);
                arrPointPaint = null;
                updateUI();
            }
        });


        edt_message_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The send icon follows every text change: brown when empty with no attachment,
                // green otherwise.
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    /**
     * Reads the text, hides the previews and, when no gallery Uri is set, renders the handwriting
     * canvas into currentBitmap. It clears the input, then sends on an AsyncTask: for each number
     * it publishes a placeholder to the list and sends a Message carrying the image through a new
     * Transaction. currentUri and arrPointPaint stay set until onPostExecute, after every number
     * has been processed.
     */
    private void sendMMS() {
        final String messageToSend = edt_message_input.getText().toString();
        if (currentUri != null) {
            rlMmsImage.setVisibility(View.GONE);
        } else {
            // Only the drawing path renders the canvas; with a gallery Uri, currentBitmap keeps
            // the bitmap loaded for the preview.
            currentBitmap = handWritingCanvas.toBitmap();
        }

        if (arrPointPaint != null) {
            rlMmsPaint.setVisibility(View.GONE);
        }
        // Clearing the text fires the TextWatcher, but the send icon stays green because
        // currentUri or arrPointPaint are not cleared until onPostExecute.
        edt_message_input.setText("");
        updateUI();

        new AsyncTask<Void, ItemMessageEntity, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                isSendingMMS = true;
                // This local settings object hides the sendSettings field and copies the MMSC,
                // proxy and port from mmsSettings, with system sending turned on.
                com.klinker.android.send_message.Settings sendSettings = new com.klinker.android.send_message.Settings();
                sendSettings.setMmsc(mmsSettings.getMmsc());
                sendSettings.setProxy(mmsSettings.getMmsProxy());
                sendSettings.setPort(mmsSettings.getMmsPort());
                sendSettings.setUseSystemSending(true);

                // One placeholder is created per recipient. An id of -1 marks it as not yet
                // stored. publishProgress adds and shows each placeholder on the UI thread.
                for (String number : numbers) {
                    ItemMessageEntity itemMessage = new ItemMessageEntity();
                    itemMessage.body = messageToSend;
                    itemMessage.typeMMS = ItemMessageEntity.IS_MMS_IMG;
                    itemMessage.date = System.currentTimeMillis();
                    itemMessage.id = -1;
                    itemMessage.threadId = threadID;
                    itemMessage.type = Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX;
                    itemMessage.read = 1;
                    // typeMMS is IS_MMS_IMG whether or not a bitmap exists; only dataMMS depends
                    // on currentBitmap.
                    if (currentBitmap != null) {
                        itemMessage.typeMMS = ItemMessageEntity.IS_MMS_IMG;
                        itemMessage.dataMMS = UntilSoundAndImage.bitmapToByte(currentBitmap);
                    }
                    publishProgress(itemMessage);

                    Transaction transaction = new Transaction(getActivity(), sendSettings);
                    Message message = new Message(messageToSend, number);

                    // The image is decoded again from currentUri for every recipient, bounded by
                    // the screen size; a drawing goes as the bitmap drawn of it.
                    if (currentUri != null)
                        message.setImage(BitmapLoader.decodeBitmapWithRotate(getContext(), currentUri, Ultility.getScreenWidth(getContext()), Ultility.getScreenHeight(getContext())));
                    else
                        message.setImage(currentBitmap);

                    transaction.sendNewMessage(message, Transaction.NO_THREAD_ID);
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(ItemMessageEntity... values) {
                super.onProgressUpdate(values);
                // Runs on the UI thread: each placeholder goes to index 0 and the list scrolls to
                // it. isSendingMMS turns false after the first placeholder even while later
                // recipients are still being sent.
                contentMessageData.add(0, values[0]);

                adapter.notifyItemInserted(0);
                rv_message_detail.smoothScrollToPosition(0);

                isSendingMMS = false;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the UI thread after every recipient has been processed, clearing the
                // attachment state that was read during sending.
                arrPointPaint = null;
                currentUri = null;
            }
        }.execute();
    }

    /**
     * Perform to send message
     */
    private void performSendMessage() {
        // Nothing happens while the input is empty, even with an image or drawing attached. After
        // that it checks that the thread has numbers and that this is the default SMS app, then
        // sends plain SMS when there is no attachment and calls sendMMS otherwise.
        if (!edt_message_input.getText().toString().equals("")) {
            if (numbers.length == 0)
                Toast.makeText(getActivity(), "Can not find phone number ...", Toast.LENGTH_LONG).show();
            else if (!SMSUltils.isDefaultSmsApp(getContext()))
                SMSUltils.askForDefaultSmsApp(getActivity(), REQUEST_DEFAULT_SMS_PERMISSION);
            else {
                if (currentUri == null && arrPointPaint == null) {
                    String messageToSend = edt_message_input.getText().toString();
                    // Each number gets its own Message through the shared transaction.
                    for (int i = 0; i < numbers.length; i++) {
                        Message mMessage = new Message(messageToSend, numbers[i]);
                        sendTransaction.sendNewMessage(mMessage, Transaction.NO_THREAD_ID);
                    }

                    if (numbers.length > 1) {
                        Calendar cal = Calendar.getInstance();
                        ContentValues values = new ContentValues();
                        values.put(Telephony.TextBasedSmsColumns.BODY, messageToSend);
                        values.put(Telephony.TextBasedSmsColumns.DATE, cal.getTimeInMillis() + "");
                        values.put(Telephony.TextBasedSmsColumns.READ, 1);
                        values.put(Telephony.TextBasedSmsColumns.TYPE, Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX);
                        HashSet<String> numbersSet = new HashSet<>();
                        for (int i = 0; i < numbers.length; i++) numbersSet.add(numbers[i]);
                        values.put(Telephony.TextBasedSmsColumns.THREAD_ID, Utils.getOrCreateThreadId(getContext(), numbersSet));

                        Uri contentUri = Uri.parse("content://sms");
                        getContext().getContentResolver().insert(contentUri, values);
                    }

                    // This is a local placeholder. Its id stays -1 until SmsResultMessageEvent
                    // swaps in the stored row or an incoming-message event drops it. typeMMS
                    // IS_MMS_AUDIO hides the attachment view.
                    ItemMessageEntity itemMessage = new ItemMessageEntity();
                    itemMessage.id = -1;
                    itemMessage.body = messageToSend;
                    itemMessage.date = System.currentTimeMillis();
                    itemMessage.threadId = threadID;
                    itemMessage.type = Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT;
                    itemMessage.typeMMS = ItemMessageEntity.IS_MMS_AUDIO;
                    // Inserted at 0 so it appears at the bottom, then scrolled into view.
                    contentMessageData.add(0, itemMessage);

                    adapter.notifyItemInserted(0);
                    rv_message_detail.smoothScrollToPosition(0);

                    edt_message_input.setText("");

                    // The draft is saved as empty after sending so the text does not return when
                    // the thread is reopened.
                    SMSUltils.saveDraft(getContext(), "", threadID, recipient_ids);
                } else {
                    sendMMS();
                }
            }
        }
    }

    /**
     * Resend sms when error
     */
    private void resendSMS(int position) {
        // position is the adapter index of the message shown with a resend button. It first checks
        // that this is the default SMS app and ignores out-of-range positions. While a gallery
        // image is attached it only shows a toast. Otherwise it sends the same body to every
        // number, deletes the old stored row, removes it from the list and adds a new placeholder
        // at index 0.
        if (!SMSUltils.isDefaultSmsApp(getContext()))
            SMSUltils.askForDefaultSmsApp(getActivity(), REQUEST_DEFAULT_SMS_PERMISSION);
        else {
            if (position < contentMessageData.size())
                if (currentUri != null) {
                    Toast.makeText(getActivity(), "Sending image will be available on next update ...", Toast.LENGTH_LONG).show();
                } else {
                    String messageToSend = contentMessageData.get(position).body;
                    for (int i = 0; i < numbers.length; i++) {
                        Message mMessage = new Message(messageToSend, numbers[i]);
                        sendTransaction.sendNewMessage(mMessage, Transaction.NO_THREAD_ID);
                    }

                    Uri contentUri = Uri.parse("content://sms/" + contentMessageData.get(position).id);
                    int row = getContext().getContentResolver().delete(contentUri, null, null);
                    Ultility.log(row + " row deleted ...");

                    contentMessageData.remove(position);
                    adapter.notifyItemRemoved(position);

                    // The input is cleared here as well, dropping any text the user was typing.
                    edt_message_input.setText("");
                    ItemMessageEntity itemMessage = new ItemMessageEntity();
                    itemMessage.id = -1;
                    itemMessage.body = messageToSend;
                    itemMessage.date = System.currentTimeMillis();
                    itemMessage.threadId = threadID;
                    itemMessage.type = Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT;
                    itemMessage.typeMMS = ItemMessageEntity.IS_MMS_AUDIO;
                    contentMessageData.add(0, itemMessage);

                    adapter.notifyItemInserted(0);
                    rv_message_detail.smoothScrollToPosition(0);

                    SMSUltils.saveDraft(getContext(), "", threadID, recipient_ids);
                }
        }
    }


    /**
     * Show more feature
     */
    private void showMoreFeature() {
        // Cancels any running width animation, clears input focus, shows the draw icon and grows
        // the camera icon from its current width to imv_camera_width over 300 ms. Starting from
        // the current width lets a cancelled collapse turn around smoothly.
        if (!isShowMoreFeature) {
            if (moreFeatureAnimator != null) {
                moreFeatureAnimator.cancel();
                moreFeatureAnimator = null;
            }

            edt_message_input.clearFocus();
            isShowMoreFeature = true;
            Glide.with(getActivity()).load(imv_draw_icon_path).dontAnimate().into(imv_more_and_draw);

            moreFeatureAnimator = ViewAnimator.animate(imv_camera).width(imv_camera.getWidth(), imv_camera_width).duration(300).onStop(new AnimationListener.Stop() {
                @Override
                public void onStop() {
                    moreFeatureAnimator = null;
                }
            }).start();
        }
    }

    /**
     * Hide more feature
     */
    private void hideMoreFeature() {
        // Resets the selection to NONE first, which clears the panel and restores the icons, then
        // shrinks the camera icon from its current width to 0. The panel's height is not changed
        // here.
        if (isShowMoreFeature) {
            if (moreFeatureAnimator != null) {
                moreFeatureAnimator.cancel();
                moreFeatureAnimator = null;
            }

            updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM.NONE);
            isShowMoreFeature = false;
            Glide.with(getActivity()).load(imv_more_icon_path).dontAnimate().into(imv_more_and_draw);
            moreFeatureAnimator = ViewAnimator.animate(imv_camera).width(imv_camera.getWidth(), 0).duration(300).onStop(new AnimationListener.Stop() {
                @Override
                public void onStop() {
                    moreFeatureAnimator = null;
                }
            }).start();
        }
    }


    /**
     * Save draft
     */
    public void saveDraft() {
        // Stores the current input text as the thread's draft together with its recipient ids.
        String draft = edt_message_input.getText().toString();
        SMSUltils.saveDraft(getContext(), draft, threadID, recipient_ids);
    }

    @Override
    public void updateUI() {
        // Brown means there is nothing to send: no drawing, no image and empty text. Any of the
        // three turns the icon green.
        if (arrPointPaint == null && currentUri == null && edt_message_input.getText().toString().equals("")) {
            Glide.with(getActivity()).load(imv_send_btn_brown_icon_path).dontAnimate().into(imv_send_btn);
        } else {
            Glide.with(getActivity()).load(imv_send_btn_green_icon_path).dontAnimate().into(imv_send_btn);
        }
    }


    /**
     * The message adapter
     */
    private class MessageAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessageVH(LayoutInflater.from(getContext()).inflate(R.layout.item_message_detail_layout, parent, false));
        }

        /**
         * Every view state is set again on each bind because rows are recycled. Any exception
         * leaves the row as resetView set it.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                MessageVH viewHolder = (MessageVH) holder;
                // Starts from default visibilities so a recycled row does not keep a resend
                // button, preview or attachment from the message it showed before.
                viewHolder.resetView();

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewHolder.fl_message_container.getLayoutParams();

                int margin_top_bottom = Ultility.dpToPx(getContext(), 7);
                int margin_left;
                int margin_right;

                // Own messages sit on the right with margins of 100 dp on the left and 20 dp on
                // the right; other messages mirror this on the left.
                if (contentMessageData.get(position).isMe()) {
                    setLayoutGravity(Gravity.RIGHT, viewHolder.ll_message_and_resend_container);

                    params.gravity = Gravity.END;
                    margin_left = Ultility.dpToPx(getContext(), 100);
                    margin_right = Ultility.dpToPx(getContext(), 20);

                    Ultility.log("my type == " + contentMessageData.get(position).type);
                    viewHolder.message_content.setTextColor(ContextSessionData.getInstance().bubble_right_text_color);
                    viewHolder.message_content.setUrlModeColor(Color.parseColor("#007aff"));
                    viewHolder.preview_link.setColor("#ffffff");
                    // An own message whose type is neither SENT nor OUTBOX gets the fail bubble
                    // and a resend button. The button's tag holds the holder so onClick can find
                    // its current position.
                    if (contentMessageData.get(position).type != Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT && contentMessageData.get(position).type != Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX) {
                        viewHolder.imv_resend.setVisibility(View.VISIBLE);
                        viewHolder.imv_resend.setTag(viewHolder);
                        viewHolder.imv_resend.setOnClickListener(this);

                        viewHolder.ll_message_container.setBackgroundResource(R.drawable.message_detail_my_text_fail_background);
                    } else {
                        viewHolder.ll_message_container.setBackgroundResource(R.drawable.message_detail_my_text_background);
                        // The cast needs the bubble resource to be a shape drawable, whose colour
                        // is then set from the theme.
                        GradientDrawable bgShape = (GradientDrawable) viewHolder.ll_message_container.getBackground();
                        bgShape.setColor(ContextSessionData.getInstance().bubble_right_bg_color);
                        viewHolder.imv_resend.setVisibility(View.GONE);
                    }
                } else {
                    setLayoutGravity(Gravity.LEFT, viewHolder.ll_message_and_resend_container);
                    viewHolder.imv_resend.setVisibility(View.GONE);

                    params.gravity = Gravity.START;
                    margin_left = Ultility.dpToPx(getContext(), 20);
                    margin_right = Ultility.dpToPx(getContext(), 100);

                    viewHolder.message_content.setTextColor(ContextSessionData.getInstance().bubble_left_text_color);
                    viewHolder.message_content.setUrlModeColor(Color.parseColor("#007aff"));
                    viewHolder.preview_link.setColor("#000000");
                    viewHolder.ll_message_container.setBackgroundResource(R.drawable.message_detail_text_background);
                    // Incoming bubbles are tinted with the left-side theme colour the same way.
                    GradientDrawable bgShape = (GradientDrawable) viewHolder.ll_message_container.getBackground();
                    bgShape.setColor(ContextSessionData.getInstance().bubble_left_bg_color);
                }

                // IS_MMS_IMG shows dataMMS as an image. IS_MMS_AUDIO, or any other value, hides the
                // attachment view.
                switch (contentMessageData.get(position).typeMMS) {

                    case ItemMessageEntity.IS_MMS_IMG:
                        viewHolder.imv_attachment.setVisibility(View.VISIBLE);
                        Glide.with(getContext()).load(contentMessageData.get(position).dataMMS).into(viewHolder.imv_attachment);
                        break;
                    case ItemMessageEntity.IS_MMS_AUDIO:
                        viewHolder.imv_attachment.setVisibility(View.GONE);
                        break;
                    default:
                        viewHolder.imv_attachment.setVisibility(View.GONE);
                        break;
                }

                // The body is set as auto-link text so URLs inside it are underlined and
                // clickable.
                viewHolder.message_content.setAutoLinkText(contentMessageData.get(position).body + "");

                // params is the container's own LayoutParams object, so gravity and margins are
                // edited in place.
                params.setMargins(margin_left, margin_top_bottom, margin_right, margin_top_bottom);


                String urlFound = "";

                Matcher matcher = urlPattern.matcher(contentMessageData.get(position).body);
                if (matcher.find()) {
                    int matchStart = matcher.start(1);
                    int matchEnd = matcher.end();
                    urlFound = contentMessageData.get(position).body.substring(matchStart, matchEnd);
                }


                // A found URL shows the link preview; once the preview has loaded, the list is
                // invalidated so it redraws.
                if (!urlFound.equals("")) {
                    viewHolder.preview_link.setVisibility(View.VISIBLE);
                    viewHolder.preview_link.makePreview(urlFound, new PreviewLinkView.OnPreviewLoadCompleteCallback() {
                        @Override
                        public void onPreviewCompleteListener() {
                            try {
                                rv_message_detail.invalidate();
                            } catch (Exception e) {
                            }
                        }
                    });
                } else viewHolder.preview_link.setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }

        @Override
        public int getItemCount() {
            // Item count follows contentMessageData directly, so every change to it must be
            // followed by the matching notify call on this adapter.
            return contentMessageData.size();
        }

        @Override
        public void onClick(View view) {
            // Only the resend button uses this listener; its tag is the holder set in
            // onBindViewHolder, and getAdapterPosition gives the current index even after inserts
            // above it.
            switch (view.getId()) {
                case R.id.imv_resend:
                    MessageVH currentHolder = (MessageVH) view.getTag();
                    // Only messages whose typeMMS is neither IS_MMS_IMG nor IS_MMS_AUDIO are resent.
                    int position = currentHolder.getAdapterPosition();
                    switch (contentMessageData.get(position).typeMMS) {
                        default:
                            resendSMS(position);
                            break;
                        case ItemMessageEntity.IS_MMS_IMG:
                        case ItemMessageEntity.IS_MMS_AUDIO:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Holds the views of one message row. The constructor sets up URL auto-linking and its click
     * handler once per holder, not on every bind.
     */
    private class MessageVH extends RecyclerView.ViewHolder {
        FrameLayout fl_message_container;
        LinearLayout ll_message_and_resend_container, ll_message_container;
        PreviewLinkView preview_link;
        AutoLinkTextView message_content;
        ImageView imv_resend, imv_attachment;


        public MessageVH(View itemView) {
            super(itemView);
            ll_message_and_resend_container = (LinearLayout) itemView.findViewById(R.id.ll_message_and_resend_container);
            message_content = (AutoLinkTextView) itemView.findViewById(R.id.message_content);

            //add url mode
            message_content.addAutoLinkMode(AutoLinkMode.MODE_URL);
            message_content.enableUnderLine();

            //set event url match
            message_content.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
                @Override
                public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
                    if (autoLinkMode == AutoLinkMode.MODE_URL) {
                        try {
                            String url = matchedText.trim();
                            Uri webpage = Uri.parse(url);
                            Ultility.log("match text = " + url);
                            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                webpage = Uri.parse("http://" + url);
                                Ultility.log("vao day ...");
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            });


            fl_message_container = (FrameLayout) itemView.findViewById(R.id.fl_message_container);
            imv_resend = (ImageView) itemView.findViewById(R.id.imv_resend);
            preview_link = (PreviewLinkView) itemView.findViewById(R.id.preview_link);
            ll_message_container = (LinearLayout) itemView.findViewById(R.id.ll_message_container);
            imv_attachment = (ImageView) itemView.findViewById(R.id.imv_attachment);
        }

        /**
         * Reset view.
         */
        public void resetView() {
            fl_message_container.setVisibility(View.VISIBLE);
            imv_resend.setVisibility(View.GONE);
            preview_link.setVisibility(View.GONE);
            ll_message_container.setVisibility(View.VISIBLE);
            imv_attachment.setVisibility(View.GONE);
        }
    }


    /**
     * Cancels any running panel animation. If the panel is closed, it marks it open, hides the
     * keyboard, clears focus and grows the panel from its current height to moreFeatureViewHeight
     * over 300 ms.
     */
    private void showMoreFeatureBottomView() {
        if (currentMoreFeatureBottomViewAnimator != null) {
            currentMoreFeatureBottomViewAnimator.cancel();
            currentMoreFeatureBottomViewAnimator = null;
        }

        if (!isMoreFeatureModeEnable) {
            isMoreFeatureModeEnable = true;

            Ultility.hideKeyboard(getContext(), edt_message_input);
            edt_message_input.clearFocus();
            currentMoreFeatureBottomViewAnimator = ViewAnimator.animate(more_feature_view).height(more_feature_view.getHeight(), moreFeatureViewHeight).duration(300).onStop(new AnimationListener.Stop() {
                @Override
                public void onStop() {
                    currentMoreFeatureBottomViewAnimator = null;
                }
            }).start();
        }
    }

    /**
     * Cancels any running panel animation and, only if the panel is open, clears the flag at once
     * and shrinks the panel to 0. isQuick makes the animation zero-length, which is used at
     * start-up.
     */
    private void hideMoreFeatureBottomView(boolean isQuick) {
        if (currentMoreFeatureBottomViewAnimator != null) {
            currentMoreFeatureBottomViewAnimator.cancel();
            currentMoreFeatureBottomViewAnimator = null;
        }

        if (isMoreFeatureModeEnable) {
            isMoreFeatureModeEnable = false;
            currentMoreFeatureBottomViewAnimator = ViewAnimator.animate(more_feature_view).height(more_feature_view.getHeight(), 0).duration(isQuick ? 0 : 300).onStop(new AnimationListener.Stop() {
                @Override
                public void onStop() {
                    currentMoreFeatureBottomViewAnimator = null;
                }
            }).start();
        }
    }


    /**
     * Does nothing when the item is already selected, so repeated taps do not rebuild the
     * fragment. HAND_WRITING and CAMERA replace the fragment in the panel through the activity's
     * fragment manager and register this fragment as its listener. NONE clears the panel's views.
     * Each case loads the matching pair of icons.
     */
    private void updateMoreFeature(NewSMSFragment.MORE_FEATURE_SELECTED_ITEM moreFeatureSelectedItem) {
        if (this.moreFeatureSelectedItem != moreFeatureSelectedItem) {
            this.moreFeatureSelectedItem = moreFeatureSelectedItem;
            switch (this.moreFeatureSelectedItem) {

                case HAND_WRITING:
                    MyHandWritingFragment handWritingFragment = MyHandWritingFragment.newInstance();
                    handWritingFragment.sendHandWritingListener = this;
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, handWritingFragment).commit();
                    Glide.with(getActivity()).load(imv_draw_selected_icon_path).dontAnimate().into(imv_more_and_draw);
                    Glide.with(getActivity()).load(imv_camera_icon_path).dontAnimate().into(imv_camera);

                    break;
                case CAMERA:
                    MyGalleryFragment myGalleryFragment = MyGalleryFragment.newInstance();
                    myGalleryFragment.onSelectedListener = this;
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, myGalleryFragment).commit();
                    Glide.with(getActivity()).load(imv_draw_icon_path).dontAnimate().into(imv_more_and_draw);
                    Glide.with(getActivity()).load(imv_camera_selected_icon_path).dontAnimate().into(imv_camera);

                    break;
                case NONE:
                    more_feature_view.removeAllViews();
                    Glide.with(getActivity()).load(imv_draw_icon_path).dontAnimate().into(imv_more_and_draw);
                    Glide.with(getActivity()).load(imv_camera_icon_path).dontAnimate().into(imv_camera);

                    break;
            }
        }

    }


    /**
     * Update multimedia
     *
     * @param uri     The link to image file
     * @param isImage : True if file is image. False is video
     */
    private void updateMultiMedia(Uri uri, boolean isImage) {
        if (uri != null) {
            currentUri = uri;
            rlMmsImage.setVisibility(View.VISIBLE);
            rlMmsPaint.setVisibility(View.GONE);
            if (isImage)
                Glide.with(getContext()).load(uri).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        currentBitmap = resource;
                        imvMMS.setImageBitmap(currentBitmap);
                    }
                });
            this.isImage = isImage;
        }

        updateUI();
    }

    @Override
    public void sentImage(Uri uri) {
        updateMultiMedia(uri, true);
    }

    @Override
    public void onSelected(Uri uri, boolean isImage) {
        updateMultiMedia(uri, isImage);
    }

    /**
     * Shows the drawing preview in place of the image preview and stores its points. The send
     * button is disabled until the canvas reports the end of its paint animation, so a send cannot
     * start before the drawing is finished.
     */
    @Override
    public void sentMedia(ArrayList<PointPaint> arrPointPaint, int idImage) {
        isImage = true;
        rlMmsPaint.setVisibility(View.VISIBLE);
        rlMmsImage.setVisibility(View.GONE);

        this.arrPointPaint = arrPointPaint;
        imv_send_btn.setEnabled(false);

        handWritingCanvas.setArrPointPaint(arrPointPaint);
        handWritingCanvas.paintImage(idImage, new MyHandWritingCanvas.EndAnimationPaint() {
            @Override
            public void endPaint() {
                imv_send_btn.setEnabled(true);
            }
        });

        updateUI();
    }


    /**
     * Receive incoming new message.
     */
    @Override
    public void onStart() {
        // Subscribes to incoming-message and send-status events only while the fragment is
        // started; onStop unsubscribes.
        super.onStart();
        EventBus.getDefault().register(this);
    }


    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Reads the thread again with the true flag. It removes every local placeholder, then adds
     * each message whose id is not already in the list at index 0 and marks unread ones as read.
     * The id lookup is a linear scan of the list for each message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IncomingSmsReceiver.IncomingSmsMessageEvent event) {
        Ultility.log("IncomingSmsReceiver.IncomingSmsMessageEvent invoked ...");
        try {
            SMSUltils.readMessageContent(getContext(), threadID, true, new SMSUltils.OnReadContentMessageCallback() {
                @Override
                public void onReadContentMessageComplete(ArrayList<ItemMessageEntity> data) {
                    try {
                        //delete locally added, not yet stored messages
                        for (int i = contentMessageData.size() - 1; i >= 0; i--) {
                            if (contentMessageData.get(i).id < 0) {
                                contentMessageData.remove(i);
                                adapter.notifyItemRemoved(i);
                            }
                        }


                        for (int i = 0; i < data.size(); i++) {
                            int indexSame = -1;
                            for (int j = 0; j < contentMessageData.size(); j++) {
                                if (data.get(i).id == contentMessageData.get(j).id) {
                                    indexSame = j;
                                    break;
                                }
                            }

                            // Each new message goes to index 0, so the order is reversed: if data
                            // holds A then B, B ends at index 0, at the bottom.
                            if (indexSame < 0) {
                                contentMessageData.add(0, data.get(i));
                                adapter.notifyItemInserted(0);
                                rv_message_detail.smoothScrollToPosition(0);

                                if (data.get(i).read == 0) {
                                    SMSUltils.markMessageRead(getContext(), data.get(i).id);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (SMSUltils.NoPermissionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the stored message by the event's id and replaces every placeholder with id -1 whose
     * body is equal and whose date lies within 1000 ms of it. For example, a placeholder dated
     * 10,000 matches a stored date of 10,800 but not 11,200.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SmsSendStatusReceiver.SmsResultMessageEvent event) {
        Ultility.log("SmsResultMessageEvent id = " + event.messageID);
        try {
            ItemMessageEntity itemMessage = SMSUltils.readAMessageContent(getContext(), event.messageID);
            Ultility.log("item body = " + itemMessage.body);
            for (int i = contentMessageData.size() - 1; i >= 0; i--) {
                if (contentMessageData.get(i).id == -1 && itemMessage.body.equals(contentMessageData.get(i).body) && Math.abs(itemMessage.date - contentMessageData.get(i).date) <= 1000L) {
                    contentMessageData.set(i, itemMessage);
                    adapter.notifyItemChanged(i);
                }
            }
        } catch (SMSUltils.NoPermissionException e) {
            e.printStackTrace();
        }
    }


    /**
     * The result of the default-SMS-app request is not handled in this class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static final Pattern urlPattern = Pattern.compile(
            "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                    + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                    + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * The view's parent must be a LinearLayout so the cast holds; setting the params again
     * requests a new layout with the new gravity.
     */
    void setLayoutGravity(int gravity, View view) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.gravity = gravity;
        view.setLayoutParams(params);
    }
}
