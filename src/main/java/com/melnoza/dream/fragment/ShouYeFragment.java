/*
 * Runs a home screen fragment with a title bar, a set of entry tiles that each open another
 * activity, an auto-advancing image carousel and two horizontal lists toggled by two radio
 * buttons. onActivityCreated wires the views first and then starts two AsyncTasks. LoadLoopImg
 * fetches banner entries into imageResources; on success, initLoop builds one page and one
 * indicator per entry, the pager adapter is set, and handler message 0 starts advancing pages
 * every 3000 ms. LoadTodayStart parses two JSON arrays into task-local lists, copies them into
 * nowStartList01/02 on the UI thread, and sends messages 1 and 2 so the handler installs or
 * refreshes each list's adapter. onDestroyView clears pending handler messages and drops the
 * adapters so a new view starts fresh.
 */
package com.melnoza.dream.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.CeLiangActivity;
import com.melnoza.dream.activity.DoctorDetailActivity;
import com.melnoza.dream.activity.GeRenZhongXinActivity;
import com.melnoza.dream.activity.LoginActivity;
import com.melnoza.dream.activity.TempActivity;
import com.melnoza.dream.activity.TitleWebViewActivity;
import com.melnoza.dream.activity.WebViewActivity;
import com.melnoza.dream.activity.XinLiZiXunActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.HomeLoopEntity;
import com.melnoza.dream.entity.HomeNowStartEntity;
import com.melnoza.dream.ui.CircleImageView;
import com.melnoza.dream.ui.HorizontalListView;
import com.melnoza.dream.ui.MyViewPager;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * ================================================
 *
 * @explain :首页
 *          <p>
 *          ================================================
 */
public class ShouYeFragment extends Fragment {
    /**
     * Inflated once in onCreateView; every findViewById in initTitleBar and initView goes through
     * it, so those methods must run after onCreateView.
     */
    private View rootView;

    /**
     * Carousel pages, filled by initLoop and read by LoopImageAdapter and by the auto-advance
     * modulus. initLoop adds one indicator to loop_ll for every page added here, so pager position
     * i matches loop_ll child i.
     */
    private ArrayList<ImageView> imageViews;
    /**
     * Shown and hidden by HomeLoaderListener while banner images load.
     */
    private ProgressBar progressBar1;
    private MyViewPager viewPager;
    private RadioGroup loop_ll;
    /**
     * Replaced with a new list on LoadLoopImg's background thread, then read by initLoop and by
     * ImageViewClickListener when a page is tapped.
     */
    private ArrayList<HomeLoopEntity.LoopImage> imageResources = new ArrayList<HomeLoopEntity.LoopImage>();
    /**
     * Never reassigned, only cleared and refilled in LoadTodayStart.onPostExecute, so an adapter
     * reading this field sees the new contents after notifyDataSetChanged. nowStartList02 follows
     * the same rule.
     */
    private ArrayList<HomeNowStartEntity> nowStartList01 = new ArrayList<HomeNowStartEntity>();
    private ArrayList<HomeNowStartEntity> nowStartList02 = new ArrayList<HomeNowStartEntity>();
    private RadioButton title_01, title_02;
    private HorizontalListView listView_01, listView_02;
    private ScrollView scrollView;

    private LinearLayout zhinengfenzhen_ll, jintiangongyi_ll, kuaijietonghua_ll, menzhenyuyue_ll, about_ll, cuimian_ll, shimeng_ll, xinlizixun_ll, celiang_ll;

    /**
     * 标题
     */
    private ImageView dock_left_iv, dock_right_iv;
    private TextView dock_center_tv;

    /**
     * Shared singleton loader used for both banner images and list avatars.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built in initView, which runs before any displayImage call in initLoop or the adapters'
     * getView.
     */
    DisplayImageOptions options;
    DisplayImageOptions options2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The null parent means the layout root's own layout params are not resolved against a
        // container here; the inflated tree is kept in rootView and returned as the fragment's
        // view.
        rootView = View.inflate(getActivity(), R.layout.fragment_shouye, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views must be looked up before the two tasks start, because their onPostExecute methods
        // use viewPager, loop_ll and the list views assigned in initView.
        initTitleBar();
        initView();
        // 加载轮播图
        new LoadLoopImg().execute();
        // 加载今日排行
        new LoadTodayStart().execute();
    }

    /**
     * 初始化titlebar
     */
    private void initTitleBar() {
        dock_left_iv = (ImageView) rootView.findViewById(R.id.dock_left_iv);
        dock_left_iv.setImageResource(R.drawable.fragment_shouye_wode);
        dock_left_iv.setVisibility(View.VISIBLE);
        dock_left_iv.setOnClickListener(new OnClickListener() {// 个人信息

            @Override
            public void onClick(View v) {
                Intent intent = null;
                // A missing user and a user whose isLogin() is false both lead to the login
                // screen; only a logged-in user reaches GeRenZhongXinActivity.
                if (Common.currUser != null && Common.currUser.isLogin()) {
                    intent = new Intent(getActivity(), GeRenZhongXinActivity.class);
                } else {
                    intent = new Intent(getActivity(), LoginActivity.class);
                }
                startActivity(intent);
                // Called right after startActivity so the transition uses this animation pair;
                // this button uses the *_back pair, while the other entries use
                // translate_in/translate_out.
                getActivity().overridePendingTransition(
                        R.anim.translate_out_back, R.anim.translate_in_back);
            }
        });
        dock_center_tv = (TextView) rootView.findViewById(R.id.dock_center_tv);
        dock_center_tv.setText("美梦在线");
        dock_right_iv = (ImageView) rootView.findViewById(R.id.dock_right_iv);
        dock_right_iv.setImageResource(R.drawable.fragment_shouye_xiaoxi);
        dock_right_iv.setVisibility(View.VISIBLE);
        dock_right_iv.setOnClickListener(new OnClickListener() {// 消息

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                // The page address is passed in the "url" extra as Common.HOST followed by a
                // relative path, the same scheme used by the about, cuimian and shimeng tiles.
                intent.putExtra("url", Common.HOST + "/Notice/Index");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
            }
        });
    }

    private void initView() {
        // 轮播图
        FrameLayout main_item = (FrameLayout) rootView
                .findViewById(R.id.main_item_fl);
        // The cast applies to getScreenWidth before the integer arithmetic, so the height
        // truncates: a width of 1080 gives 1080 * 9 = 9720, then 9720 / 16 = 607, a 16:9 box that
        // is 1080 by 607.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                (int) Utils.getScreenWidth(getActivity()),
                (int) Utils.getScreenWidth(getActivity()) * 9 / 16);
        main_item.setLayoutParams(lp);
        progressBar1 = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        // 智能分诊
        zhinengfenzhen_ll = (LinearLayout) rootView.findViewById(R.id.zhinengfenzhen);
        zhinengfenzhen_ll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Four tiles open TempActivity and differ only in the "Title" extra they pass.
                Intent intent = new Intent(getActivity(), TempActivity.class);
                intent.putExtra("Title", "智能分诊");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
            }
        });
        // 今天公益
        jintiangongyi_ll = (LinearLayout) rootView.findViewById(R.id.jintiangongyi);
        jintiangongyi_ll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TempActivity.class);
                intent.putExtra("Title", "今天公益");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
            }
        });
        // 快捷通话
        kuaijietonghua_ll = (LinearLayout) rootView.findViewById(R.id.kuaijietonghua);
        kuaijietonghua_ll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TempActivity.class);
                intent.putExtra("Title", "快捷通话");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
            }
        });
        // 门诊预约
        menzhenyuyue_ll = (LinearLayout) rootView.findViewById(R.id.menzhenyuyue);
        menzhenyuyue_ll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TempActivity.class);
                intent.putExtra("Title", "门诊预约");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
            }
        });
        // 关于美梦
        about_ll = (LinearLayout) rootView.findViewById(R.id.ll_fragment_shouye_about);
        about_ll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", Common.HOST + "/About/Index/47");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
            }
        });
        // 梦之测量
        celiang_ll = (LinearLayout) rootView.findViewById(R.id.ll_fragment_shouye_celiang);
        // Unlike the web tiles, this one passes no extras and opens CeLiangActivity directly.
        celiang_ll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 测量界面
                Intent intent = new Intent(getActivity(), CeLiangActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
            }
        });
        // 催眠
        cuimian_ll = (LinearLayout) rootView.findViewById(R.id.ll_fragment_shouye_cuimian);
        cuimian_ll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", Common.HOST + "/news/index/55");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
            }
        });
        // 失眠之道
        shimeng_ll = (LinearLayout) rootView.findViewById(R.id.ll_fragment_shouye_shimeng);
        shimeng_ll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", Common.HOST + "/news/index/70");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
            }
        });
        // 心理咨询
        xinlizixun_ll = (LinearLayout) rootView.findViewById(R.id.ll_fragment_shouye_xinlizixun);
        xinlizixun_ll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens XinLiZiXunActivity with no extras.
                Intent intent = new Intent(getActivity(), XinLiZiXunActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
            }
        });
        // scrollView is the ancestor that the list touch listeners below tell to stop or resume
        // intercepting touches.
        scrollView = (ScrollView) rootView.findViewById(R.id.sv_fragment_shouye);
        viewPager = (MyViewPager) rootView.findViewById(R.id.mViewPager);
        loop_ll = (RadioGroup) rootView.findViewById(R.id.loop_ll);
        imageViews = new ArrayList<ImageView>();
        // Banner options: an empty URI or a failed load shows default_img_loop, results are cached
        // in memory and on disk, RGB_565 stores 2 bytes per pixel, and IN_SAMPLE_INT decodes at a
        // reduced power-of-two-free integer sample size to save memory.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_img_loop)
                .showImageOnFail(R.drawable.default_img_loop)
                .cacheOnDisc(true).cacheInMemory(true).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        // Avatar options, the same as the banner set except that default_head is also shown as a
        // stub while loading and on an empty URI or a failure.
        options2 = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_head)
                .showImageForEmptyUri(R.drawable.default_head)
                .showImageOnFail(R.drawable.default_head).cacheOnDisc(true)
                .cacheInMemory(true).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        title_01 = (RadioButton) rootView.findViewById(R.id.tv_fragment_shouye_title01);
        title_02 = (RadioButton) rootView.findViewById(R.id.tv_fragment_shouye_title02);
        listView_01 = (HorizontalListView) rootView.findViewById(R.id.lv_fragment_shouye_listview_01);
        listView_02 = (HorizontalListView) rootView.findViewById(R.id.lv_fragment_shouye_listview_02);

        // The two listeners together form a two-way toggle: checking one button unchecks the
        // other, swaps the text colours and shows only its own list. Unchecking the other button
        // fires that button's listener with isChecked false, which does nothing, so the two
        // listeners never call each other in a loop.
        title_01.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    title_01.setTextColor(getResources()
                            .getColor(R.color.common_whiter));
                    title_02.setChecked(false);
                    title_02.setTextColor(getResources().getColor(R.color.common_black));
                    listView_01.setVisibility(View.VISIBLE);
                    listView_02.setVisibility(View.GONE);
                }
            }
        });

        title_02.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    title_02.setTextColor(getResources().getColor(R.color.common_whiter));
                    title_01.setChecked(false);
                    title_01.setTextColor(getResources().getColor(R.color.common_black));
                    listView_02.setVisibility(View.VISIBLE);
                    listView_01.setVisibility(View.GONE);
                }
            }
        });
        // Both lists start with a listViewAdapter01 instance, which reads nowStartList01, and
        // neither instance is stored in the adapter fields. So the first message 1 creates and
        // sets a new adapter instead of notifying, and the first message 2 replaces listView_02's
        // adapter with listViewAdapter02.
        listView_01.setAdapter(new listViewAdapter01());
        listView_02.setAdapter(new listViewAdapter01());

        // Asks the lists' ancestors not to intercept touches; the touch listeners below repeat the
        // request on scrollView for each gesture.
        listView_01.requestDisallowInterceptTouchEvent(true);
        listView_02.requestDisallowInterceptTouchEvent(true);

        listView_01.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On DOWN and MOVE, the ScrollView is told not to intercept, so horizontal drags
                // stay with the list. UP and CANCEL lift that request, so the next gesture can
                // scroll the page vertically. Returning true marks each event as consumed by this
                // listener, so the view's own onTouchEvent is not called for it.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        listView_01.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), DoctorDetailActivity.class);
                // position indexes nowStartList01, the same list the adapter reads, and the
                // entry's getID() is passed as the "ID" extra.
                intent.putExtra("ID", nowStartList01.get(position).getID());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
            }
        });
        listView_02.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same intercept handling as listView_01, for the second list.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        listView_02.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), DoctorDetailActivity.class);
                // Indexes nowStartList02, which matches listView_02 once message 2 has installed
                // listViewAdapter02.
                intent.putExtra("ID", nowStartList02.get(position).getID());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending message and callback, including the self-reposting
        // message 0, so no page advance runs against a view hierarchy that has been torn down.
        handler.removeCallbacksAndMessages(null);
        // Clearing both fields makes the next message 1 or 2 build new adapters bound to the
        // current list views instead of notifying adapters of a destroyed view.
        listViewAdapter01 = null;
        listViewAdapter02 = null;
    }

    /**
     * 初始化轮播图
     */
    private void initLoop() {
        // For each banner entry i, this creates one page ImageView whose click listener remembers
        // i, and one indicator RadioButton appended to loop_ll, keeping imageViews and loop_ll in
        // step.
        for (int i = 0; i < imageResources.size(); i++) {
            ImageView iv = new ImageView(getActivity());
            iv.setOnClickListener(new ImageViewClickListener(i));
            iv.setScaleType(ScaleType.CENTER_CROP);
            // Image URLs are relative and prefixed with Common.HOST; each image gets its own
            // listener driving the shared progress bar.
            imageLoader.displayImage(
                    Common.HOST + imageResources.get(i).getImgUrl(), iv,
                    options, new HomeLoaderListener());
            imageViews.add(iv);
            RadioButton view = new RadioButton(getActivity());
            view.setButtonDrawable(getResources().getDrawable(R.drawable.loop_point_select));
            // Not clickable, so an indicator only reflects the pager position and a tap cannot
            // change it.
            view.setClickable(false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            view.setLayoutParams(lp);
            // dip2px turns 10 dp into pixels for the left padding that spaces the dots.
            view.setPadding(Utils.dip2px(getActivity(), 10f), 0, 0, 0);
            loop_ll.addView(view);
        }
    }

    /**
     * One instance per banner image, all driving the same progress bar. The bar is shown when a
     * load starts and hidden when one completes, fails or is cancelled.
     */
    private class HomeLoaderListener implements ImageLoadingListener {

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            // Because every instance shares progressBar1, the first load to finish, fail or be
            // cancelled hides the bar even if other images are still loading.
            progressBar1.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view,
                                    FailReason failReason) {
            progressBar1.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view,
                                      Bitmap loadedImage) {
            progressBar1.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            progressBar1.setVisibility(View.GONE);
        }

    }

    /**
     * 轮播图点击
     */
    private class ImageViewClickListener implements OnClickListener {
        /**
         * Fixed at construction; it is the index into imageResources, which is looked up when the
         * page is tapped.
         */
        private int position;

        public ImageViewClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), TitleWebViewActivity.class);
            intent.putExtra("title", "导航");
            // The link URL is passed exactly as received, without the Common.HOST prefix that the
            // image URLs get.
            intent.putExtra("url", imageResources.get(position).getLinkUrl());
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
        }
    }

    /**
     * 轮播图
     */
    private class LoadLoopImg extends AsyncTask<String, String, String> {
        /**
         * Replaced by the server's Msg field when Status is not "y".
         */
        private String msg = "轮播图获取失败";
        /**
         * Set on the UI thread in onPreExecute, which runs before doInBackground reads it.
         */
        private boolean flag;// 网络不可用
        /**
         * Sentinel result that lets onPostExecute tell "no network" apart from the "y" and "n"
         * results.
         */
        private String NET_WORK = "network";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!Utils.isOpenNetwork(getActivity())) {
                flag = true;
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Returns before making any request when onPreExecute found no open network.
            if (flag) {
                return NET_WORK;
            }
            HashMap<String, String> map = new HashMap<String, String>();
            try {
                // POSTs with an empty parameter map and logs the raw response.
                String json = HttpTool.postHttp("AppApi/MainPage/Banner", map);
                LogUtil.i(json);
                JSONObject ob = new JSONObject(json);
                // Only Status "y" counts as success; any other status, or any exception from the
                // request or the JSON parsing, ends in "n".
                String status = ob.getString("Status");
                if ("y".equals(status)) {
                    JSONArray array = null;
                    try {
                        // If Data is missing or is not an array, the inner catch leaves array null
                        // and it is still passed to getLoopImages.
                        array = ob.getJSONArray("Data");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Written on the background thread; AsyncTask makes this write visible to
                    // onPostExecute, where initLoop reads it.
                    imageResources = HomeLoopEntity.getLoopImages(array);
                    return "y";
                } else {
                    msg = ob.getString("Msg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "n";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Three outcomes: no network shows a toast, "y" builds the carousel, and "n" hides the
            // pager.
            if (NET_WORK.equals(result)) {
                MyToast.show(getActivity(), "当前网络不可用" + "", Toast.LENGTH_SHORT);
            } else if ("y".equals(result)) {
                // Must run before setAdapter so that getCount already sees the pages and loop_ll
                // already holds the indicators.
                initLoop();

                viewPager.setAdapter(new LoopImageAdapter());
                viewPager.setOnPageChangeListener(new pageChangeListener());
                viewPager.setCurrentItem(0);
                // The non-empty check protects both getChildAt(0) and the modulus by
                // imageViews.size() in handleMessage.
                if (!imageViews.isEmpty()) {
                    ((RadioButton) loop_ll.getChildAt(0)).setChecked(true);
                    // Auto-scrolling starts only after a successful banner load with at least one
                    // image; the other results never post message 0.
                    handler.removeMessages(0);
                    // The 3000 ms delay is how long the first page stays; handleMessage reposts
                    // with the same delay, so each page stays about 3 s.
                    handler.sendEmptyMessageDelayed(0, 3000);
                }
            } else if ("n".equals(result)) {
                // Hides the pager on a failed or non-"y" response, without a toast.
                viewPager.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 轮播图监听
     */
    private class pageChangeListener implements OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Page p checks indicator p, because initLoop adds the indicators to loop_ll in the same
         * order as the pages in imageViews.
         */
        @Override
        public void onPageSelected(int position) {
            ((RadioButton) loop_ll.getChildAt(position)).setChecked(true);
        }

    }

    /**
     * 轮播图适配器
     */
    public class LoopImageAdapter extends PagerAdapter {

        public LoopImageAdapter() {
            super();
        }

        @Override
        public int getCount() {
            // Reads imageViews at call time, so the page count is whatever initLoop has added.
            return imageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its ImageView itself, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the page from the pager but keeps it in imageViews, so instantiateItem can
            // add the same view back later.
            container.removeView((View) imageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView((View) imageViews.get(position));
            return imageViews.get(position);
        }

    }

    /**
     * Created in a field initializer with the no-argument constructor, so it binds to the looper
     * of the thread that creates the fragment. Message codes: 0 advances the carousel, 1 and 2
     * install or refresh the two list adapters.
     */
    private android.os.Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Wraps around: with 3 pages, from page 2 the next is (2 + 1) % 3 = 0. The
                    // message reposts itself, so the chain continues until onDestroyView removes
                    // it.
                    viewPager.setCurrentItem((viewPager.getCurrentItem() + 1)
                            % imageViews.size());
                    handler.sendEmptyMessageDelayed(0, 3000);
                    break;
                case 1:
                    // The first message after creation or after onDestroyView builds and sets a
                    // new adapter; later messages only notify the existing one.
                    if (listViewAdapter01 == null) {
                        listViewAdapter01 = new listViewAdapter01();
                        listView_01.setAdapter(listViewAdapter01);
                    } else {
                        listViewAdapter01.notifyDataSetChanged();
                    }

                    break;
                case 2:
                    if (listViewAdapter02 == null) {
                        listViewAdapter02 = new listViewAdapter02();
                        listView_02.setAdapter(listViewAdapter02);
                    } else {
                        listViewAdapter02.notifyDataSetChanged();
                    }

                    break;
            }
        }
    };

    /**
     * Follows the same three-result pattern as LoadLoopImg, but reads two arrays: "Data" fills
     * list01 for listView_01, and "DataA" fills list02 for listView_02.
     */
    private class LoadTodayStart extends AsyncTask<String, String, String> {
        private String msg = "数据获取失败";
        private boolean flag;// 网络不可用
        private String NET_WORK = "network";
        /**
         * Filled off the UI thread so the shown lists are never changed while adapters may be
         * reading them.
         */
        private ArrayList<HomeNowStartEntity> list01 = new ArrayList<HomeNowStartEntity>();
        private ArrayList<HomeNowStartEntity> list02 = new ArrayList<HomeNowStartEntity>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!Utils.isOpenNetwork(getActivity())) {
                flag = true;
            }
        }

        @Override
        protected String doInBackground(String... params) {
            if (flag) {
                return NET_WORK;
            }
            HashMap<String, String> map = new HashMap<String, String>();
            try {
                String json = HttpTool.postHttp("AppApi/Doctor/NowDayHot", map);
                LogUtil.i(json);
                JSONObject ob = new JSONObject(json);
                String status = ob.getString("Status");
                if ("y".equals(status)) {
                    JSONArray array1 = null;
                    JSONArray array2 = null;
                    try {
                        // If either lookup throws, the inner catch leaves at least array2 null.
                        // The array2 loop below then throws, the outer catch returns "n", and
                        // list01 stays empty.
                        array1 = ob.getJSONArray("DataA");
                        array2 = ob.getJSONArray("Data");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    for (int i = 0; i < array2.length(); i++) {
                        // Entries are collected in this task's own lists and copied into the shown
                        // lists on the UI thread.
                        list01.add(HomeNowStartEntity
                                .getInstance(array2.getJSONObject(i)));
                    }
                    for (int i = 0; i < array1.length(); i++) {
                        list02.add(HomeNowStartEntity
                                .getInstance(array1.getJSONObject(i)));
                    }
                    return "y";
                } else {
                    msg = ob.getString("Msg");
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
                MyToast.show(getActivity(), "当前网络不可用" + "", Toast.LENGTH_SHORT);
            } else if ("y".equals(result)) {
                // clear plus addAll keeps the same list objects that the adapters read, rather
                // than replacing them.
                nowStartList01.clear();
                nowStartList01.addAll(list01);
                nowStartList02.clear();
                nowStartList02.addAll(list02);
                // The list updates are passed to the handler at once, which installs or refreshes
                // each adapter.
                handler.dispatchMessage(Message.obtain(handler, 1));
                // dispatchMessage runs handleMessage right away on this thread instead of queuing;
                // code 2 handles listView_02 the way code 1 handles listView_01.
                handler.dispatchMessage(Message.obtain(handler, 2));
            } else if ("n".equals(result)) {
            }
        }
    }

    /**
     * Null until the first message 1 or 2, and reset by onDestroyView. Each field shares its name
     * with its class: new listViewAdapter01() names the class, while
     * listViewAdapter01.notifyDataSetChanged() resolves to the field.
     */
    private listViewAdapter01 listViewAdapter01;
    private listViewAdapter02 listViewAdapter02;

    /**
     * Serves nowStartList01 by position; the item id is simply the position.
     */
    private class listViewAdapter01 extends BaseAdapter {

        @Override
        public int getCount() {
            return nowStartList01.size();
        }

        @Override
        public Object getItem(int position) {
            return nowStartList01.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered; its holder is stored as the
            // tag, so recycled rows skip the findViewById lookups.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.fragment_shouye_listview_item, null);
                holder = new ViewHolder();
                holder.civ = (CircleImageView) convertView
                        .findViewById(R.id.civ_fragment_shouye_listview_item);
                holder.name = (TextView) convertView
                        .findViewById(R.id.tv_fragment_shouye_listview_item_name);
                holder.summary = (TextView) convertView
                        .findViewById(R.id.tv_fragment_shouye_listview_item_summary);
                convertView.setTag(holder);
            }
            holder = (ViewHolder) convertView.getTag();
            // The avatar path is relative and prefixed with Common.HOST; options2 shows
            // default_head while loading and on failure.
            imageLoader.displayImage(
                    Common.HOST + nowStartList01.get(position).getHeadImg(),
                    holder.civ, options2);
            holder.name.setText(nowStartList01.get(position).getName());
            // The second text line shows the entry's getDoctorLevel value.
            holder.summary
                    .setText(nowStartList01.get(position).getDoctorLevel());
            return convertView;
        }
    }

    /**
     * Mirrors listViewAdapter01, but over nowStartList02; message 2 installs it on listView_02.
     */
    private class listViewAdapter02 extends BaseAdapter {

        @Override
        public int getCount() {
            return nowStartList02.size();
        }

        @Override
        public Object getItem(int position) {
            return nowStartList02.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.fragment_shouye_listview_item, null);
                holder = new ViewHolder();
                holder.civ = (CircleImageView) convertView
                        .findViewById(R.id.civ_fragment_shouye_listview_item);
                holder.name = (TextView) convertView
                        .findViewById(R.id.tv_fragment_shouye_listview_item_name);
                holder.summary = (TextView) convertView
                        .findViewById(R.id.tv_fragment_shouye_listview_item_summary);
                convertView.setTag(holder);
            }
            // Rows are rebound on every call, including recycled ones, so a reused row never shows
            // a previous entry's text or image.
            holder = (ViewHolder) convertView.getTag();
            imageLoader.displayImage(
                    Common.HOST + nowStartList02.get(position).getHeadImg(),
                    holder.civ, options2);
            holder.name.setText(nowStartList02.get(position).getName());
            holder.summary
                    .setText(nowStartList02.get(position).getDoctorLevel());
            return convertView;
        }
    }

    /**
     * Holds one row's avatar and two text views; both adapters share it and the same row layout.
     */
    private class ViewHolder {
        CircleImageView civ;
        TextView name, summary;
    }

}
