/*
 * Base for fragments that keep their inflated root view and must provide updateUI.
 */
package com.teltario.messaging.messenger.zenui.fragment.base;

import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment extends Fragment {
    protected View rootView;

    public abstract void updateUI();
}
