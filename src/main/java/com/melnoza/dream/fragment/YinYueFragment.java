/*
 * Shows a three-tab page whose header labels, sliding underline bar and ViewPager all follow one
 * shared index, currIndex. Tapping a label or swiping to a page recolors the labels, slides the
 * bar by one tab width and shows the title-bar category control only on the first tab. A
 * background task posts type "3" to the server and, on success, fills a popup list of categories.
 * Picking a category sets the title-bar text to its title and passes its id to the first child
 * page's reflush method.
 */
package com.melnoza.dream.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.dream.R;
import com.melnoza.dream.entity.DoctorTypeEntity;
import com.melnoza.dream.ui.MyDialogDefault;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class YinYueFragment extends Fragment {

	
	/**
	 * Created in initView; both title-bar controls show it anchored on dock_right_tv, so initView
	 * must run before either control can be tapped.
	 */
	private MyDialogDefault dialog3;
	private View dialogView3;
	private ListView dialogListView03;

	private View rootView;
	private ImageView dock_left_iv, dock_right_iv;
	private TextView dock_center_tv, dock_right_tv;

	/**
	 * One tab's width in pixels, which is one third of the screen width; for example, a 1080 px
	 * screen gives 360.
	 */
	private int offset = 0;// 动画图片偏移量
	/**
	 * Read and written by both the tab listener and the page listener, and read by onResume, so
	 * all of them agree on the selected tab.
	 */
	private int currIndex = 0;// 当前页卡编号
	private View square_slider;
	private TextView top_tv[];
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Stays null until getPeopleTypeList succeeds; the popup gets its adapter only after that, so
	 * the item click handler never runs against a null list.
	 */
	ArrayList<DoctorTypeEntity> peopleTypeEntities;
	private ViewPager viewPager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = View.inflate(getActivity(),
				R.layout.fragment_yinyue, null);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initTitleBar();
		// initView runs before the task starts because onPostExecute sets the adapter on
		// dialogListView03, which is created in initView.
		initView();
		new getPeopleTypeList().execute();
	}

	private void initTitleBar() {
		dock_left_iv = (ImageView) rootView.findViewById(R.id.dock_left_iv);
		dock_center_tv = (TextView) rootView.findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("催眠音乐");
		dock_right_tv = (TextView) rootView.findViewById(R.id.dock_right_tv);
		dock_right_tv.setText("分类");
		dock_right_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog3.show(dock_right_tv,
						MyDialogDefault.DialogAnimStyle.ANIM_GROW_FROM_BOTTOM,
						false, true);
			}
		});
		dock_right_iv = (ImageView) rootView.findViewById(R.id.dock_right_iv);
		dock_right_iv.setImageResource(R.drawable.xiasanjiao);
		dock_right_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog3.show(dock_right_tv,
						MyDialogDefault.DialogAnimStyle.ANIM_GROW_FROM_BOTTOM,
						false, true);
			}
		});
	}

	private void initView() {
		viewPager = (ViewPager) rootView.findViewById(R.id.yinyueViewPager);

		// The array order must match the page order, because index i is compared with both the tab
		// tag and the pager position.
		top_tv = new TextView[] {
				(TextView) rootView
						.findViewById(R.id.tv_fragment_yinyue_top01),
				(TextView) rootView.findViewById(R.id.tv_fragment_yinyue_top02),
				(TextView) rootView.findViewById(R.id.tv_fragment_yinyue_top03) };

		for (int i = 0; i < top_tv.length; i++) {
			// Each label needs a view tag that parses as an integer equal to its index, since
			// onClickTab reads the tab number that way.
			top_tv[i].setOnClickListener(new onClickTab());
		}

		square_slider = rootView.findViewById(R.id.square_slider);

		offset = (int) (Utils.getScreenWidth(getActivity()) / 3.0f);

		// The bar is one tab wide and 3 dp tall; it is moved later only by an animation, never by
		// changing its layout position.
		square_slider.setLayoutParams(new FrameLayout.LayoutParams(offset, Utils
				.dip2px(getActivity(), 3)));

		// fragments is a field, so it outlives the view; the guard keeps the list at three pages
		// if onActivityCreated runs again on the same instance.
		if (fragments.isEmpty()) {
			fragments.add(new ZuiXinYinYueFragment());
			fragments.add(new YinYueJiaFragment());
			fragments.add(new YinYueZhiShiFragment());
		}

		// With exactly three pages this limit keeps every page loaded, so none is torn down while
		// swiping.
		viewPager.setOffscreenPageLimit(3); // 预加载pager
		// 本页签是在 MainActivity 的 FragmentManager 执行事务时创建的，子页要等这次事务结束再加入
		viewPager.post(new Runnable() {
			public void run() {
				// The pages are attached to the activity's fragment manager, not to this
				// fragment's child manager.
				viewPager.setAdapter(new pageAdapter(getActivity()
						.getSupportFragmentManager()));
				viewPager.setCurrentItem(0);
			}
		});
		viewPager.setOnPageChangeListener(new pageChangeListener());

		dialog3 = new MyDialogDefault(getActivity());
		dialogView3 = View.inflate(getActivity(),
				R.layout.activity_xinlizixun_dialog_03, null);
		dialogListView03 = (ListView) dialogView3
				.findViewById(R.id.lv_activity_xinlizixun_dialog_03);
		dialogListView03.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes peopleTypeEntities directly, matching the adapter's getCount
				// and getView.
				int type = peopleTypeEntities.get(position).getID();
				// The cast depends on page 0 being the ZuiXinYinYueFragment added in initView.
				ZuiXinYinYueFragment fragment = (ZuiXinYinYueFragment) fragments
						.get(0);
				dock_right_tv.setText(peopleTypeEntities.get(position)
						.getTitle());
				fragment.reflush(type);
				dialog3.dismiss();
			}
		});
		dialog3.setRootView(dialogView3);

		// A tap on the popup's root view, outside the list rows, closes the popup.
		dialogView3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog3.dismiss();
			}
		});
	}

	/*
	 * ViewPager适配器
	 */
	private class pageAdapter extends FragmentPagerAdapter {

		public pageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

	}

	/*
	 * ViewPager监听器
	 */
	private class pageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int tag) {
			// This also fires after onClickTab calls setCurrentItem, but by then currIndex already
			// equals tag, so the recoloring and animation are not repeated.
			if (tag != currIndex) {
				for (int i = 0; i < top_tv.length; i++) {
					if (tag == i) {
						top_tv[i].setTextColor(getResources().getColor(
								R.color.dock_background));
					} else {
						top_tv[i].setTextColor(getResources().getColor(
								R.color.common_black));
					}
				}
				if (tag == 0) {
					dock_right_tv.setVisibility(View.VISIBLE);
					dock_right_iv.setVisibility(View.VISIBLE);
				} else {
					dock_right_tv.setVisibility(View.GONE);
					dock_right_iv.setVisibility(View.GONE);
				}
				// The bar moves from offset times the old index to offset times the new one; with
				// offset 360, going from tab 0 to tab 2 slides it from 0 to 720 px. setFillAfter
				// keeps it at the end position because the view itself never moves.
				Animation animation = new TranslateAnimation(offset * currIndex,
						offset * tag, 0, 0);
				animation.setFillAfter(true);
				animation.setDuration(300);
				square_slider.startAnimation(animation);
				currIndex = tag;
			}
		}
	}

	/*
	 * top监听器
	 */
	private class onClickTab implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A label without a tag, or with a non-numeric tag, throws here.
			int tag = Integer.parseInt(v.getTag().toString());
			if (tag != currIndex) {
				for (int i = 0; i < top_tv.length; i++) {
					if (tag == i) {
						top_tv[i].setTextColor(getResources().getColor(
								R.color.dock_background));
					} else {
						top_tv[i].setTextColor(getResources().getColor(
								R.color.common_black));
					}
				}
				if (tag == 0) {
					dock_right_tv.setVisibility(View.VISIBLE);
					dock_right_iv.setVisibility(View.VISIBLE);
				} else {
					dock_right_tv.setVisibility(View.GONE);
					dock_right_iv.setVisibility(View.GONE);
				}
				Animation animation = new TranslateAnimation(offset * currIndex,
						offset * tag, 0, 0);
				animation.setFillAfter(true);
				animation.setDuration(300);
				square_slider.startAnimation(animation);
				currIndex = tag;
				// Called after currIndex is updated, so the resulting onPageSelected sees no
				// change and does nothing.
				viewPager.setCurrentItem(tag);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores the category control's visibility from the saved tab when the fragment comes
		// back to the foreground.
		if (currIndex == 0) {
			dock_right_tv.setVisibility(View.VISIBLE);
			dock_right_iv.setVisibility(View.VISIBLE);
		} else {
			dock_right_tv.setVisibility(View.GONE);
			dock_right_iv.setVisibility(View.GONE);
		}
	}

	private class DialogListView03 extends BaseAdapter {

		@Override
		public int getCount() {
			return peopleTypeEntities.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the entity; the click handler reads
			// peopleTypeEntities itself instead of calling this.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View
						.inflate(getActivity(),
								R.layout.activity_xinlizixun_dialog_03_item,
								null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.textView1);
			tv.setText(peopleTypeEntities.get(position).getTitle());
			return convertView;
		}

	}

	/**
	 * Runs in three steps: the network check on the main thread, the request in the background,
	 * then the adapter update back on the main thread. The background step returns "network", "y"
	 * or "n".
	 */
	private class getPeopleTypeList extends AsyncTask<String, String, String> {

		private boolean flag;
		private String msg = "加载失败";
		private String NET_WORK = "network";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(getActivity())) { // 无网络
				// flag makes doInBackground return before building any request.
				flag = true;
			}
		}

		@Override
		protected String doInBackground(String... params) {

			if (flag) {
				return NET_WORK;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("type", "3");
			try {
				String json = HttpTool.postHttp("AppApi/Doctor/GetDoctorType", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				if ("y".equals(status)) {
					JSONArray array = null;
					try {
						array = ob.getJSONArray("Data");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Assigned on the background thread; it is only read after onPostExecute has
					// attached the adapter.
					peopleTypeEntities = DoctorTypeEntity.getTypeList(array);
					return "y";
				} else {
					msg = ob.getString("Msg");
					return "n";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (NET_WORK.equals(result)) {
			} else if ("y".equals(result)) {
				// Only a "y" result changes the UI; the other two results leave the popup without
				// an adapter.
				dialogListView03.setAdapter(new DialogListView03());
			} else if ("n".equals(result)) {
			}
		}

	}

}
