/*
 * Stores and reads bitmaps in a DiskLruCache in the app's cache folder, one value per entry,
 * compressed in the format and quality given at construction. Each public method passes the
 * caller's key through diskKey before touching the cache, so put, getBitmap and containsKey agree
 * on entry names, and keys that differ only in case stay apart.
 */
package com.peldevik.scrollperf.diskcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A disk cache of bitmaps in the app's cache folder, stored in the given format and quality. Keys
 * may be any string: each is stored under the hex MD5 digest of its name, since DiskLruCache takes
 * only keys of [a-z0-9_-].
 */
public class DiskLruImageCache {
	private static final String TAG = "DiskLruImageCache";
	private DiskLruCache mDiskCache;
	private Bitmap.CompressFormat mCompressFormat;
	private int mCompressQuality;

	public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize,
			Bitmap.CompressFormat compressFormat, int quality) {
		mCompressFormat = compressFormat;
		mCompressQuality = quality;
		try {
			// App version 1 and one value per entry; diskCacheSize is the byte limit past which
			// the library evicts the least recently used entries.
			mDiskCache = DiskLruCache.open(new File(context.getCacheDir(), uniqueName), 1, 1, diskCacheSize);
		} catch (IOException e) {
			Log.e(TAG, "cache not opened", e);
		}
	}

	private static String diskKey(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
			// %032x keeps leading zeros, so every key becomes exactly 32 lowercase hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void put(String key, Bitmap data) {
		try {
			DiskLruCache.Editor editor = mDiskCache.edit(diskKey(key));
			// edit returns null while another editor holds the same entry, and the put is then
			// dropped.
			if (editor == null) {
				return;
			}
			OutputStream out = editor.newOutputStream(0);
			boolean written = data.compress(mCompressFormat, mCompressQuality, out);
			out.close();
			// A failed compress is aborted, so no partial entry is committed; flush writes the
			// journal out, so a cache opened later on the folder sees the entry.
			if (written) {
				editor.commit();
				mDiskCache.flush();
			} else {
				editor.abort();
			}
		} catch (IOException e) {
			Log.e(TAG, "bitmap not cached: " + key, e);
		}
	}

	public Bitmap getBitmap(String key) {
		try {
			DiskLruCache.Snapshot snapshot = mDiskCache.get(diskKey(key));
			if (snapshot == null) {
				return null;
			}
			InputStream in = snapshot.getInputStream(0);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			snapshot.close();
			return bitmap;
		} catch (IOException e) {
			Log.e(TAG, "bitmap not read: " + key, e);
			return null;
		}
	}

	public boolean containsKey(String key) {
		try {
			DiskLruCache.Snapshot snapshot = mDiskCache.get(diskKey(key));
			if (snapshot == null) {
				return false;
			}
			snapshot.close();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "cache not read: " + key, e);
			return false;
		}
	}
}
