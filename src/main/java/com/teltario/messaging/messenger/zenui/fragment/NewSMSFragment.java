/*
 * Runs a compose screen for new SMS and MMS messages that slides up over the host activity. The
 * user picks recipients in a chip field, types text, and can attach an image from a gallery panel
 * or a handwriting drawing from a drawing panel. onViewCreated runs the setup steps in a fixed
 * order, and doWithData parks the view below the screen and records the measured sizes that the
 * later animations reuse. The fields currentUri and arrPointPaint mark a pending attachment.
 * updateUI reads them to colour the send button, and performSendSMS reads them to choose between
 * sendMMS and a plain per-recipient SMS send. isShowMoreFeature and isMoreFeatureModeEnable track
 * the expanded toolbar and the open bottom panel, and each has its own animator, which is
 * cancelled before a new one starts.
 */
package com.teltario.messaging.messenger.zenui.fragment;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.teltario.messaging.messenger.zenui.ContextSessionData;
import com.teltario.messaging.messenger.zenui.R;
import com.teltario.messaging.messenger.zenui.activity.MainActivity;
import com.teltario.messaging.messenger.zenui.custom.handwriting.MyHandWritingCanvas;
import com.teltario.messaging.messenger.zenui.custom.handwriting.PointPaint;
import com.teltario.messaging.messenger.zenui.fragment.base.BaseFragment;
import com.teltario.messaging.messenger.zenui.fragment.morefeature.MyGalleryFragment;
import com.teltario.messaging.messenger.zenui.fragment.morefeature.MyHandWritingFragment;
import com.teltario.messaging.messenger.zenui.smsUltils.SMSUltils;
import com.teltario.messaging.messenger.zenui.smsUltils.Settings;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import static com.github.florent37.viewanimator.ViewAnimator.animate;

/**
 * The gallery and handwriting panel fragments call back into this class through onSelected,
 * sentImage and sentMedia, because updateMoreFeature registers this instance as their listener.
 */
public class NewSMSFragment extends BaseFragment implements MyGalleryFragment.OnSelectedListener, MyHandWritingFragment.SendHandWritingListener {


    private View divider;
    private FrameLayout fl_content_container;
    private LinearLayout ll_bottom_view_container;
    private LinearLayout ll_main_content_container;
    private LinearLayout ll_plugin_container;
    private LinearLayout ll_message_input_bottom_view;
    private LinearLayout ll_recipient;


    private TextView tv_cancel;
    private TextView tv_recipient_to;
    private TextView tv_new_message_title;

    private EditText edt_message_input;

    private RecipientEditTextView edt_contact;

    private ImageView imv_camera;
    private ImageView imv_more_and_draw;
    private ImageView imv_send_btn;

    private FrameLayout more_feature_view;

    private FrameLayout fl_toolbar;

    /**
     * True while the camera button is expanded and the more button shows the draw icon; the first
     * tap on the more button sets it, and touching the message input clears it.
     */
    private boolean isShowMoreFeature = false;
    /**
     * Width animation of the camera button; it is cancelled before another starts so two width
     * animations never run at once, and each onStop sets it back to null.
     */
    private ViewAnimator moreFeatureAnimator;
    /**
     * Which panel fragment is loaded into more_feature_view; updateMoreFeature compares against
     * it, so asking for the current item again does nothing.
     */
    private MORE_FEATURE_SELECTED_ITEM moreFeatureSelectedItem;

    /**
     * Asset URLs built in initData from the theme JSON; any path whose key comes after a missing
     * key stays null.
     */
    private String imv_more_icon_path;
    private String imv_camera_icon_path;
    private String imv_camera_selected_icon_path;
    private String imv_draw_icon_path;
    private String imv_draw_selected_icon_path;
    private String imv_send_btn_brown_icon_path;
    private String imv_send_btn_green_icon_path;


    /**
     * Natural width of the camera button, measured after the first layout and used as the target
     * of the expand animation.
     */
    private float imv_camera_width;


    /**
     * Open height of the bottom panel, measured after the first layout and used as the target when
     * showMoreFeatureBottomView reopens it.
     */
    private float moreFeatureViewHeight;

    /**
     * Slide animation of the whole screen; while it is non-null, showView and hideView ignore
     * further calls.
     */
    private ViewAnimator viewAnimator;

    /**
     * Becomes true only when the slide-in animation ends, and false when the slide-out ends.
     */
    private boolean isShow;

    /**
     * Height animation of the bottom panel, kept so a new open or close can cancel one still
     * running.
     */
    private ViewAnimator currentMoreFeatureBottomViewAnimator;
    /**
     * Whether the bottom panel is open; show and hide act only when this flag is in the opposite
     * state, and each flips it before animating.
     */
    private boolean isMoreFeatureModeEnable = false;


    private RelativeLayout rlMmsImage;
    private RelativeLayout rlMmsPaint;
    private ImageView imvCloseCanvas;
    private MyHandWritingCanvas handWritingCanvas;
    private SelectableRoundedImageView imvMMS;
    private ImageView imvCloseImMms;
    private boolean isImage;

    /**
     * Chosen gallery image; when it is non-null, performSendSMS takes the MMS path, and sendMMS
     * attaches this image in preference to any drawing.
     */
    private Uri currentUri;
    /**
     * Strokes of the pending drawing; non-null marks a drawing to send as MMS, and the close
     * button or a finished send sets it back to null.
     */
    private ArrayList<PointPaint> arrPointPaint;

    /**
     * While true, the cancel button does nothing, so the screen is not hidden in the middle of an
     * MMS send.
     */
    public boolean isSendingMMS = false;

    /**
     * Shared by every plain SMS send; MMS sends build their own settings and transactions instead.
     */
    private Transaction sendTransaction;
    private com.klinker.android.send_message.Settings sendSettings;
    /**
     * MMS configuration whose MMSC, proxy and port are copied into each MMS send; initApns may
     * replace it with a reloaded instance.
     */
    private Settings mmsSettings;

    public NewSMSFragment() {
        // Required empty public constructor
    }

    public static NewSMSFragment newInstance() {
        NewSMSFragment fragment = new NewSMSFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is inherited from BaseFragment, and every later lookup and animation goes
        // through it.
        rootView = inflater.inflate(R.layout.fragment_new_message, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: views must be found before initEvent and initData dereference them,
        // and doWithData comes last because it posts work that needs the laid-out sizes.
        initSettings();
        initSMS();
        initView();
        initEvent();
        initData();
        doWithData();
    }

    private void initSettings() {
        mmsSettings = Settings.get(getActivity());
        // Default APNs are loaded only when no MMSC is configured and the device is below
        // Lollipop; otherwise the stored settings are used as they are.
        if (TextUtils.isEmpty(mmsSettings.getMmsc())) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                initApns();
            }

        }
    }

    private void initApns() {
        ApnUtils.initDefaultApns(getActivity(), new ApnUtils.OnApnFinishedListener() {
            @Override
            public void onFinished() {
                // Reloads the settings with the second argument true once the APNs are written;
                // sendMMS reads whichever instance is current when it runs.
                mmsSettings = Settings.get(getActivity(), true);
            }
        });
    }

    private void initSMS() {

        sendSettings = new com.klinker.android.send_message.Settings();
        sendTransaction = new Transaction(getContext(), sendSettings);
        // The transaction is given this Intent as the explicit broadcast for sent-SMS results.
        Intent mIntent = new Intent("com.i.message_sound.ip.sms_status");
        sendTransaction.setExplicitBroadcastForSentSms(mIntent);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {

        divider = rootView.findViewById(R.id.divider);

        fl_content_container = (FrameLayout) rootView.findViewById(R.id.fl_content_container);

        ll_message_input_bottom_view = (LinearLayout) rootView.findViewById(R.id.ll_message_input_bottom_view);
        ll_recipient = (LinearLayout) rootView.findViewById(R.id.ll_recipient);

        tv_new_message_title = (TextView) rootView.findViewById(R.id.tv_new_message_title);
        tv_recipient_to = (TextView) rootView.findViewById(R.id.tv_recipient_to);
        ll_main_content_container = (LinearLayout) rootView.findViewById(R.id.ll_main_content_container);

        tv_cancel = (TextView) rootView.findViewById(R.id.tv_cancel);

        edt_contact = (RecipientEditTextView) rootView.findViewById(R.id.edt_contact);

        ll_plugin_container = (LinearLayout) rootView.findViewById(R.id.ll_plugin_container);


        imv_camera = (ImageView) rootView.findViewById(R.id.imv_camera);
        imv_more_and_draw = (ImageView) rootView.findViewById(R.id.imv_more_and_draw);

        edt_message_input = (EditText) rootView.findViewById(R.id.edt_message_input);

        imv_send_btn = (ImageView) rootView.findViewById(R.id.imv_send_btn);

        more_feature_view = (FrameLayout) rootView.findViewById(R.id.more_feature_view);

        ll_bottom_view_container = (LinearLayout) rootView.findViewById(R.id.ll_bottom_view_container);
        rlMmsImage = (RelativeLayout) rootView.findViewById(R.id.rl_mms_image);
        imvMMS = (SelectableRoundedImageView) rootView.findViewById(R.id.imTabTextMms);
        imvCloseImMms = (ImageView) rootView.findViewById(R.id.imTabTextClose);

        rlMmsPaint = (RelativeLayout) rootView.findViewById(R.id.rl_mms_paint);
        handWritingCanvas = (MyHandWritingCanvas) rootView.findViewById(R.id.view_mms_paint);
        // The canvas in the message area only replays a drawing made in the handwriting panel, so
        // touch input is turned off.
        handWritingCanvas.setTouchActive(false);
        imvCloseCanvas = (ImageView) rootView.findViewById(R.id.imTabTextClosePaint);


        fl_toolbar = (FrameLayout) rootView.findViewById(R.id.fl_toolbar);


    }

    private void initEvent() {


        // Swallow touches so they don't reach views behind this overlay
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        imv_more_and_draw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The first tap only expands the toolbar; a tap while it is expanded opens the
                // panel if it is closed and loads the handwriting panel.
                if (isShowMoreFeature) {
                    if (!isMoreFeatureModeEnable)
                        showMoreFeatureBottomView();
                    updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.HAND_WRITING);
                } else {
                    showMoreFeature();
                }
            }
        });

        imv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The panel is opened even when the gallery is already selected, because
                // updateMoreFeature returns early in that case.
                if (!isMoreFeatureModeEnable) {
                    showMoreFeatureBottomView();
                }
                updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.CAMERA);
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hides the screen only when no MMS is being sent.
                if (isSendingMMS == false) {
                    if (!edt_message_input.getText().toString().equalsIgnoreCase(""))
                        ;
                    hideView();
                }

            }
        });

        imv_send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSendSMS();

            }
        });


        edt_contact.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Whenever either text field gains focus, the bottom panel closes, so the panel
                // and the keyboard are not shown together.
                if (b) {
                    hideMoreFeatureBottomView();
                }
            }
        });

        edt_message_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    hideMoreFeatureBottomView();
                }
            }
        });

        edt_message_input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {


                // Any touch on the input collapses the toolbar and resets the panel to NONE;
                // returning false lets the EditText still place the cursor and take focus.
                hideMoreFeature();


                return false;
            }
        });

        imvCloseImMms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing currentUri removes the image from the next send, and updateUI then
                // turns the button brown if no text or drawing is left.
                rlMmsImage.setVisibility(View.GONE);
                currentUri = null;
                updateUI();

            }
        });

        imvCloseCanvas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlMmsPaint.setVisibility(View.GONE);
                // Clearing arrPointPaint removes the drawing from the next send.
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
                // Each edit recomputes the send button colour, since the colour depends on both
                // text fields.
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edt_contact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateUI();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


    }

    private void initData() {
        isShow = false;

        // CommaTokenizer lets several recipients be entered, separated by commas, and the adapter
        // suggests phone contacts without limiting them to mobile numbers.
        edt_contact.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        BaseRecipientAdapter recipientAdapter = new BaseRecipientAdapter(BaseRecipientAdapter.QUERY_TYPE_PHONE, getContext());
        recipientAdapter.setShowMobileOnly(false);
        edt_contact.setAdapter(recipientAdapter);


        moreFeatureSelectedItem = MORE_FEATURE_SELECTED_ITEM.NONE;


        // A missing key throws JSONException and skips every styling step after it;
        // Color.parseColor can throw IllegalArgumentException, which is not caught here.
        try {
            JSONObject jsonFragment = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment");
            JSONObject jsonObject = jsonFragment.getJSONObject("new_message_fragment");

            String path = ContextSessionData.getInstance().theme_path;

            imv_more_icon_path = "file:///android_asset/" + path + jsonObject.getString("imv_more_icon");
            imv_camera_icon_path = "file:///android_asset/" + path + jsonObject.getString("imv_camera_icon");
            imv_camera_selected_icon_path = "file:///android_asset/" + path + jsonObject.getString("imv_camera_selected_icon");

            imv_draw_icon_path = "file:///android_asset/" + path + jsonObject.getString("imv_draw_icon");
            imv_draw_selected_icon_path = "file:///android_asset/" + path + jsonObject.getString("imv_draw_selected_icon");

            imv_send_btn_brown_icon_path = "file:///android_asset/" + path + jsonObject.getString("imv_send_brown_icon");
            imv_send_btn_green_icon_path = "file:///android_asset/" + path + jsonObject.getString("imv_send_btn_green_icon");


            ll_message_input_bottom_view.setBackgroundColor(Color.parseColor(jsonObject.getString("ll_message_input_bottom_view_bg_color")));

            Glide.with(getContext())
                    .load(imv_more_icon_path)
                    .into(imv_more_and_draw);

            // The camera icon is decoded as a Bitmap and set directly on the view when it is
            // ready.
            Glide.with(getContext())
                    .load(imv_camera_icon_path)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            imv_camera.setImageBitmap(resource);
                        }
                    });


            Glide.with(getContext())
                    .load(imv_send_btn_brown_icon_path)
                    .into(imv_send_btn);

            fl_toolbar.setBackgroundColor(Color.parseColor(jsonObject.getString("toolbar_background_color")));

            tv_cancel.setTextColor(Color.parseColor(jsonObject.getString("tv_cancel_text_color")));

            tv_new_message_title.setTextColor(Color.parseColor(jsonObject.getString("tv_new_message_title_text_color")));

            ll_recipient.setBackgroundColor(Color.parseColor(jsonObject.getString("ll_recipient_background_color")));
            tv_recipient_to.setTextColor(Color.parseColor(jsonObject.getString("tv_recipient_to_text_color")));

            fl_content_container.setBackgroundColor(Color.parseColor(jsonObject.getString("background_color")));

            divider.setBackgroundColor(Color.parseColor(jsonObject.getString("divider_background_color")));

            edt_contact.setTextColor(Color.parseColor(jsonObject.getString("edt_contact_text_color")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void doWithData() {

        // Start off-screen below the bottom edge
        final int screenHeight = Ultility.getScreenHeight(getContext());
        rootView.post(new Runnable() {
            @Override
            public void run() {
                rootView.setY(screenHeight);
            }
        });
        ll_main_content_container.post(new Runnable() {
            @Override
            public void run() {
                ll_main_content_container.setY(screenHeight);
            }
        });


        isShowMoreFeature = false;

        // After layout, remember the measured sizes, then collapse camera button and bottom panel
        rootView.post(new Runnable() {
            @Override
            public void run() {

                // The width is read before it is forced to 0, because once it is collapsed the
                // natural width can no longer be measured.
                imv_camera_width = imv_camera.getWidth();


                LinearLayout.LayoutParams paramsLinear = (LinearLayout.LayoutParams) imv_camera.getLayoutParams();
                paramsLinear.width = 0;
                imv_camera.setLayoutParams(paramsLinear);


                // The height is taken while the panel is still open; the flag is set to true first
                // because hideMoreFeatureBottomView animates only when the panel is marked as
                // open.
                moreFeatureViewHeight = more_feature_view.getHeight();
                isMoreFeatureModeEnable = true;
                hideMoreFeatureBottomView();
            }
        });

    }

    @Override
    public void updateUI() {
        // The button turns green only when recipient text exists and there is text, an image or a
        // drawing; for example, a recipient with an empty message gives brown, and typing "hi"
        // gives green.
        if (edt_contact.getText().toString().equals("")) {
            Glide.with(getActivity())
                    .load(imv_send_btn_brown_icon_path)
                    .dontAnimate()
                    .into(imv_send_btn);
        } else if (currentUri != null || !edt_message_input.getText().toString().equals("") || arrPointPaint != null) {
            Glide.with(getActivity())
                    .load(imv_send_btn_green_icon_path)
                    .dontAnimate()
                    .into(imv_send_btn);

        } else {
            Glide.with(getActivity())
                    .load(imv_send_btn_brown_icon_path)
                    .dontAnimate()
                    .into(imv_send_btn);

        }
    }

    private void showMoreFeature() {
        // Cancels a running collapse and starts the expand from the camera button's current width,
        // so a reversal mid-animation does not jump.
        if (!isShowMoreFeature) {
            if (moreFeatureAnimator != null) {
                moreFeatureAnimator.cancel();
                moreFeatureAnimator = null;
            }
            // Clearing focus from the input keeps its focus listener from firing on this tap.
            edt_message_input.clearFocus();

            isShowMoreFeature = true;
            Glide.with(getActivity())
                    .load(imv_draw_icon_path)
                    .dontAnimate()
                    .into(imv_more_and_draw);
            // Grows the camera button from its current width to the measured width over 300 ms.
            moreFeatureAnimator = animate(imv_camera).width(imv_camera.getWidth(), imv_camera_width).duration(300).onStop(new AnimationListener.Stop() {
                @Override
                public void onStop() {
                    moreFeatureAnimator = null;
                }
            }).start();
        }
    }

    private void hideMoreFeature() {
        if (isShowMoreFeature) {
            if (moreFeatureAnimator != null) {
                moreFeatureAnimator.cancel();
                moreFeatureAnimator = null;
            }

            // Resets the panel before loading the more icon; the two Glide loads target the same
            // view, and the later one replaces the draw icon that updateMoreFeature loads.
            updateMoreFeature(MORE_FEATURE_SELECTED_ITEM.NONE);

            isShowMoreFeature = false;
            Glide.with(getActivity())
                    .load(imv_more_icon_path)
                    .dontAnimate()
                    .into(imv_more_and_draw);

            // Shrinks the camera button to zero width over 300 ms, starting from whatever width it
            // has now.
            moreFeatureAnimator = animate(imv_camera).width(imv_camera.getWidth(), 0f).duration(300).onStop(new AnimationListener.Stop() {
                @Override
                public void onStop() {
                    moreFeatureAnimator = null;
                }
            }).start();

        }
    }

    private void sendMMS(final String[] addresses) {

        // Text and drawing are read on the main thread before the UI is cleared; the drawing is
        // taken only when no image is set, so an image wins if both are pending.
        final String messageToSend = edt_message_input.getText().toString();
        final Bitmap drawing = currentUri == null ? handWritingCanvas.toBitmap() : null;
        if (currentUri != null)
            rlMmsImage.setVisibility(View.GONE);
        if (arrPointPaint != null)
            rlMmsPaint.setVisibility(View.GONE);

        // Clearing the input fires the TextWatcher, and the explicit updateUI that follows
        // refreshes the button again.
        edt_message_input.setText("");
        updateUI();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                isSendingMMS = true;

                // Settings are built for each send from the current mmsSettings, so APNs reloaded
                // by initApns are picked up.
                com.klinker.android.send_message.Settings sendMMSSettings = new com.klinker.android.send_message.Settings();
                sendMMSSettings.setMmsc(mmsSettings.getMmsc());
                sendMMSSettings.setProxy(mmsSettings.getMmsProxy());
                sendMMSSettings.setPort(mmsSettings.getMmsPort());
                sendMMSSettings.setUseSystemSending(true);
                // Each address gets its own transaction and message; with an image, the image is
                // decoded again for each address, bounded by the screen size, so three recipients
                // mean three decodes and three sends.
                for (String number : addresses) {
                    Transaction sendMMSTransaction = new Transaction(getActivity(), sendMMSSettings);
                    Message message = new Message(messageToSend, number);
                    if (currentUri != null) {
                        message.setImage(BitmapLoader.decodeBitmapWithRotate(getContext(), currentUri, Ultility.getScreenWidth(getContext()), Ultility.getScreenHeight(getContext())));
                    } else {
                        message.setImage(drawing);
                    }
                    sendMMSTransaction.sendNewMessage(message, Transaction.NO_THREAD_ID);
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
                isSendingMMS = false;
            }

            // Runs on the main thread after all sends are queued: it clears the attachment state
            // and slides the screen out.
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                isSendingMMS = false;
                arrPointPaint = null;
                currentUri = null;
                hideView();
            }
        }.execute();
    }

    private void performSendSMS() {

        // Spaces are stripped from each chip value, so "555 123 4567" becomes "5551234567".
        DrawableRecipientChip[] recipientChips = edt_contact.getRecipients();
        String[] addresses = new String[recipientChips.length];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = String.valueOf(recipientChips[i].getValue()).replace(" ", "");
        }

        // The order of checks matters: recipients come first, then default-app status, then media,
        // then text; with neither, nothing is sent.
        // Only the default SMS app can write to the SMS provider, which the group-thread insert
        // below does.
        if (recipientChips.length == 0) {
            Toast.makeText(getActivity(), "No recipient ...", Toast.LENGTH_LONG).show();
        } else if (!SMSUltils.isDefaultSmsApp(getContext())) {
            SMSUltils.askForDefaultSmsApp(getActivity(), MessageDetailFragment.REQUEST_DEFAULT_SMS_PERMISSION);
        } else if (currentUri != null || arrPointPaint != null) {
            sendMMS(addresses);
        } else if (!edt_message_input.getText().toString().equals("")) {

            String message = edt_message_input.getText().toString();
            Ultility.log("send string = " + message);
            // Each recipient is sent a separate SMS through the shared transaction, with
            // NO_THREAD_ID for each.
            for (int i = 0; i < addresses.length; i++) {
                Ultility.log("send message_sound to " + addresses[i]);
                Message mMessage = new Message(message, addresses[i]);
                sendTransaction.sendNewMessage(mMessage, Transaction.NO_THREAD_ID);
            }

            // Group message: store one copy in the shared thread
            if (addresses.length > 1) {

                // The row is stored as a read outbox message dated now in milliseconds, in the
                // thread that getOrCreateThreadId returns for the recipient set.
                Calendar cal = Calendar.getInstance();
                ContentValues values = new ContentValues();
                values.put("body", message);
                values.put("date", cal.getTimeInMillis() + "");
                values.put("read", 1);
                values.put("type", Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX);
                // The set drops duplicates, so ["111","111","222"] gives {111, 222}; the length
                // check above still counts duplicates, so two copies of one number also reach this
                // branch.
                HashSet<String> numbersSet = new HashSet<>();
                for (int i = 0; i < addresses.length; i++) {
                    numbersSet.add(addresses[i]);
                }
                values.put("thread_id", Utils.getOrCreateThreadId(getContext(), numbersSet));
                Uri uri = Uri.parse("content://sms");
                getContext().getContentResolver().insert(uri, values);
            }


            // Clearing the text and sliding out happen only on the SMS path; when there are no
            // recipients, or no text and no media, the screen stays open.
            edt_message_input.setText("");
            hideView();
        }
    }

    public void showView() {

        // Calls made while a slide is running are ignored; the state is reset first so a reopened
        // screen starts empty.
        if (viewAnimator == null) {
            resetState();


            // Both views move from their current Y to 0, the outer view over 350 ms and the
            // content over 400 ms; when the slide ends, the recipient field gets focus and the
            // keyboard opens.
            viewAnimator = animate(rootView).duration(350).translationY(rootView.getY(), 0)
                    .andAnimate(ll_main_content_container).translationY(rootView.getY(), 0).duration(400).onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            viewAnimator = null;
                            edt_contact.requestFocus();
                            Ultility.showKeyboard(getContext(), edt_contact);
                            isShow = true;
                        }
                    })
                    .decelerate()
                    .start();
        }
    }

    public void hideView() {
        // The cast requires the host to be MainActivity; its SMS data is refreshed now and again
        // when the slide-out ends.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).updateSMSData();
        }

        if (viewAnimator == null) {
            // Both views slide from the current Y down to the screen height and accelerate as they
            // go; isShow becomes false only in onStop.
            viewAnimator = animate(rootView).duration(350).translationY(rootView.getY(), Ultility.getScreenHeight(getContext()))
                    .andAnimate(ll_main_content_container).translationY(rootView.getY(), Ultility.getScreenHeight(getContext())).duration(400).onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            viewAnimator = null;
                            Ultility.hideKeyboard(getContext(), edt_contact);
                            isShow = false;
                            if (getActivity() != null)
                                ((MainActivity) getActivity()).updateSMSData();

                        }
                    })
                    .accelerate()
                    .start();
        }
    }

    /**
     * The fields, previews and the pending image and drawing are cleared before each slide-in, so
     * a reopened view starts empty.
     */
    private void resetState() {
        edt_contact.setText("");
        edt_message_input.setText("");
        rlMmsImage.setVisibility(View.GONE);
        rlMmsPaint.setVisibility(View.GONE);
        currentUri = null;
        arrPointPaint = null;

        // The button is set to brown directly here, and updateUI below recomputes it from the
        // cleared fields.
        Glide.with(getActivity())
                .load(imv_send_btn_brown_icon_path)
                .dontAnimate()
                .into(imv_send_btn);


        // Collapsing the toolbar also resets the panel selection to NONE and empties the panel.
        hideMoreFeature();


        updateUI();

    }

    public boolean isShow() {
        return isShow;
    }


    private void showMoreFeatureBottomView() {
        // A running open or close is cancelled first; the open happens only when the flag shows
        // the panel is closed.
        if (currentMoreFeatureBottomViewAnimator != null) {
            currentMoreFeatureBottomViewAnimator.cancel();
            currentMoreFeatureBottomViewAnimator = null;
        }
        if (!isMoreFeatureModeEnable) {
            isMoreFeatureModeEnable = true;


            // The keyboard is hidden and both fields lose focus, so their focus listeners do not
            // close the panel again straight away.
            Ultility.hideKeyboard(getContext(), edt_contact);

            edt_contact.clearFocus();
            edt_message_input.clearFocus();


            // Grows the panel back to the height measured in doWithData over 300 ms.
            currentMoreFeatureBottomViewAnimator = animate(more_feature_view)
                    .height(moreFeatureViewHeight)
                    .duration(300).onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            currentMoreFeatureBottomViewAnimator = null;
                        }
                    })
                    .start();
        }
    }

    private void hideMoreFeatureBottomView() {
        if (currentMoreFeatureBottomViewAnimator != null) {
            currentMoreFeatureBottomViewAnimator.cancel();
            currentMoreFeatureBottomViewAnimator = null;
        }
        // The flag is cleared before animating, so a second call while closing does not start
        // another animation; the panel shrinks from its current height to 0.
        if (isMoreFeatureModeEnable) {
            isMoreFeatureModeEnable = false;
            currentMoreFeatureBottomViewAnimator = animate(more_feature_view)
                    .height(more_feature_view.getHeight(), 0)
                    .duration(300).onStop(new AnimationListener.Stop() {
                        @Override
                        public void onStop() {
                            currentMoreFeatureBottomViewAnimator = null;
                        }
                    })
                    .start();
        }
    }

    private void updateMoreFeature(MORE_FEATURE_SELECTED_ITEM more_feature_selected_item) {
        // An unchanged selection returns at once, so reselecting a panel neither rebuilds its
        // fragment nor reloads icons.
        if (moreFeatureSelectedItem != more_feature_selected_item) {
            moreFeatureSelectedItem = more_feature_selected_item;


            switch (moreFeatureSelectedItem) {
                case NONE:
                    // NONE empties the panel and shows both buttons unselected, with the draw icon
                    // on the more button.
                    more_feature_view.removeAllViews();
                    Glide.with(getActivity())
                            .load(imv_draw_icon_path)
                            .dontAnimate()
                            .into(imv_more_and_draw);
                    Glide.with(getActivity())
                            .load(imv_camera_icon_path)
                            .dontAnimate()
                            .into(imv_camera);
                    break;
                case CAMERA:
                    // A new gallery fragment replaces the panel content on each switch to CAMERA,
                    // with this fragment set as its selection listener.
                    MyGalleryFragment galleryFragment = MyGalleryFragment.newInstance();
                    galleryFragment.onSelectedListener = this;
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, galleryFragment).commit();
                    Glide.with(getActivity())
                            .load(imv_draw_icon_path)
                            .dontAnimate()
                            .into(imv_more_and_draw);
                    Glide.with(getActivity())
                            .load(imv_camera_selected_icon_path)
                            .dontAnimate()
                            .into(imv_camera);
                    break;

                case HAND_WRITING:
                    // A new handwriting fragment replaces the panel content, and its finished
                    // drawing comes back through sentMedia.
                    MyHandWritingFragment handWritingFragment = MyHandWritingFragment.newInstance();
                    handWritingFragment.sendHandWritingListener = this;
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.more_feature_view, handWritingFragment).commit();
                    Glide.with(getActivity())
                            .load(imv_draw_selected_icon_path)
                            .dontAnimate()
                            .into(imv_more_and_draw);
                    Glide.with(getActivity())
                            .load(imv_camera_icon_path)
                            .dontAnimate()
                            .into(imv_camera);
                    break;
            }

        }
    }


    @Override
    public void onSelected(Uri uri, boolean isImage) {
        // Gallery selections go through the same path as sentImage, with the image flag passed
        // along.
        updateMultiMedia(uri, isImage);
    }

    @Override
    public void sentMedia(ArrayList<PointPaint> arrPointPaint, int idImage) {
        isImage = true;
        // The drawing preview replaces the image preview, and the strokes become the pending
        // drawing that performSendSMS checks.
        rlMmsPaint.setVisibility(View.VISIBLE);
        rlMmsImage.setVisibility(View.GONE);
        this.arrPointPaint = arrPointPaint;

        // Block sending until the handwriting replay has finished
        imv_send_btn.setEnabled(false);

        handWritingCanvas.setArrPointPaint(arrPointPaint);
        // The canvas replays the strokes for idImage, and endPaint enables the send button again
        // when the replay finishes.
        handWritingCanvas.paintImage(idImage, new MyHandWritingCanvas.EndAnimationPaint() {
            @Override
            public void endPaint() {
                imv_send_btn.setEnabled(true);
            }
        });

        updateUI();
    }

    @Override
    public void sentImage(Uri uri) {
        updateMultiMedia(uri, true);
    }

    private void updateMultiMedia(Uri uri, boolean isImage) {
        // A null uri changes nothing but still refreshes the button; a thumbnail loads only when
        // isImage is true.
        if (uri != null) {
            currentUri = uri;
            rlMmsImage.setVisibility(View.VISIBLE);
            rlMmsPaint.setVisibility(View.GONE);
            if (isImage) {
                Glide.with(getContext())
                        .load(uri)
                        .into(imvMMS);
            }
            this.isImage = isImage;
        }

        updateUI();
    }


    /**
     * Selection states for the bottom panel; updateMoreFeature switches on them.
     */
    public enum MORE_FEATURE_SELECTED_ITEM {
        CAMERA(1), HAND_WRITING(2), NONE(0),;

        int id;

        MORE_FEATURE_SELECTED_ITEM(int i) {
            id = i;
        }
    }


}
