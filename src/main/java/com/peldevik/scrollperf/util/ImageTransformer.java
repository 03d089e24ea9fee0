/*
 * Applies named image effects to Bitmaps through NativeImageLib.applytransform and returns a new
 * Bitmap. applyEffect picks a method by name. Each method runs one or more transform codes on the
 * input in a fixed order, then builds the result either as a mutable copy of the input or, for the
 * sharpen variants, from an int array filled by the last call. Every effect method except
 * applySnowEffectNDK recycles the input, so callers hand it over and keep only the returned
 * bitmap. rotate stands apart and scales and rotates with a Matrix.
 */
package com.peldevik.scrollperf.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.peldevik.scrollperf.imagingeffects.NativeImageLib;

public class ImageTransformer {
	
	/**
	 * Each value is passed as the third argument of NativeImageLib.applytransform to choose its
	 * operation, and the effect methods combine them in fixed orders.
	 */
	public static int SEPIA_TRANSFORM = 0;
	public static int GRAYSCALE_TRANSFORM = 1;
	public static int VIGNETTE_TRANSFORM = 2;
	public static int WHITE_SNOW_TRANSFORM = 8;
	public static int NEGATIVE_TRANSFORM = 9;
	public static int SHARPEN_TRANSFORM = 12;
	public static int MEAN_REMOVAL_TRANSFORM = 15;
	public static int SHARPEN_WITH_VIGNETTE_TRANSFORM = 20;
	public static int TINT_WITH_BRIGHTNESS_TRANSFORM = 22;
	
    /**
     * Maps an effect name, ignoring case, to one effect method; a name with no branch is logged
     * and null is returned. "grayscale_ndk" runs grayscale and then vignette. Grayscale alone is
     * applyGrayscaleNDK, which no name here reaches.
     */
    public Bitmap applyEffect(Bitmap bm, String effectName) {
    	Bitmap resultingBitmap = null;
        if (effectName.equalsIgnoreCase("grayscale_ndk")){
        	resultingBitmap = applyGrayscaleEffectNDK(bm);
        }else if (effectName.equalsIgnoreCase("sepia_ndk")){
        	resultingBitmap = applySepiaEffectNDK(bm);
        }else if (effectName.equalsIgnoreCase("vignette_ndk")){
        	resultingBitmap = applyVignetteNDK(bm);
        }else if (effectName.equalsIgnoreCase("white_snow_ndk")){
        	resultingBitmap = applySnowEffectNDK(bm);
        }else if (effectName.equalsIgnoreCase("sharpen_with_vignette_ndk")){
        	resultingBitmap = applySharpenWithVignette(bm);
        }else if (effectName.equalsIgnoreCase("grayscale_with_vignette_with_sharpen_ndk")){
        	resultingBitmap = applyGrayscaleWithVignetteWithSharpen(bm);
        }else if (effectName.equalsIgnoreCase("sepia_with_vignette_with_sharpen_ndk")){
        	resultingBitmap = applySepiaWithVignetteWithSharpen(bm);
        }else{
        	Log.e("ImageTransformer","No such effect found in the name "+effectName); 
        }
        return resultingBitmap;
    }


    /**
     * Both calls get a null output array, and the result is then copied from img, so the returned
     * bitmap shows whatever the calls left in img. The copy is made mutable so a Canvas can be
     * built on it. img is recycled afterward, so the caller must not reuse the bitmap it passed
     * in.
     */
    public Bitmap applyGrayscaleEffectNDK(Bitmap img) {
    	NativeImageLib.applytransform(img, null, GRAYSCALE_TRANSFORM, 1);
    	NativeImageLib.applytransform(img, null, VIGNETTE_TRANSFORM, 1);
    	Bitmap bitmap = img.copy(img.getConfig(), true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, 0, 0, paint);
        img.recycle();
        System.gc();
        return bitmap;
    }
    

    public Bitmap applyGrayscaleNDK(Bitmap img) {
    	NativeImageLib.applytransform(img, null, GRAYSCALE_TRANSFORM, 1);
    	Bitmap bitmap = img.copy(img.getConfig(), true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, 0, 0, paint);
        img.recycle();
        System.gc();
        return bitmap;
    }

    public Bitmap applyGrayscaleWithVignetteWithSharpen(Bitmap img){
    	int width = img.getWidth(), height = img.getHeight();
    	// Holds one int per pixel in row-major order: a 4 x 3 image needs 12 entries, and
    	// setPixels below reads them with stride width.
    	int [] outputPixels = new int[width*height];
    	
    	NativeImageLib.applytransform(img, null, GRAYSCALE_TRANSFORM, 1);
    	NativeImageLib.applytransform(img, null, VIGNETTE_TRANSFORM, 1);
    	// Only this last call receives outputPixels, so the returned bitmap is built from that
    	// array alone. The two earlier calls reach it only through img, which is why they run
    	// first.
    	NativeImageLib.applytransform(img, outputPixels, SHARPEN_TRANSFORM, 1);
    	Bitmap bitmap = Bitmap.createBitmap(width, height, img.getConfig());
    	bitmap.setPixels(outputPixels, 0, width, 0, 0, width, height);
    	Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, 0, 0, paint);
        img.recycle();
        System.gc();
        return bitmap;
    }
    
    public Bitmap applySepiaEffectNDK(Bitmap img) {
    	NativeImageLib.applytransform(img, null, SEPIA_TRANSFORM, 1);
    	NativeImageLib.applytransform(img, null, VIGNETTE_TRANSFORM, 1);
    	Bitmap bitmap = img.copy(img.getConfig(), true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, 0, 0, paint);
        img.recycle();
        System.gc();
        return bitmap;
    }
    
    public Bitmap applySepiaNDK(Bitmap img) {
    	NativeImageLib.applytransform(img, null, SEPIA_TRANSFORM, 1);
    	Bitmap bitmap = img.copy(img.getConfig(), true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, 0, 0, paint);
        img.recycle();
        System.gc();
        return bitmap;
    }

    /**
     * Runs the same sequence as applyGrayscaleWithVignetteWithSharpen, but with sepia as the first
     * step.
     */
    public Bitmap applySepiaWithVignetteWithSharpen(Bitmap img){
     	int width = img.getWidth(), height = img.getHeight();
    	int [] outputPixels = new int[width*height];
    	
    	NativeImageLib.applytransform(img, null, SEPIA_TRANSFORM, 1);
    	NativeImageLib.applytransform(img, null, VIGNETTE_TRANSFORM, 1);
    	NativeImageLib.applytransform(img, outputPixels, SHARPEN_TRANSFORM, 1);
    	Bitmap bitmap = Bitmap.createBitmap(width, height, img.getConfig());
    	bitmap.setPixels(outputPixels, 0, width, 0, 0, width, height);
    	Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, 0, 0, paint);
        img.recycle();
        System.gc();
        return bitmap;
    }
    
    public Bitmap applySharpenWithVignette(Bitmap img){
     	int width = img.getWidth(), height = img.getHeight();
    	int [] outputPixels = new int[width*height];
    	
    	// One combined code takes the place of separate sharpen and vignette calls and fills
    	// outputPixels.
    	NativeImageLib.applytransform(img, outputPixels, SHARPEN_WITH_VIGNETTE_TRANSFORM, 1);
    	Bitmap bitmap = Bitmap.createBitmap(width, height, img.getConfig());
    	bitmap.setPixels(outputPixels, 0, width, 0, 0, width, height);
    	Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, 0, 0, paint);
        img.recycle();
        System.gc();
        return bitmap;
    }

    /**
     * Unlike the other effect methods, this one does not recycle img, so img stays valid and the
     * caller keeps it. The copy is forced to ARGB_8888 instead of img's own config.
     */
    public Bitmap applySnowEffectNDK(Bitmap img) {
    	NativeImageLib.applytransform(img, null, WHITE_SNOW_TRANSFORM, 1);
    	NativeImageLib.applytransform(img, null, VIGNETTE_TRANSFORM, 1);
    	Bitmap bitmap = img.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return bitmap;
    }

    public Bitmap applyVignetteNDK(Bitmap img) {
    	NativeImageLib.applytransform(img, null, VIGNETTE_TRANSFORM, 1);
    	Bitmap bitmap = img.copy(img.getConfig(), true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, 0, 0, paint);
        img.recycle();
        System.gc();
        return bitmap;
    }
    public Bitmap doInvertNDK(Bitmap img) {
    	NativeImageLib.applytransform(img, null, NEGATIVE_TRANSFORM, 1);
    	// Forces ARGB_8888 for the result whatever img's config is; applyTintWithBrightness does
    	// the same.
    	Bitmap bitmap = img.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, 0, 0, paint);
        img.recycle();
        System.gc();
        return bitmap;
    }
    
    public Bitmap applyTintWithBrightness(Bitmap img) {
    	NativeImageLib.applytransform(img, null, TINT_WITH_BRIGHTNESS_TRANSFORM, 1);
    	Bitmap bitmap = img.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, 0, 0, paint);
        img.recycle();
        System.gc();
        return bitmap;
    }

    /**
     * The scale factors map the source size onto width x height, and preRotate makes the rotation
     * happen before that scale. For example, a 200 x 100 source with target 100 x 100 scales by
     * 0.5 and 1.0. With degree 0 the result is 100 x 100. With degree 90 the rotated 100 x 200
     * image becomes 50 x 200, because createBitmap sizes the result to the transformed bounds. src
     * is not recycled.
     */
    public Bitmap rotate(Bitmap src, int degree, int width, int height) {
    	float scaleWidth = ((float) width / src.getWidth());
    	float scaleHeight = ((float) height / src.getHeight());
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		matrix.preRotate(degree);

		Bitmap rotatedBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
				src.getHeight(), matrix, true);
		return rotatedBitmap;
	}
}
