/*
 * Shows a scrolling list of settings-style rows, each an icon beside a label, for the list-scroll
 * benchmark. onCreate inflates the layout and sets the title. It then gives the custom list view a
 * one-pixel divider and an adapter. The adapter takes its labels from a string-array resource and
 * its icons from a fixed drawable table, pairs them by row position, and reuses recycled row views
 * rather than inflating one per row.
 */
package com.peldevik.scrollperf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ScrollPerfList extends Activity {

	CustomListView listview = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list);

		TextView tvTitle = (TextView) findViewById(R.id.app_title);
		tvTitle.setText(getString(R.string.benchmark_app_name) + " | " + getString(R.string.list_scroll));

		// Initializing ListView and its adapter
		// The divider and adapter below are applied to the list view from the R.layout.list
		// layout.
		listview = (CustomListView) findViewById(R.id.myListView);
		listview.setDivider(new ColorDrawable(getResources().getColor(android.R.color.tertiary_text_light)));
		listview.setDividerHeight(1);
		listview.setAdapter(new ListItemAdapter(this));

	}

	/**
	 * Row data lives in two parallel arrays indexed by position, so the label resource may have no
	 * more entries than listImages, which holds 26 icons.
	 */
	private class ListItemAdapter extends BaseAdapter {

		private Context context;
		private String[] listItems = { "Wi-Fi", "Bluetooth", "Hotspot", "Data usage", "Sound", "Display", "Keyboard", "HDMI", "Storage",
									   "Battery", "Apps", "Headsets","Dock","Sensor Calibration", "NFC SmartCard Settings", "Phone",
									   "Location Access", "Security", "Multiuser", "Language & input", "Backup & reset", "Add account",
									   "Date & time", "Accessibility", "Developer options", "About phone" };
		private int[] listImages = { R.drawable.ic_settings_wireless, R.drawable.ic_settings_bluetooth, R.drawable.ic_settings_hotspot,
									 R.drawable.ic_settings_data_usage, R.drawable.ic_settings_sound, R.drawable.ic_settings_display,
									 R.drawable.ic_bt_keyboard_hid, R.drawable.ic_settings_hdmi, R.drawable.ic_settings_storage,
									 R.drawable.ic_settings_battery, R.drawable.ic_settings_applications, R.drawable.ic_bt_headphones_a2dp,
									 R.drawable.ic_settings_dock, R.drawable.ic_settings_sensor_calibration, R.drawable.ic_settings_nfc, R.drawable.ic_bt_cellphone,
									 R.drawable.ic_settings_location, R.drawable.ic_settings_security, R.drawable.ic_settings_multiuser,
									 R.drawable.ic_settings_language, R.drawable.ic_settings_backup, R.drawable.ic_menu_add,
									 R.drawable.ic_settings_date_time, R.drawable.ic_settings_accessibility, R.drawable.ic_settings_development,
									 R.drawable.ic_settings_about };

		public ListItemAdapter(Context ctx) {
			context = ctx;
			// The inline label array is replaced here, so the row count from getCount follows the
			// resource array, not the literal above.
			listItems = getResources().getStringArray(R.array.ListItems);
		}

		@Override
		public int getCount() {
			return listItems.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position boxed as an Integer rather than a row object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// This method creates a ListItem view for the ListView
		// Each item contains an image and a text view
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Get view for row item
			if (convertView == null) {
				LayoutInflater mInflater = LayoutInflater.from(context);
				// Inflating with a null parent ignores the row root's own layout parameters; each
				// new row is built once and then comes back through convertView on later calls.
				convertView = mInflater.inflate(R.layout.list_row, null);
			}

			ImageView list_image = (ImageView) convertView
					.findViewById(R.id.list_image);
			TextView list_text = (TextView) convertView
					.findViewById(R.id.list_text);

			// Both widgets are rebound on every call, new or recycled, so a reused row never keeps
			// the previous position's icon or text.
			list_image.setImageResource(listImages[position]);
			list_text.setText(listItems[position]);

			return convertView;
		}

	}

}
