/*
 * Four-digit PIN entry that keeps the digits in a SpannableStringBuilder and draws four circles.
 * Entered digits are filled, the next slot has a coloured outline, and the rest have grey
 * outlines. Input comes as key events from a numeric soft keyboard through onKey. Each change
 * redraws the view and reports the whole PIN to the listener. Delete wipes the whole PIN, and once
 * four digits are in, the keyboard is hidden and further digits are ignored. PinInputConnection
 * turns a keyboard backspace into DEL key events, so it goes through the same onKey path.
 */
package fi.solrato.mobiili.android.util.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import fi.solrato.mobiili.android.R;

public class PinInputView extends View {

    private SpannableStringBuilder pin = new SpannableStringBuilder();

    private Paint filledPaint, cursorPaint, emptyPaint;

    private PinInputListener listener;

    public PinInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        filledPaint.setStyle(Paint.Style.FILL);

        // In the layout preview a fixed red is used instead of the colour resource.
        if (isInEditMode()) {
            filledPaint.setARGB(255, 255, 0, 0);
        } else {
            filledPaint.setColor(context.getResources().getColor(R.color.potered));
        }

        cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(5);

        if (isInEditMode()) {
            cursorPaint.setARGB(255, 255, 0, 0);
        } else {
            cursorPaint.setColor(context.getResources().getColor(R.color.potered));
        }

        emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        emptyPaint.setStyle(Paint.Style.STROKE);
        emptyPaint.setStrokeWidth(5);
        emptyPaint.setARGB(255, 200, 200, 200);

        // The view must be focusable to receive key events and soft keyboard input.
        setFocusableInTouchMode(true);
        setFocusable(true);

        setOnKeyListener((v, keyCode, event) -> {

            return PinInputView.this.onKey(v, keyCode, event);
        });


    }

    private boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // getUnicodeChar is 0 for keys that print nothing, such as DEL. Any other such key
            // returns false, so it is handled elsewhere.
            if (event.getUnicodeChar() == 0) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // Delete clears every digit, not only the last one.
                    pin.clear();
                    invalidate();
                    notifyPinChanged();
                    return true;
                } else {
                    return false;
                }
            } else if (pin.length() < 4 && event.getUnicodeChar() >= '0' && event.getUnicodeChar() <= '9') {
                // A digit is accepted only while fewer than four are entered and only for the
                // characters '0' to '9'. Anything else falls through to return false.
                pin.append((char) event.getUnicodeChar());
                invalidate();
                notifyPinChanged();
                // The fourth digit completes the PIN, so the keyboard is closed.
                if (pin.length() == 4) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(getWindowToken(), 0);
                }
                return true;
            }
        }

return false;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return false;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // A number input type asks the keyboard for a numeric keypad.
        outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
        return new PinInputConnection(this);
    }

    private void showKeyboard() {
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void notifyPinChanged() {
        if (listener != null) {
            listener.onPinChanged(pin.toString());
        }
    }

    public void clear() {
        pin.clear();
        invalidate();
        notifyPinChanged();
    }

    public String getPin() {
        return pin.toString();
    }

    public void shake() {
        Animation shake = new TranslateAnimation(-5, 5, 0, 0);
        shake.setDuration(50);
        shake.setRepeatCount(5);
        shake.setRepeatMode(Animation.REVERSE);
        startAnimation(shake);
    }

    public void requestFocusDelayed() {
        // The keyboard is shown after 100 ms instead of straight away.
        postDelayed(() -> this.showKeyboard(), 100);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // w and h are the centre of the view. Each radius is 90% of the half height, and the
        // circles sit c/3 apart, symmetric around w. For example, with a height of 40 and a width
        // of 400: h is 20, r is 18, c is 180, and the centres are at 110, 170, 230 and 290.
        int w = getWidth() / 2;
        int h = getHeight() / 2;

        int r = (h * 90) / 100;
        int c = (r * 10);
        Paint paint = null;
        for (int i = 0; i < 4; i++) {
            // The cursor slot is at index pin.length(), so once four digits are entered, no circle
            // is drawn as the cursor.
            if (i < pin.length()) {
                paint = filledPaint;
            } else if (i == pin.length()) {
                paint = cursorPaint;
            } else {
                paint = emptyPaint;
            }
            canvas.drawCircle(w - c / 2 + i * (c / 3), h, r, paint);


        }


    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lifting the finger requests focus and toggles the keyboard. Returning true for every
        // action keeps the whole gesture in this view.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
        return true;
    }

    public interface PinInputListener {
        void onPinChanged(String pin);
    }

    public void setInputListener(PinInputListener listener) {
        this.listener = listener;
    }

    private static class PinInputConnection extends BaseInputConnection {

        /**
         * This buffer stays empty apart from what the base class writes into it. The PIN itself
         * lives in the view's pin field.
         */
        private Editable editable = new SpannableStringBuilder();

        PinInputConnection(PinInputView targetView) {
            super(targetView, false);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // A single backspace from the keyboard is sent as a DEL down and up pair, which
            // reaches onKey and clears the PIN. Other deletions go to the base class.
            if (beforeLength == 1 && afterLength == 0) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        &&
                        sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }

            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public Editable getEditable() {
            return editable;
        }
    }
}
