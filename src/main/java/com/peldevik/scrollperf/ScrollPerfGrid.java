/*
 * Shows a fixed list of 44 titled app icons in a four-column scrolling grid under a title bar.
 * onCreate fills gridElementList with title and drawable pairs, then calls setupViews, which
 * attaches a GridItemAdapter. The adapter reads that list from the enclosing activity for its
 * count, its items and every row it draws. So the list must be complete before the adapter is set.
 */
package com.peldevik.scrollperf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ScrollPerfGrid extends Activity {
 
	private List<ResolveInfo> mAllApps;
	/**
	 * Insertion order is display order: the first pair added becomes grid position 0, and getView
	 * reads entries back by that index.
	 */
	private List<TitleAndIconPair> gridElementList = new ArrayList<TitleAndIconPair>();
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_view);
		TextView tvTitle = (TextView) findViewById(R.id.app_title);
		tvTitle.setText(getString(R.string.benchmark_app_name) + " | "
				+ getString(R.string.grid_scroll));
		// Each pair joins a string resource to a drawable; 44 pairs are added in all, which fill
		// 11 rows of 4.
		gridElementList.add(new TitleAndIconPair(getString(R.string.adobe_air),
				R.drawable.adobe_air));
		gridElementList.add(new TitleAndIconPair(getString(R.string.books),
				R.drawable.books));
		gridElementList.add(new TitleAndIconPair(getString(R.string.browser),
				R.drawable.browser));
		gridElementList.add(new TitleAndIconPair(getString(R.string.bluetooth),
				R.drawable.bt_share));
		gridElementList.add(new TitleAndIconPair(getString(R.string.calculator),
				R.drawable.calculator));
		gridElementList.add(new TitleAndIconPair(getString(R.string.calendar),
				R.drawable.calendar));
		gridElementList.add(new TitleAndIconPair(getString(R.string.camera),
				R.drawable.camera));
		gridElementList.add(new TitleAndIconPair(getString(R.string.chrome),
				R.drawable.chrome));
		gridElementList.add(new TitleAndIconPair(getString(R.string.clock),
				R.drawable.clock));
		gridElementList.add(new TitleAndIconPair(getString(R.string.contacts),
				R.drawable.contacts));
		gridElementList.add(new TitleAndIconPair(getString(R.string.currents),
				R.drawable.currents));
		gridElementList.add(new TitleAndIconPair(getString(R.string.drive),
				R.drawable.drive));
		gridElementList.add(new TitleAndIconPair(getString(R.string.earth),
				R.drawable.earth));
		gridElementList.add(new TitleAndIconPair(getString(R.string.email),
				R.drawable.email));
		gridElementList.add(new TitleAndIconPair(getString(R.string.gallery),
				R.drawable.gallery));
		gridElementList.add(new TitleAndIconPair(getString(R.string.gmail),
				R.drawable.gmail));
		gridElementList.add(new TitleAndIconPair(getString(R.string.google),
				R.drawable.google));
		// This entry reuses the camera title with a different icon, so two cells carry the same
		// label.
		gridElementList.add(new TitleAndIconPair(getString(R.string.camera),
				R.drawable.intel_camera));
		gridElementList.add(new TitleAndIconPair(getString(R.string.latitude),
				R.drawable.latitude));
		gridElementList.add(new TitleAndIconPair(getString(R.string.launcher),
				R.drawable.launcher));
		gridElementList.add(new TitleAndIconPair(getString(R.string.magazines),
				R.drawable.magazines));
		gridElementList.add(new TitleAndIconPair(getString(R.string.maps),
				R.drawable.maps));
		gridElementList.add(new TitleAndIconPair(getString(R.string.messenger),
				R.drawable.messenger));
		gridElementList.add(new TitleAndIconPair(
				getString(R.string.movie_studio), R.drawable.moviestudio));
		gridElementList.add(new TitleAndIconPair(getString(R.string.music),
				R.drawable.music));
		gridElementList.add(new TitleAndIconPair(getString(R.string.navigation),
				R.drawable.navigation));
		gridElementList.add(new TitleAndIconPair(getString(R.string.news),
				R.drawable.news_weather));
		gridElementList.add(new TitleAndIconPair(getString(R.string.orkut),
				R.drawable.orkut));
		gridElementList.add(new TitleAndIconPair(getString(R.string.phone),
				R.drawable.phone));
		gridElementList.add(new TitleAndIconPair(getString(R.string.piny),
				R.drawable.piny));
		gridElementList.add(new TitleAndIconPair(getString(R.string.places),
				R.drawable.places));
		gridElementList.add(new TitleAndIconPair(getString(R.string.play_music),
				R.drawable.play_music));
		gridElementList.add(new TitleAndIconPair(getString(R.string.play_store),
				R.drawable.play_store));
		gridElementList.add(new TitleAndIconPair(
				getString(R.string.google_plus), R.drawable.plus));
		gridElementList.add(new TitleAndIconPair(getString(R.string.settings),
				R.drawable.settings));
		gridElementList.add(new TitleAndIconPair(getString(R.string.shopper),
				R.drawable.shopper));
		gridElementList.add(new TitleAndIconPair(getString(R.string.messaging),
				R.drawable.sms));
		gridElementList.add(new TitleAndIconPair(
				getString(R.string.social_gallery), R.drawable.social_gallery));
		gridElementList.add(new TitleAndIconPair(getString(R.string.talk),
				R.drawable.talk));
		gridElementList.add(new TitleAndIconPair(getString(R.string.talk_back),
				R.drawable.talk_back));
		gridElementList.add(new TitleAndIconPair(getString(R.string.translate),
				R.drawable.translate));
		gridElementList.add(new TitleAndIconPair(getString(R.string.video),
				R.drawable.video));
		gridElementList.add(new TitleAndIconPair(
				getString(R.string.voice_search), R.drawable.voice_search));
		gridElementList.add(new TitleAndIconPair(getString(R.string.youtube),
				R.drawable.youtube));

		// Runs only after the list is filled, because the adapter's getCount reports the list's
		// current size when the grid asks.
		setupViews();
	}
 
	public void setupViews() {
		CustomGridView mGridView;
		mGridView = (CustomGridView) findViewById(R.id.allapps);
		mGridView.setAdapter(new GridItemAdapter(this, mAllApps));
		// With four columns the 44 entries lay out as 44 / 4 = 11 rows, whatever the screen width.
		mGridView.setNumColumns(4);
		mGridView.clearAnimation();
	}
 
	private class GridItemAdapter extends BaseAdapter {
		private Context context;
		private List<ResolveInfo> resInfo;
 
		public GridItemAdapter(Context context, List<ResolveInfo> Apps) {
			this.context = context;
			resInfo = Apps;
		}
 
		// counts the numbers of apps
		@Override
		public int getCount() {
			// Reads the size of the activity's gridElementList, which is 44 once onCreate has run.
			return gridElementList.size();
		}
 
		// gets the current app
		@Override
		public Object getItem(int position) {
			// Returns the TitleAndIconPair itself; a position outside 0 to size-1 makes
			// ArrayList.get throw IndexOutOfBoundsException.
			return gridElementList.get(position);
		}
 
		// gets the position of the current app
		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so an id names the same entry only while the list keeps its
			// order.
			return position;
		}
 
		// draw the views
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A non-null convertView is a row the grid is recycling and is reused as is. Only when
			// it is null is application_layout inflated, with no parent, so the root's layout
			// params are not taken from the grid.
			View row = convertView;
			LayoutInflater layoutInflater = LayoutInflater.from(context);
 
			// if null, create a new one
			if (row == null) {
				row = layoutInflater.inflate(R.layout.application_layout, null);
			}
 
			// find the application icon and title views
			ImageView app_icon = (ImageView) row.findViewById(R.id.app_icon);
			TextView app_title = (TextView) row.findViewById(R.id.app_title);

			// Icon and text are set on every call, so a recycled row shows this position's entry
			// rather than the one it last held.
			TitleAndIconPair currentElement = gridElementList.get(position);
			// set the application icon and title to the GridView application
			// items
			app_icon.setImageResource(currentElement.getResID());
			app_title.setText(currentElement.getTitle());

			app_icon.setAdjustViewBounds(true);
			// CENTER_CROP fills the icon view while keeping the image's aspect ratio, trimming
			// whatever overflows the bounds.
			app_icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
 
			return row;
		}
 
	}
 
	/**
	 * Holds one cell's label and drawable resource id as set in onCreate; getView reads both
	 * through the getters, and the boxed id is unboxed when passed to setImageResource.
	 */
	private class TitleAndIconPair {
		String title;
		Integer resID;
 
		public TitleAndIconPair(String title, Integer resID) {
			this.title = title;
			this.resID = resID;
		}
 
		public String getTitle() {
			return title;
		}
 
		public Integer getResID() {
			return resID;
		}
 
	}
}
