/*
 * Draws a clear icon as the right compound drawable and empties the text when a touch ends over
 * that icon. The other methods are small wrappers that set the line count, capitals or password
 * masking.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import my.gov.fenrovik.www.ePenilaianLawatPeriksa.R;

/**
 * An EditText with a clear button at its right end: a tap on the button empties the field.
 */
public class ClearableEditText extends EditText {

    private Drawable mClearButton;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mClearButton = getResources().getDrawable(R.drawable.ic_clear);
        // setCompoundDrawables draws with the bounds already set, so without this the icon would
        // have no size.
        mClearButton.setBounds(0, 0, mClearButton.getIntrinsicWidth(), mClearButton.getIntrinsicHeight());
        setCompoundDrawables(null, null, mClearButton, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP
                && event.getX() > getWidth() - getPaddingRight() - mClearButton.getIntrinsicWidth()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void maxLines(int lnLines) {
        setMaxLines(lnLines);
    }

    public void singleLine(boolean lbSingleLine) {
        setSingleLine(lbSingleLine);
    }

    public void setUpperCase() {
        // Replaces every filter already set, such as a length limit.
        setFilters(new InputFilter[]{new InputFilter.AllCaps()});
    }

    public void setPassInputType() {
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
}
