/*
 * Shows a paged, pull-to-refresh list of comments for one item named by the "CaseId" and "Types"
 * intent extras, and lets a logged-in user post a comment or a reply. CommentList fetches one page
 * on a background thread, then on the UI thread replaces or extends pingLunEntities and refreshes
 * MyAdapter through the handler. Tapping a row toggles the shared reply state (open, replyId,
 * repName), which CommentTask reads when it posts. A successful post resets that state to plain
 * commenting and reloads from page 1.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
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
import com.melnoza.dream.refresh.PullToRefreshBase;
import com.melnoza.dream.refresh.PullToRefreshListView;
import com.melnoza.dream.ui.CircleImageView;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 评论详情
 */
public class CommActivity extends Activity {
	// 内容页
	private PullToRefreshListView pull_list_view;
	/**
	 * Created lazily by the handler when the first page result arrives, then reused for every
	 * later refresh.
	 */
	private MyAdapter adapter;
	// 标题
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	/**
	 * One-based page counter. It is raised before a load is started and lowered again if that load
	 * fails, so after each load it names the last page that loaded.
	 */
	private int CommentPage = 1;// 评论界面页码
	private int CommentPageCount = 10;// 页码大小
	/**
	 * Overwritten from each response's PageTotal. Starting at 1 means no further page can be
	 * requested before the first response arrives.
	 */
	private int CommentPageTotal = 1;// 总页数
	/**
	 * Null until the first successful load; MyAdapter reports zero rows until then.
	 */
	private ArrayList<PingLunEntity> pingLunEntities;
	private EditText comment_et;
	private TextView submit_tv;
	private LinearLayout submit_ll;
	/**
	 * Both default to -1 when the extra is missing and are sent unchanged in both requests, as
	 * classId for the list and CommentId for the post.
	 */
	private int caseId;
	private int Types;
	// 进度条
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	// 无数据
	private LinearLayout nocontent;
	// 图片处理
	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_detail);
		// 标题
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("评论详情");
		caseId = getIntent().getIntExtra("CaseId", -1);
		Types = getIntent().getIntExtra("Types", -1);
		// 无数据状态
		nocontent = (LinearLayout) this.findViewById(R.id.iv_nocontent);
		// 内容页
		pull_list_view = (PullToRefreshListView) findViewById(R.id.pull_list_view);
		pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			// 上拉下拉刷新
			public void onRefresh() {
				// Pulling down restarts at page 1. Pulling up loads the next page only while it is
				// within CommentPageTotal; for example, with CommentPage 3 and a total of 3, no
				// request is made.
				if (pull_list_view.hasPullFromTop()) {
					CommentPage = 1;
					new CommentList().execute();
				} else {
					if (CommentPage + 1 <= CommentPageTotal) {
						// Incremented before the task starts because doInBackground reads
						// CommentPage when it builds the request.
						CommentPage++;
						new CommentList().execute();
					} else {
						MyToast.show(CommActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
						// No task runs on this branch, so the pull indicator has to be closed
						// here.
						pull_list_view.onRefreshComplete();
					}
				}
			}
		});
		comment_et = (EditText) this.findViewById(R.id.et_discover_detail_comment);
		submit_tv = (TextView) this.findViewById(R.id.tv_discover_detail_submit);
		submit_ll = (LinearLayout) this.findViewById(R.id.ll_discover_detail_submit);
		submit_ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String commet = comment_et.getText().toString();
				if (TextUtils.isEmpty(commet)) {
					MyToast.show(CommActivity.this, "请输入评论内容", Toast.LENGTH_SHORT);
				} else {// 评论
					// A user who is not logged in is sent to the login screen; the typed text
					// stays in the box.
					if (Common.currUser == null || !Common.currUser.isLogin()) {
						Intent intent = new Intent(CommActivity.this, LoginActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
					} else {
						// The text travels as the task parameter; the box is cleared only when the
						// post succeeds.
						new CommentTask().execute(commet);
					}
				}
			}
		});
		// 进度条
		common_progressbar = (LinearLayout) this.findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) this.findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) this.findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		// The running state of this animation is later used as the signal that the progress
		// overlay is showing.
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		// 图像处理
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_head)
				.showImageForEmptyUri(R.drawable.default_head)
				.showImageOnFail(R.drawable.default_head)
				.cacheOnDisc(true).cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		// 获取数据
		new CommentList().execute();
	}

	// 返回
	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	};

	private class MyAdapter extends BaseAdapter {

		public int getCount() {
			return pingLunEntities == null ? 0 : pingLunEntities.size();
		}

		public Object getItem(int position) {
			// Returns the position itself, not the comment entity.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(CommActivity.this, R.layout.shequ_detail_item, null);
			}
			CircleImageView civ = (CircleImageView) convertView.findViewById(R.id.civ_pinglun);
			TextView name = (TextView) convertView.findViewById(R.id.tv_pinglun_name);
			TextView time = (TextView) convertView.findViewById(R.id.tv_pinglun_time);
			TextView content = (TextView) convertView.findViewById(R.id.tv_pinglun_content);

			// The head picture path is made absolute by prefixing Common.HOST. The options show
			// the default head while loading, for an empty URI and on failure.
			String headpic = Common.HOST + pingLunEntities.get(position).getHeadPic();
			imageLoader.displayImage(headpic, civ, options);
			name.setText(pingLunEntities.get(position).getNickName());
			time.setText(pingLunEntities.get(position).getAddDate());

			// A repId of 0 marks a top-level comment. Otherwise the replied-to text is shown in
			// blue ahead of the comment, and both parts are HTML-encoded so markup in user text is
			// shown as text rather than interpreted by Html.fromHtml.
			if (pingLunEntities.get(position).getRepId() == 0) {
				content.setText(pingLunEntities.get(position).getContent());
			} else {
				String answer = "<font color='#339eff'>回复：" + TextUtils.htmlEncode(pingLunEntities.get(position).getRepContent()) + "</font>"
						+ TextUtils.htmlEncode(pingLunEntities.get(position).getContent());
				content.setText(Html.fromHtml(answer));
			}
			// A new listener is set on each bind so a recycled row carries its current position.
			convertView.setOnClickListener(new ItemClick(position));
			return convertView;
		}

	}

	private class ItemClick implements View.OnClickListener {
		private int position;

		public ItemClick(int position) {
			this.position = position;
		}

		public void onClick(View v) {
			// The entity is looked up when the click happens, so the position must still exist in
			// pingLunEntities.
			PingLunEntity entity = pingLunEntities.get(position);
			// 点击他人的评论时在回复与评论之间切换，点击自己的评论时恢复为评论
			if (Common.currUser == null || !Common.currUser.isLogin()
					|| Common.currUser.getID() != entity.getUserId()) {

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
			} else {
				// Tapping one's own comment always returns to plain comment mode.
				comment_et.setHint("我有话要说~");
				submit_tv.setText("评论");
				replyId = -1;
				repName = null;
				open = true;
			}
		}
	};

	/**
	 * onPostExecute calls handleMessage directly, so this runs at once on the UI thread instead of
	 * being queued.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (adapter == null) {
					adapter = new MyAdapter();
					pull_list_view.getRefreshableView().setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		};

	};

	private class CommentList extends AsyncTask<String, String, String> {
		/**
		 * flag is cleared in onPreExecute when there is no network, and the network call is then
		 * skipped.
		 */
		boolean flag = true;
		String msg = "暂无评论";
		ArrayList<PingLunEntity> list;

		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(CommActivity.this)) {
				msg = "当前网络不可用";
				pull_list_view.onRefreshComplete();
				flag = false;
			}
			// The progress overlay is shown only for page-1 loads: the first load, a pull-down and
			// the reload after a post. Paging up relies on the pull indicator.
			if (CommentPage == 1) {
				// 显示进度条
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
			}
		}

		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}

			HashMap<String, String> maps = new HashMap<String, String>();
			maps.put("pageIndex", String.valueOf(CommentPage));
			maps.put("pageSize", String.valueOf(CommentPageCount));
			maps.put("classId", String.valueOf(caseId));
			maps.put("Types", String.valueOf(Types));
			try {
				String str = HttpTool.postHttp("AppApi/AppComment/GetCommentList", maps);
				JSONObject ob = new JSONObject(str);
				String status = ob.getString("Status");
				// PageTotal is read before the status check, so a non-"y" response still updates
				// the total. A missing key throws, and the result becomes "n".
				CommentPageTotal = ob.getInt("PageTotal");

				if ("y".equals(status)) {
					JSONArray jsonArray = null;
					// A failure to read Data is caught on its own, so a "y" status still counts as
					// success.
					try {
						jsonArray = ob.getJSONArray("Data");
					} catch (Exception e) {
						e.printStackTrace();
					}
					list = PingLunEntity.getPingLunList(jsonArray);
					return "y";
				} else {
					msg = ob.getString("Msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Hides the overlay only when onPreExecute started it.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			if ("y".equals(result)) {
				// Pages after the first are appended. A page-1 result replaces the whole list,
				// discarding any later pages already loaded.
				if (CommentPage != 1) {
					pingLunEntities.addAll(list);
				} else {
					pingLunEntities = list;
				}
			}
			// The adapter is refreshed even when the load failed.
			handler.handleMessage(handler.obtainMessage(0));
			if ("y".equals(result)) {
				nocontent.setVisibility(View.GONE);
			} else {
				// The empty view appears only when nothing has loaded. A failed load that leaves
				// rows in place keeps them.
				if (pingLunEntities == null || pingLunEntities.isEmpty()) {
					nocontent.setVisibility(View.VISIBLE);
				}
				// Undoes the increment from the pull-up. For example, if page 2 fails, CommentPage
				// returns to 1, and the next pull-up asks for page 2 again.
				if (CommentPage > 1) {
					CommentPage--;
				}
			}
		}

	}

	/**
	 * Posts the comment text passed as the task's first parameter. Reply fields are added when a
	 * row was tapped into reply mode.
	 */
	private class CommentTask extends AsyncTask<String, String, String> {
		boolean flag = true;
		String msg;

		protected void onPreExecute() {
			super.onPreExecute();
			// When offline, the overlay still flashes, doInBackground returns "n", and this
			// message is shown as a toast.
			if (!Utils.isOpenNetwork(CommActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			// 显示进度条
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在评论...");
			animationDrawable.start();
		}

		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			HashMap<String, String> maps = new HashMap<String, String>();
			// Common.currUser was checked as non-null and logged in when the submit click started
			// this task.
			maps.put("UserId", String.valueOf(Common.currUser.getID()));
			maps.put("CommentId", String.valueOf(caseId));
			maps.put("Types", String.valueOf(Types));
			// The reply ID and name are sent only in reply mode; -1 means a plain comment.
			if (replyId != -1) {
				maps.put("repId", String.valueOf(replyId));
				maps.put("repName", repName);
			}
			maps.put("Content", params[0]);
			try {
				String str = HttpTool.postHttp("AppApi/AppComment/CommentAction", maps);
				JSONObject ob = new JSONObject(str);
				// Msg is read before Status so a server refusal can be shown in the toast.
				msg = ob.getString("Msg");
				String status = ob.getString("Status");
				if ("y".equals(status)) {
					return "y";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden whether the post succeeds or fails.
			imm.hideSoftInputFromWindow(comment_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			if ("y".equals(result)) {
				// On success the form is reset to the same state as tapping one's own comment, and
				// page 1 is reloaded so the new comment appears.
				comment_et.setText("");
				comment_et.setHint("我有话要说~");
				submit_tv.setText("评论");
				replyId = -1;
				repName = null;
				open = true;
				CommentPage = 1;
				new CommentList().execute();
			} else {
				MyToast.show(CommActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}

	}

	/**
	 * When true, the next tap on another user's comment enters reply mode. It is shared by
	 * ItemClick and CommentTask.
	 */
	private boolean open = true;
	private int replyId = -1;// 被回复评论的ID
	private String repName;

	private class CIVCLICK implements View.OnClickListener {
		private int position;

		public CIVCLICK(int position) {
			this.position = position;
		}

		public void onClick(View v) {
		}
	};

	protected void onDestroy() {
		super.onDestroy();
	}

}
