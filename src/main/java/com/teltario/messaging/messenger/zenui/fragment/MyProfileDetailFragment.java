/*
 * Shows the profile screen of one message thread: its avatar, the recipients' joined name, a call
 * button, a row that opens the contacts app to edit or create the contact, two disabled location
 * options and a do-not-disturb switch. The thread travels in the fragment arguments from
 * newInstance to onCreate, and onViewCreated reads it to fill and wire every view. Do-not-disturb
 * state lives only as ContactEntity rows in a Realm that is opened in onViewCreated and closed in
 * onDestroyView, and the contacts field caches the rows for the first number between taps. Colours
 * and icons come from the theme JSON and asset folder held by ContextSessionData, and the done
 * button reports back by posting an EventBus event.
 */
package com.teltario.messaging.messenger.zenui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.messaging.messenger.zenui.ContextSessionData;
import com.teltario.messaging.messenger.zenui.R;
import com.teltario.messaging.messenger.zenui.entity.ContactEntity;
import com.teltario.messaging.messenger.zenui.entity.ItemThreadMessage;
import com.teltario.messaging.messenger.zenui.fragment.base.BaseFragment;
import com.teltario.messaging.messenger.zenui.smsUltils.PhoneCallUltils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import io.realm.Realm;
import io.realm.RealmResults;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 */
public class MyProfileDetailFragment extends BaseFragment {
    public static final String PROFILE_DETAIL_FRAGMENT = "ProfileDetailFragment";
    /**
     * Read from the arguments in onCreate. Its arrays names, numbers, recipient_ids and uriPhotos
     * are indexed together, so entry i of each describes the same recipient.
     */
    public ItemThreadMessage itemThreadMessage;
    /**
     * Rows whose phoneNumber equals the thread's first number, re-queried after each toggle. It
     * stays null when the thread has no numbers, and then taps on the switch do nothing.
     */
    private RealmResults<ContactEntity> contacts;
    /**
     * Opened in onViewCreated and closed in onDestroyView, so contacts and the listeners that use
     * it are only valid while the view exists.
     */
    private Realm realm;

    /**
     * The thread is stored in the arguments, so a fragment the system recreates still has it when
     * onViewCreated dereferences it.
     */
    public static MyProfileDetailFragment newInstance(ItemThreadMessage itemThreadMessage) {
        MyProfileDetailFragment fragment = new MyProfileDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("thread", itemThreadMessage);
        fragment.setArguments(bundle);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced without a check, so the fragment must be built through
        // newInstance or given the same "thread" argument.
        itemThreadMessage = (ItemThreadMessage) getArguments().getSerializable("thread");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_profile_detail, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returning true consumes every touch on the root, so taps on empty areas of this screen
        // don't reach views laid out behind it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        /*Init variables*/

        String sender_name = "";
        ImageView imv_done = (ImageView) rootView.findViewById(R.id.imv_done);
        final ImageView imv_avatar = (ImageView) rootView.findViewById(R.id.imv_avatar);
        TextView tv_name = (TextView) rootView.findViewById(R.id.tv_name);
        ImageView imv_call = (ImageView) rootView.findViewById(R.id.imv_call);
        LinearLayout ll_info = (LinearLayout) rootView.findViewById(R.id.ll_info);

        TextView tv_send_current_location = (TextView) rootView.findViewById(R.id.tv_send_current_location);
        TextView tv_share_my_location = (TextView) rootView.findViewById(R.id.tv_share_my_location);
        LinearLayout ll_do_not_disturb = (LinearLayout) rootView.findViewById(R.id.ll_do_not_disturb);
        final ImageView imv_do_not_disturb = (ImageView) rootView.findViewById(R.id.imv_do_not_disturb);
        FrameLayout fl_toolbar = (FrameLayout) rootView.findViewById(R.id.fl_toolbar);
        TextView tv_title = (TextView) rootView.findViewById(R.id.tv_title);
        ImageView imv_brown_arrow = (ImageView) rootView.findViewById(R.id.imv_brown_arrow);
        FrameLayout fl_content_container = (FrameLayout) rootView.findViewById(R.id.fl_content_container);

        TextView tv_dnd = (TextView) rootView.findViewById(R.id.tv_dnd);
        View divider1 = rootView.findViewById(R.id.divider1);
        View divider2 = rootView.findViewById(R.id.divider2);
        View divider3 = rootView.findViewById(R.id.divider3);
        View divider4 = rootView.findViewById(R.id.divider4);
        View divider5 = rootView.findViewById(R.id.divider5);
        View divider6 = rootView.findViewById(R.id.divider6);
        // Rows in this Realm are the only record of do-not-disturb, and the click listener below
        // keeps writing through this same instance, closed with the view.
        realm = Realm.getDefaultInstance();
        /*Init DND variable*/
        if (itemThreadMessage.numbers.length > 0) {
            // Only the first number decides the switch's starting image. With no matching row the
            // switch keeps the image set in the layout, and the first tap goes to the create
            // branch of the listener below.
            contacts = realm.where(ContactEntity.class)
                    .equalTo("phoneNumber", itemThreadMessage.numbers[0])
                    .findAll();
            if (contacts.size() > 0) {
                imv_do_not_disturb.setImageResource((contacts.get(0).isDND) ? R.drawable.switch_on : R.drawable.switch_off);
            }

        }
        imv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any EventBus subscriber to this event handles closing the screen; this fragment
                // does nothing else on done.
                EventBus.getDefault().post(new ProfileDetailDoneClickMessageEvent());
            }
        });

        // uriPhotos[0] is read unchecked, so the thread needs at least one photo entry. The load
        // is asBitmap into a SimpleTarget, so Glide hands back the bitmap instead of binding it to
        // imv_avatar itself.
        Glide.with(getContext()).
                load(itemThreadMessage.uriPhotos[0])
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // The photo replaces the themed placeholder, even one asked for after it
                        // or still loading.
                        imv_avatar.post(new Runnable() {
                            @Override
                            public void run() {
                                Glide.clear(imv_avatar);
                                imv_avatar.setImageBitmap(resource);
                            }
                        });
                    }
                });
        /*Map name*/
        if (itemThreadMessage.recipient_ids.length == 1) {
            // With one recipient the label falls back from name to number to "Anonymous". With no
            // recipient ids both branches are skipped and the name stays empty.
            if (!itemThreadMessage.names[0].equals("")) {
                sender_name += itemThreadMessage.names[0];
            } else if (!itemThreadMessage.numbers[0].equals("")) {
                sender_name += itemThreadMessage.numbers[0];
            } else {
                sender_name += "Anonymous";
            }

        } else if (itemThreadMessage.recipient_ids.length > 1) {

            // Each recipient adds its name, else its number, else "Anonymous" plus its 1-based
            // position, joined by " & ". For example, names {"Ann", "", ""} and numbers {"555",
            // "777", ""} give "Ann & 777 & Anonymous3". names and numbers must each be at least as
            // long as recipient_ids.
            for (int i = 0; i < itemThreadMessage.recipient_ids.length; i++) {
                if (!itemThreadMessage.names[i].equals("")) {
                    sender_name += (i == 0) ? ("" + itemThreadMessage.names[i]) : (" & " + itemThreadMessage.names[i]);
                } else if (!itemThreadMessage.numbers[i].equals("")) {
                    sender_name += (i == 0) ? ("" + itemThreadMessage.numbers[i]) : (" & " + itemThreadMessage.numbers[i]);
                } else {
                    sender_name += (i == 0) ? ("Anonymous" + (i + 1)) : (" & Anonymous" + (i + 1));
                }
            }
        }
        //get name
        tv_name.setText(sender_name);
        imv_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first number is dialed, even in a group thread, and a thread with no
                // numbers ignores the tap.
                if (itemThreadMessage.numbers.length != 0) {
                    try {
                        PhoneCallUltils.makePhoneCall(getContext(), itemThreadMessage.numbers[0]);
                    } catch (PhoneCallUltils.NoPhoneCallPermissionException e) {
                        e.printStackTrace();
                        // Without the call permission the exception leads to a permission request.
                        // This handler does not place the call again afterwards, so the user has
                        // to tap again.
                        PhoneCallUltils.askPhoneCallPermission(getActivity());
                    }

                }

            }
        });
        ll_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty first name is taken to mean the number is a saved contact, so it is
                // edited. An empty name leads to the create path.
                if (itemThreadMessage.names.length != 0 && itemThreadMessage.numbers.length != 0) {


                    if (!itemThreadMessage.names[0].isEmpty()) {
                        //edit contact here with phone number
                        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                Uri.encode(itemThreadMessage.numbers[0]));

                        // PhoneLookup matches the number against the device contacts. A null
                        // cursor or an empty result ends the tap with nothing opened.
                        Cursor c = getContext().getContentResolver().query(contactUri, null, null, null, null);
                        if (c != null) {
                            if (!c.moveToFirst()) {
                                // no contact matches the number
                                c.close();
                                return;
                            }
                            // The row's id and lookup key are combined by getLookupUri into the
                            // contact URI that ACTION_EDIT with CONTENT_ITEM_TYPE opens in the
                            // contacts editor.
                            long id = c.getLong(c.getColumnIndex(ContactsContract.PhoneLookup._ID));
                            String lookupKey = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
                            c.close();
                            Intent intent = new Intent(Intent.ACTION_EDIT);
                            Uri uri = ContactsContract.Contacts.getLookupUri(id, lookupKey);
                            intent.setDataAndType(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                            intent.putExtra("finishActivityOnSaveCompleted", true);
                            getContext().startActivity(intent);

                        }
                    } else {
                        // SHOW_OR_CREATE_CONTACT with a tel: URI and FORCE_CREATE opens the
                        // new-contact form prefilled with the first number.
                        Intent i = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT",
                                Uri.parse("tel:" + itemThreadMessage.numbers[0]));
                        i.putExtra("com.android.contacts.action.FORCE_CREATE", true);
                        i.putExtra("finishActivityOnSaveCompleted", true);
                        getContext().startActivity(i);
                    }
                }

            }
        });
        // Both location options are shown dimmed to half opacity and disabled, so they never
        // receive clicks.
        tv_send_current_location.setAlpha(0.5f);
        tv_send_current_location.setEnabled(false);
        tv_share_my_location.setAlpha(0.5f);
        tv_share_my_location.setEnabled(false);
        ll_do_not_disturb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //update UI
                boolean isDND;
                // The new state is the opposite of the first cached row's flag. Turning it on with
                // rows already present only flips the rows for the first number, and rows for
                // other numbers are left as they are.
                if (contacts != null && contacts.size() > 0) {
                    isDND = (contacts.get(0).isDND == false);
                    // Turning do-not-disturb off deletes the rows of every recipient number,
                    // as turning it on made one for each, instead of storing false. After the
                    // query below, contacts is then empty, so the next tap takes the else branch
                    // and creates the rows again.
                    if (isDND == false) {
                        realm.beginTransaction();
                        for (String number : itemThreadMessage.numbers) {
                            contacts = realm.where(ContactEntity.class).equalTo("phoneNumber", number).findAll();
                            for (int i = contacts.size() - 1; i >= 0; i--) {
                                contacts.get(i).deleteFromRealm();
                            }
                        }
                        realm.commitTransaction();
                    } else {
                        realm.beginTransaction();
                        for (int i = 0; i < contacts.size(); i++) {
                            contacts.get(i).isDND = true;
                        }
                        realm.commitTransaction();
                    }
                    // The deletion loop leaves contacts pointing at the last number's now-empty
                    // results, so the cache is queried again for the first number. This keeps the
                    // next tap reading the same row the switch shows.
                    if (itemThreadMessage.numbers.length > 0) {
                        contacts = realm.where(ContactEntity.class)
                                .equalTo("phoneNumber", itemThreadMessage.numbers[0])
                                .findAll();
                    }
                    imv_do_not_disturb.setImageResource((isDND) ?
                            R.drawable.switch_on : R.drawable.switch_off);
                } else {
                    // Rows are only created when the cache is an empty query result rather than
                    // null, so a thread with no numbers can never reach this.
                    if ((contacts != null)
                            && (contacts.size() == 0)
                            && (itemThreadMessage.numbers.length > 0)
                            && (itemThreadMessage.names.length > 0)) {
                        realm.beginTransaction();
                        // One row per number, each flagged on. names is indexed by the same i, so
                        // it must have at least as many entries as numbers.
                        for (int i = 0; i < itemThreadMessage.numbers.length; i++) {
                            ContactEntity contactEntity = realm.createObject(ContactEntity.class);
                            contactEntity.phoneName = itemThreadMessage.names[i];
                            contactEntity.phoneNumber = itemThreadMessage.numbers[i];
                            contactEntity.isDND = true;
                        }
                        realm.commitTransaction();
                        if (itemThreadMessage.numbers.length > 0) {
                            contacts = realm.where(ContactEntity.class)
                                    .equalTo("phoneNumber", itemThreadMessage.numbers[0])
                                    .findAll();
                            if (contacts.size() > 0) {
                                imv_do_not_disturb.setImageResource(((contacts.get(0).isDND) ?
                                        R.drawable.switch_on : R.drawable.switch_off));
                            }
                        }
                    }
                }
            }
        });
        /*Init layout from resource json*/
        try {
            // Every key is read with getString, so a missing key throws JSONException. The catch
            // then skips every line after it, including the placeholder avatar and the done icon.
            JSONObject profileDetailFragment = ContextSessionData.getInstance().jsonThemeFile
                    .getJSONObject("fragment").getJSONObject("profile_detail_fragment");
            String theme_path = ContextSessionData.getInstance().theme_path;
            fl_toolbar.setBackgroundColor(Color.parseColor(profileDetailFragment.getString("fl_toolbar_background")));
            tv_title.setTextColor(Color.parseColor(profileDetailFragment.getString("tv_title_text_color")));
            ll_info.setBackgroundColor(Color.parseColor(profileDetailFragment.getString("ll_info_background_color")));
            tv_name.setTextColor(Color.parseColor(profileDetailFragment.getString("tv_name_text_color")));
            Glide.with(getContext())
                    .load("file:///android_asset/" + theme_path + profileDetailFragment.getString("imv_call_icon"))
                    .into(imv_call);
            Glide.with(getContext())
                    .load("file:///android_asset/" + theme_path + profileDetailFragment.getString("imv_brown_arrow_icon"))
                    .into(imv_brown_arrow);
            fl_toolbar.setBackgroundColor(Color.parseColor(profileDetailFragment.getString("fl_toolbar_background")));
            tv_send_current_location.setTextColor(Color.parseColor(profileDetailFragment.getString("tv_send_current_location_text_color")));
            tv_share_my_location.setTextColor(Color.parseColor(profileDetailFragment.getString("tv_share_my_location_text_color")));
            ll_do_not_disturb.setBackgroundColor(Color.parseColor(profileDetailFragment.getString("ll_do_not_disturb_background_color")));
            tv_send_current_location.setBackgroundColor(Color.parseColor(profileDetailFragment.getString("tv_send_current_location_background_color")));
            tv_share_my_location.setBackgroundColor(Color.parseColor(profileDetailFragment.getString("tv_share_my_location_text_color_background_color")));
            tv_dnd.setTextColor(Color.parseColor(profileDetailFragment.getString("tv_dnd_text_color")));

            fl_content_container.setBackgroundColor(Color.parseColor(profileDetailFragment.getString("background_color")));
            //divider
            divider1.setBackgroundColor(Color.parseColor(profileDetailFragment.getString("divider_background_color")));
            divider2.setBackgroundColor(Color.parseColor(profileDetailFragment.getString("divider_background_color")));
            divider3.setBackgroundColor(Color.parseColor(profileDetailFragment.getString("divider_background_color")));
            divider4.setBackgroundColor(Color.parseColor(profileDetailFragment.getString("divider_background_color")));
            divider5.setBackgroundColor(Color.parseColor(profileDetailFragment.getString("divider_background_color"))); divider6.setBackgroundColor(Color.parseColor(profileDetailFragment.getString("divider_background_color")));
            // The themed placeholder shows in the avatar view until the contact photo above
            // replaces it.
            Glide.with(getContext())
                    .load("file:///android_asset/" + theme_path + "ic_contact.png")
                    .into(imv_avatar);

            // The done icon is the last themed asset, so any theme key that fails before it leaves
            // imv_done with its layout image.
            Glide.with(getContext())
                    .load("file:///android_asset/" + theme_path + "ic_done.png")
                    .into(imv_done);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the Realm opened in onViewCreated. After this the cached contacts results can no
        // longer be read, and a recreated view opens a new instance.
        realm.close();
    }

    @Override
    public void updateUI() {}

    /**
     * An empty marker type that carries no data. Subscribers match on the class alone to learn
     * that done was tapped.
     */
    public static class ProfileDetailDoneClickMessageEvent {
    }
}
