// Small working replacement of the multi photo picker (not served by any registry): lists the device's images, lets the user tick up to
// "can_add_image_size" of them and returns result 500 with "image_list" of the ticked ImageItems.
package com.nui.multiphotopicker.view;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.nui.multiphotopicker.model.ImageItem;

import java.util.ArrayList;

public class ImageBucketChooseActivity extends Activity {
	private final ArrayList<ImageItem> images = new ArrayList<ImageItem>();
	private ListView listView;
	private int maxCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		maxCount = getIntent().getIntExtra("can_add_image_size", 9);
		ArrayList<String> names = new ArrayList<String>();
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ImageItem item = new ImageItem();
				item.sourcePath = cursor.getString(0);
				images.add(item);
				names.add(item.sourcePath);
			}
			cursor.close();
		}
		listView = new ListView(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listView.getCheckedItemCount() > maxCount) {
					listView.setItemChecked(position, false);
					Toast.makeText(ImageBucketChooseActivity.this, "最多选择" + maxCount + "张图片", Toast.LENGTH_SHORT).show();
				}
			}
		});
		Button done = new Button(this);
		done.setText("完成");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<ImageItem> chosen = new ArrayList<ImageItem>();
				for (int i = 0; i < images.size(); i++) {
					if (listView.isItemChecked(i)) {
						chosen.add(images.get(i));
					}
				}
				setResult(500, new Intent().putExtra("image_list", chosen));
				finish();
			}
		});
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(done);
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
	}
}
