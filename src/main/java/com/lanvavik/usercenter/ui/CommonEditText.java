package com.lanvavik.usercenter.ui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * A form field holding one EditText, which takes the hint and input type given in the layout.
 */
public class CommonEditText extends FrameLayout {
    private final EditText mEditText;

    public CommonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Built from this frame's attrs, so the layout's hint and inputType reach the inner field.
        mEditText = new EditText(context, attrs);
        // The attrs also carry the layout's id; clearing it keeps that id on this frame alone,
        // which callers cast to CommonEditText.
        mEditText.setId(View.NO_ID);
        addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public EditText getEditText() {
        return mEditText;
    }

    public Editable getText() {
        return mEditText.getText();
    }
}
