/*
 * Draws a Card2 into an ARGB_8888 Android bitmap. It paints a white fill, then panels, then
 * images, then text, so later layers cover earlier ones. Finally it rescales the whole bitmap when
 * a different width is requested. The Paint objects are static and shared by every call.
 * renderCardSized resets their base settings first, while drawTexts changes size and colour per
 * element, and those changes persist until the next render.
 */
package com.mideria.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.mideria.util.Logger;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.List;

public class CardRenderer
{
	private static Paint backgroundPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private static Paint textPaint = new Paint();
	private static Paint boldTextPaint = new Paint();
	private static Paint serifPaint = new Paint();
	private static Paint panelPaint = new Paint();
	private static Paint bitmapPaint = new Paint();

	private static Context appContext = null;
	
	/**
	 * Returns a matrix-scaled copy, or null when the source is null or has no area. With
	 * maintainAspect false, the smaller factor is used on both axes: a 200x100 source into 100x100
	 * gives factors 0.5 and 1.0, both become 0.5, and the result is 100x50. With true, each axis
	 * gets its own factor and fills the box.
	 */
	private static Bitmap scaleBitmap(Bitmap source, int dw, int dh, boolean maintainAspect)
	{
		Bitmap result = null;
		
		if(source != null)
		{
			if(source.getWidth() > 0 && source.getHeight() > 0)
			{
				int sw = source.getWidth();
				int sh = source.getHeight();
				float sx = (float)dw/(float)sw;
				float sy = (float)dh/(float)sh;
				
				// When false, use the smaller scale factor on both axes to keep the aspect ratio
				// inside the display window; when true, stretch each axis independently.
				if(!maintainAspect)
				{
					if(sx < sy)
					{
						sy = sx;
					}
					else
					{
						sx = sy;
					}
				}
				
				Matrix m = new Matrix();
				m.postScale(sx, sy);
				
				result = Bitmap.createBitmap(source, 0, 0, sw, sh, m, false);
			}
		}
		
		return result;
	}
	
	
	public static final Bitmap renderCard(Card2 card, int scaledWidth, int scaledHeight)
	{
		// A card width or height of 1 or less falls back to 536 by 846.
		int imageWidth  = card.getWidth()	> 1 ? card.getWidth()	: 536;
		int imageHeight = card.getHeight()	> 1 ? card.getHeight()	: 846;
	
		return renderCardSized(card, scaledWidth, scaledHeight, imageWidth, imageHeight);
	}
		
	
	public static final Bitmap renderCardSized(Card2 card, int scaledWidth, int scaledHeight, int imageWidth, int imageHeight)
	{
		setupBitmapPaints();
		setupTextPaints();
		
		Bitmap b;
		
		// Orientation 2 allocates imageHeight by imageWidth, so the card is drawn turned on its
		// side.
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		// Orientation 2 swaps the width and height of the image.
		if(card.getOrientation() == 2)
			b = Bitmap.createBitmap(imageHeight, imageWidth, conf);
		else
			b = Bitmap.createBitmap(imageWidth, imageHeight, conf);
		
		Canvas bitmapCanvas = new Canvas(b);
	    // Fills the whole canvas with white before any element is drawn.
	    bitmapCanvas.drawPaint(backgroundPaint);
		
	    drawPanels(bitmapCanvas, card);
	    drawImages(bitmapCanvas, card);
	    drawTexts(bitmapCanvas, card);
	    
		// Whether to rescale is decided by width alone. The result fits inside scaledWidth by
		// scaledHeight with its aspect kept, so one side can come out smaller. The unscaled bitmap
		// is recycled once the copy exists.
		if (scaledWidth != imageWidth)
		{
			Bitmap scaledBitmap = scaleBitmap(b, scaledWidth, scaledHeight, false);
			
			b.recycle();
			b = scaledBitmap;
		}
		
		return b;
	}

	
	private static void setupBitmapPaints()
	{
		backgroundPaint.setColor(Color.WHITE);
		backgroundPaint.setStyle(Paint.Style.FILL);
		
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setDither(true);
	}
	
	
	/**
	 * Draws each non-null panel as a filled rectangle from (x, y) to (x + width, y + height). The
	 * fill is the panel's background colour converted by ColorUtil.
	 */
	private static void drawPanels(Canvas bitmapCanvas, Card2 card)
	{
		List panelElements = card.getPanelElements();
		Iterator i = panelElements.iterator();
		while(i.hasNext())
		{
			CardPanelElement p = (CardPanelElement)i.next();
			if(p != null)
			{
				// Draw the panel as a rectangle.
				panelPaint.setColor(ColorUtil.toPaintColor(p.getBackgroundColour()));
				panelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				
				int x = p.getX();
				int y = p.getY();
				int w = p.getWidth();
				int h = p.getHeight();
				
				bitmapCanvas.drawRect(x, y, x + w, y + h, panelPaint);
			}
		}
	}
	
	
	private static void setupTextPaints()
	{
		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		
		boldTextPaint.setColor(Color.BLACK);
		boldTextPaint.setStyle(Paint.Style.FILL);
		boldTextPaint.setAntiAlias(true);
		boldTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		serifPaint.setColor(Color.BLACK);
		serifPaint.setStyle(Paint.Style.FILL);
		serifPaint.setAntiAlias(true);
		Typeface tf = Typeface.create("SERIF", Typeface.ITALIC);
		serifPaint.setTypeface(tf);
	}
	

	/**
	 * Decodes each image's bytes and draws the bitmap's top-left corner at the element position. j
	 * counts elements from 1 so the error log names the one that failed. An undecodable image
	 * makes BitmapFactory return null; the resulting exception is caught and logged, and the
	 * remaining images are still drawn.
	 */
	private static void drawImages(Canvas bitmapCanvas, Card2 card)
	{
		List imageElements = card.getImageElements();
		Iterator i = imageElements.iterator();
		int j = 0;
		while(i.hasNext())
		{
			j++;
			CardImageElement ie = (CardImageElement)i.next();
			if(ie != null)
			{
				try
				{
					CardImageData imageData = ie.getImageData();
					if (imageData != null && !imageData.isEmpty())
					{
						ByteArrayInputStream stream = new ByteArrayInputStream(imageData.getData());
						Bitmap bitmap = BitmapFactory.decodeStream(stream);
						int w = bitmap.getWidth();
						int h = bitmap.getHeight();
						Bitmap scaledBitmap;
						
						// Scale the bitmap to the size of the element.
						if (card.isScaled())
						{
							int dw, dh;
							
							// On a scaled card, an element size of zero or less falls back to the
							// decoded bitmap's own size on that axis.
							if(ie.getWidth() > 0)
								dw = ie.getWidth();
							else
								dw = bitmap.getWidth();
							
							if(ie.getHeight() > 0)
								dh = ie.getHeight();
							else
								dh = bitmap.getHeight();
							
							// The flag is inverted here: a proportional element gets one uniform
							// factor, and a non-proportional one is stretched to its box.
							scaledBitmap = scaleBitmap(bitmap, dw, dh, !ie.isProportional());
							w = dw;
							h = dh;
						}
						else
						{
							scaledBitmap = bitmap;
						}
						
						Logger.verbose("paint image w,h", w, h);
						bitmapCanvas.drawBitmap(scaledBitmap, ie.getX(), ie.getY(), bitmapPaint);
						
						scaledBitmap.recycle();
						bitmap.recycle();
					}
				}
				catch (Exception e)
				{
					Logger.error("Error painting card image", j, e.getMessage());
				}
			}
		}
	}
	
	
	/**
	 * Lays out each text element with StaticLayout, wrapping at the element width, and draws it
	 * from the element's x,y.
	 */
	private static void drawTexts(Canvas bitmapCanvas, Card2 card)
	{
		List textElements = card.getTextElements();
		Iterator i = textElements.iterator();
		while(i.hasNext())
		{
			CardTextElement t = (CardTextElement)i.next();
			if(t != null)
			{
				Paint tpaint = textPaint;
				
				// Any style other than bold, italic included, uses the plain paint.
				if(t.getFont().isBold())
					tpaint = boldTextPaint;
				
				// The font size is applied directly as the pixel text size.
				tpaint.setTextSize(t.getFont().getSize());
				
				// If a colour is defined for the item, use it.
				// Overrides any default colour setup for the card.
				if(t.getFont().getColour() == CardFont.DEFAULT_COLOUR)
					tpaint.setColor(ColorUtil.toPaintColor(card.getDefaultTextColour()));
				else
					tpaint.setColor(ColorUtil.toPaintColor(t.getFont().getColour()));
				
				// Apply the alignment: 2 is centred, 3 is right aligned.
				Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
				// Alignment 2 centres the text, 3 sets it against the far edge, and anything else
				// aligns it to the start.
				if(t.getAlignment() == 2)
					alignment = Layout.Alignment.ALIGN_CENTER;
				else
				if(t.getAlignment() == 3)
					alignment = Layout.Alignment.ALIGN_OPPOSITE;
				else
					alignment = Layout.Alignment.ALIGN_NORMAL;
				
				
				// Line spacing is the font's own (multiplier 1, no extra), and include-padding is
				// off.
				StaticLayout textLayout = new StaticLayout(
						t.getText(),
						new TextPaint(tpaint),
						t.getWidth(),
						alignment,
						(float) 1.0,
						(float) 0.0,
						false);
				 
				// draw the TextLayout on the Canvas.
				bitmapCanvas.save();
				// translate moves the layout origin to the element position. save and restore undo
				// the move, so the next element again starts from the canvas origin.
				bitmapCanvas.translate(t.getX(), t.getY());
				textLayout.draw(bitmapCanvas);
				bitmapCanvas.restore();
			}
		}
	}
}
