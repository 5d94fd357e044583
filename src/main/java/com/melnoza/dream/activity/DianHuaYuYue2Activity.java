/*
 * Takes a phone-appointment entity from the intent, lets the user enter a duration and choose
 * Alipay (payType 0) or WeChat Pay (payType 1), then places the order and starts that payment.
 * submitOrder posts the order on a background thread and stores the returned order number, plus a
 * prepay id when WeChat is chosen. Its onPostExecute then starts the Alipay thread or posts
 * message 0 to the handler, which sends the WeChat request. Results come back as handler message
 * 100 for Alipay or as a PAY_STATUS broadcast for WeChat. A success from either runs PaySuccess,
 * which confirms with the server before opening DianHuaYuYue3Activity.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.DianHuaYuYueEntity;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.PayResult;
import com.melnoza.dream.util.Utils;
import com.melnoza.dream.util.WXPAYUtil;
import com.melnoza.dream.util.ZFBPAYUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DianHuaYuYue2Activity extends Activity {

	private LinearLayout zhifu_type;
	private IWXAPI api; 
	private LinearLayout zhifu_dialog;
	private ImageView dock_left_iv;
	private TextView weixin_tv;
	private TextView zhifubao_tv;
	private TextView money;
	private TextView buttom_money;
	private EditText timeLong_et;
	private TextView dock_center_tv;
	private TextView pay_type;
	private DianHuaYuYueEntity entity;
	private BroadcastReceiver payBroadcastReceiver;
	private LinearLayout common_progressbar;
    private ImageView common_progress_iv;
    private TextView common_progress_tv;
    private AnimationDrawable animationDrawable;
    /**
     * Order number returned by the order endpoint. It is written on submitOrder's background
     * thread and later read by ZFBPAY and both success paths, so it stays null until an order call
     * has succeeded.
     */
    private String OrderNumber;
    /**
     * Prepay id from the WeChat order endpoint. It is only set when payType is 1 and is read by
     * genPayReq.
     */
    private String PrepayID;
    /**
     * Price string from the entity. It is used as the Alipay amount and, converted to cents, as
     * the WeChat total_fee.
     */
    private String money_s;
    private PayReq request;
	/**
	 * Selected payment channel: 0 means Alipay, which is the default before any choice, and 1
	 * means WeChat. It is read by submitOrder, its onPostExecute and the handler.
	 */
	private  int payType=0;
	 /**
	  * Runs on the main thread. It receives what=0 from submitOrder after a WeChat order and
	  * what=100 from the Alipay payment thread.
	  */
	 private Handler handler = new Handler() {
			
			@Override  
	        public void handleMessage(Message msg) {    
				switch (msg.what) {
					case 0://微信支付
						 // The WeChat request is built only if WeChat is still the chosen channel,
						 // and request must exist before genPayReq fills its fields.
						 if(payType ==1){
							 request = new PayReq();
						 	 genPayReq();
							 api.sendReq(request);
						 }
						break;
					case 100://支付宝支付
			            PayResult payResult = new PayResult((String) msg.obj);  
			            // 支付宝返回此次支付结果及加签
			            payResult.getResult();
			            String resultStatus = payResult.getResultStatus();  
			            // 判断resultStatus 为“9000”则代表支付成功
			            if (TextUtils.equals(resultStatus, "9000")) { 
			            	// Even a 9000 status is first confirmed with the server by PaySuccess
			            	// before the user is told the purchase succeeded.
			            	new PaySuccess().execute(OrderNumber);
			            	
			            } else {  
			                // “8000”代表支付结果还在等待确认
			                if (TextUtils.equals(resultStatus, "8000")) {  
			                	Toast.makeText(DianHuaYuYue2Activity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();  
			                }  
			            }
			            break;  
					default:
						break;
				}
			}
		};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dianhuayuyue_2);
		//微信支付
		api = WXAPIFactory.createWXAPI(this, null);
		// The API handle is registered with the app id here so that sendReq can be used later from
		// the handler.
		api.registerApp(Common.WXPAY_APP_ID);
		// Listens for PAY_STATUS broadcasts that carry the WeChat result. This registration is
		// paired with the unregister call in onDestroy.
		payBroadcastReceiver = new PayBroadcaseReciver();
        IntentFilter filter = new IntentFilter("PAY_STATUS");
        registerReceiver(payBroadcastReceiver, filter);
		// initTitleBar must run before initView, because it loads entity and initView reads the
		// price from it.
		initTitleBar();
		initView();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(payBroadcastReceiver);
    }

	/**
	 * 初始化头部栏
	 */
	private void initTitleBar(){
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("电话预约");

		// The launching intent must carry a DianHuaYuYueEntity extra, otherwise entity is null and
		// the next line throws.
		entity =	(DianHuaYuYueEntity) getIntent().getSerializableExtra("DianHuaYuYueEntity");
		money_s = entity.getMoney();
	}
	
	/**
	 * 初始化控件
	 */
	private void initView(){
		timeLong_et = (EditText) findViewById(R.id.timeLong);
		
		pay_type = (TextView) findViewById(R.id.tv_payType);
		
		zhifu_type = (LinearLayout) findViewById(R.id.ll_bottom_zhifu);
		zhifu_dialog = (LinearLayout) findViewById(R.id.ll_zhifu_dialog);
		// Tapping the bottom bar shows the payment chooser, and tapping the chooser's background
		// hides it again.
		zhifu_type.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				zhifu_dialog.setVisibility(View.VISIBLE);
			}
		});
		
		zhifu_dialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				zhifu_dialog.setVisibility(View.GONE);
			}
		});
		
		zhifubao_tv = (TextView) findViewById(R.id.zhifubao);
		zhifubao_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Choosing a channel updates both payType and the visible label. The label text,
				// not payType, is what submit stores as the entity's pay type.
				payType = 0;
				pay_type.setText(zhifubao_tv.getText().toString());
				zhifu_dialog.setVisibility(View.GONE);
			}
		});
		
		weixin_tv = (TextView) findViewById(R.id.weixin);
		weixin_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				payType = 1;
				pay_type.setText(weixin_tv.getText().toString());
				zhifu_dialog.setVisibility(View.GONE);
			}
		});
		money = (TextView) findViewById(R.id.money);
		money.setText("￥"+entity.getMoney());
		buttom_money = (TextView) findViewById(R.id.bottom_money);
		buttom_money.setText("￥"+entity.getMoney());
		
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
        common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
        common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
        // The loading animation is taken from the view's background only after that background is
        // set. Both AsyncTasks start and stop it.
        common_progress_iv.setBackgroundResource(R.anim.loading_image);
        animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
	}
	
	/**
	 * 提交预约订单
	 * @param view
	 */
	public void submit(View view){
		// An empty duration only shows a toast. Otherwise the duration and the chosen pay label
		// are written into entity before the order is posted.
		String timeLong = timeLong_et.getText().toString();
		if(TextUtils.isEmpty(timeLong)){
			MyToast.show(DianHuaYuYue2Activity.this, "请输入预约时长", Toast.LENGTH_SHORT);
		}else{
			entity.setTime(timeLong);
			entity.setPayType(pay_type.getText().toString());
			new submitOrder().execute();
		}
	}
	
	/**
	 * 返回上一页
	 * @param view
	 */
	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.translate_out_back,R.anim.translate_in_back);
	}

	/**
	 * 重写系统返回事件
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_out_back,R.anim.translate_in_back);
	}

	private void ZFBPAY(){
		// The order info uses the price string and the server order number, so ZFBPAY is only
		// meaningful after submitOrder has succeeded.
		String orderInfo = ZFBPAYUtil.getOrderInfo("购买服务", "购买服务", money_s , OrderNumber );
		
	    String sign = ZFBPAYUtil.sign(orderInfo);  
	    try {  
	        /**  
	         * 仅需对sign 做URL编码  
	         */  
	        sign = URLEncoder.encode(sign, "UTF-8");  
	    } catch (UnsupportedEncodingException e) {  
	        // If encoding fails, the signature is kept unencoded and still placed into payInfo.
	        e.printStackTrace();  
	    }  

	    // 完整的符合支付宝参数规范的订单信息  
	    final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + ZFBPAYUtil.getSignType();
	    
	    // PayTask.pay blocks until the payment flow ends, so it runs on a new thread and hands its
	    // result string to the handler as message 100.
	    Runnable payRunnable = new Runnable() {  
	        
	        @Override  
	        public void run() {  
	            // 构造PayTask 对象  
	            PayTask alipay = new PayTask(DianHuaYuYue2Activity.this);  
	            // 调用支付接口，获取支付结果  
	            String result = alipay.pay(payInfo);
	            Message msg = new Message();  
	            msg.what = 100;  
	            msg.obj = result;  
	            handler.sendMessage(msg);  
	        }  
	    };  
	    //  必须异步调用  
	    Thread payThread = new Thread(payRunnable);  
	    payThread.start();  
	}
	
	//生成微信支付包
	private void genPayReq() {
		// Fills the request that the handler created; PrepayID must already have been set by
		// submitOrder.
		request.appId = Common.WXPAY_APP_ID;
		request.partnerId = Common.WXPAY_MCH_ID;
		request.prepayId= PrepayID;
		request.packageValue = "Sign=WXPay";
		request.nonceStr= WXPAYUtil.genNonceStr();
		request.timeStamp= String.valueOf(WXPAYUtil.genTimeStamp());
		// The six signed keys are added in ascending alphabetical order, and genAppSign receives
		// them in that order.
		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", request.appId));
		signParams.add(new BasicNameValuePair("noncestr", request.nonceStr));
		signParams.add(new BasicNameValuePair("package", request.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", request.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", request.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", request.timeStamp));
		request.sign= WXPAYUtil.genAppSign(signParams);
	}
	
	
	/**
     * 微信支付结果广播信息
     */
    private class PayBroadcaseReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Because the default is 100, a broadcast without an errCode extra is reported as a
            // failure, the same as -1.
            int errCode = intent.getIntExtra("errCode", 100);
            // 0表示支付成功，-1表错误，-2表用户取消（不提示）。
            if (errCode == 0) {	
			// 支付成功，向服务端确认支付结果
                 new PaySuccess().execute(OrderNumber);
           } 
          else if(errCode == -1) {	
        	   	MyToast.show(DianHuaYuYue2Activity.this, "支付失败", Toast.LENGTH_SHORT);
           } else if(errCode == 100){	
        	   MyToast.show(DianHuaYuYue2Activity.this, "支付失败", Toast.LENGTH_SHORT);
           }
        }
    }
	
	/**
	 * Confirms a payment with the server for the order number passed as params[0]. On success it
	 * opens the next screen.
	 */
	private class PaySuccess extends AsyncTask<String, String, String>{
		String msg = "加载失败";
		boolean flag = true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With no network, flag makes doInBackground return n at once, and msg already holds
			// the reason shown in onPostExecute.
			if(!Utils.isOpenNetwork(DianHuaYuYue2Activity.this)){
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
	        common_progress_tv.setText("正在加载...");
	        animationDrawable.start();
		}
		
		@Override
		protected String doInBackground(String... params) {
			if(!flag){
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("number",params[0]);
			try {
				String json = HttpTool.postHttp("AppApi/Doctor/IsPaySuccess", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				// The server's Msg replaces the default text, so a non-y status shows the server's
				// message. An exception keeps whatever msg was last set.
				msg = ob.getString("Msg");
				if("y".equals(status)){
					return "y";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The progress bar is hidden only while the animation is still running.
			if(animationDrawable.isRunning()){
	            animationDrawable.stop();
	            common_progressbar.setVisibility(View.GONE);
	        }
			if("y".equals(result)){
				MyToast.show(DianHuaYuYue2Activity.this, "购买成功", Toast.LENGTH_SHORT);
				// The same entity, now holding the duration and pay label, is passed on. This
				// screen then finishes, so going back does not return to the paid form.
				Intent intent = new Intent(DianHuaYuYue2Activity.this,DianHuaYuYue3Activity.class);
				intent.putExtra("DianHuaYuYueEntity", entity);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				finish();
			}else{
				MyToast.show(DianHuaYuYue2Activity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * Creates the appointment order and, for WeChat, a prepay order as well. It returns y only
	 * when every server call it makes reports status y.
	 */
	private class submitOrder extends AsyncTask<String, String, String>{
		String msg = "列表获取失败";
		boolean flag = true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!Utils.isOpenNetwork(DianHuaYuYue2Activity.this)){
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
	        common_progress_tv.setText("正在加载...");
	        animationDrawable.start();
		}
		
		@Override
		protected String doInBackground(String... params) {
			if(!flag){
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			// ID and doctorId both carry the entity's doctor id. times, timeLong and payType come
			// from values written into the entity.
			map.put("ID", entity.getDoctorId()+"");
			map.put("userId", Common.currUser.getID() + "");
			map.put("doctorId", entity.getDoctorId()+"");
			map.put("jectName", "电话预约");
			map.put("times",entity.getAddDate());
			map.put("timeLong",entity.getTime());
			map.put("userName",entity.getUserName());
			map.put("mobile",entity.getPhone());
			map.put("summary",entity.getSummary());
			map.put("payType",entity.getPayType());
			map.put("money",entity.getMoney());
			
			try {
				String json = HttpTool.postHttp("AppApi/Doctor/Orders", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				msg = ob.getString("Msg");
				String status = ob.getString("Status");
				if("y".equals(status)){
					// OrderNumber is stored before the WeChat step, so it stays set even if the
					// prepay call then fails.
					OrderNumber = ob.getString("Data");
					
					//微信下单
					if(payType == 1){
					HashMap<String, String> map2 = new HashMap<String, String>();
					map2.put("out_trade_no", OrderNumber);
					map2.put("body", "购买服务");
					// 金额以分为单位，四舍五入避免浮点误差
					map2.put("total_fee", Math.round(Double.parseDouble(money_s)*100)+"");
					map2.put("trade_type", "APP");
					String json2 = HttpTool.postHttp("AppApi/Weixin/Index", map2);
					JSONObject obj = new JSONObject(json2);
					String status2 = obj.getString("Status");
					if("y".equals(status2)){
							// Every '/' is removed from the Data string before it is parsed as a
							// nested JSON object that holds prepay_id.
							String data = obj.getString("Data").replaceAll("/", "");
							JSONObject jsb = new JSONObject(data);
							PrepayID = jsb.getString("prepay_id");
					}else{
						msg = obj.getString("Msg");
						return "n";
					}
					}
					
					// Reached directly after the order call for Alipay, or after PrepayID is
					// stored for WeChat.
					return "y";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(animationDrawable.isRunning()){
	            animationDrawable.stop();
	            common_progressbar.setVisibility(View.GONE);
	        }
			// Payment starts only on y. Alipay runs on its own thread, while WeChat goes through
			// the handler on the main thread.
			if("y".equals(result)){
				
				if(payType ==0){//支付宝支付
					ZFBPAY();
				}else if(payType ==1){//微信支付
					handler.sendEmptyMessage(0);
				}
			}else if("n".equals(result)){
				MyToast.show(DianHuaYuYue2Activity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	
}
