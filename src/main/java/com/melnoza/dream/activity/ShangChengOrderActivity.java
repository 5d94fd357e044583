/*
 * Shows the user's orders as three paged, pull-to-refresh expandable lists, one per tab, each
 * filled from the same GetOrderList endpoint with a different status value (1 for list 0, 0 for
 * list 1, 2 for list 2). Each list keeps its own page index, size and total, an entity list, and
 * an adapter that the handler creates the first time that list's task finishes. Switching tabs
 * swaps the visible panel, recolours the labels and slides a one-third-width bar, and it starts a
 * load only if that list has no adapter yet. List 0's button confirms and posts SetOrderStatus,
 * then reloads lists 0 and 2. List 1's button opens a payment screen, and a result of 100 reloads
 * lists 0 and 1.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.OrderShangChengEntity;
import com.melnoza.dream.refresh.PullToRefreshBase;
import com.melnoza.dream.refresh.PullToRefreshExpandableListView;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShangChengOrderActivity extends Activity{
    /**
     * Loading overlay shared by all four tasks. A first-page list load or a status change shows
     * it, and whichever task finishes while the animation is running hides it.
     */
    private LinearLayout common_progressbar;
    private ImageView common_progress_iv;
    private TextView common_progress_tv;
    // 动画
    private AnimationDrawable animationDrawable;
    
    private ImageView dock_left_iv;
    private TextView dock_center_tv;
    
    /**
     * Paging state for list 0: page0index is the 1-based page last requested, page0size the rows
     * per request, and page0total the PageTotal from the last successful response. Because the
     * total starts at 1, a bottom pull before any load gives 1+1 > 1 and only shows the toast.
     */
    private int page0index=1;
    private int page0size=10;
    private int page0total=1;
    
    /**
     * Paging state for list 1, whose requests send status 0; it is handled the same way as list 0.
     */
    private int page1index=1;
    private int page1size=10;
    private int page1total=1;
    
    /**
     * Paging state for list 2, whose requests send status 2; it is handled the same way as list 0.
     */
    private int page2index=1;
    private int page2size=10;
    private int page2total=1;
    
    private PullToRefreshExpandableListView pull_list_view0;
    private PullToRefreshExpandableListView pull_list_view1;
    private PullToRefreshExpandableListView pull_list_view2;
    
    private TextView daifuwu_tv;
    private TextView daifukuan_tv;
    private TextView yiwancheng_tv;
    
    /**
     * Containers for the three list views. After a tab change only the selected one is VISIBLE and
     * the other two are GONE.
     */
    private LinearLayout panel0;
    private LinearLayout panel1;
    private LinearLayout panel2;
    /**
     * One third of the screen width in pixels. It is both the slider's width and the distance the
     * slider moves per tab step.
     */
    private int offset = 0;
    private View square_slider;
    /**
     * Index of the tab the slider currently sits under. onClickTab uses it as the animation's
     * start and to ignore taps on the tab already selected.
     */
    private int currIndex = 0;
    /**
     * A single empty-state view serves all three tabs, so each tab switch and each finished load
     * recomputes its visibility from a list's size.
     */
    private LinearLayout no_data;
    
    /**
     * Backing lists read by the three adapters. They change only on the UI thread: they are
     * cleared in onPreExecute and extended in onPostExecute.
     */
    private ArrayList<OrderShangChengEntity> entities0 = new ArrayList<OrderShangChengEntity>();
    private ArrayList<OrderShangChengEntity> entities1 = new ArrayList<OrderShangChengEntity>();
    private ArrayList<OrderShangChengEntity> entities2 = new ArrayList<OrderShangChengEntity>();
    
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built once in initView and used by every goods image in all three adapters.
     */
    DisplayImageOptions options;
    /**
     * Each adapter stays null until its list's first handler message. The tab listener treats null
     * as "never loaded" and starts a fetch only then.
     */
    private listView0 adapter0;
    private listView1 adapter1;
    private listView2 adapter2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_shangcheng_order);
        
        initTitleBar();
        initView();
        
        // Only the values 0 and 2 are acted on here. For 0, panel0 is already visible from
        // initView, so only the load is needed.
        int curr = getIntent().getIntExtra("currIndex", 0);
        if(curr == 0){     //待服务
            new get0List().execute();
        }else if(curr==2){      //已完成
            daifuwu_tv.setTextColor(getResources().getColor(R.color.common_black));
            daifukuan_tv.setTextColor(getResources().getColor(R.color.common_black));
            yiwancheng_tv.setTextColor(getResources().getColor(R.color.dock_background));
            panel2.setVisibility(View.VISIBLE);
            panel1.setVisibility(View.GONE);
            panel0.setVisibility(View.GONE);
            if(adapter2==null){
                new get2List().execute();
            }else{
                if(entities2.size()==0){
                    no_data.setVisibility(View.VISIBLE);
                }else{
                    no_data.setVisibility(View.GONE);
                }
            }
            
            // Slides the bar from the second tab's slot to the third. With offset 120 it moves 120
            // → 240 px. setFillAfter keeps the bar at the end position, because a
            // TranslateAnimation does not move the view's layout position.
            Animation animation = new TranslateAnimation(offset*1, offset*2, 0, 0);
            animation.setFillAfter(true);
            animation.setDuration(300);
            square_slider.startAnimation(animation);
            // Recorded so that later tab taps animate from the third slot.
            currIndex=2;
        }
    }
    
    private void initTitleBar(){
        dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
        dock_left_iv.setImageResource(R.drawable.back);
        dock_left_iv.setVisibility(View.VISIBLE);
        
        dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
        dock_center_tv.setText("订单管理");
    }
    
    /**
     * Also called from onBackPressed with a null view; the argument is not read. It finishes the
     * activity with the backward slide transition.
     */
    public void clickLeft(View view){
        this.finish();
        overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        clickLeft(null);
    }
    
    private void initView(){
        // The same small placeholder shows while loading, for an empty URI and on failure. RGB_565
        // uses 2 bytes per pixel instead of ARGB_8888's 4, and IN_SAMPLE_INT decodes downsampled
        // by an integer factor.
        options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_img_small).showImageForEmptyUri(R.drawable.default_img_small)
                .showImageOnFail(R.drawable.default_img_small).cacheOnDisc(true).cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        
        common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
        common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
        common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
        // Setting the animation resource as the background and then reading it back yields the
        // AnimationDrawable that the tasks start and stop.
        common_progress_iv.setBackgroundResource(R.anim.loading_image);
        animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
        
        no_data = (LinearLayout) findViewById(R.id.ll_no_data);
        
        pull_list_view0 = (PullToRefreshExpandableListView)findViewById(R.id.pull_list_view_0);
        pull_list_view1 = (PullToRefreshExpandableListView)findViewById(R.id.pull_list_view_1);
        pull_list_view2 = (PullToRefreshExpandableListView)findViewById(R.id.pull_list_view_2);
        
        // A top pull resets to page 1, which makes get0List clear and reload the list. A bottom
        // pull advances only while the next page is within the total; for example, at index 3 of 3
        // it shows the toast. onRefreshComplete is called by hand there because no task will end
        // the refresh indicator.
        pull_list_view0.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(pull_list_view0.hasPullFromTop()){
                    page0index = 1;
                    new get0List().execute();
                }else{
                    if (page0index + 1 <= page0total) {
                        page0index += 1;
                        new get0List().execute();
                    } else {
                        MyToast.show(ShangChengOrderActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
                        pull_list_view0.onRefreshComplete();
                    }
                }
            }
        });
        
        // Same paging rules as list 0, applied to list 1's index and total.
        pull_list_view1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(pull_list_view1.hasPullFromTop()){
                    page1index = 1;
                    new get1List().execute();
                }else{
                    if (page1index + 1 <= page1total) {
                        page1index += 1;
                        new get1List().execute();
                    } else {
                        MyToast.show(ShangChengOrderActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
                        pull_list_view1.onRefreshComplete();
                    }
                }
            }
        });
        
        // Same paging rules as list 0, applied to list 2's index and total.
        pull_list_view2.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(pull_list_view2.hasPullFromTop()){
                    page2index = 1;
                    new get2List().execute();
                }else{
                    if (page2index + 1 <= page2total) {
                        page2index += 1;
                        new get2List().execute();
                    } else {
                        MyToast.show(ShangChengOrderActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
                        pull_list_view2.onRefreshComplete();
                    }
                }
            }
        });
        
        
        panel0 = (LinearLayout) findViewById(R.id.p1);
        panel1 = (LinearLayout) findViewById(R.id.p2);
        panel2 = (LinearLayout) findViewById(R.id.p3);
        daifuwu_tv = (TextView) findViewById(R.id.tv_daifuwu);
        daifukuan_tv = (TextView) findViewById(R.id.tv_daifukuan);
        yiwancheng_tv = (TextView) findViewById(R.id.tv_yiwancheng);
        
        // Each tab view must carry a tag that parses to its index 0, 1 or 2, because onClickTab
        // reads the tab from that tag.
        daifuwu_tv.setOnClickListener(new onClickTab());
        daifukuan_tv.setOnClickListener(new onClickTab());
        yiwancheng_tv.setOnClickListener(new onClickTab());
        
        square_slider = findViewById(R.id.square_slider);
        // For example, a 1080 px wide screen gives 360.0, cast to 360. The slider becomes 360 px
        // wide and 3 dp high.
        offset = (int) (Utils.getScreenWidth(this)/3.0f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(offset, Utils.dip2px(this, 3));
        square_slider.setLayoutParams(lp);
        
        panel0.setVisibility(View.VISIBLE);
    }
    
    /**
     * Switches tabs by the index held in the tapped view's tag. A tap on the current tab does
     * nothing. The first visit to a tab fetches its list; later visits only set no_data from that
     * list's current size.
     */
    private class onClickTab implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // getTag must be non-null and numeric, or toString or parseInt throws.
            int tag = Integer.parseInt(v.getTag().toString());
            if(tag!=currIndex){
                if(tag==0){
                    daifuwu_tv.setTextColor(getResources().getColor(R.color.dock_background));
                    daifukuan_tv.setTextColor(getResources().getColor(R.color.common_black));
                    yiwancheng_tv.setTextColor(getResources().getColor(R.color.common_black));
                    panel0.setVisibility(View.VISIBLE);
                    panel1.setVisibility(View.GONE);
                    panel2.setVisibility(View.GONE);
                    if(adapter0==null){
                        new get0List().execute();
                    }else{
                        if(entities0.size()==0){
                            no_data.setVisibility(View.VISIBLE);
                        }else{
                            no_data.setVisibility(View.GONE);
                        }
                    }
                }else if(tag==1){
                    daifuwu_tv.setTextColor(getResources().getColor(R.color.common_black));
                    daifukuan_tv.setTextColor(getResources().getColor(R.color.dock_background));
                    yiwancheng_tv.setTextColor(getResources().getColor(R.color.common_black));
                    panel1.setVisibility(View.VISIBLE);
                    panel0.setVisibility(View.GONE);
                    panel2.setVisibility(View.GONE);
                    
                    if(adapter1==null){
                        new get1List().execute();
                    }else{
                        if(entities1.size()==0){
                            no_data.setVisibility(View.VISIBLE);
                        }else{
                            no_data.setVisibility(View.GONE);
                        }
                    }
                }else if(tag==2){
                    daifuwu_tv.setTextColor(getResources().getColor(R.color.common_black));
                    daifukuan_tv.setTextColor(getResources().getColor(R.color.common_black));
                    yiwancheng_tv.setTextColor(getResources().getColor(R.color.dock_background));
                    panel2.setVisibility(View.VISIBLE);
                    panel1.setVisibility(View.GONE);
                    panel0.setVisibility(View.GONE);
                    
                    if(adapter2==null){
                        new get2List().execute();
                    }else{
                        if(entities2.size()==0){
                            no_data.setVisibility(View.VISIBLE);
                        }else{
                            no_data.setVisibility(View.GONE);
                        }
                    }
                }
                
                // Animates from the old slot to the new one. With offset 360, going from tab 2 to
                // tab 0 moves 720 → 0. currIndex is updated only afterwards because the start
                // position needs the old value.
                Animation animation = new TranslateAnimation(offset*currIndex, offset*tag, 0, 0);
                animation.setFillAfter(true);
                animation.setDuration(300);
                square_slider.startAnimation(animation);
                currIndex=tag;
            }
        }
        
    }
    
    /**
     * Asks for confirmation before changing an order's status. position is a group index into
     * entities0. Cancel and a tap outside only dismiss the dialog.
     */
    private void showAlterDialog(final int position) {
        final Dialog dialog = new Dialog(this, R.style.Theme_dialog);

        View view = View.inflate(this, R.layout.alert_dialog, null);
        TextView title = (TextView) view.findViewById(R.id.alert_dialog_title);
        TextView quxiao = (TextView) view.findViewById(R.id.alert_dialog_quxiao);
        TextView queren = (TextView) view.findViewById(R.id.alert_dialog_queding);

        title.setText("确认完成订单吗？");
        quxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        queren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The position is looked up in entities0 when confirm is tapped. That entity's
                // order number becomes modifyStatus's params[0].
                new modifyStatus().execute(entities0.get(position).getNunmber());
            }
        });

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 10 is the payment screen opened from list 1. A result of 100 reloads lists 0 and
        // 1 from page 1, and both tasks share the one overlay.
        if(requestCode==10 && resultCode==100){
            page0index = 1;
            page1index = 1;
            new get0List().execute();
            new get1List().execute();
        }
    }
    
//---------------------------------数据访问-----------------------------------------------------------------    
    
    private class get0List extends AsyncTask<String, String, String>{
        /**
         * Sentinel result returned by doInBackground when the network check failed, and compared
         * against in onPostExecute.
         */
        private String NET_WORK="network";
        /**
         * Rows parsed on the worker thread are held here so that only onPostExecute, on the UI
         * thread, touches entities0.
         */
        private ArrayList<OrderShangChengEntity> loaded = new ArrayList<OrderShangChengEntity>();

        /**
         * Set on the UI thread before the request. When true, doInBackground returns without
         * making the call.
         */
        private boolean flag;
        private String msg="加载失败";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(!Utils.isOpenNetwork(ShangChengOrderActivity.this)){
                flag=true;
            }
            // Only a first-page load shows the overlay and empties the list. Later pages are
            // appended under the pull indicator.
            if(page0index == 1){
                common_progressbar.setVisibility(View.VISIBLE);
                common_progress_tv.setText("正在加载...");
                animationDrawable.start();
                entities0.clear();
                if(adapter0!=null){
                    adapter0.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected String doInBackground(String... params) {
            if(flag){
                return NET_WORK;
            }
            // Request body: the page, the page size, the current user's ID, and status 1, which
            // selects this list's orders.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("pageIndex", page0index + "");
            map.put("pageSize", page0size + "");
            map.put("userId", Common.currUser.getID() + "");
            map.put("status", 1 + "");
            try {
                String json = HttpTool.postHttp("AppApi/UserCenter/GetOrderList", map);
                LogUtil.i(json);
                JSONObject ob = new JSONObject(json);
                String status = ob.getString("Status");
                if ("y".equals(status)) {
                    JSONArray array = ob.getJSONArray("Data");
                    for(int i=0;i<array.length();i++){
                        // Rows are collected here and appended on the UI thread to the list that
                        // adapter0 reads. The list is cleared only when page0index is 1, so it
                        // holds every page loaded since the last top pull.
                        loaded.add(OrderShangChengEntity.getInstance(array.getJSONObject(i)));
                    }
                    // PageTotal is stored only on success. The bottom-pull check compares
                    // page0index against it.
                    page0total = ob.getInt("PageTotal");
                    return "y";
                }
                msg = ob.getString("Msg");
                return "n";
            } catch (Exception e) {
                e.printStackTrace();
                return "n";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            
            // The message is queued on the main looper, so handleMessage runs after this method
            // returns. By then addAll has already run, and a newly created adapter sees the loaded
            // rows.
            handler.sendEmptyMessage(0);
            entities0.addAll(loaded);
            if(adapter0!=null){
                adapter0.notifyDataSetChanged();
            }
            
            // The animation is running only if some task started it, so a next-page load does not
            // hide an overlay it never showed.
            if(animationDrawable.isRunning()){
                animationDrawable.stop();
                common_progressbar.setVisibility(View.GONE);
            }
            if (pull_list_view0.isRefreshing()) {
                pull_list_view0.onRefreshComplete();
            }
            // A failed next-page load rolls the index back so the next bottom pull asks for the
            // same page again. For example, a failed request for page 3 leaves page0index at 2.
            if (!"y".equals(result) && page0index > 1) {
                page0index -= 1;
            }
            // These branches set the shared no_data view whichever panel is visible. After "n" it
            // shows only if the list holds no rows from earlier pages.
            if (NET_WORK.equals(result)) {
                MyToast.show(ShangChengOrderActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
            } else if ("y".equals(result)) {
                no_data.setVisibility(View.GONE);
            } else if ("n".equals(result)) {
                no_data.setVisibility(entities0.size()==0 ? View.VISIBLE : View.GONE);
            }
        }
    }
    
    /**
     * Loads list 1 exactly as get0List loads list 0, using list 1's paging fields, entities1,
     * adapter1 and handler message 1.
     */
    private class get1List extends AsyncTask<String, String, String>{
        private String NET_WORK="network";
        private ArrayList<OrderShangChengEntity> loaded = new ArrayList<OrderShangChengEntity>();

        private boolean flag;
        private String msg="加载失败";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(!Utils.isOpenNetwork(ShangChengOrderActivity.this)){
                flag=true;
            }
            if(page1index == 1){
                common_progressbar.setVisibility(View.VISIBLE);
                common_progress_tv.setText("正在加载...");
                animationDrawable.start();
                entities1.clear();
                if(adapter1!=null){
                    adapter1.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected String doInBackground(String... params) {
            if(flag){
                return NET_WORK;
            }
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("pageIndex", page1index + "");
            map.put("pageSize", page1size + "");
            map.put("userId", Common.currUser.getID() + "");
            // Status 0 selects list 1's orders.
            map.put("status", 0 + "");
            try {
                String json = HttpTool.postHttp("AppApi/UserCenter/GetOrderList", map);
                LogUtil.i(json);
                JSONObject ob = new JSONObject(json);
                String status = ob.getString("Status");
                if ("y".equals(status)) {
                    JSONArray array = ob.getJSONArray("Data");
                    for(int i=0;i<array.length();i++){
                        loaded.add(OrderShangChengEntity.getInstance(array.getJSONObject(i)));
                    }
                    page1total = ob.getInt("PageTotal");
                    return "y";
                }
                msg = ob.getString("Msg");
                return "n";
            } catch (Exception e) {
                e.printStackTrace();
                return "n";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            
            // Message 1 makes the handler create or refresh adapter1 once entities1 already holds
            // the new rows.
            handler.sendEmptyMessage(1);
            entities1.addAll(loaded);
            if(adapter1!=null){
                adapter1.notifyDataSetChanged();
            }
            
            if(animationDrawable.isRunning()){
                animationDrawable.stop();
                common_progressbar.setVisibility(View.GONE);
            }
            if (pull_list_view1.isRefreshing()) {
                pull_list_view1.onRefreshComplete();
            }
            // Same rollback of a failed next-page request as for list 0.
            if (!"y".equals(result) && page1index > 1) {
                page1index -= 1;
            }
            if (NET_WORK.equals(result)) {
                MyToast.show(ShangChengOrderActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
            } else if ("y".equals(result)) {
                no_data.setVisibility(View.GONE);
            } else if ("n".equals(result)) {
                no_data.setVisibility(entities1.size()==0 ? View.VISIBLE : View.GONE);
            }
        }
    }
    
    /**
     * Loads list 2 exactly as get0List loads list 0, using list 2's paging fields, entities2,
     * adapter2 and handler message 2.
     */
    private class get2List extends AsyncTask<String, String, String>{
        private String NET_WORK="network";
        private ArrayList<OrderShangChengEntity> loaded = new ArrayList<OrderShangChengEntity>();

        private boolean flag;
        private String msg="加载失败";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(!Utils.isOpenNetwork(ShangChengOrderActivity.this)){
                flag=true;
            }
            if(page2index == 1){
                common_progressbar.setVisibility(View.VISIBLE);
                common_progress_tv.setText("正在加载...");
                animationDrawable.start();
                entities2.clear();
                if(adapter2!=null){
                    adapter2.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected String doInBackground(String... params) {
            if(flag){
                return NET_WORK;
            }
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("pageIndex", page2index + "");
            map.put("pageSize", page2size + "");
            map.put("userId", Common.currUser.getID() + "");
            // Status 2 selects list 2's orders.
            map.put("status", 2 + "");
            try {
                String json = HttpTool.postHttp("AppApi/UserCenter/GetOrderList", map);
                LogUtil.i(json);
                JSONObject ob = new JSONObject(json);
                String status = ob.getString("Status");
                if ("y".equals(status)) {
                    JSONArray array = ob.getJSONArray("Data");
                    for(int i=0;i<array.length();i++){
                        loaded.add(OrderShangChengEntity.getInstance(array.getJSONObject(i)));
                    }
                    page2total = ob.getInt("PageTotal");
                    return "y";
                }
                msg = ob.getString("Msg");
                return "n";
            } catch (Exception e) {
                e.printStackTrace();
                return "n";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            
            // Message 2 makes the handler create or refresh adapter2.
            handler.sendEmptyMessage(2);
            entities2.addAll(loaded);
            if(adapter2!=null){
                adapter2.notifyDataSetChanged();
            }
            
            if(animationDrawable.isRunning()){
                animationDrawable.stop();
                common_progressbar.setVisibility(View.GONE);
            }
            if (pull_list_view2.isRefreshing()) {
                pull_list_view2.onRefreshComplete();
            }
            // Same rollback of a failed next-page request as for list 0.
            if (!"y".equals(result) && page2index > 1) {
                page2index -= 1;
            }
            if (NET_WORK.equals(result)) {
                MyToast.show(ShangChengOrderActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
            } else if ("y".equals(result)) {
                no_data.setVisibility(View.GONE);
            } else if ("n".equals(result)) {
                no_data.setVisibility(entities2.size()==0 ? View.VISIBLE : View.GONE);
            }
        }
    }
    
    /**
     * Marks one order as done; params[0] is the order number. On "n", the failure message is
     * shown in a toast.
     */
    private class modifyStatus extends AsyncTask<String, String, String>{
        private String NET_WORK="network";

        private boolean flag;
        private String msg="加载失败";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The overlay is always shown here, unlike the list loads, which show it only for page
            // 1.
            common_progressbar.setVisibility(View.VISIBLE);
            common_progress_tv.setText("正在加载...");
            animationDrawable.start();
            if(!Utils.isOpenNetwork(ShangChengOrderActivity.this)){
                flag=true;
            }
        }
        
        @Override
        protected String doInBackground(String... params) {
            if(flag){
                return NET_WORK;
            }
            HashMap<String, String> map = new HashMap<String, String>();
            // The only request field is the order number passed in from showAlterDialog.
            map.put("orderNum", params[0]);
            try {
                String json = HttpTool.postHttp("AppApi/UserCenter/SetOrderStatus", map);
                LogUtil.i(json);
                JSONObject ob = new JSONObject(json);
                String status = ob.getString("Status");
                if ("y".equals(status)) {
                    return "y";
                }
                msg = ob.getString("Msg");
                return "n";
            } catch (Exception e) {
                e.printStackTrace();
                return "n";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            
            // The overlay is stopped before any reload, so the two reload tasks below start it
            // again in their onPreExecute.
            if(animationDrawable.isRunning()){
                animationDrawable.stop();
                common_progressbar.setVisibility(View.GONE);
            }
            if (NET_WORK.equals(result)) {
                MyToast.show(ShangChengOrderActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
            } else if ("y".equals(result)) {
                // reload both lists from their first page
                page0index = 1;
                // With both indexes at 1, each task clears its list in onPreExecute before
                // fetching page 1.
                page2index = 1;
                new get0List().execute();
                new get2List().execute();
            } else if ("n".equals(result)) {
                MyToast.show(ShangChengOrderActivity.this, msg, Toast.LENGTH_SHORT);
            }
        }
    }
    
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there.
     * msg.what is the list index 0–2. The first message for a list creates and attaches its
     * adapter. Later messages refresh it and expand every group, because groups added by a reload
     * appear collapsed.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
            case 0:
                if(adapter0==null){
                    adapter0 = new listView0();
                    pull_list_view0.getRefreshableView().setAdapter(adapter0);
                    // Read right after setAdapter, while every group is still collapsed, so the
                    // flat item count equals the group count. Groups that arrive later through
                    // notifyDataSetChanged are expanded in the else branch.
                    int groupCount = pull_list_view0.getRefreshableView().getCount();
                    for (int i = 0; i < groupCount; i++) {
                        pull_list_view0.getRefreshableView().expandGroup(i);
                    }
                }else{
                    adapter0.notifyDataSetChanged();
                    // Expanding a group that is already expanded leaves it unchanged, so it is
                    // enough to loop over all groups.
                    for (int i = 0; i < adapter0.getGroupCount(); i++) {
                        pull_list_view0.getRefreshableView().expandGroup(i);
                    }
                }
                break;
            case 1:
                if(adapter1==null){
                    adapter1 = new listView1();
                    pull_list_view1.getRefreshableView().setAdapter(adapter1);
                    // Read while every group is still collapsed, so the flat count equals the
                    // group count.
                    int groupCount = pull_list_view1.getRefreshableView().getCount();
                    for (int i = 0; i < groupCount; i++) {
                        pull_list_view1.getRefreshableView().expandGroup(i);
                    }
                }else{
                    adapter1.notifyDataSetChanged();
                    for (int i = 0; i < adapter1.getGroupCount(); i++) {
                        pull_list_view1.getRefreshableView().expandGroup(i);
                    }
                }
                break;
            case 2:
                if(adapter2==null){
                    adapter2 = new listView2();
                    pull_list_view2.getRefreshableView().setAdapter(adapter2);
                    // Read while every group is still collapsed, so the flat count equals the
                    // group count.
                    int groupCount = pull_list_view2.getRefreshableView().getCount();
                    for (int i = 0; i < groupCount; i++) {
                        pull_list_view2.getRefreshableView().expandGroup(i);
                    }
                }else{
                    adapter2.notifyDataSetChanged();
                    for (int i = 0; i < adapter2.getGroupCount(); i++) {
                        pull_list_view2.getRefreshableView().expandGroup(i);
                    }
                }
                break;
            }
        }
    };
    
    /**
     * One group per order in entities0. The group row shows the order number and either a state
     * label or the submit button. The child rows show goods, or a single summary row for orders
     * whose type is not 1. getChild returns the child position, not a data object.
     */
    private class listView0 extends BaseExpandableListAdapter{
        @Override
        public int getGroupCount() {
            return entities0.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // For example, an order of type 1 with 3 goods has 3 children; any other type has
            // exactly 1.
            return entities0.get(groupPosition).getOrderType()==1?entities0.get(groupPosition).getOrderGoods().size():1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return entities0.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView = View.inflate(ShangChengOrderActivity.this, R.layout.fragment_order_shangcheng_item_top, null);
            }
            TextView orderNum = (TextView)convertView.findViewById(R.id.orderNum);
            TextView tag = (TextView) convertView.findViewById(R.id.tag);
            TextView submit = (TextView)convertView.findViewById(R.id.submit);
            
            // Statuses 0–3 each get a label. From 3 upward the label is hidden and the submit
            // button shown instead; below 3 it is the other way round.
            int status = entities0.get(groupPosition).getStatus();
            switch (status) {
            case 0:
                tag.setText("订单失效");
                break;
            case 1:
                tag.setText("下单成功");
                break;
            case 2:
                tag.setText("未发货");
                break;
            case 3:
                tag.setText("已发货");
                break;
            }
            
            if(status>=3){
                submit.setVisibility(View.VISIBLE);
                tag.setVisibility(View.GONE);
            }else{
                tag.setVisibility(View.VISIBLE);
                submit.setVisibility(View.GONE);
            }
            
            submit.setText("确认收货");
            // A new listener is attached on every bind because a recycled group view may now show
            // a different position.
            submit.setOnClickListener(new ListView0ItemClickListener(groupPosition));
            orderNum.setText("订单号："+entities0.get(groupPosition).getNunmber());
            return convertView;
        }
        
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView = View.inflate(ShangChengOrderActivity.this, R.layout.fragment_order_shangcheng_item_01, null);
            }
            ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
            TextView name = (TextView) convertView.findViewById(R.id.name);
            TextView count = (TextView) convertView.findViewById(R.id.count);
            LinearLayout bottom = (LinearLayout) convertView.findViewById(R.id.bottom);
            TextView money = (TextView) convertView.findViewById(R.id.money);
            TextView time = (TextView) convertView.findViewById(R.id.time);
            
            // Every visibility is set in both branches because recycled child views keep the state
            // of their last bind. An order of another type shows its favor name with the money and
            // date row.
            if(entities0.get(groupPosition).getOrderType()!=1){
                iv.setVisibility(View.GONE);
                bottom.setVisibility(View.VISIBLE);
                count.setVisibility(View.GONE);
                name.setText(entities0.get(groupPosition).getFavorName());
            }else{
                count.setVisibility(View.VISIBLE);
                iv.setVisibility(View.VISIBLE);
                // In a goods order the money and date row appears only under the last item. With 3
                // goods that is child 2.
                if(childPosition==entities0.get(groupPosition).getOrderGoods().size()-1){
                    bottom.setVisibility(View.VISIBLE);
                }else{
                    bottom.setVisibility(View.GONE);
                }
                // The image URL is Common.HOST followed by the goods image path.
                imageLoader.displayImage(Common.HOST+entities0.get(groupPosition).getOrderGoods().get(childPosition).getGoodsImage(), iv, options);
                name.setText(entities0.get(groupPosition).getOrderGoods().get(childPosition).getGoodsName());
                count.setText("x"+entities0.get(groupPosition).getOrderGoods().get(childPosition).getGSum());
            }
            money.setText("实付款￥"+entities0.get(groupPosition).getTotalMoney());
            // The add date is passed with the input pattern "yyyy/MM/dd HH:mm:ss" and the output
            // pattern "yyyy/MM/dd".
            time.setText("下单日期："+Utils.getTimeMonthAndDay(entities0.get(groupPosition).getAddDate(), "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"));
            
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children are not selectable; only the group's submit button responds to taps.
            return false;
        }
    }
    
    /**
     * Keeps the group position from bind time and opens the confirmation dialog for that row of
     * entities0.
     */
    private class ListView0ItemClickListener implements View.OnClickListener{
        private int position;
        
        public ListView0ItemClickListener(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            showAlterDialog(position);
        }
        
    }
    
    /**
     * Adapter for list 1 over entities1, with the same children as list 0. The group hides its
     * state label and binds the submit button to open the payment screen for that order.
     */
    private class listView1 extends BaseExpandableListAdapter{
        @Override
        public int getGroupCount() {
            return entities1.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The same child-count rule as list 0: the number of goods for type 1, otherwise 1.
            return entities1.get(groupPosition).getOrderType()==1?entities1.get(groupPosition).getOrderGoods().size():1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return entities1.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView = View.inflate(ShangChengOrderActivity.this, R.layout.fragment_order_shangcheng_item_top, null);
            }
            TextView orderNum = (TextView)convertView.findViewById(R.id.orderNum);
            TextView tag = (TextView) convertView.findViewById(R.id.tag);
            tag.setVisibility(View.GONE);
            TextView submit = (TextView)convertView.findViewById(R.id.submit);
            submit.setText("去付款");
            // A new listener on every bind, so a recycled group view opens payment for the order
            // it now shows.
            submit.setOnClickListener(new listView1ItemClickListener(groupPosition));
            orderNum.setText("订单号："+entities1.get(groupPosition).getNunmber());
            return convertView;
        }
        
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView = View.inflate(ShangChengOrderActivity.this, R.layout.fragment_order_shangcheng_item_01, null);
            }
            ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
            TextView name = (TextView) convertView.findViewById(R.id.name);
            TextView count = (TextView) convertView.findViewById(R.id.count);
            LinearLayout bottom = (LinearLayout) convertView.findViewById(R.id.bottom);
            TextView money = (TextView) convertView.findViewById(R.id.money);
            TextView time = (TextView) convertView.findViewById(R.id.time);
            
            // Same layout rules as list 0: a single summary row for non-goods orders, and money
            // and date only under the last goods item.
            if(entities1.get(groupPosition).getOrderType()!=1){
                iv.setVisibility(View.GONE);
                bottom.setVisibility(View.VISIBLE);
                count.setVisibility(View.GONE);
                name.setText(entities1.get(groupPosition).getFavorName());
            }else{
                count.setVisibility(View.VISIBLE);
                iv.setVisibility(View.VISIBLE);
                if(childPosition==entities1.get(groupPosition).getOrderGoods().size()-1){
                    bottom.setVisibility(View.VISIBLE);
                }else{
                    bottom.setVisibility(View.GONE);
                }
                imageLoader.displayImage(Common.HOST+entities1.get(groupPosition).getOrderGoods().get(childPosition).getGoodsImage(), iv, options);
                name.setText(entities1.get(groupPosition).getOrderGoods().get(childPosition).getGoodsName());
                count.setText("x"+entities1.get(groupPosition).getOrderGoods().get(childPosition).getGSum());
            }
            money.setText("实付款："+"￥"+entities1.get(groupPosition).getTotalMoney());
            time.setText("下单日期："+Utils.getTimeMonthAndDay(entities1.get(groupPosition).getAddDate(), "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"));
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }
    
    /**
     * Opens the payment screen for one row of entities1, keeping the group position from bind
     * time.
     */
    private class listView1ItemClickListener implements View.OnClickListener{
        int position;
        
        public listView1ItemClickListener(int position) {
            super();
            this.position = position;
        }
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ShangChengOrderActivity.this, MyShangChengOrderPaymentActivity.class);
            // The cast requires the entity to implement Serializable; otherwise it throws
            // ClassCastException.
            intent.putExtra("OrderShangChengEntity", (Serializable) entities1.get(position));
            // Request code 10 is the one onActivityResult checks before reloading lists 0 and 1.
            startActivityForResult(intent, 10);
            overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
        }
        
    }
    
    /**
     * Adapter for list 2 over entities2. Groups hide the submit button and show a fixed state
     * label, and children follow the same rules as the other two lists.
     */
    private class listView2 extends BaseExpandableListAdapter{
        @Override
        public int getGroupCount() {
            return entities2.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The same child-count rule: the number of goods for type 1, otherwise 1.
            return entities2.get(groupPosition).getOrderType()==1?entities2.get(groupPosition).getOrderGoods().size():1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return entities2.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView = View.inflate(ShangChengOrderActivity.this, R.layout.fragment_order_shangcheng_item_top, null);
            }
            TextView orderNum = (TextView)convertView.findViewById(R.id.orderNum);
            TextView tag = (TextView) convertView.findViewById(R.id.tag);
            TextView submit = (TextView)convertView.findViewById(R.id.submit);
            submit.setVisibility(View.GONE);
            tag.setText("已完成");
            orderNum.setText("订单号："+entities2.get(groupPosition).getNunmber());
            return convertView;
        }
        
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView = View.inflate(ShangChengOrderActivity.this, R.layout.fragment_order_shangcheng_item_01, null);
            }
            ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
            TextView name = (TextView) convertView.findViewById(R.id.name);
            TextView count = (TextView) convertView.findViewById(R.id.count);
            LinearLayout bottom = (LinearLayout) convertView.findViewById(R.id.bottom);
            TextView money = (TextView) convertView.findViewById(R.id.money);
            TextView time = (TextView) convertView.findViewById(R.id.time);
            
            // Same layout rules as list 0: a single summary row for non-goods orders, and money
            // and date only under the last goods item.
            if(entities2.get(groupPosition).getOrderType()!=1){
                iv.setVisibility(View.GONE);
                bottom.setVisibility(View.VISIBLE);
                count.setVisibility(View.GONE);
                name.setText(entities2.get(groupPosition).getFavorName());
            }else{
                count.setVisibility(View.VISIBLE);
                iv.setVisibility(View.VISIBLE);
                if(childPosition==entities2.get(groupPosition).getOrderGoods().size()-1){
                    bottom.setVisibility(View.VISIBLE);
                }else{
                    bottom.setVisibility(View.GONE);
                }
                imageLoader.displayImage(Common.HOST+entities2.get(groupPosition).getOrderGoods().get(childPosition).getGoodsImage(), iv, options);
                name.setText(entities2.get(groupPosition).getOrderGoods().get(childPosition).getGoodsName());
                count.setText("x"+entities2.get(groupPosition).getOrderGoods().get(childPosition).getGSum());
            }
            money.setText("实付款："+"￥"+entities2.get(groupPosition).getTotalMoney());
            time.setText("下单日期："+Utils.getTimeMonthAndDay(entities2.get(groupPosition).getAddDate(), "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"));
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Not selectable, matching the other two adapters.
            return false;
        }
    }
}
