/*
 * Exposes only a native init() method, implemented outside Java.
 */
package com.mideria.mcm;

public class HostJavaKeystore implements ActivityMarker
{
	public final native boolean init();
}
