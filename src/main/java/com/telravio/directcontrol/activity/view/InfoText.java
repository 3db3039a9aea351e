/*
 * Shows a label and its content as two text views inflated from one layout into this LinearLayout.
 * init inflates, keeps both views and the context, then applies the optional label text, content
 * text and a text appearance for each. Later setters forward to the kept views, with mContext used
 * for string lookups and pre-API-23 styling.
 */
package com.telravio.directcontrol.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telravio.directcontrol.R;

/**
 * Displays an information text item: an info label together with its content text.
 */
public class InfoText extends LinearLayout {

    private TextView mInfo;
    private TextView mContent;
    private Context mContext;

    public InfoText(Context context) {
        super(context);
        init(context, null);
    }

    public InfoText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public InfoText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.info_text, this, true);
        mContext = context;
        mContent = (TextView) findViewById(R.id.info_content_text);
        mInfo = (TextView) findViewById(R.id.info_info_text);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.infoText);
            String infoText = a.getString(R.styleable.infoText_infoText);
            if (infoText != null) {
                setInfoText(infoText);
            }
            String content = a.getString(R.styleable.infoText_contentText);
            if (content != null) {
                setContentText(content);
            }
            // A resource id of 0 means no style was given, so the view keeps the appearance from
            // the layout.
            int infoStyle = a.getResourceId(R.styleable.infoText_infoStyle, 0);
            if (infoStyle > 0) {
                setTextStyle(mInfo, infoStyle);
            }
            int contentStyle = a.getResourceId(R.styleable.infoText_contentStyle, 0);
            if (contentStyle > 0) {
                setTextStyle(mContent, contentStyle);
            }

            a.recycle();

        }

    }

    public void setInfoText(String str) {
        mInfo.setText(str);
    }

    /**
     * Negative ids are ignored; any other id is resolved through the stored context before being
     * shown.
     */
    public void setContentText(int resId) {
        if (resId >= 0) {
            setContentText(mContext.getString(resId));
        }

    }

    public void setContentText(String str) {
        mContent.setText(str);
    }

    /**
     * The one-argument setTextAppearance exists only from API 23.
     */
    private void setTextStyle(TextView text, int style) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            text.setTextAppearance(style);
        } else {
            text.setTextAppearance(mContext, style);
        }
    }

    public void setInfoTextStyle(int style) {
        setTextStyle(mInfo, style);
    }

    /**
     * Both settings affect only the content view; e.g. TruncateAt.END with 2 cuts the content
     * after two lines with a trailing ellipsis.
     */
    public void setContentEllipsize(TextUtils.TruncateAt ellipsize, int maxLine) {
        mContent.setEllipsize(ellipsize);
        mContent.setMaxLines(maxLine);
    }
}
