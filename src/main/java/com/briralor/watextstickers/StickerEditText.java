/*
 * EditText that remembers a showKeyboard request made before the input method has bound to it. It
 * replays that request once an input connection is created, for example right after the field
 * becomes visible and focused.
 */
package com.briralor.watextstickers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

public class StickerEditText extends AppCompatEditText {
    public StickerEditText(Context context) {
        super(context);
    }

    public StickerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Set while a show request waits for an input connection; cleared once the keyboard is shown
     * or hidden.
     */
    private boolean showPending;

    private void showKeyboardIfPending() {
        if (showPending) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }
            imm.showSoftInput(this, 0);
            showPending = false;
        }
    }

    public void hideKeyboard() {
        // Clearing the flag and the queued task stops a late show from reopening the keyboard
        // after the user pressed OK.
        showPending = false;
        removeCallbacks(showKeyboardTask);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    final Runnable showKeyboardTask = new Runnable() {
        @Override
        public void run() {
            showKeyboardIfPending();
        }
    };

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // isActive is false until the input method has bound to this view; in that case the
        // request waits for onCreateInputConnection.
        if (imm.isActive(this)) {
            showPending = false;
            removeCallbacks(showKeyboardTask);
            imm.showSoftInput(this, 0);
        } else {
            showPending = true;
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo info) {
        InputConnection conn = super.onCreateInputConnection(info);
        // Posted rather than run here, so the show runs after the new connection has been
        // returned. Removing first keeps at most one task queued.
        if (showPending) {
            removeCallbacks(showKeyboardTask);
            post(showKeyboardTask);
        }
        return conn;
    }
}
