/*
 * Inflates the editing bar's layout into itself and, through updateUI, shows how many
 * conversations are marked, enabling Delete only when at least one is.
 */
package com.teltario.messaging.messenger.zenui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.messaging.messenger.zenui.R;
import com.teltario.messaging.messenger.zenui.entity.ItemThreadMessage;

import java.util.ArrayList;

/**
 * The bar shown under the inbox while editing: how many conversations are marked, and Delete.
 */
public class BottomView extends LinearLayout {
    public TextView tv_delete;
    private TextView tv_marked;

    public BottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.bottom_view, this, true);
        tv_marked = (TextView) findViewById(R.id.tv_marked);
        tv_delete = (TextView) findViewById(R.id.tv_delete);
    }

    /**
     * Must be called again after each change to the marked list, since the count and the enabled
     * state are set only here; an empty list disables Delete.
     */
    public void updateUI(ArrayList<ItemThreadMessage> conversations, ArrayList<Long> markedThreadIds) {
        tv_marked.setText(getContext().getString(R.string.marked, markedThreadIds.size()));
        tv_delete.setEnabled(markedThreadIds.size() > 0);
    }
}
