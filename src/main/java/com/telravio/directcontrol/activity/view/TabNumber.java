/*
 * Holds one text view, inflated from the tab_button layout into this RelativeLayout. Every
 * constructor ignores attributes and inflates the same layout. setNumber writes and getNumber
 * reads that view's text directly.
 */
package com.telravio.directcontrol.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telravio.directcontrol.R;

public class TabNumber extends RelativeLayout {

    TextView mNumber;

    public TabNumber(Context context) {
        super(context);
        init(context);
    }

    public TabNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TabNumber(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tab_button, this, true);
        mNumber = (TextView) findViewById(R.id.tab_number);
    }

    public void setNumber(String number) {
        mNumber.setText(number);
    }

    /**
     * Returns the text as currently shown, not a parsed number.
     */
    public CharSequence getNumber() {
        return mNumber.getText();
    }

}
