/*
 * Shows the ten drawables image1 through image10 in a horizontally scrolling gallery under a title
 * bar, one image per item. onCreate sets the title, then attaches an ImageAdapter. The adapter's
 * constructor reads the theme's gallery item background and the display size once, and getView
 * then sizes every item to that cached size. onDestroy drops the gallery reference and requests a
 * garbage collection.
 */
package com.peldevik.scrollperf;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

public class ScrollPerfGallery extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		TextView tvTitle = (TextView) findViewById(R.id.app_title);
		tvTitle.setText(getString(R.string.benchmark_app_name) + " | "
				+ getString(R.string.gallery_scroll));
		gallery = (CustomGallery) findViewById(R.id.gallery);
		gallery.setAdapter(new ImageAdapter(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		gallery = null;
		System.gc();
	}

	private Integer[] mImageIds = { R.drawable.image1, R.drawable.image2,
			R.drawable.image3, R.drawable.image4, R.drawable.image5,
			R.drawable.image6, R.drawable.image7, R.drawable.image8,
			R.drawable.image9, R.drawable.image10 };
	private CustomGallery gallery;

	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context mContext;
		private int scaledWidth;
		private int scaledHeight;

		public ImageAdapter(Context c) {
			mContext = c;
			TypedArray attr = mContext
					.obtainStyledAttributes(R.styleable.TouchStress);
			mGalleryItemBackground = attr.getResourceId(
					R.styleable.TouchStress_android_galleryItemBackground, 0);
			attr.recycle();
			// Each item takes the full display width and the display height less 40 pixels; a
			// 1080x1920 display gives 1080x1880 items.
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			scaledWidth = size.x;
			scaledHeight = size.y - 40;
		}

		@Override
		public int getCount() {
			// Always ten, the length of mImageIds; getView indexes that array directly by
			// position.
			return mImageIds.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is built on every call; convertView is not read.
			ImageView imageView = new ImageView(mContext);
			imageView.setLayoutParams(new Gallery.LayoutParams(scaledWidth,
					scaledHeight));
			imageView.setAdjustViewBounds(true);
			imageView.setImageResource(mImageIds[position]);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// If the theme does not define galleryItemBackground, the id is 0, and
			// setBackgroundResource(0) leaves the item with no background.
			imageView.setBackgroundResource(mGalleryItemBackground);

			return imageView;
		}

	}

}
