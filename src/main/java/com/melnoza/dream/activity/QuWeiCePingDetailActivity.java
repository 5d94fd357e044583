/*
 * Shows one quiz question passed in the intent: its title, its summary and a list of its answers.
 * Tapping an answer opens QuWeiCePingAnswerActivity with the same category name, the whole
 * question object and the tapped position, so the next screen can look the answer up by index.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.dream.R;
import com.melnoza.dream.entity.QuestionEntity;
import com.melnoza.dream.util.Utils;

import java.io.Serializable;

/**
 * 趣味测评题目页面：显示题目和它的答案，点击一个答案进入答案页面
 * @ClassName: QuWeiCePingDetailActivity.
 */
public class QuWeiCePingDetailActivity extends Activity {

	private String className;//类名称
	private TextView dock_center_tv;
	private ImageView dock_left_iv;
	private ListView listView;//答案列表

	private QuestionEntity entity;//问题实体

	private TextView title;
	private TextView content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quweiceping_detail);

		// initView reads entity immediately, so the question extra is required; className only
		// becomes the title bar text.
		className = getIntent().getStringExtra("className");
		entity = (QuestionEntity) getIntent().getSerializableExtra("question");

		initTitleBar();

		initView();
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitleBar(){
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText(className);
	}

	/**
	 * 左上角
	 * @param view
	 */
	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		clickLeft(null);
	}

	/**
	 * 初始化
	 */
	private void initView() {
		title = (TextView) findViewById(R.id.title);
		content = (TextView) findViewById(R.id.content);
		listView = (ListView) findViewById(R.id.listView);
		title.setText(entity.getTitle());
		content.setText(entity.getSummary());
		listView.setAdapter(new ListViewAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//进入所选答案的页面
				Intent intent = new Intent(QuWeiCePingDetailActivity.this, QuWeiCePingAnswerActivity.class);
				intent.putExtra("className", className);
				// The cast selects the Serializable overload of putExtra; position matches the
				// answer list index because the adapter maps rows one to one.
				intent.putExtra("question", (Serializable) entity);
				intent.putExtra("position", position);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
		});
	}

	/**
	 * 答案列表.
	 */
	private class ListViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return entity.getAnswerList().size();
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
			// Recycled rows are reused as they are; both text views are overwritten on every call,
			// so no text from another position remains.
			if (convertView == null) {
				convertView = View.inflate(QuWeiCePingDetailActivity.this, R.layout.activity_quweiceping_detail_item, null);
			}
			TextView tag = (TextView) convertView.findViewById(R.id.tag);
			TextView title = (TextView) convertView.findViewById(R.id.title);
			// The tag is a label computed from the zero-based position by Utils.NumberToString.
			tag.setText(Utils.NumberToString(position));
			title.setText(entity.getAnswerList().get(position).getTitle());
			return convertView;
		}
	}

}
