package com.galnevan.android.mtk.biometrics;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class encapsulates the image used by biometry managers.
 * The image is stored as a byte array with width and height. 
 */
public class PBBiometryImage implements Parcelable {
	
	private byte[] data;
	
	private int imageWidth;
	
	private int imageHeight;

	/**
	 * Instantiates a new PBBiometryImage for a byte array, width and height.
	 *
	 * @param data the array of bytes to display in this image.
	 * @param w the width of this image
	 * @param h the height of this image
	 */
	public PBBiometryImage(byte[] data, int w, int h){
		super();
		this.data = data;
		this.imageWidth = w;
		this.imageHeight = h;
	}
	
	private PBBiometryImage(Parcel data){
		this.readFromParcel(data);
	}
	
	 public static final Parcelable.Creator<PBBiometryImage> CREATOR = new Parcelable.Creator<PBBiometryImage>() {

		public PBBiometryImage createFromParcel(Parcel source) {
			return new PBBiometryImage(source);
		}

		public PBBiometryImage[] newArray(int size) {
			return new PBBiometryImage[size];
		}
	};
	
	//Implementation of Parcelable interface	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Gets the Bitmap for this image. Create a Bitmap and restores all the pixel values.
	 *
	 * @return the bitmap
	 */
	public Bitmap getBitmap(){
		Bitmap bmp = Bitmap.createBitmap(this.imageWidth, this.imageHeight, Bitmap.Config.ARGB_8888);
		
		int index = 0;
		for( int y = 0; y < this.imageHeight; y++){
			for( int x = 0; x < this.imageWidth; x++){
				int pixelValue = this.data[index] & 0xff;

				bmp.setPixel(x, y, Color.argb(0xff, pixelValue, pixelValue, pixelValue));

				index++;				
			}
		}
		
		return bmp;
	}
	
	/**
	 * Return the data for this image.
	 *
	 * @return the data
	 */
	public byte[] getData(){
		return this.data;
	}
	
	/**
	 * Return the height of this image.
	 *
	 * @return the image height
	 */
	public int getImageHeight() {
		return imageHeight;
	}

	/**
	 * Return the width of this image.
	 *
	 * @return the image width
	 */
	public int getImageWidth() {
		return imageWidth;
	}
	
	/**
	 * Reads the object data from a Parcel input.
	 *
	 * @param data the Parcel input that contains this object data 
	 */
	public void readFromParcel(Parcel data) {
		int length = data.readInt();
		if (length < 0 || length > data.dataAvail()) {
			throw new IllegalArgumentException("Invalid image data length: " + length);
		}
		this.data = new byte[length];
		data.readByteArray(this.data);
		this.imageWidth = data.readInt();
		this.imageHeight = data.readInt();
	}

	/**
	 * Write the object to a Parcel
	 *
	 * @param dest the Parcel to be written
	 * @param flags additional flags about how the object should be written,
	 *        such as <code>PARCELABLE_WRITE_RETURN_VALUE</code>
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.data.length);
		dest.writeByteArray(this.data);
		dest.writeInt(this.imageWidth);
		dest.writeInt(this.imageHeight);
	}
}
