/*
 * Shows one icon at the right end, chosen from the text length and whether a voice listener is
 * set, and turns a tap on that icon into clearing the text or a voice callback. updateIcon runs
 * again on each text change and each listener change, so the shown icon follows the state.
 * onTouchEvent reads back whichever icon is currently drawn to decide whether the tap landed on
 * it.
 */
package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with an icon at its right end: a clear icon while it holds text, otherwise a voice
 * icon when a voice listener is set. Tapping the icon clears the text or asks for voice input.
 */
public class ClearEditText extends EditText {

    private Drawable clearIcon = null;
    private Drawable voiceIcon = null;
    private OnVoiceClickListener voiceListener = null;

    public interface OnVoiceClickListener {
        void onVoiceClick();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        voiceIcon = getResources().getDrawable(android.R.drawable.ic_btn_speak_now);
        // Needed after the icons load: a text change during the superclass constructor runs
        // updateIcon while both icon fields are still null.
        updateIcon();
    }

    public void setOnVoiceClickListener(OnVoiceClickListener listener) {
        voiceListener = listener;
        updateIcon();
    }

    private void updateIcon() {
        // Text wins over voice: any text gives the clear icon, no text gives the voice icon only
        // when a listener exists, and otherwise no icon is drawn.
        Drawable icon = length() > 0 ? clearIcon : (voiceListener != null ? voiceIcon : null);
        setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable icon = getCompoundDrawables()[2];
        // Only a release counts, and only inside the icon-wide strip just left of the right
        // padding; e.g. width 500, padding 20 and icon 48 accept x from 432 up.
        if (icon != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - icon.getIntrinsicWidth()) {
            if (length() > 0) {
                setText("");
            } else {
                voiceListener.onVoiceClick();
            }
            // Returning true without calling super keeps the base class from handling this
            // release.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
