/*
 * Builds a vertical layout with a full-width medium-size text view above a horizontal strip of two
 * small text views, all black. Each Display method sets its view's ID together with its text, so a
 * view has no ID until its method is called, and a reused row takes the IDs from the latest call.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.TextViewCompat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of the credential lists: the certificate name on the first line, and two details on
 * the second line, one left-aligned and one right-aligned. The caller passes a base view ID per
 * row; the three text views get that ID, ID + 1 and ID + 2.
 */
final class CredentialDisplay extends LinearLayout
{
    private static final int PADDING_DP = 10;

    private final TextView mLine1;
    private final TextView mLine2Left;
    private final TextView mLine2Right;

    CredentialDisplay(Context context)
    {
        super(context);
        setOrientation(VERTICAL);
        // The padding in dp is turned into pixels with the screen density, so the gap looks the
        // same size on every screen.
        int padding = AndroidUI.ToPixels(context.getResources().getDisplayMetrics().density, PADDING_DP);
        setPadding(padding, padding, padding, padding);

        mLine1 = createTextView(context, android.R.style.TextAppearance_Medium, Gravity.START);
        addView(mLine1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout line2 = new LinearLayout(context);
        line2.setOrientation(HORIZONTAL);
        mLine2Left = createTextView(context, android.R.style.TextAppearance_Small, Gravity.START);
        mLine2Right = createTextView(context, android.R.style.TextAppearance_Small, Gravity.END);
        // Zero width with weight 1 on both views gives each exactly half of the strip, whatever
        // the text length, so the right text keeps to the right edge.
        line2.addView(mLine2Left, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        line2.addView(mLine2Right, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(line2, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static TextView createTextView(Context context, int textAppearance, int gravity)
    {
        TextView textView = new TextView(context);
        // TextViewCompat picks the setTextAppearance overload that suits the API level. The colour
        // is set afterwards so that black replaces the appearance's own colour.
        TextViewCompat.setTextAppearance(textView, textAppearance);
        textView.setTextColor(Color.BLACK);
        textView.setGravity(gravity);
        return textView;
    }

    void DisplayLine1(int viewId, String text)
    {
        mLine1.setId(viewId);
        mLine1.setText(text);
    }

    void DisplayLine2Left(int viewId, String text)
    {
        // The offsets keep a row's three IDs apart. For example, base 100 gives 100, 101 and 102,
        // so the base IDs of different rows must differ by at least 3 to avoid clashes.
        mLine2Left.setId(viewId + 1);
        mLine2Left.setText(text);
    }

    void DisplayLine2Right(int viewId, String text)
    {
        mLine2Right.setId(viewId + 2);
        mLine2Right.setText(text);
    }
}
