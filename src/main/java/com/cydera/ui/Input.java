/*
 * Adds two optional listeners to an EditText. Every constructor calls init, which registers one
 * TextWatcher and one editor-action listener. The watcher passes each finished edit on as a
 * String, and the editor-action listener turns the IME send or done action into onSubmit.
 * onFocusChanged turns gaining or losing focus into onOpen or onClose. Each listener is a plain
 * field, so a setter replaces the earlier one and null turns its events off. Events that happened
 * before a listener was set are not replayed.
 */
package com.cydera.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * EditText that reports every edit as a string and the IME send/done action as a submit. Gaining
 * and losing focus are reported as open and close.
 */
public class Input extends EditText {

    private OnTextChangeListener textChangeListener;

    private OnActionListener actionListener;

    public Input(Context context) {
        super(context);
        init();
    }

    public Input(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Input(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Both inner listeners read the fields only when an event fires, so the setters may be called
     * before or after construction.
     */
    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textChangeListener != null) {
                    textChangeListener.onTextChanged(s.toString());
                }
            }
        });

        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionListener != null && (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE)) {
                    actionListener.onSubmit();
                    // Returning true marks the action as handled, so TextView skips its default
                    // handling. Any other action, or no listener, returns false and keeps that
                    // default.
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // The super call comes first so the view's own focus state is updated before the listener
        // hears of the change.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (actionListener != null) {
            if (focused) {
                actionListener.onOpen();
            } else {
                actionListener.onClose();
            }
        }
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        this.textChangeListener = listener;
    }

    public void setOnActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public interface OnTextChangeListener {
        void onTextChanged(String s);
    }

    public interface OnActionListener {
        void onSubmit();

        void onOpen();

        void onClose();
    }
}
