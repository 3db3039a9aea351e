/*
 * Card-style button that shows an image and a text label inside an inner LinearLayout, configured
 * from XML attributes or setters. Every constructor runs init, which inflates the layout into this
 * card, caches the inner layout, image and text views, and then applies any attributes. The public
 * setters only forward to those cached views, so they work only after construction.
 */
package com.telravio.directcontrol.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telravio.directcontrol.R;

public class ImageTextButton extends CardView{
	
	LinearLayout mLayout;
	ImageView mImage;
	TextView mText;

	public ImageTextButton(Context context) {
		super(context);
		init(context, null);
	}

	public ImageTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ImageTextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public void init(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.image_text_button, this, true);
		
		mLayout = (LinearLayout)findViewById(R.id.image_text_layout);
		mImage = (ImageView) findViewById(R.id.image_text_image);
		mText = (TextView)findViewById(R.id.image_text_text);
		
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageTextButton);
			
			Drawable src = a.getDrawable(R.styleable.ImageTextButton_image);
			if (src != null) {
				setImage(src);
			}
			
			// Sizes of zero or less count as unset and fall back to WRAP_CONTENT; e.g. imageWidth
			// 48px with no imageHeight gives 48 x WRAP_CONTENT. New params replace the image's
			// own, so any margins or weight given to it in the inflated layout are dropped.
			int imageWidth = a.getDimensionPixelSize(R.styleable.ImageTextButton_imageWidth, 0);
			int imageHeight = a.getDimensionPixelSize(R.styleable.ImageTextButton_imageHeight, 0);
			if (imageWidth > 0 || imageHeight > 0) {
				mImage.setLayoutParams(new LinearLayout.LayoutParams(imageWidth > 0 ? imageWidth : LinearLayout.LayoutParams.WRAP_CONTENT, imageHeight > 0 ? imageHeight : LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			
			String text = a.getString(R.styleable.ImageTextButton_buttonText);
			if (text != null) {
				setText(text);
			}
			
			int style = a.getResourceId(R.styleable.ImageTextButton_buttonTextAppearance, 0);
			if (style > 0) {
				setTextStyle(mText, style);
			}
			
			// -1 marks the attribute as absent and keeps the inflated layout's orientation; any
			// other value goes straight to LinearLayout, where 0 is horizontal and 1 vertical.
			int orientation = a.getInt(R.styleable.ImageTextButton_buttonOrientation, -1);
			if (orientation >= 0) {
				setLayoutOrientation(orientation);
			}
			
			// The padding replaces the left padding when buttonOrientation is horizontal and the
			// top padding otherwise. The check reads the attribute, not the layout, so with no
			// buttonOrientation the top padding is set.
			int padding = a.getDimensionPixelSize(R.styleable.ImageTextButton_textPadding, 0);
			if (padding > 0) {
				if (orientation == LinearLayout.HORIZONTAL) {
					setTextPadding(padding, mText.getPaddingTop(), mText.getPaddingRight(), mText.getPaddingBottom());
				} else {
					setTextPadding(mText.getPaddingLeft(), padding, mText.getPaddingRight(), mText.getPaddingBottom());
				}
			}
			// The TypedArray goes back to the shared pool here and must not be read afterwards.
			a.recycle();
		}
	}
	
	public void setLayoutOrientation(int orientation) {
		mLayout.setOrientation(orientation);
	}

	public void setImage(Drawable drawable) {
		mImage.setImageDrawable(drawable);
	}
	
	public void setText(String str) {
		mText.setText(str);
	}
	
	public void setText(int resId) {
		mText.setText(resId);
	}
	
	public void setTextPadding(int left, int top, int right, int bottom) {
		mText.setPadding(left, top, right, bottom);
	}
	
	public void setTextColor(int color) {
		mText.setTextColor(color);
	}
	
	/**
	 * TextView reads this value as scaled pixels (sp).
	 */
	public void setTextSize(int textSize) {
		mText.setTextSize(textSize);
	}
	
	/**
	 * The one-argument setTextAppearance exists only from API 23; older versions need the Context
	 * overload.
	 */
	@SuppressWarnings("deprecation")
	private void setTextStyle(TextView text, int style) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			text.setTextAppearance(style);
		} else {
			text.setTextAppearance(getContext(), style);
		}
	}
	
	/**
	 * Changes the inner layout's existing params in place and sets them again so a new layout pass
	 * is requested; the card's own height is untouched.
	 */
	public void setHeight(int height) {
		ViewGroup.LayoutParams params = mLayout.getLayoutParams();
		params.height = height;
		mLayout.setLayoutParams(params);
	}

}
