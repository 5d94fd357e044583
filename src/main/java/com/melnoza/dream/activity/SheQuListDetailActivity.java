/*
 * Shows one community post with its paged comments, lets the user comment on the post or reply to
 * a comment, and lets the post's owner delete it. The post arrives as the serialized "entity"
 * extra. CommentList, CommentTask and DelDiscover are AsyncTasks that post to the server through
 * HttpTool and then update the UI on the main thread. Paging state (pageIndex, pageTotal,
 * CommentTotal) and reply state (replyId, repName, open) live in activity fields that the tasks,
 * the refresh listener, ItemClick and ListAdapter all share. ListAdapter draws the post as row 0
 * and each comment below it, and it is created on the first handler message.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.PingLunEntity;
import com.melnoza.dream.entity.SheQuEntity;
import com.melnoza.dream.refresh.PullToRefreshBase;
import com.melnoza.dream.refresh.PullToRefreshListView;
import com.melnoza.dream.ui.CircleImageView;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 社区详情Activity
 */
public class SheQuListDetailActivity extends Activity {

	/**
	 * 左图标
	 */
	private ImageView dock_left_iv;

	/**
	 * 中间文字
	 */
	private TextView dock_center_tv;

	/**
	 * 右图标
	 */
	private ImageView dock_right_iv;

	/**
	 * 适配器
	 */
	private ListAdapter adapter;

	/**
	 * Pull-to-refresh list where a pull from the top reloads page 1 and a pull from the bottom
	 * loads the next page.
	 */
	private PullToRefreshListView pull_list_view;

	/**
	 * Shared loading overlay. Each task shows it in onPreExecute and hides it in onPostExecute,
	 * but only while its animation is running.
	 */
	private LinearLayout common_progressbar;

	private ImageView common_progress_iv;

	private TextView common_progress_tv;

	private AnimationDrawable animationDrawable;

	/**
	 * 选中的实体类
	 */
	private SheQuEntity entity;

	/**
	 * 默认显示的图片
	 */
	DisplayImageOptions options;

	/**
	 * 默认显示的头像
	 */
	DisplayImageOptions faceoptions;

	private EditText comment_et;// 评论

	private TextView submit_tv;// 提交

	private LinearLayout submit_ll;

	/**
	 * 1-based page of comments last requested. onRefresh raises it before a request, and
	 * CommentList lowers it again when a later page fails, so it names the last page loaded or
	 * being loaded.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	/**
	 * Both values are overwritten from every CommentList response. CommentTotal is shown in the
	 * header row as the comment count.
	 */
	private int pageTotal = 1;
	private int CommentTotal = 0;

	/**
	 * Id of the comment being replied to, or -1 for a plain comment. CommentTask sends repId and
	 * repName only when it is not -1.
	 */
	private int replyId = -1;

	private String repName;

	/**
	 * Comments shown below the header row. A page-1 load replaces this reference with the fresh
	 * list, and later pages append to it.
	 */
	private ArrayList<PingLunEntity> pingLunEntities = new ArrayList<PingLunEntity>();

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Message 1 creates and attaches the adapter on first use and afterwards only reports a data
	 * change. CommentList calls handleMessage directly from onPostExecute, so this runs
	 * synchronously on the main thread rather than through the message queue.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (adapter == null) {
					adapter = new ListAdapter();
					pull_list_view.getRefreshableView()
							.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shequ_detail);
		// initTitleBar also reads entity from the intent, so it must run before CommentList
		// starts, because that task reads entity.getSayId().
		initTitleBar();
		initView();
		new CommentList().execute();
	}

	/**
	 * 初始化titleBar
	 */
	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("社区详情");
		dock_right_iv = (ImageView) findViewById(R.id.dock_right_iv);
		dock_right_iv.setImageResource(R.drawable.gray_del);
		// Every later use of entity assumes this extra is present.
		entity = (SheQuEntity) this.getIntent().getSerializableExtra("entity");
		// The delete icon shows only when a user is logged in and owns this post. Every other case
		// uses INVISIBLE, which keeps the icon's space in the title bar.
		if (Common.currUser != null && Common.currUser.isLogin()) {
			if (entity.getUserId() == Common.currUser.getID()) {
				dock_right_iv.setVisibility(View.VISIBLE);
			} else {
				dock_right_iv.setVisibility(View.INVISIBLE);
			}
		} else {
			dock_right_iv.setVisibility(View.INVISIBLE);
		}
	}

	private void initView() {

		comment_et = (EditText) findViewById(R.id.et_discover_detail_comment);
		submit_tv = (TextView) findViewById(R.id.tv_discover_detail_submit);
		submit_ll = (LinearLayout) findViewById(R.id.ll_discover_detail_submit);
		submit_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty text only raises a toast. Non-empty text is posted when the user is logged
				// in; otherwise the login screen opens and the text stays in the box.
				String commet = comment_et.getText().toString();
				if (TextUtils.isEmpty(commet)) {
					MyToast.show(SheQuListDetailActivity.this, "请输入评论内容",
							Toast.LENGTH_SHORT);
				} else {
					if (Common.currUser != null && Common.currUser.isLogin()) {
						// 评论
						new CommentTask().execute(commet);
					} else {// 未登录
						Intent intent = new Intent(
								SheQuListDetailActivity.this,
								LoginActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.translate_out_back,
								R.anim.translate_in_back);
					}
				}

			}
		});

		pull_list_view = (PullToRefreshListView) findViewById(R.id.pull_list_view);
		pull_list_view
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// Example: with pageTotal 3 and pageIndex 3, a bottom pull shows the
						// last-page toast and ends the refresh without a request. With pageIndex 2
						// it moves to 3 and loads.
						if (pull_list_view.hasPullFromTop()) {
							pageIndex = 1;
							new CommentList().execute();
						} else {
							if (pageIndex + 1 <= pageTotal) {
								pageIndex = pageIndex + 1;
								new CommentList().execute();
							} else {
								MyToast.show(SheQuListDetailActivity.this,
										"已经是最后一页", Toast.LENGTH_SHORT);
								pull_list_view.onRefreshComplete();
							}
						}
					}
				});

		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		// The cast below holds only while R.anim.loading_image is a frame animation set as the
		// background.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();

		// 使用ImageLoder
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_img_small)
				.showImageForEmptyUri(R.drawable.default_img_small)
				.showImageOnFail(R.drawable.default_img_small)
				.cacheInMemory(true).cacheOnDisc(true).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		// Same settings for avatars, with the default head image as the placeholder.
		faceoptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_head)
				.showImageForEmptyUri(R.drawable.default_head)
				.showImageOnFail(R.drawable.default_head).cacheOnDisc(true)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	/**
	 * 点击标题栏左侧按钮后方法
	 * 
	 * @param view
	 */
	public void clickLeft(View view) {
		// Closes the screen with the back-slide transition. It is also used after a successful
		// delete and from onBackPressed.
		finish();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity, and clickLeft then applies the same exit
		// transition as the title-bar back button.
		super.onBackPressed();
		clickLeft(null);
	}

	/**
	 * Opens the delete confirmation. The right icon is visible only to the post's owner.
	 */
	public void clickRight(View view) {
		showAlterDialog();
	}

	/**
	 * 弹框选择界面
	 */
	private void showAlterDialog() {
		// Confirming dismisses the dialog before starting DelDiscover. Cancelling or touching
		// outside only dismisses it, so nothing is sent.
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
		View view = View.inflate(this, R.layout.alert_dialog, null);
		TextView title = (TextView) view.findViewById(R.id.alert_dialog_title);
		title.setText("确定要删除吗？");
		TextView queren = (TextView) view
				.findViewById(R.id.alert_dialog_queding);
		TextView quxiao = (TextView) view
				.findViewById(R.id.alert_dialog_quxiao);
		queren.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				new DelDiscover().execute();
			}
		});
		quxiao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Loads one page of comments for this post (Types 3, classId set to the post id) and merges it
	 * into pingLunEntities. msg starts as the no-comments text and is replaced by the offline text
	 * or the server's Msg. It keeps its starting value when the request or parsing throws.
	 */
	private class CommentList extends AsyncTask<String, String, String> {
		String msg = "暂无评论";
		boolean flag = true;
		ArrayList<PingLunEntity> list;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// When offline, flag makes doInBackground skip the request and return "n", so
			// onPostExecute shows msg and rolls back pageIndex.
			if (!Utils.isOpenNetwork(SheQuListDetailActivity.this)) {
				msg = "当前网络不可用";
				pull_list_view.onRefreshComplete();
				flag = false;
			}
			// The full-screen loader is used only for page 1. Later pages show only the
			// pull-to-refresh state.
			if (pageIndex == 1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("pageIndex", pageIndex + "");// 当前页码
				map.put("pageSize", pageSize + "");// 页显示数量
				map.put("classId", entity.getSayId() + "");
				map.put("Types", "3");
				try {
					String json = HttpTool.postHttp(
							"AppApi/AppComment/GetCommentList", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					// Page counts are read before Status is checked, so they update even on an "n"
					// status. A missing key throws into the catch and yields "n".
					pageTotal = ob.getInt("PageTotal");
					CommentTotal = ob.getInt("PageRows");
					if ("y".equals(status)) {
						JSONArray array = null;
						// A missing Data array leaves array null, and it is still handed to
						// getPingLunList.
						try {
							array = ob.getJSONArray("Data");
						} catch (Exception e) {
							e.printStackTrace();
						}
						list = PingLunEntity.getPingLunList(array);
						return "y";
					}
					msg = ob.getString("Msg");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// For CommentList the animation runs only when pageIndex was 1 at start, so only that
			// load hides the overlay here.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			if ("y".equals(result)) {
				// Example: loading page 2 with 10 rows after 10 already shown gives 20 rows. A
				// later pull from the top loads page 1 and replaces them with the fresh first 10.
				if (pageIndex != 1) {
					pingLunEntities.addAll(list);
				} else {
					pingLunEntities = list;
				}
			} else {
				// If page 3 fails, pageIndex returns to 2 so the next bottom pull asks for page 3
				// again. Page 1 is never lowered.
				if (pageIndex > 1) {
					pageIndex--;
				}
				MyToast.show(SheQuListDetailActivity.this, msg,
						Toast.LENGTH_SHORT);
			}
			// This also runs on failure, so after the first load the adapter exists and shows at
			// least the header row.
			handler.handleMessage(handler.obtainMessage(1));
		}
	}

	/**
	 * Posts the text in params[0] as a comment on this post, or as a reply when replyId is set.
	 * The overlay is shown even when offline, and then doInBackground returns "n" at once.
	 */
	private class CommentTask extends AsyncTask<String, String, String> {
		String msg;
		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(SheQuListDetailActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在评论...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				HashMap<String, String> map = new HashMap<String, String>();
				// Common.currUser is dereferenced here. The click handler starts this task only
				// for a logged-in user.
				map.put("UserId", Common.currUser.getID() + "");
				map.put("CommentId", entity.getSayId() + "");
				map.put("Types", "3");
				// 如果是对应回复
				if (replyId != -1) {
					map.put("repId", replyId + "");
					map.put("repName", repName);
				}
				map.put("Content", params[0]);
				try {
					String json = HttpTool.postHttp(
							"AppApi/AppComment/CommentAction", map);
					JSONObject ob = new JSONObject(json);
					msg = ob.getString("Msg");
					String status = ob.getString("Status");
					if ("y".equals(status)) {
						return "y";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String str) {
			super.onPostExecute(str);
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
			imm.hideSoftInputFromWindow(comment_et.getWindowToken(), 2);
			// Success clears the box and resets the reply state to plain comment mode, then
			// reloads from page 1 so the new comment and the updated count appear.
			if ("y".equals(str)) {
				comment_et.setText("");
				comment_et.setHint("我有话要说~");
				submit_tv.setText("评论");
				replyId = -1;
				repName = null;
				open = true;
				pageIndex = 1;
				new CommentList().execute();
			} else {
				MyToast.show(SheQuListDetailActivity.this, msg,
						Toast.LENGTH_SHORT);
			}
		}

	}

	/**
	 * 删除当前社区内容
	 */
	private class DelDiscover extends AsyncTask<String, String, String> {

		private String msg;
		private boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(SheQuListDetailActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在删除...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				HashMap<String, String> map = new HashMap<String, String>();
				// Deletes by post id, sent under the key sysId.
				map.put("sysId", entity.getSayId() + "");

				try {
					String json = HttpTool.postHttp("AppApi/Say/DeleteSay",
							map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					msg = ob.getString("Msg");
					String status = ob.getString("Status");
					if ("y".equals(status)) {
						return "y";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			// On success the screen returns result code 200 with the list position it was launched
			// with (0 if absent) and then closes, so the caller can drop that row.
			if ("y".equals(result)) {
				MyToast.show(SheQuListDetailActivity.this, " 删除成功",
						Toast.LENGTH_SHORT);
				Intent intent = new Intent();
				intent.putExtra("position", getIntent().getIntExtra("position",
						0));
				setResult(200, intent);
				clickLeft(null);
			}
			// doInBackground returns only "y" or "n", so exactly one of these branches runs.
			if ("n".equals(result)) {
				MyToast.show(SheQuListDetailActivity.this, msg,
						Toast.LENGTH_SHORT);
			}
		}

	}

	/**
	 * True when the next tap on another user's comment should enter reply mode. It is false while
	 * a reply target is set, so the next such tap cancels that target.
	 */
	private boolean open = true;

	private class ListAdapter extends BaseAdapter {

		/**
		 * Header view kept so that a recycled comment view arriving at position 0 can be swapped
		 * back to it without inflating again.
		 */
		private View topView;

		@Override
		public int getCount() {
			// One extra row for the post header, so the count is 1 even with no comments.
			return pingLunEntities.size() + 1;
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
			// Rows are told apart by tag 0 (header) and tag 1 (comment). A recycled view of the
			// wrong kind is replaced before binding.
			if (convertView == null) {
				if (position == 0) {
					topView = View.inflate(SheQuListDetailActivity.this,
							R.layout.shequ_detail_item_top, null);
					convertView = topView;
					convertView.setTag(0);
				} else {
					convertView = View.inflate(SheQuListDetailActivity.this,
							R.layout.shequ_detail_item, null);
					convertView.setTag(1);
				}
			} else {
				int tag = Integer.valueOf(convertView.getTag().toString());
				if (position == 0 && tag != 0) {
					convertView = topView;
					convertView.setTag(0);
				}
				if (position != 0 && tag != 1) {
					convertView = View.inflate(SheQuListDetailActivity.this,
							R.layout.shequ_detail_item, null);
					convertView.setTag(1);
				}
			}
			if (position == 0) {
				CircleImageView head = (CircleImageView) convertView
						.findViewById(R.id.civ_discover_detail_item_top);
				TextView name = (TextView) convertView
						.findViewById(R.id.tv_discover_detail_item_top_name);
				TextView time = (TextView) convertView
						.findViewById(R.id.tv_discover_detail_item_top_time);
				TextView summary = (TextView) convertView
						.findViewById(R.id.tv_discover_detail_item_top_summary);
				TextView commentCount = (TextView) convertView
						.findViewById(R.id.tv_discover_detail_item_top_commentcount);

				LinearLayout oneLine = (LinearLayout) convertView
						.findViewById(R.id.ll_discover_detail_item_top_one);
				LinearLayout twoLine = (LinearLayout) convertView
						.findViewById(R.id.ll_discover_detail_item_top_two);
				LinearLayout threeLine = (LinearLayout) convertView
						.findViewById(R.id.ll_discover_detail_item_top_three);

				// Nine image slots, filled in order across the three rows of three.
				int[] ivs = new int[] { R.id.iv_discover_detail_item_top_tag0,
						R.id.iv_discover_detail_item_top_tag1,
						R.id.iv_discover_detail_item_top_tag2,
						R.id.iv_discover_detail_item_top_tag3,
						R.id.iv_discover_detail_item_top_tag4,
						R.id.iv_discover_detail_item_top_tag5,
						R.id.iv_discover_detail_item_top_tag6,
						R.id.iv_discover_detail_item_top_tag7,
						R.id.iv_discover_detail_item_top_tag8 };

				ImageView[] tag = new ImageView[9];

				for (int i = 0; i < tag.length; i++) {
					tag[i] = (ImageView) convertView.findViewById(ivs[i]);
				}
				commentCount.setText("评论 " + CommentTotal);
				if (TextUtils.isEmpty(entity.getContent())) {
					summary.setVisibility(View.GONE);
				} else {
					summary.setVisibility(View.VISIBLE);
				}
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					time.setText(Utils.getLastTime(
							sdf.parse(entity.getAddDate()), new Date()));
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// 初始化顶部图片
				for (int i = 0; i < tag.length; i++) {
					tag[i].setVisibility(View.GONE);
				}
				// Layout by count: one image uses slot 0, four images form a two-by-two grid, two
				// or three fill the first row, five or six spill into the second row, and more use
				// all three rows.
				ArrayList<SheQuEntity.Image> images = entity.getImgList();
				if (images != null) {
					ArrayList<String> imgPath = new ArrayList<String>();
					for (int i = 0; i < images.size(); i++) {
						if (images.size() == 1) {
							oneLine.setVisibility(View.VISIBLE);
							tag[i].setVisibility(View.VISIBLE);
							imageLoader.displayImage(Common.HOST
									+ images.get(i).getSmallImg(), tag[i],
									options);
							// Every listener holds the same imgPath list, which keeps growing as
							// the loop runs. By click time each listener sees all large image URLs
							// in display order.
							imgPath.add(Common.HOST + images.get(i).getBigImg());
							tag[i].setOnClickListener(new ImgOnClickListener(
									imgPath));
						} else if (images.size() == 4) {
							oneLine.setVisibility(View.VISIBLE);
							twoLine.setVisibility(View.VISIBLE);

							// 四张图时按两行两列排列，跳过第一行第三格
							if (i >= 2) {
								// Example: image 2 lands in slot 3 and image 3 in slot 4, leaving
								// slot 2 empty.
								tag[i + 1].setVisibility(View.VISIBLE);
								imageLoader.displayImage(Common.HOST
										+ images.get(i).getSmallImg(),
										tag[i + 1], options);
								imgPath.add(Common.HOST
										+ images.get(i).getBigImg());
								tag[i + 1]
										.setOnClickListener(new ImgOnClickListener(
												imgPath));
							} else {
								tag[i].setVisibility(View.VISIBLE);
								imageLoader.displayImage(Common.HOST
										+ images.get(i).getSmallImg(), tag[i],
										options);
								imgPath.add(Common.HOST
										+ images.get(i).getBigImg());
								tag[i].setOnClickListener(new ImgOnClickListener(
										imgPath));
							}

						} else if (images.size() <= 3) {
							oneLine.setVisibility(View.VISIBLE);
							tag[i].setVisibility(View.VISIBLE);
							imageLoader.displayImage(Common.HOST
									+ images.get(i).getSmallImg(), tag[i],
									options);
							imgPath.add(Common.HOST + images.get(i).getBigImg());
							tag[i].setOnClickListener(new ImgOnClickListener(
									imgPath));
						} else if (images.size() > 3 && images.size() <= 6) {
							oneLine.setVisibility(View.VISIBLE);
							twoLine.setVisibility(View.VISIBLE);
							tag[i].setVisibility(View.VISIBLE);
							imageLoader.displayImage(Common.HOST
									+ images.get(i).getSmallImg(), tag[i],
									options);
							imgPath.add(Common.HOST + images.get(i).getBigImg());
							tag[i].setOnClickListener(new ImgOnClickListener(
									imgPath));
						} else {
							oneLine.setVisibility(View.VISIBLE);
							twoLine.setVisibility(View.VISIBLE);
							threeLine.setVisibility(View.VISIBLE);
							tag[i].setVisibility(View.VISIBLE);
							imageLoader.displayImage(Common.HOST
									+ images.get(i).getSmallImg(), tag[i],
									options);
							imgPath.add(Common.HOST + images.get(i).getBigImg());
							tag[i].setOnClickListener(new ImgOnClickListener(
									imgPath));
						}
					}

				}
				imageLoader.displayImage(
						Common.HOST + entity.getUserFace(), head, faceoptions);
				// Example: a mobile-number name 12345678901 is shown as 123****8901, since
				// substring(7) keeps the last four digits.
				if (Utils.isMobileNO(entity.getUserName())) {
					// 手机号中间四位打码
					name.setText(entity.getUserName().substring(0, 3) + "****"
							+ entity.getUserName().substring(7));
				} else {
					name.setText(entity.getUserName());
				}

				summary.setText(entity.getContent());
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					time.setText(Utils.getLastTime(
							sdf.parse(entity.getAddDate()), new Date()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			if (position > 0) {
				CircleImageView civ = (CircleImageView) convertView
						.findViewById(R.id.civ_pinglun);
				TextView name = (TextView) convertView
						.findViewById(R.id.tv_pinglun_name);
				TextView time = (TextView) convertView
						.findViewById(R.id.tv_pinglun_time);
				TextView content = (TextView) convertView
						.findViewById(R.id.tv_pinglun_content);

				// position - 1 because row 0 is the header.
				imageLoader.displayImage(Common.HOST
						+ pingLunEntities.get(position - 1).getHeadPic(), civ,
						faceoptions);
				name.setText(pingLunEntities.get(position - 1).getNickName());
				time.setText(pingLunEntities.get(position - 1).getAddDate());
				// repId 0 marks a plain comment. Otherwise the replied-to text is shown first, in
				// blue after the reply label. Both texts are HTML-escaped before Html.fromHtml so
				// their characters show literally.
				if (pingLunEntities.get(position - 1).getRepId() == 0) {
					content.setText(pingLunEntities.get(position - 1)
							.getContent());
				} else {
					content.setText(Html
							.fromHtml("<font color='#339eff'>"
									+ "回复："
									+ TextUtils.htmlEncode(pingLunEntities.get(position - 1)
											.getRepContent())
									+ "</font>"
									+ TextUtils.htmlEncode(pingLunEntities.get(position - 1)
											.getContent())));
				}
				// Tapping a comment row switches the input between reply and comment mode through
				// ItemClick.
				convertView.setOnClickListener(new ItemClick(position - 1));
			}
			return convertView;
		}

	}

	/**
	 * Opens the full-screen viewer on the tapped image. It fills the shared Common.imageToSeeList
	 * and Common.selectIndex before starting ImageToSeeActivity.
	 */
	private class ImgOnClickListener implements View.OnClickListener {

		private ArrayList<String> imgPath;

		public ImgOnClickListener(ArrayList<String> imgPath) {
			this.imgPath = imgPath;
		}

		@Override
		public void onClick(View v) {
			// The view's tag is read as an integer index. With four images, tags above 1 drop by
			// one to line up with imgPath, which has no entry for the empty third slot; for
			// example, tag 3 gives index 2.
			int tag = Integer.parseInt(v.getTag().toString());
			Common.imageToSeeList.clear();
			for (int i = 0; i < imgPath.size(); i++) {
				Common.imageToSeeList.add(imgPath.get(i));
			}
			if (imgPath.size() == 4) {
				if (tag > 1) {
					Common.selectIndex = tag - 1;
				} else {
					Common.selectIndex = tag;
				}
			} else {
				Common.selectIndex = tag;
			}
			Common.imageToSeeIshowSave = true;
			Intent intent = new Intent(SheQuListDetailActivity.this,
					ImageToSeeActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}

	}

	/**
	 * 点击评论，切换回复或评论状态
	 */
	private class ItemClick implements View.OnClickListener {
		/**
		 * Index into pingLunEntities, already shifted past the header row.
		 */
		private int position;

		public ItemClick(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			PingLunEntity entity = pingLunEntities.get(position);
			// Tapping your own comment always returns to plain comment mode.
			if (Common.currUser != null && Common.currUser.isLogin()
					&& Common.currUser.getID() == entity.getUserId()) {
				comment_et.setHint("我有话要说~");
				submit_tv.setText("评论");
				replyId = -1;
				repName = null;
				open = true;
			} else {
				// Example: tapping A's comment sets a reply to A and makes open false. Tapping B's
				// comment next clears the target instead of switching to B, and a third tap sets
				// B.
				if (open) {
					comment_et.setHint("回复:" + entity.getNickName());
					replyId = entity.getID();
					repName = entity.getNickName();
					submit_tv.setText("回复");
					open = false;
				} else {
					comment_et.setHint("我有话要说~");
					submit_tv.setText("评论");
					replyId = -1;
					repName = null;
					open = true;
				}
			}
		}
	}
}
