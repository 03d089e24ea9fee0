/*
 * Loads the imageprocessing native library when the class initializes and exposes one native
 * bitmap transform.
 */
package com.peldevik.scrollperf.imagingeffects;

import android.graphics.Bitmap;

public class NativeImageLib {
	
	static { 
		System.loadLibrary("imageprocessing");		
	}
	
	public static native void applytransform(Bitmap bmp,int[] pixels,int type,int srcResolution);
		
}
