/*
 * A preference row that adds an image widget beside its text and spreads a multi-line summary over
 * several views: the first line goes in the standard summary, and every later non-null line gets
 * its own single-line, endlessly scrolling small text view in an extra container. The background
 * resource and visibility are kept in fields and reapplied on each bind, so setters called before
 * the row is shown still take effect. After a bind, the setters also update the view held from
 * that bind. getImageButton returns null until the first bind.
 */
package com.telravio.directcontrol.profile.ui;

import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telravio.directcontrol.R;

import org.apache.commons.lang3.StringUtils;

public class ImageButtonPreference extends Preference
{

    private Context mContext;
    private ImageView mImageButton = null;
    /**
     * Zero means no background was set, so binding leaves the widget layout's own background in
     * place.
     */
    private int mImageButtonRes = 0;
    private int mImageButtonVisible = View.VISIBLE;

    public ImageButtonPreference(Context context)
    {
        super(context);
        setWidgetLayoutResource(R.layout.image_button_preference);
        setLayoutResource(R.layout.marquee_preference);
        this.mContext = context;
    }

    public ImageButtonPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setWidgetLayoutResource(R.layout.image_button_preference);
        setLayoutResource(R.layout.marquee_preference);
        this.mContext = context;

    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);

        mImageButton = (ImageView) view.findViewById(R.id.preference_image_button);

        if (mImageButtonRes != 0)
        {
            mImageButton.setBackgroundResource(mImageButtonRes);
        }
        
        // Keep child views from taking focus so the row itself stays focusable.
        ((ViewGroup) view)
                .setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        mImageButton.setVisibility(mImageButtonVisible);

        // StringUtils.split treats the separator as a set of characters and drops empty pieces, so
        // with a "\n" separator "A\n\nB" gives ["A","B"]. A null summary yields null, which skips
        // all the summary handling below.
        String[] separated = StringUtils.split((String) getSummary(), System.getProperty("line.separator"));

        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        if(titleView != null)
        {
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
        }

        LinearLayout moreLayout = (LinearLayout) view.findViewById(R.id.summary_more);
        if(moreLayout != null)
        {
            // Cleared on every bind because a rebound row still holds the views added last time;
            // without this, extra lines would pile up.
            moreLayout.removeAllViews();
        }

        // first line goes to the summary, the others into the extra layout as marquee lines
        if(separated != null)
        {
        	TextView t = (TextView) view.findViewById(android.R.id.summary);
            if(t != null)
            {
            	t.setSelected(true);
            }
            final int DELIVERY_NUMBER = separated.length;
            // With only one piece, the summary keeps the full text set by super.onBindView. For
            // example, "A\nB\nC" shows "A" there and adds two views, one for "B" and one for "C".
            if(DELIVERY_NUMBER > 1)
            {
                if(t != null && separated[0] != null)
                {
                    t.setText(separated[0]);
                }
                LinearLayout rl = (LinearLayout)view.findViewById(R.id.summary_more);
                if(rl != null)
                {
                	if(mContext != null)
                	{
                		rl.removeAllViews();
                    	for(int p = 1; p < DELIVERY_NUMBER; p++)
                        {
                            if(separated[p] != null)
                            {
                            	TextView t1 = new TextView(mContext);
                            	t1.setText(separated[p]);
                            	t1.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            	t1.setTextAppearance(mContext, android.R.style.TextAppearance_Small);
                            	// A limit of -1 repeats the scroll forever; the selected state set
                            	// just below is what lets a marquee run at all.
                            	t1.setMarqueeRepeatLimit(-1);
                            	t1.setSingleLine(true);
                            	t1.setSelected(true);
                            	LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            	rl.addView(t1, rlp);
                            }
                        }
                	}
                }
            }
        }    
    }

    /**
     * Stores the id for later binds and, once bound, applies it right away; postInvalidate asks
     * for a redraw from any thread.
     */
    public void setImageButtonBackgroud(int resourceId)
    {
        mImageButtonRes = resourceId;
        if (mImageButton != null)
        {
            mImageButton.setBackgroundResource(mImageButtonRes);
            // in case not refresh
            mImageButton.postInvalidate();
        }
    }

    public void setImageButtonVisible(int value)
    {
        mImageButtonVisible = value;
        if (mImageButton != null)
        {
            mImageButton.setVisibility(mImageButtonVisible);
        }
    }

    public ImageView getImageButton()
    {
        return mImageButton;
    }

}
