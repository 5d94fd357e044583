/*
 * Shows one answer of a question in full at the top and lists the question's other answers below
 * it. The launching intent supplies the title text, the selected index and a serialized
 * QuestionEntity. The header reads the answer at that index, and the adapter skips it by shifting
 * every row at or after that index by one.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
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

/**
 * 每一个问题详细页面
 * @ClassName: QuWeiCePingAnswerActivity.
 */
public class QuWeiCePingAnswerActivity extends Activity {

	/**
	 * Defaults to 0 when the intent carries no "position".
	 */
	private int index;//第几个问题
	private String className;//类名称
	private TextView dock_center_tv; 
	private ImageView dock_left_iv;
	private ListView listView;//问题列表

	private QuestionEntity entity;//问题实体
	
	private TextView tag;
	private TextView title;
	private TextView content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quweiceping_answer);
		
		className = getIntent().getStringExtra("className");
		index = getIntent().getIntExtra("position", 0);
		// entity must be present, and index must fall within its answer list, or initView throws.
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
		// After the default back handling finishes the screen, clickLeft is called to apply the
		// slide-back transition.
		clickLeft(null);
	}
	
	/**
	 * 初始化
	 */
	private void initView() {
		tag = (TextView) findViewById(R.id.tag);
		title = (TextView) findViewById(R.id.title);
		content = (TextView) findViewById(R.id.content);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new ListViewAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
			}
		});
		// The header label comes from NumberToString of the zero-based index, the same way each
		// list row labels its own answer.
		tag.setText(Utils.NumberToString(index));
		title.setText(entity.getAnswerList().get(index).getTitle());
		content.setText(entity.getAnswerList().get(index).getSummary());
	}
	
	/**
	 * 问题列表.
	 */
	private class ListViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// There is one row fewer than there are answers, because the selected answer sits in
			// the header; a single answer gives an empty list.
			return entity.getAnswerList().size()-1;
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
				if (convertView == null) {
					convertView = View.inflate(QuWeiCePingAnswerActivity.this, R.layout.activity_quweiceping_answer_item, null);
				}
				TextView tag = (TextView) convertView.findViewById(R.id.tag);
				TextView title = (TextView) convertView.findViewById(R.id.title);
				TextView content = (TextView) convertView.findViewById(R.id.content);
				// Rows before index map directly, and the rest map to position+1. For example,
				// with four answers and index 1, rows 0, 1 and 2 show answers 0, 2 and 3.
				if(position<index){
					tag.setText(Utils.NumberToString(position));
					title.setText(entity.getAnswerList().get(position).getTitle());
					content.setText(entity.getAnswerList().get(position).getSummary());
				}else {
					tag.setText(Utils.NumberToString(position+1));
					title.setText(entity.getAnswerList().get(position+1).getTitle());
					content.setText(entity.getAnswerList().get(position+1).getSummary());
				}
			return convertView;
		}
	}


}
