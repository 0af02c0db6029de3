/*
 * Shows a touch-enabled MyHandWritingCanvas and a send button. A tap on send hands the canvas's
 * point list and background image id to sendHandWritingListener, then gives the canvas a fresh
 * empty list.
 */
package com.teltario.messaging.messenger.zenui.fragment.morefeature;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.messaging.messenger.zenui.R;
import com.teltario.messaging.messenger.zenui.custom.handwriting.MyHandWritingCanvas;
import com.teltario.messaging.messenger.zenui.custom.handwriting.PointPaint;
import com.teltario.messaging.messenger.zenui.fragment.base.BaseFragment;

import java.util.ArrayList;

/**
 * A canvas to write on with a finger; send hands back the strokes and the image under them.
 */
public class MyHandWritingFragment extends BaseFragment {
    public interface SendHandWritingListener {
        void sentMedia(ArrayList<PointPaint> arrPointPaint, int idImage);
    }

    /**
     * Set by the host; without it, send does nothing.
     */
    public SendHandWritingListener sendHandWritingListener;

    public static MyHandWritingFragment newInstance() {
        return new MyHandWritingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_hand_writing, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final MyHandWritingCanvas canvas = (MyHandWritingCanvas) rootView.findViewById(R.id.canvas);
        // Turns touch on so the finger draws.
        canvas.setTouchActive(true);
        rootView.findViewById(R.id.tv_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent for an empty canvas or when no listener is set.
                if (canvas.getArrPointPaint().isEmpty() || sendHandWritingListener == null) return;
                sendHandWritingListener.sentMedia(canvas.getArrPointPaint(), canvas.getIdImage());
                // The canvas shares its list with whoever holds it, so a new list is set here
                // instead of clearing the one just sent, which the listener keeps.
                canvas.setArrPointPaint(new ArrayList<PointPaint>());
            }
        });
    }

    @Override
    public void updateUI() {
    }
}
