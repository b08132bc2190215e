/*
 * Wraps one search text field in a fragment and passes every change of its text to one registered
 * listener. onCreateView inflates the layout and registers the fragment as the field's
 * TextWatcher, so afterTextChanged calls the listener's searchBoxTextChanged with the whole
 * current text. A shared no-op listener fills in whenever none is set, so the change path never
 * needs a null check.
 */
package com.weltenex.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.weltenex.R;
import com.weltenex.fragments.base.MFFragment;
import com.weltenex.ui.MFEditText;

public class SearchBoxFragment extends MFFragment implements TextWatcher {
    private SearchBoxFragmentListener listener = EMPTY_LISTENER;
    private static final SearchBoxFragmentListener EMPTY_LISTENER = new SearchBoxFragmentListener() {
        @Override
        public void searchBoxTextChanged(String newText) {
        }
    };

    private MFEditText txt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View outerFrame = inflater.inflate(R.layout.fragment_searchbox, null);

        txt = (MFEditText) outerFrame.findViewById(R.id.txtSearchField);
        txt.addTextChangedListener(this);

        return outerFrame;
    }

    /**
     * Does nothing until onCreateView has found the field; after that, the new text also reaches
     * the listener through afterTextChanged.
     */
    public void setText(String newText) {
        if (txt != null) {
            txt.setText(newText);
        }
    }

    public void setListener(SearchBoxFragmentListener listener) {
        if (listener == null) {
            this.listener = EMPTY_LISTENER;
        } else {
            this.listener = listener;
        }
    }

    /**
     * Any failure, such as no attached activity or a field not yet created, is caught and logged
     * instead of thrown.
     */
    public void hideSoftKeyboard() {
        try {
            ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(txt.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            Log.e("", "", e);
        }
    }

    public static interface SearchBoxFragmentListener {
        public void searchBoxTextChanged(String newText);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Sends the full text after the edit, not the changed range, so listeners get the same
        // kind of value whether the user typed or setText was called.
        listener.searchBoxTextChanged(s.toString());
    }
}
