/*
 * Shows the current user's collected mall goods in a pull-to-refresh list that loads page by page
 * from the collection endpoint. onActivityCreated wires the views first, then starts a getList
 * task; a pull from the top reloads page 1, and a pull from the bottom asks for the next page
 * while pages remain. getList posts the request on a background thread, and onPostExecute replaces
 * or extends shangChengList and signals handler, which builds the adapter once and refreshes it
 * after that. Tapping a row opens the detail screen with request code 11, and a 111 result
 * carrying a position drops that row from the list.
 */
package com.melnoza.dream.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.ShangChengDetailActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.ShangChengEntity;
import com.melnoza.dream.refresh.PullToRefreshBase;
import com.melnoza.dream.refresh.PullToRefreshListView;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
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
 * 我的收藏商城
 */
public class MyShouCangShangChengFragment extends Fragment {
    /**
     * One-based page currently loaded: a top pull resets it to 1, a next-page pull raises it
     * before fetching, and a failed fetch lowers it again.
     */
    private int pageIndex = 1;// 页码索引
    private int pageSize = 10;// 每页条数
    /**
     * Starts at 1, so no bottom pull can move past page 1 until a successful response sets it from
     * PageTotal.
     */
    private int pageTotal = 1;// 总页数
    private View rootView;
    private ListAdapter adapter;
    private LinearLayout no_data;// 没有数据的时候显示
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Adapter methods read this field on every call, so swapping the reference on a page-1 load is
     * seen on the next notify.
     */
    private ArrayList<ShangChengEntity> shangChengList = new ArrayList<ShangChengEntity>();
    private LinearLayout common_progressbar;// 进度条显示
    private ImageView common_progress_iv;// 进度条显示
    private TextView common_progress_tv;// 进度条显示
    private AnimationDrawable animationDrawable;// 进度条动画
    private PullToRefreshListView pull_list_view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = View.inflate(getActivity(), R.layout.fragment_zuixinyinyue,
                null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        // Must follow initView, because onPreExecute uses the progress views and animation that
        // initView finds.
        new getList().execute();
    }

    private void initView() {
        pull_list_view = (PullToRefreshListView) rootView
                .findViewById(R.id.pull_list_view_0);
        pull_list_view
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (pull_list_view.hasPullFromTop()) {
                            pageIndex = 1;
                            new getList().execute();
                        } else {
                            // With pageIndex 2 and pageTotal 3, page 3 is requested; at 3 of 3 no
                            // task starts, so the toast shows instead.
                            if (pageIndex + 1 <= pageTotal) {
                                pageIndex++;
                                new getList().execute();
                            } else {
                                MyToast.show(getActivity(), "已经是最后一页",
                                        Toast.LENGTH_SHORT);
                                // No task runs on this branch, so the pull indicator has to be
                                // closed here or it stays spinning.
                                pull_list_view.onRefreshComplete();
                            }
                        }
                    }
                });
        common_progressbar = (LinearLayout) rootView
                .findViewById(R.id.common_progressbar);
        common_progress_iv = (ImageView) rootView
                .findViewById(R.id.common_progress_iv);
        common_progress_tv = (TextView) rootView
                .findViewById(R.id.common_progress_tv);
        common_progress_iv.setBackgroundResource(R.anim.loading_image);
        // The frame animation comes from the background set just above; onPreExecute starts it
        // only for page-1 loads.
        animationDrawable = (AnimationDrawable) common_progress_iv
                .getBackground();
        no_data = (LinearLayout) rootView.findViewById(R.id.no_data);
        // Options for every row image, built here before handler can create the adapter that uses
        // them; RGB_565 stores two bytes per pixel.
        options = new DisplayImageOptions.Builder().showStubImage(
                R.drawable.default_img_small)
                .showImageForEmptyUri(R.drawable.default_img_small)
                .showImageOnFail(R.drawable.default_img_small)
                .cacheOnDisc(true).cacheInMemory(true).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 11 is the request code ItemClickListener uses; only a 111 result with a real position
        // changes the list.
        if (requestCode == 11 && resultCode == 111) {
            int position = data.getIntExtra("position", -1);
            if (position != -1) {
                // Removes by index, so the position must still match the row that opened the
                // detail screen.
                shangChengList.remove(position);
                if (shangChengList.size() == 0) {
                    no_data.setVisibility(View.VISIBLE);
                } else {
                    no_data.setVisibility(View.GONE);
                }
                // The adapter is refreshed through handler, the same path the loader uses.
                handler.sendEmptyMessage(0);
            }
        }
    }

    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return shangChengList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the entity; rows read shangChengList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and caches child views only for a new row; recycled rows reuse the holder
            // from their tag.
            if (convertView == null) {
                convertView = View.inflate(getActivity(),
                        R.layout.activity_shangcheng_bottom, null);
                holder = new ViewHolder();
                holder.iv = (ImageView) convertView
                        .findViewById(R.id.iv_activity_shangcheng_item);
                holder.name = (TextView) convertView
                        .findViewById(R.id.tv_activity_shangcheng_item_name);
                holder.content = (TextView) convertView
                        .findViewById(R.id.tv_activity_shangcheng_item_dizhi);
                holder.money = (TextView) convertView
                        .findViewById(R.id.tv_activity_shangcheng_money);
                holder.yuanjia = (TextView) convertView
                        .findViewById(R.id.tv_activity_shangcheng_yuanjia);
                holder.xiaoliang = (TextView) convertView
                        .findViewById(R.id.xiaoliang);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The image URL is Common.HOST followed by the item's small-image path.
            imageLoader.displayImage(Common.HOST
                    + (shangChengList.get(position).getImgSmall()), holder.iv,
                    options);
            holder.name.setText(shangChengList.get(position).getGoodsName());
            holder.content.setText(shangChengList.get(position).getSubTitle());
            holder.money.setText("现价：￥"
                    + shangChengList.get(position).getPrice());
            holder.yuanjia.setText("原价：￥"
                    + shangChengList.get(position).getOriginalPrice());
            holder.xiaoliang.setVisibility(View.VISIBLE);
            holder.xiaoliang.setText("销量"
                    + shangChengList.get(position).getSoldNum());

            // A new listener on each bind keeps recycled rows tied to their current position.
            convertView.setOnClickListener(new ItemClickListener(position));
            return convertView;
        }

    }

    DisplayImageOptions options;

    private class getList extends AsyncTask<String, String, String> {
        /**
         * Set in onPreExecute when there is no network, so doInBackground returns NET_WORK without
         * a request.
         */
        private boolean flag;
        private String msg = "加载失败";
        private final String SUCCESS = "y";
        private final String FAIL = "n";
        private String NET_WORK = "network";
        private ArrayList<ShangChengEntity> pageList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!Utils.isOpenNetwork(getActivity())) {
                flag = true;
            }
            // A page-1 load shows the spinner and empties the list right away, so the old items
            // vanish while the reload runs.
            if (pageIndex == 1) {
                common_progressbar.setVisibility(View.VISIBLE);
                common_progress_tv.setText("正在加载...");
                animationDrawable.start();
                shangChengList.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            if (flag) {
                return NET_WORK;
            }
            // pageIndex is read here on the worker thread, with the value the refresh listener set
            // before execute.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("pageSize", pageSize + "");
            map.put("pageIndex", pageIndex + "");
            map.put("userId", Common.currUser.getID() + "");
            map.put("Types", "2");
            try {
                String returnString = HttpTool.postHttp(
                        "AppApi/AppCollection/GetMyCollection", map);
                LogUtil.i(returnString);
                JSONObject ob = new JSONObject(returnString);
                // This local shadows the network field flag and holds the response's Status value.
                String flag = ob.getString("Status");
                if (SUCCESS.equals(flag)) {
                    JSONArray array = null;
                    try {
                        array = ob.getJSONArray("Data");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The page is applied to the list on the UI thread in onPostExecute.
                    pageList = ShangChengEntity.getShangChengList(array);
                    // pageTotal is updated on success and bounds later bottom pulls.
                    pageTotal = ob.getInt("PageTotal");
                    return SUCCESS;
                } else {
                    msg = ob.getString("Msg");
                    return FAIL;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return FAIL;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The animation only runs for page-1 loads, so the spinner is hidden only after those.
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
                common_progressbar.setVisibility(View.GONE);
            }
            // Closes the pull indicator for loads that a pull started.
            if (pull_list_view.isRefreshing()) {
                pull_list_view.onRefreshComplete();
            }
            if (SUCCESS.equals(result)) {
                // Page 1 replaces the list with the fetched page; later pages append, so ten items
                // plus a second page of ten gives twenty.
                if (pageIndex == 1) {
                    shangChengList = pageList;
                } else {
                    shangChengList.addAll(pageList);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (pageIndex > 1) {
                pageIndex--;
            }
            // Sent for every result, so the adapter exists after the first load even if it failed.
            handler.sendEmptyMessage(0);
            if (NET_WORK.equals(result)) {
                MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
            } else if (SUCCESS.equals(result)) {
                if (shangChengList.size() == 0) {
                    no_data.setVisibility(View.VISIBLE);
                } else {
                    no_data.setVisibility(View.GONE);
                }
            } else if (FAIL.equals(result)) {
                // A failure shows the empty view only when no items are listed.
                no_data.setVisibility(shangChengList.size() == 0 ? View.VISIBLE
                        : View.GONE);
            }
        }
    }

    /**
     * Created with the fragment on the main thread, so handleMessage runs there and can touch
     * views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // The first message attaches a new adapter to the inner list view; later ones only
                // notify it.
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

    private class ViewHolder {
        ImageView iv;
        TextView yuanjia, content, name, money, xiaoliang;
    }

    /**
     * Stores the row position from bind time for use when the row is tapped.
     */
    private class ItemClickListener implements View.OnClickListener {
        int position;

        public ItemClickListener(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(),
                    ShangChengDetailActivity.class);
            // The entity ID names the goods, and the position goes along so the result can name
            // the row to remove.
            intent.putExtra("goodId", shangChengList.get(position).getID());
            intent.putExtra("position", position);
            // The fragment's own startActivityForResult sends the result back to this fragment's
            // onActivityResult.
            startActivityForResult(intent, 11);
            getActivity().overridePendingTransition(R.anim.translate_in,
                    R.anim.translate_out);
        }
    }
}
