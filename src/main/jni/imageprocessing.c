/*
 * libimageprocessing: the native transforms behind NativeImageLib.applytransform.
 *
 * The bitmap's pixels are read and written through Bitmap.copyPixelsToBuffer and
 * copyPixelsFromBuffer, as ARGB_8888 memory, which also writes into immutable bitmaps. That
 * memory holds bytes R, G, B, A on a device and may hold B, G, R, A elsewhere: the order is
 * found once from a one-pixel red bitmap, and the transforms work on R, G, B, A. With a null out array the transform changes the bitmap in place;
 * otherwise the result goes to out as ARGB ints and the bitmap is left as it is.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

enum {
	SEPIA = 0, GRAYSCALE = 1, VIGNETTE = 2, WHITE_SNOW = 8, NEGATIVE = 9,
	SHARPEN = 12, SHARPEN_WITH_VIGNETTE = 20, TINT_WITH_BRIGHTNESS = 22
};

static uint8_t clamp(float v)
{
	return v < 0 ? 0 : (v > 255 ? 255 : (uint8_t) v);
}

static void sepia(uint8_t *p, int n)
{
	for (int i = 0; i < n; i++, p += 4) {
		float r = p[0], g = p[1], b = p[2];
		p[0] = clamp(0.393f * r + 0.769f * g + 0.189f * b);
		p[1] = clamp(0.349f * r + 0.686f * g + 0.168f * b);
		p[2] = clamp(0.272f * r + 0.534f * g + 0.131f * b);
	}
}

static void grayscale(uint8_t *p, int n)
{
	for (int i = 0; i < n; i++, p += 4)
		p[0] = p[1] = p[2] = clamp(0.299f * p[0] + 0.587f * p[1] + 0.114f * p[2]);
}

/* Darkens each pixel by its distance from the centre, down to 30% in the corners. */
static float vignette_factor(int x, int y, int w, int h)
{
	float dx = (x - w / 2.0f) / (w / 2.0f), dy = (y - h / 2.0f) / (h / 2.0f);
	return 1.0f - 0.35f * (dx * dx + dy * dy);
}

static void vignette(uint8_t *p, int w, int h)
{
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++, p += 4) {
			float f = vignette_factor(x, y, w, h);
			p[0] = clamp(p[0] * f);
			p[1] = clamp(p[1] * f);
			p[2] = clamp(p[2] * f);
		}
}

/* Scatters white flakes over about one pixel in fifty, the same for every run. */
static void white_snow(uint8_t *p, int n)
{
	uint32_t seed = 12345;
	for (int i = 0; i < n; i++, p += 4) {
		seed = seed * 1103515245u + 12345u;
		if ((seed >> 16) % 50 == 0)
			p[0] = p[1] = p[2] = 255;
	}
}

static void negative(uint8_t *p, int n)
{
	for (int i = 0; i < n; i++, p += 4) {
		p[0] = 255 - p[0];
		p[1] = 255 - p[1];
		p[2] = 255 - p[2];
	}
}

/* A warm tint with the brightness raised by 30. */
static void tint_with_brightness(uint8_t *p, int n)
{
	for (int i = 0; i < n; i++, p += 4) {
		p[0] = clamp(p[0] * 1.10f + 30);
		p[1] = clamp(p[1] * 1.00f + 30);
		p[2] = clamp(p[2] * 0.85f + 30);
	}
}

/* 3x3 sharpen kernel (centre 5, edges -1); border pixels are copied. Writes ARGB ints. */
static void sharpen(const uint8_t *p, jint *out, int w, int h, int with_vignette)
{
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			const uint8_t *c = p + 4 * (y * w + x);
			float rgb[3];
			for (int k = 0; k < 3; k++) {
				if (x == 0 || y == 0 || x == w - 1 || y == h - 1)
					rgb[k] = c[k];
				else
					rgb[k] = 5.0f * c[k] - c[k - 4] - c[k + 4] - c[k - 4 * w] - c[k + 4 * w];
				if (with_vignette)
					rgb[k] *= vignette_factor(x, y, w, h);
			}
			out[y * w + x] = (jint) (((uint32_t) c[3] << 24) | ((uint32_t) clamp(rgb[0]) << 16)
					| ((uint32_t) clamp(rgb[1]) << 8) | clamp(rgb[2]));
		}
}

/* 1 when the platform keeps ARGB_8888 pixels as B, G, R, A in memory. */
static int bgra = -1;

static void find_byte_order(JNIEnv *env, jclass bitmapClass)
{
	jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
	jobject argb = (*env)->GetStaticObjectField(env, configClass, (*env)->GetStaticFieldID(env,
			configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
	jobject probe = (*env)->CallStaticObjectMethod(env, bitmapClass, (*env)->GetStaticMethodID(env,
			bitmapClass, "createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"),
			1, 1, argb);
	(*env)->CallVoidMethod(env, probe, (*env)->GetMethodID(env, bitmapClass, "eraseColor", "(I)V"),
			(jint) 0xFFFF0000);
	uint8_t px[4] = { 0 };
	(*env)->CallVoidMethod(env, probe, (*env)->GetMethodID(env, bitmapClass, "copyPixelsToBuffer",
			"(Ljava/nio/Buffer;)V"), (*env)->NewDirectByteBuffer(env, px, 4));
	bgra = px[2] == 0xFF;
}

static void swap_red_blue(uint8_t *p, int n)
{
	for (int i = 0; i < n; i++, p += 4) {
		uint8_t r = p[0];
		p[0] = p[2];
		p[2] = r;
	}
}

static int call_int(JNIEnv *env, jobject obj, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	return (*env)->CallIntMethod(env, obj, (*env)->GetMethodID(env, cls, name, "()I"));
}

JNIEXPORT void JNICALL Java_com_peldevik_scrollperf_imagingeffects_NativeImageLib_applytransform(
		JNIEnv *env, jclass clazz, jobject bmp, jintArray out, jint type, jint srcResolution)
{
	int w = call_int(env, bmp, "getWidth"), h = call_int(env, bmp, "getHeight"), n = w * h;
	jclass bitmapClass = (*env)->GetObjectClass(env, bmp);
	uint8_t *pixels = malloc((size_t) n * 4);
	jobject buffer = (*env)->NewDirectByteBuffer(env, pixels, (jlong) n * 4);
	(*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bitmapClass, "copyPixelsToBuffer",
			"(Ljava/nio/Buffer;)V"), buffer);
	if (bgra < 0)
		find_byte_order(env, bitmapClass);
	if (bgra)
		swap_red_blue(pixels, n);

	if (out != NULL) {
		jint *result = malloc((size_t) n * sizeof(jint));
		sharpen(pixels, result, w, h, type == SHARPEN_WITH_VIGNETTE);
		(*env)->SetIntArrayRegion(env, out, 0, n, result);
		free(result);
	} else {
		switch (type) {
		case SEPIA: sepia(pixels, n); break;
		case GRAYSCALE: grayscale(pixels, n); break;
		case VIGNETTE: vignette(pixels, w, h); break;
		case WHITE_SNOW: white_snow(pixels, n); break;
		case NEGATIVE: negative(pixels, n); break;
		case TINT_WITH_BRIGHTNESS: tint_with_brightness(pixels, n); break;
		}
		if (bgra)
			swap_red_blue(pixels, n);
		jobject rewound = (*env)->NewDirectByteBuffer(env, pixels, (jlong) n * 4);
		(*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bitmapClass,
				"copyPixelsFromBuffer", "(Ljava/nio/Buffer;)V"), rewound);
	}
	free(pixels);
}
