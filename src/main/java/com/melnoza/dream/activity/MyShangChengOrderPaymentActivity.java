/*
 * Shows a mall order for payment and runs that payment through either the Alipay or the WeChat
 * SDK. onCreate registers the WeChat API and a receiver for "PAY_STATUS" broadcasts, then starts
 * two background tasks: one loads the first shipping address returned for the user, and the other
 * loads the order's items. getData groups those items by shop into map and totals them into money,
 * and a nested list shows one card per shop. submit checks the address, the pay type and the
 * login, then Submit posts the order; on success it either starts an Alipay PayTask or sends a
 * signed WeChat PayReq through handler. A reported success from either path runs PaySuccess, which
 * asks the server to confirm before the screen closes with result code 100.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.OrderShangChengEntity;
import com.melnoza.dream.entity.OrderShangChengPayEntity;
import com.melnoza.dream.entity.ShouHuoAddressEntity;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.PayResult;
import com.melnoza.dream.util.Utils;
import com.melnoza.dream.util.WXPAYUtil;
import com.melnoza.dream.util.ZFBPAYUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyShangChengOrderPaymentActivity extends Activity {

    private ListView listView;
    private RelativeLayout zhifubao_rl, weixin_rl;
    private ImageView dock_left_iv;
    private TextView dock_center_tv;
    private TextView bottom_money_tv;
    /**
     * Index 0 holds the Alipay checkmark and index 1 the WeChat one. These indices match the
     * values RlClickListener writes into payType.
     */
    private ArrayList<ImageView> right_iv_list = new ArrayList<ImageView>();
    private LinearLayout common_progressbar;
    private ImageView common_progress_iv;
    private TextView common_progress_tv;
    private AnimationDrawable animationDrawable;
    /**
     * Read from the "OrderShangChengEntity" intent extra in initTitleBar. initView and both order
     * tasks read it later, so it must be set before they run.
     */
    private OrderShangChengEntity orderShangChengEntity;
    private TextView order_num;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    private LinearLayout address;
    private TextView address_tv;
    private TextView name;
    private TextView phone;
    /**
     * Chosen shipping address. It stays null until getAddress succeeds or the address picker
     * returns one, and submit refuses to continue while it is null.
     */
    private ShouHuoAddressEntity entity = null;
    /**
     * Keys are 0-based shop indices, in the order each shop first appears; values are that shop's
     * items. Both adapters and Submit look entries up by 0..size-1, so the keys must stay
     * contiguous.
     */
    private HashMap<Integer, ArrayList<OrderShangChengPayEntity>> map;
    private ScrollView scrollView;
    private ListViewAdapter adapter;
    private IWXAPI api;
    private PayReq request;
    /**
     * Filled by Submit from the WeChat prepay response, then copied into the PayReq by genPayReq.
     */
    private String PrepayID;
    /**
     * Order code returned by the GoodsOrder call in Submit. It is sent as out_trade_no, as the
     * Alipay trade number and as the number that PaySuccess checks.
     */
    private String OrderNumber;
    private BroadcastReceiver payBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shangcheng_order_pay);
        // This api instance is kept so handler can later send the PayReq through it.
        api = WXAPIFactory.createWXAPI(this, null); //初始化微信api
        api.registerApp(Common.WXPAY_APP_ID); //注册appid
        // Listens for "PAY_STATUS" intents that carry an "errCode" extra. onDestroy unregisters
        // it, which pairs with this single registration.
        payBroadcastReceiver = new PayBroadcaseReciver();
        IntentFilter filter = new IntentFilter("PAY_STATUS");
        registerReceiver(payBroadcastReceiver, filter);
        // Order matters here. initTitleBar reads the order entity that initView displays, and both
        // tasks need the views and the progress animation that initView sets up.
        initTitleBar();
        initView();
        // Both tasks run at the same time. Only UpdateDetail shows the progress overlay;
        // getAddress reports back only through its text fields or a toast.
        new getAddress().execute();
        new UpdateDetail().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(payBroadcastReceiver);
    }

    private void initTitleBar() {
        dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
        dock_left_iv.setImageResource(R.drawable.back);
        dock_left_iv.setVisibility(View.VISIBLE);
        dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
        dock_center_tv.setText("订单支付");
        // Without this extra, orderShangChengEntity stays null and getOrderNum throws a
        // NullPointerException inside initView.
        orderShangChengEntity = (OrderShangChengEntity) getIntent().getSerializableExtra("OrderShangChengEntity");
    }

    public String getOrderNum() {
        return orderShangChengEntity.getNunmber();
    }

    private void initView() {
        name = (TextView) findViewById(R.id.name);
        phone = (TextView) findViewById(R.id.phone);
        address_tv = (TextView) findViewById(R.id.tv_address);
        address = (LinearLayout) findViewById(R.id.address);
        address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyShangChengOrderPaymentActivity.this, ShouHuoAddressActivity.class);
                // Request code 100 is matched in onActivityResult together with result code 10.
                startActivityForResult(intent, 100);
                overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
            }
        });

        scrollView = (ScrollView) findViewById(R.id.scroll);
        order_num = (TextView) findViewById(R.id.tv_order_number);
        order_num.setText("订单号：" + getOrderNum());
        listView = (ListView) findViewById(R.id.lv_activity_order_pay);
        listView.setFocusable(false);
        listView.setFocusableInTouchMode(false);
        // Returning true consumes every touch, so the inner list never scrolls or clicks by
        // itself. For down, up, move and cancel it also lets the ScrollView intercept again, so
        // the page still scrolls over the list.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_CANCEL:
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });


        bottom_money_tv = (TextView) findViewById(R.id.tv_all_money);

        zhifubao_rl = (RelativeLayout) findViewById(R.id.rl_zhifubao);
        weixin_rl = (RelativeLayout) findViewById(R.id.rl_weixin);
        // The index given here becomes payType: 0 selects Alipay and 1 selects WeChat.
        zhifubao_rl.setOnClickListener(new RlClickListener(0));
        weixin_rl.setOnClickListener(new RlClickListener(1));

        right_iv_list.add((ImageView) findViewById(R.id.iv_zhifubao_right));
        right_iv_list.add((ImageView) findViewById(R.id.iv_weixin_right));

        common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
        common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
        common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
        // The loading animation becomes the image's background. Each task starts this
        // AnimationDrawable and later stops it.
        common_progress_iv.setBackgroundResource(R.anim.loading_image);
        animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();

        // ItemLVAdapter uses these options for product images. default_img_small covers the
        // loading, empty-URI and failed cases, and RGB_565 stores 2 bytes per pixel instead of the
        // 4 of ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_img_small)
                .showImageForEmptyUri(R.drawable.default_img_small)
                .showImageOnFail(R.drawable.default_img_small)
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the address picker's result code 10 is handled, and its data is read as a
        // ShouHuoAddressEntity under "entity".
        if (requestCode == 100 && resultCode == 10) {
            entity = (ShouHuoAddressEntity) data.getSerializableExtra("entity");
            name.setText("收货人：" + entity.getUserName());
            phone.setText("联系电话：" + entity.getMobile());
            address_tv.setText("地址：" + entity.getCity() + entity.getAddress());
        }
    }

    /**
     * PaySuccess and onBackPressed also call this, so every exit from the screen uses the reverse
     * slide animation.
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
     * Example: items with shop ids [7, 3, 7] give shopId [7, 3] and map {0: [item0, item2], 1:
     * [item1]}. money becomes the sum of all three TotalPrice values, and the list height becomes
     * dip2px(3*60 + 2*170) = 520dp.
     */
    public void getData() {
        //区分商铺,分别保存到map中
        map= new HashMap<>();
       //商铺list
        ArrayList<Integer> shopId=new ArrayList<Integer>();
        // contains() removes repeats but keeps the order of first appearance, and that order fixes
        // each shop's map key.
        for (int i=0;i<entityes.size();i++){
            if(!shopId.contains(entityes.get(i).getShopId())){
                shopId.add(entityes.get(i).getShopId());
            }
        }
        // money is reset so that a second call does not add the prices on top of an old total.
        money=0;
        for(int i=0;i<shopId.size();i++){
            int shopID=shopId.get(i);
            ArrayList<OrderShangChengPayEntity>ent=new ArrayList<OrderShangChengPayEntity>();
            for (int j=0;j<entityes.size();j++){
                int id=entityes.get(j).getShopId();
                if(shopID==id){
                    ent.add(entityes.get(j));
                    // TotalPrice is parsed as a double. A non-numeric value throws
                    // NumberFormatException on the main thread.
                    money+=Double.parseDouble(entityes.get(j).getTotalPrice());

                }
            }
            map.put(i, ent);
             }

        // The height is fixed at 60dp per item plus 170dp per shop card, so the whole list is laid
        // out inside the ScrollView without needing to scroll itself.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Utils.dip2px(MyShangChengOrderPaymentActivity.this, entityes.size() * 60+map.size()*170));
        listView.setLayoutParams(lp);

        adapter = new ListViewAdapter();
        listView.setAdapter(adapter);
        // money is joined as a Java double, so a total of 10 shows as "10.0" and 12.5 shows as
        // "12.5".
        bottom_money_tv.setText("应付金额：￥" + money);
    }

    /**
     * Checks run in order: address, then pay type, then login. If the user is not logged in, they
     * go to LoginActivity and nothing is submitted, so they must tap again afterwards.
     */
    public void submit(View view) {
        if (entity == null) {
            MyToast.show(MyShangChengOrderPaymentActivity.this, "请选择收货地址", Toast.LENGTH_SHORT);
            return;
        }
        if (payType == -1) {
            MyToast.show(MyShangChengOrderPaymentActivity.this, "请选择支付方式", Toast.LENGTH_SHORT);
            return;
        }
        if (Common.currUser==null||!Common.currUser.isLogin()) {
            Intent intent = new Intent(MyShangChengOrderPaymentActivity.this, LoginActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
        }else {
            new Submit().execute();
        }
    }

    /** * call alipay sdk pay. 调用支付宝支付 */
    private void ZFBPAY() {
        // The amount is passed as the double's string form. OrderNumber comes from Submit, so this
        // only runs after Submit has succeeded.
        String orderInfo = ZFBPAYUtil.getOrderInfo("购买商品", "购买商品", money + "", OrderNumber);
        String sign = ZFBPAYUtil.sign(orderInfo);
        try {/** * 仅需对sign 做URL编码 */
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset the platform must support, so this catch is not reached in
            // practice.
            e.printStackTrace();
        }
        /** * 完整的符合支付宝参数规范的订单信息 */
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + ZFBPAYUtil.getSignType();
        // PayTask.pay blocks until the payment finishes, so it runs on its own thread. The raw
        // result string comes back to handler as message 100 and is handled on the main thread.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(MyShangChengOrderPaymentActivity.this);//构造PayTask 对象
                String result = alipay.pay(payInfo);//调用支付接口，获取支付结果
                Message msg = new Message();
                msg.what = 100;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }


    /**
     * This Handler is created during field initialisation on the main thread, so it runs on the
     * main looper. It handles two message codes: 100 carries the Alipay result string, and 0 comes
     * from Submit to start WeChat payment.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 100:
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知
                         //支付成功
                        new PaySuccess().execute(OrderNumber);

                    } else if (TextUtils.equals(resultStatus, "8000")) {

                        Toast.makeText(MyShangChengOrderPaymentActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                    }

                    break;
                case 0: //微信支付
                	// The request is sent only if WeChat is still the chosen pay type when the
                	// message arrives.
                	if(payType==1){
	                    request = new PayReq(); //调用微信支付
	                    // request has to exist before genPayReq fills it in, and PrepayID must
	                    // already be set by Submit.
	                    genPayReq();
	                    api.sendReq(request);
                	}
                    break;

            }
        }
    };

    // 微信支付的请求参数
    private void genPayReq() {
        // The six fields are signed together with their current values, so changing any of them
        // after genAppSign would no longer match the signature. The keys are added in ascending
        // alphabetical order.
        request.appId = Common.WXPAY_APP_ID;
        request.partnerId = Common.WXPAY_MCH_ID;
        request.prepayId = PrepayID;
        request.packageValue = "Sign=WXPay";
        request.nonceStr = WXPAYUtil.genNonceStr();
        request.timeStamp = String.valueOf(WXPAYUtil.genTimeStamp());
        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
        signParams.add(new BasicNameValuePair("appid", request.appId));
        signParams.add(new BasicNameValuePair("noncestr", request.nonceStr));
        signParams.add(new BasicNameValuePair("package", request.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", request.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", request.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", request.timeStamp));
        request.sign = WXPAYUtil.genAppSign(signParams);
    }


    /**
     * Returns "network" when there is no network, "y" when the order is placed (and, for WeChat, a
     * prepay id has been received), and "n" otherwise. msg holds the server's message for the "n"
     * case.
     */
    private class Submit extends AsyncTask<String, String, String> {
        private boolean flag;
        /**
         * This default text is what the user sees when an exception is thrown before any server
         * Msg has been read.
         */
        private String msg = "加载失败";
        private String NET_WORK = "network";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!Utils.isOpenNetwork(MyShangChengOrderPaymentActivity.this)) {
                // The network is checked on the main thread, and the flag makes doInBackground
                // skip every request.
                flag = true;
            }
            common_progressbar.setVisibility(View.VISIBLE);
            common_progress_tv.setText("正在加载...");
            animationDrawable.start();
        }

        @Override
        protected String doInBackground(String... strings) {

            if (flag) {
                return NET_WORK;
            }
            HashMap<String, String> map2 = new HashMap<String, String>();
            map2.put("orderNum", orderShangChengEntity.getNunmber() + "");
            map2.put("userId", Common.currUser.getID() + "");
            map2.put("shopAId", entity.getID() + "");
            // OrderType "1" is the same order type that UpdateDetail sends as "orderType".
            map2.put("OrderType", "1");
            map2.put("total", money + "");
            if (payType == 0) {
                map2.put("payType", "支付宝");
            } else {
                map2.put("payType", "微信");
            }
            //拼接json
            String goodJson = "[";
            for (int i = 0; i < map.size(); i++) {
            	ArrayList<OrderShangChengPayEntity> shangPinDetailEntities=map.get(i);
                // Every list in map has at least one item, because it is built from ids that
                // appeared. The shop message is kept on item 0, which is also where
                // TextChangeListener writes it.
                goodJson += "{\"SId\":" + shangPinDetailEntities.get(0).getShopId() + ",\"SMsg\":"
                        + JSONObject.quote(shangPinDetailEntities.get(0).getUMsg()) + ",\"GItem\":[";
                for (int j = 0; j < shangPinDetailEntities.size(); j++) {
                    goodJson += "{\"GId\":" + shangPinDetailEntities.get(j).getGoodsId() + ",\"GSum\":"
                            + shangPinDetailEntities.get(j).getGSum() + "}";
                    if(j!=shangPinDetailEntities.size()-1){
                    	goodJson += ",";
                    }
                }
                goodJson += "]}";
                if(i!=map.size()-1){
                	 goodJson += ",";
                }
            }
            goodJson += "]";

            map2.put("goodJson", goodJson);

            try {
                // This first call creates the order. WeChat then needs a second call to get a
                // prepay id, while Alipay needs only OrderNumber.
                String json = HttpTool.postHttp("AppApi/ShopCenter/GoodsOrder", map2);
                LogUtil.i(json);
                JSONObject ob = new JSONObject(json);
                String status = ob.getString("Status");
                if ("y".equals(status)) {
                    //成功   data 返回的订单编码
                    OrderNumber = ob.getString("Data");
                    if(payType==1){
                        HashMap<String, String> map1 = new HashMap<>();
                        map1.put("out_trade_no", OrderNumber);
                        map1.put("body", "购买商品");
                        // 金额以分为单位，四舍五入避免浮点误差少算一分
                        map1.put("total_fee", String.valueOf(Math.round(money * 100)));
                        map1.put("trade_type", "APP");
                        String json1 = HttpTool.postHttp("AppApi/Weixin/Index", map1);
                        LogUtil.i(json1);
                        JSONObject obj = new JSONObject(json1);
                        String status1 = obj.getString("Status");
                        if ("y".equals(status1)) {
                            //订单
                            JSONObject jsb = new JSONObject(obj.getString("Data").replaceAll("/", ""));
                            PrepayID = jsb.getString("prepay_id");
                            return "y";
                        } else {
                            msg = obj.getString("Msg");
                            return "n";
                        }
                    }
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The overlay is hidden only while the animation is running, which onPreExecute
            // guarantees here.
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
                common_progressbar.setVisibility(View.GONE);
            }
            if ("y".equals(s)) {
            	if(payType==1){
            		// WeChat payment goes through handler message 0, which builds and sends the
            		// PayReq. Alipay starts its own worker thread in ZFBPAY.
            		handler.sendEmptyMessage(0);
            	}else if(payType==0){
            			ZFBPAY();
            	}
            } else if (NET_WORK.equals(s)) {
                MyToast.show(MyShangChengOrderPaymentActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
            } else {
                MyToast.show(MyShangChengOrderPaymentActivity.this, msg, Toast.LENGTH_SHORT);
            }

        }
    }

    /**
     * Unlike the other tasks, flag starts true and is cleared when there is no network. That case
     * returns "n" with a no-network message and makes no request.
     */
    private class PaySuccess extends AsyncTask<String, String, String> {
        private boolean flag = true;
        private String msg = "加载失败";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!Utils.isOpenNetwork(MyShangChengOrderPaymentActivity.this)) {
                flag = false;
                msg = "当前网络不可用";
            }
            common_progressbar.setVisibility(View.VISIBLE);
            common_progress_tv.setText("正在加载...");
            animationDrawable.start();
        }

        @Override
        protected String doInBackground(String... strings) {
            if (!flag) {
                return "n";
            }
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("number", strings[0]);
            try {
                String json = HttpTool.postHttp("AppApi/ShopCenter/IsPaySuccess", map);
                LogUtil.i(json);
                JSONObject ob = new JSONObject(json);
                String status = ob.getString("Status");
                // Msg is read before Status is checked, so a failed confirmation shows the
                // server's text. If Msg is missing, the exception leaves the default text in
                // place.
                msg = ob.getString("Msg");
                if ("y".equals(status)) {
                    return  "y";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "n";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
                common_progressbar.setVisibility(View.GONE);
            }
            if ("y".equals(s)) {
                MyToast.show(MyShangChengOrderPaymentActivity.this, "支付成功", Toast.LENGTH_SHORT);
                // Result code 100 is set before finishing so the calling activity receives it.
                MyShangChengOrderPaymentActivity.this.setResult(100);
                clickLeft(null);

            } else {
                MyToast.show(MyShangChengOrderPaymentActivity.this, msg, Toast.LENGTH_SHORT);

            }
        }
    }

    /**
     * -1 means no method chosen yet, 0 means Alipay and 1 means WeChat. submit blocks while the
     * value is -1.
     */
    private int payType = -1;
    /**
     * Total of the order's item prices, computed by getData. Submit sends it as total and as
     * WeChat total_fee, and ZFBPAY sends it to Alipay.
     */
    private double money;

    /**
     * Shows the checkmark at index and hides the other one, then records index in payType.
     * Choosing WeChat first checks that the WeChat app is installed; if it is not, the method
     * returns before payType is set, so the earlier choice stays in payType.
     */
    private class RlClickListener implements View.OnClickListener {
        private int index;

        public RlClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            for (int i = 0; i < right_iv_list.size(); i++) {
                if (i == index) {
                    if(i==1){
                        // This separate instance, built with an empty app id, is used only for the
                        // install check.
                        IWXAPI api = WXAPIFactory.createWXAPI(MyShangChengOrderPaymentActivity.this, "");
                        if (!api.isWXAppInstalled()) {
                            MyToast.show(MyShangChengOrderPaymentActivity.this, "目前您的微信版本过低或未安装微信，需要安装微信才能使用", Toast.LENGTH_SHORT);
                            return;
                        }
                    }

                    payType = i;

                    right_iv_list.get(i).setVisibility(View.VISIBLE);
                } else {
                    right_iv_list.get(i).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * UpdateDetail fills this list on a background thread, and getData reads it on the main thread
     * after onPostExecute.
     */
    private ArrayList<OrderShangChengPayEntity> entityes;

    {
        // The instance initializer runs before onCreate, so the list already exists when
        // UpdateDetail starts.
        entityes = new ArrayList<OrderShangChengPayEntity>();
    }

    private class UpdateDetail extends AsyncTask<String, String, String> {
        private boolean flag;
        private String msg = "加载失败";
        private String NET_WORK = "network";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!Utils.isOpenNetwork(MyShangChengOrderPaymentActivity.this)) {
                flag = true;
            }
            common_progressbar.setVisibility(View.VISIBLE);
            common_progress_tv.setText("正在加载...");
            animationDrawable.start();
        }

        @Override
        protected String doInBackground(String... strings) {
            if (flag) {
                return NET_WORK;
            }
            HashMap<String, String> map1 = new HashMap<String, String>();
            map1.put("orderID", orderShangChengEntity.getID() + "");
            map1.put("orderType", "1");
            try {
                String json = HttpTool.postHttp("AppApi/UserCenter/GetOrderDetail", map1);
                LogUtil.i(json);
                JSONObject ob = new JSONObject(json);
                String status = ob.getString("Status");
                if ("y".equals(status)) {
                    JSONArray array = ob.getJSONArray("Data");
                    for (int i = 0; i < array.length(); i++) {
                        // Items are appended, one entity per element of the Data array.
                        entityes.add(OrderShangChengPayEntity.getInstance(array.getJSONObject(i)));
                    }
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
                common_progressbar.setVisibility(View.GONE);
            }

            if ("y".equals(s)) {
                // The shop grouping and the total are built only after the items load
                // successfully. On failure map stays null and no adapter is set.
                getData();
            } else if (NET_WORK.equals(s)) {
                MyToast.show(MyShangChengOrderPaymentActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
            } else {
                MyToast.show(MyShangChengOrderPaymentActivity.this, msg, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Each row is one shop card: its name, an editable message and an inner list of the shop's
     * items. A new row is inflated on every call, so its EditText never carries a watcher that
     * belongs to another shop's row.
     */
    private class ListViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return map.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
        	view = View.inflate(MyShangChengOrderPaymentActivity.this, R.layout.activity_shangcheng_order_pay_item_01, null);

            TextView shopName = (TextView) view.findViewById(R.id.shopName);
            ListView itemLV = (ListView) view.findViewById(R.id.lv_activity_order_pay);
            // The inner list is given 60dp per item, which matches the 60 per item that getData
            // adds to the outer height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    Utils.dip2px(MyShangChengOrderPaymentActivity.this, map.get(i).size() * 60));
            itemLV.setLayoutParams(lp);
            EditText liuyan = (EditText) view.findViewById(R.id.liuyan);
            // The saved message is set before the watcher is attached, so filling in the field
            // does not trigger a write-back.
            liuyan.setText(map.get(i).get(0).getUMsg());
            shopName.setText(map.get(i).get(0).getShopName());
            itemLV.setAdapter(new ItemLVAdapter(i));
            liuyan.addTextChangedListener(new TextChangeListener(i,liuyan));
            return view;
        }
    }

    /**
     * Lists the items of one shop. position is the map key fixed when the adapter is created.
     */
    private class ItemLVAdapter extends BaseAdapter {

        private int position;

        public ItemLVAdapter(int position) {
            this.position = position;
        }

        @Override
        public int getCount() {
            return map.get(position).size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reused here, and every field is reset below, so no stale data
            // shows through.
            if (view == null) {
                view = View.inflate(MyShangChengOrderPaymentActivity.this, R.layout.activity_shangchengorder_pay_item, null);
            }
            ImageView iv = (ImageView) view.findViewById(R.id.iv);
            TextView name = (TextView) view.findViewById(R.id.name);
            TextView count = (TextView) view.findViewById(R.id.count);
            TextView money = (TextView) view.findViewById(R.id.money);
            // The image URL is Common.HOST followed by the item's image path.
            imageLoader.displayImage(Common.HOST + map.get(position).get(i).getGoodsImage(), iv, options);
            name.setText(map.get(position).get(i).getGoodsName());
            count.setText("x" + map.get(position).get(i).getGSum());
            // TotalPrice is parsed to a double before display, so "12" shows as "12.0".
            money.setText("￥" + Double.parseDouble(map.get(position).get(i).getTotalPrice()));
            return view;
        }
    }
    
    /**
     * Copies each edit of a shop's message onto item 0 of that shop's list, which is where Submit
     * reads SMsg from.
     */
    private class TextChangeListener implements TextWatcher {
        private int position;
        private EditText text;

        public TextChangeListener(int position,EditText text) {
            this.position = position;
            this.text=text;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Fires on every keystroke, so the stored message always matches the field.
            map.get(position).get(0).setUMsg(charSequence.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    /**
     * Reacts to the "PAY_STATUS" broadcast. A missing errCode defaults to 100, so only an explicit
     * 0 starts PaySuccess; any other code is ignored.
     */
    private class PayBroadcaseReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int intExtra = intent.getIntExtra("errCode", 100);
            if (intExtra == 0) {
                new PaySuccess().execute(OrderNumber);
            }
        }
    }

    /**
     * Loads the user's address without the progress overlay. "y" fills entity from the first Data
     * element. "n" shows the user's own nickname and mobile and asks for an address, leaving
     * entity null. "network" only shows a toast.
     */
    private class getAddress extends AsyncTask<String, String, String> {
        private boolean flag;
        private String msg = "加载失败";
        private String NET_WORK = "network";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!Utils.isOpenNetwork(MyShangChengOrderPaymentActivity.this)) {
                flag = true;
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            if (flag) {
                return NET_WORK;
            }
            HashMap<String, String> map = new HashMap<String, String>();
            // This line runs outside the try block, so Common.currUser must be non-null when the
            // screen opens.
            map.put("UserId", Common.currUser.getID() + "");
            try {
                String s = HttpTool.postHttp("AppApi/ShopCenter/GetDetailAddress", map);
                LogUtil.i(s);
                JSONObject ob = new JSONObject(s);
                String status = ob.getString("Status");
                if ("y".equals(status)) {
                    JSONArray object = ob.getJSONArray("Data");
                    // An empty Data array makes getJSONObject(0) throw, which is caught and
                    // returns "n", so the fallback text is shown.
                    entity = ShouHuoAddressEntity.getInstance(object.getJSONObject(0));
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (NET_WORK.equals(s)) {
                MyToast.show(MyShangChengOrderPaymentActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
            } else if ("y".equals(s)) {
                name.setText("收货人：" + entity.getUserName());
                phone.setText("联系电话：" + entity.getMobile());
                address_tv.setText("地址：" + entity.getCity() + entity.getAddress());
            } else if ("n".equals(s)) {
                name.setText("收货人：" + Common.currUser.getNickName());
                phone.setText("联系电话：" + Common.currUser.getMobile());
                address_tv.setText("请选择您的收货地址");
            }
        }
    }

}
