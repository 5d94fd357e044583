/*
 * Lists the signed-in user's music in a paged pull-to-refresh list, with swipe-to-delete and a
 * bottom bar that plays one track at a time through a single MediaPlayer. The getList task fetches
 * a page into entities and DeleteMusic removes a row once the server confirms; both post message 0
 * so the handler builds or refreshes the adapter. Tapping a row resets the player and loads that
 * track's URL asynchronously, and message 2 installs the prepare and completion listeners. Once
 * prepared, the bar appears and message 1 polls the playback position every second. Each row's
 * icon follows its entity's play and paush flags, and playPosition tracks the loaded row.
 */
package com.melnoza.dream.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView.OnMenuItemClickListener;
import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.YinYueEntity;
import com.melnoza.dream.refresh.PullToRefreshBase.OnRefreshListener;
import com.melnoza.dream.refresh.PullToRefreshDeleteListView;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMusicActivity extends FragmentActivity
{
	private TextView dock_center_tv;
	private ImageView dock_left_iv;
	private PullToRefreshDeleteListView pull_list_view;
	private int pageIndex = 1;//页码
	private int pageSize = 10;//每页条数
	private int pageTotal = 1;//总页数
	private ArrayList<YinYueEntity> entities = new ArrayList<YinYueEntity>();
	private ListAdapter adapter;
	private LinearLayout common_progressbar, no_data;
	private ImageView common_progress_iv, music_play;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	/**
	 * All list refreshes and player polling run through this handler on the UI thread, so the
	 * background tasks never touch the adapter directly.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// The first refresh creates the adapter and attaches it to the list; later
				// refreshes only notify it, since it reads entities live.
				case 0:
					if (adapter == null)
					{
						adapter = new ListAdapter();
						((ListView) pull_list_view.getRefreshableView()).setAdapter(adapter);
					}
					else
						adapter.notifyDataSetChanged();
					break;
				// Reads duration and position only while playing, but reschedules itself every
				// 1000 ms as long as the player exists; once onDestroy nulls the player, the chain
				// ends.
				case 1:
				{
					if(player != null)
					{
						if(player.isPlaying())
						{
							total = player.getDuration();
							current = player.getCurrentPosition();
							updateProgress();
						}
						handler.sendEmptyMessageDelayed(1, 1000);
					}
					break;
				}
				case 2:
					// The tapped row index travels in arg1 so that the prepare callback can fill
					// the bar with that row's title.
					final int position = msg.arg1;
					if(player != null)
					{
						player.setOnCompletionListener(new OnCompletionListener()
						{
							@Override
							public void onCompletion(MediaPlayer mp)
							{
								// Only the bar icon changes on completion; the row's play and
								// paush flags keep their last values.
								music_play.setImageResource(R.drawable.activity_yinyue_bottom_pause);
							}
						});
						player.setOnPreparedListener(new OnPreparedListener()
						{
							@Override
							public void onPrepared(MediaPlayer mp)
							{
								setContent(position);
								music_play.setClickable(true);
								total = player.getDuration();
								current = player.getCurrentPosition();
								updateProgress();
								bottom.startAnimation(animation);
								bottom.setVisibility(View.VISIBLE);
								// A freshly prepared player is not yet playing, so this normally
								// takes the else branch and starts playback.
								if(player.isPlaying())
								{
									player.pause();
									music_play.setImageResource(R.drawable.activity_yinyue_bottom_pause);
								}
								else
								{
									player.start();
									music_play.setImageResource(R.drawable.activity_yinyue_bottom_play);
								}
								handler.sendEmptyMessage(1);;
							}
						});
					}
					break;
			}
		}
	};
	private LinearLayout bottom;
	private Animation animation;
	private Animation animation2;
	private TextView music_name, music_people_name, music_time;
	private SeekBar seekBar;
	private MediaPlayer player = new MediaPlayer();
	/**
	 * Duration and position in milliseconds, refreshed from the player before each updateProgress
	 * call; the seek bar uses them as its max and progress.
	 */
	long total = player.getDuration();
	long current = player.getCurrentPosition();
	/**
	 * Index in entities of the row whose track was last tapped; DeleteMusic shifts it down when an
	 * earlier row is removed.
	 */
	private int playPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mymusic);
		initTitleBar();
		initView();
		// Loads the first page as soon as the views exist; pageIndex starts at 1, so this is a
		// full load.
		new getList().execute();
	}

	/**
	 * 初始化导航栏控件
	 */
	private void initTitleBar()
	{
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
			}
		});
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("我的音乐");
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	/**
	 * 初始化控件
	 */
	private void initView()
	{
		pull_list_view = (PullToRefreshDeleteListView) findViewById(R.id.pull_list_view_0);
		SwipeMenuCreator creator = new SwipeMenuCreator()
		{
			@Override
			public void create(SwipeMenu menu)
			{
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				// set item width
				deleteItem.setWidth(Utils.dip2px(MyMusicActivity.this, 90));
				deleteItem.setTitle("删除");
				deleteItem.setTitleSize(16);
				deleteItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		pull_list_view.getRefreshableView().setMenuCreator(creator);
		pull_list_view.getRefreshableView().setOnMenuItemClickListener(new OnMenuItemClickListener()
		{
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index)
			{
				// The creator adds a single item, so index 0 is always the delete button.
				switch (index)
				{
					case 0:
						showAlertDialog(position);
						break;
				}
			}
		});
		pull_list_view.getRefreshableView().setOnItemClickListener(new ItemClickListener());
		pull_list_view.setOnRefreshListener(new OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// A pull from the top resets to page 1, which getList treats as a full reload that
				// clears the current rows.
				if (pull_list_view.hasPullFromTop())
				{
					pageIndex = 1;
					new getList().execute();
				}
				else
				{
					// A pull from the bottom loads the next page if one exists. For example, with
					// pageTotal 3, page 2 moves on to 3, but on page 3 only a toast shows and the
					// refresh is closed here, since no task will close it.
					if (pageIndex + 1 <= pageTotal)
					{
						pageIndex += 1;
						new getList().execute();
					}
					else
					{
						MyToast.show(MyMusicActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
						pull_list_view.onRefreshComplete();
					}
				}
			}
		});
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		no_data = (LinearLayout) findViewById(R.id.no_data);
		bottom = (LinearLayout) findViewById(R.id.bottom);
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags seek; the setProgress call in updateProgress reports fromUser as
				// false, so it does not feed back into seekTo. Progress is in milliseconds because
				// the max is the duration.
				if(fromUser)
				{
					player.seekTo(progress);
					// The label prints a millisecond count as minutes and seconds. For example, 125000
					// gives "02:05".
					music_time.setText(formatTime(progress) + "/" + formatTime(total));
				}
			}
		});
		music_name = (TextView)findViewById(R.id.tv_music_name_bottom);
		music_people_name = (TextView)findViewById(R.id.tv_user_name_bottom);
		music_time = (TextView)findViewById(R.id.tv_music_time_bottom);
		updateProgress();
		music_play = (ImageView)findViewById(R.id.iv_play);
		music_play.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Play/pause from the bar works only for a logged-in user and mirrors the toggle
				// branch of a row tap, keeping the row's paush flag in step.
				if (Common.currUser != null && Common.currUser.isLogin())
				{
					if(player.isPlaying())
					{
						player.pause();
						music_play.setImageResource(R.drawable.activity_yinyue_bottom_pause);
						entities.get(playPosition).setPaush(false);
						handler.sendEmptyMessage(0);
					}
					else
					{
						player.start();
						music_play.setImageResource(R.drawable.activity_yinyue_bottom_play);
						entities.get(playPosition).setPaush(true);
						handler.sendEmptyMessage(0);
					}
				}
				}
		});
		// Set after the listener, which makes the view clickable. It stays unclickable until the first
		// track is prepared, so playPosition points at a loaded row.
		music_play.setClickable(false);
		// The bar slides in with animation when a track is prepared and out with animation2 when
		// the playing row is deleted.
		animation = AnimationUtils.loadAnimation(this, R.anim.out_to_up);
		animation2 = AnimationUtils.loadAnimation(this, R.anim.out_to_down);
	}
	
	/**
	 * 删除音乐的AlertDialog
	 */
	private void showAlertDialog(final int position)
	{
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
		View view = View.inflate(this, R.layout.alert_dialog, null);
		((TextView) view.findViewById(R.id.alert_dialog_title)).setText("确定要删除音乐吗？");
		TextView quxiao = (TextView) view.findViewById(R.id.alert_dialog_quxiao);
		TextView queding = (TextView) view.findViewById(R.id.alert_dialog_queding);
		quxiao.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		queding.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The task removes the row only after the server succeeds, but the playing-row
				// teardown below runs at once, whatever the outcome.
				new DeleteMusic(position).execute();
				if(position == playPosition)
				{
					bottom.setVisibility(View.GONE);
					bottom.startAnimation(animation2);
					player.reset();
					entities.get(position).setPlay(false);
					entities.get(position).setPaush(false);
					handler.sendEmptyMessage(0);
				}
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * 设置下方视图内容
	 */
	private void setContent(int position)
	{
		// Ends the loading indicator that a row tap started, now that the track is prepared.
		if(animationDrawable.isRunning())
		{
			animationDrawable.stop();
			common_progressbar.setVisibility(View.GONE);
		}
		music_name.setText(entities.get(position).getTitle());
		music_people_name.setText(entities.get(position).getcTitle());
	}
	
	/**
	 * Needs seekBar and music_time assigned, so initView calls it only after finding both. Both
	 * values are cast to int for the seek bar.
	 */
	public void updateProgress()
	{
		seekBar.setMax((int) total);
		seekBar.setProgress((int) current);
		music_time.setText(formatTime(current) + "/" + formatTime(total));
	}
	
	private String formatTime(long ms)
	{
		// Whole seconds are kept and minutes are not capped: 59999 gives "00:59", and 3725000
		// gives "62:05".
		long seconds = ms / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The player is stopped and released before being nulled, which also stops the polling
		// started by message 1.
		player.stop();
		player.release();
		player = null;
	}
	
	private class ItemClickListener implements OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// A row that is not the loaded one gets a new track; tapping the loaded row only
			// toggles play and pause.
			if (!entities.get(position).isPlay())
			{
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				// Pausing and resetting return the player to idle so that a new data source can be
				// set.
				player.pause();
				try
				{
					player.reset();
					player.setDataSource(Common.HOST + entities.get(position).getMp3Url());
					// Preparation finishes later; the onPrepared listener installed by message 2
					// then starts playback and shows the bar.
					player.prepareAsync();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				// Clears the play flag on every other row, so at most one row shows as loaded.
				for (int i = 0; i < entities.size(); i++)
				{
					if (i == position)
						entities.get(i).setPlay(true);
					else
						entities.get(i).setPlay(false);
				}
				entities.get(position).setPaush(true);
				handler.sendEmptyMessage(0);
				Message msg = handler.obtainMessage(2);
				msg.arg1 = position;
				handler.sendMessage(msg);
			}
			else
			{
				if(player.isPlaying())
				{
					player.pause();
					music_play.setImageResource(R.drawable.activity_yinyue_bottom_pause);
					entities.get(position).setPaush(false);
				}
				else
				{
					player.start();
					music_play.setImageResource(R.drawable.activity_yinyue_bottom_play);
					entities.get(position).setPaush(true);
				}
				handler.sendEmptyMessage(0);
			}
			playPosition = position;
		}
	}

	private class getList extends AsyncTask<String, String, String>
	{
		private ArrayList<YinYueEntity> loaded = new ArrayList<YinYueEntity>();
		private String msg = "加载失败";
		/**
		 * The marker returned when there is no network; onPostExecute compares the result against
		 * it to choose the toast.
		 */
		private String NET_WORK = "network";
		private boolean flag;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The network check runs on the UI thread, and doInBackground only reads the resulting
			// flag.
			if (!Utils.isOpenNetwork(MyMusicActivity.this))
				flag = true;
			// Page 1 means a full reload: old rows are dropped and, if the list was already shown,
			// the player and bar are reset, since playPosition no longer matches.
			if (pageIndex == 1)
			{
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				entities.clear();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
					// The reloaded rows replace the loaded one, so its track and bar are dropped.
					player.reset();
					bottom.setVisibility(View.GONE);
					music_play.setClickable(false);
				}
			}
		}

		@Override
		protected String doInBackground(String... params)
		{
			String s = "";
			if (flag)
			{
				s = NET_WORK;
			}
			else
			{
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("pageSize", pageSize + "");
				map.put("pageIndex", pageIndex + "");
				// Assumes Common.currUser is set; the user's ID selects whose music is returned.
				map.put("userId", Common.currUser.getID() + "");
				try
				{
					String json = HttpTool.postHttp("AppApi/UserCenter/GetMyMusic", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					if ("y".equals(status))
					{
						JSONArray array = ob.getJSONArray("Data");
						for (int i = 0; i < array.length(); i++)
							loaded.add(YinYueEntity.getMyInstance(array.getJSONObject(i)));
						// The server's page count bounds how far pull-up paging can go.
						pageTotal = ob.getInt("PageTotal");
						s = "y";
					}
					else
					{
						msg = ob.getString("Msg");
						s = "n";
					}

				} catch (Exception e)
				{
					e.printStackTrace();
					s = "n";
				}
			}
			// The result is one of "network", "y" or "n", and onPostExecute branches on it.
			return s;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (animationDrawable.isRunning())
			{
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			// Closes the pull gesture that started this load; the initial load from onCreate has
			// none open.
			if (pull_list_view.isRefreshing())
				pull_list_view.onRefreshComplete();
			entities.addAll(loaded);
			// Rolls back a failed page so the next pull retries it. For example, a failing request
			// for page 3 leaves pageIndex at 2. A missing network also takes this path, because
			// loaded stays empty.
			if (!"y".equals(result) && loaded.isEmpty() && pageIndex > 1)
				pageIndex--;
			handler.sendEmptyMessage(0);
			if (NET_WORK.equals(result))
			{
				MyToast.show(MyMusicActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			}
			else if ("y".equals(result))
			{
				if (entities.size() == 0)
					no_data.setVisibility(View.VISIBLE);
				else
					no_data.setVisibility(View.GONE);
			}
			else if ("n".equals(result))
			{
				// A failed load shows the empty view only when no rows are listed.
				if (entities.size() == 0)
					no_data.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 音乐列表适配器
	 * 
	 */
	private class ListAdapter extends BaseAdapter
	{
		public int getCount()
		{
			return entities.size();
		}

		/**
		 * Returns the position itself rather than the entity; nothing shown reads it.
		 */
		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates and attaches a holder only for new views; recycled views reuse the holder
			// stored in their tag.
			if (convertView == null)
			{
				convertView = View.inflate(MyMusicActivity.this, R.layout.activity_mymusic_item, null);
				ViewHolder holder = new ViewHolder();
				holder.position = (TextView) convertView.findViewById(R.id.tv_position);
				holder.musicName = (TextView)convertView.findViewById(R.id.tv_music_name);
				holder.peopleName = (TextView)convertView.findViewById(R.id.tv_people_name);
				holder.play = (ImageView)convertView.findViewById(R.id.iv_play);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// Row numbers are one-based: position 0 shows "1".
			holder.position.setText(position + 1 + "");
			holder.musicName.setText(entities.get(position).getTitle());
			holder.peopleName.setText(entities.get(position).getcTitle());
			// The top_play icon shows only when the row is loaded and its paush flag is true;
			// every other case shows top_pause.
			if (entities.get(position).isPlay())
			{
				if (entities.get(position).isPaush())
				{
					holder.play.setImageResource(R.drawable.activity_yinyue_top_play);
				}
				else
				{
					holder.play.setImageResource(R.drawable.activity_yinyue_top_pause);
				}
			}
			else
				holder.play.setImageResource(R.drawable.activity_yinyue_top_pause);
			return convertView;
		}
	}

	private class ViewHolder
	{
		TextView musicName, peopleName;
		TextView position;
		ImageView play;
	}
	
	private class DeleteMusic extends AsyncTask<String, String, String>
	{
		private String msg = "加载失败";
		private String NET_WORK = "network";
		private boolean flag;
		/**
		 * The index is captured when the dialog is confirmed and used both for the request ID and
		 * for removal.
		 */
		private int position;
		
		public DeleteMusic(int position)
		{
			this.position = position;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			if (!Utils.isOpenNetwork(MyMusicActivity.this))
				flag = true;
		}

		@Override
		protected String doInBackground(String... params)
		{
			String s = "";
			if (flag)
			{
				s = NET_WORK;
			}
			else
			{
				HashMap<String, String> map = new HashMap<String, String>();
				// Reads the row in the background by the captured index, so the row must still be
				// at that index when the task runs.
				map.put("id", entities.get(position).getID() + "");
				try
				{
					String json = HttpTool.postHttp("AppApi/UserCenter/DelMyMusic", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					if ("y".equals(status))
					{
						s = "y";
					}
					else
					{
						msg = ob.getString("Msg");
						s = "n";
					}

				} catch (Exception e)
				{
					e.printStackTrace();
					s = "n";
				}
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (animationDrawable.isRunning())
			{
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (NET_WORK.equals(result))
			{
				MyToast.show(MyMusicActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			}
			else if ("y".equals(result))
			{
				// The row is removed by index only after the server reports success, here on the UI
				// thread: a layout pass between a background removal and the refresh would find the
				// list shorter than the ListView was told.
				entities.remove(position);
				// Keeps playPosition on the same track: if row 4 is loaded and row 2 is deleted,
				// it becomes 3.
				if (position < playPosition)
					playPosition--;
				handler.sendEmptyMessage(0);
				if (entities.size() == 0)
					no_data.setVisibility(View.VISIBLE);
				else
					no_data.setVisibility(View.GONE);
			}
			else if ("n".equals(result))
			{
				// Shows the server's Msg text, or the default text if the request itself failed.
				MyToast.show(MyMusicActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
}
