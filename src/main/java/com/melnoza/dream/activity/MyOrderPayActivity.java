/*
 * Shows the order passed in the launching intent and lets the user choose Alipay or WeChat Pay,
 * then runs the chosen payment flow. For Alipay, signed order info goes to PayTask on a worker
 * thread, and the result comes back to the handler as message 100. For WeChat, getPID first
 * fetches a prepay id from the backend, then message 0 builds and sends a signed PayReq. Either
 * path ends in PaySuccess, which asks the backend to confirm the order number: Alipay on status
 * 9000, WeChat on a "PAY_STATUS" broadcast with errCode 0. payType, OrderNumber, money and
 * PrepayID are fields shared by the click handlers, tasks and handler.
 */
package com.melnoza.dream.activity;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.MyServerEntity;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MyOrderPayActivity extends Activity {
	/**  订单号   **/
	private TextView orderNumber;
	
	/**  订单内容   **/
	private TextView content;
	private TextView money_tv;
	/**  支付列表   **/
	private RelativeLayout zhifubao_rl, weixin_rl;
	/** 右边对号 列表  **/
	private ArrayList<ImageView> right_iv_list = new ArrayList<ImageView>();
	
	/**  title左侧按钮、中央text   **/
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	
	/**
	 * Both are copied from entity in initView; money is parsed as a decimal amount for WeChat, and
	 * OrderNumber is sent as the trade number and later used for confirmation.
	 */
	private String money, OrderNumber;
	private MyServerEntity entity;
	/**
	 * Written by getPID on its background thread and read by genPayReq only after getPID posts
	 * message 0.
	 */
	private String PrepayID;
	
	/**  用于支付宝与微信支付  **/
	private Handler handler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(android.os.Message msg) {
			// Message 0 is posted by getPID after a prepay id is obtained; message 100 is posted
			// by the Alipay worker thread with the raw PayTask result.
			switch (msg.what) {
			case 0:
				if (payType == 1) {
			        request = new PayReq();
					genPayReq();
					api.sendReq(request);
				}
				break;
			case 100:
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();

				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					// Only status 9000 starts backend confirmation; 8000 only shows a pending
					// toast, and every other status is ignored without feedback.
					new PaySuccess().execute(OrderNumber);
				} else {
					if (TextUtils.equals(resultStatus, "8000")) {
					    Toast.makeText(MyOrderPayActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
					}
				}
				break;
			}
		}
	};
    private IWXAPI api;
    private PayReq request;
    /**
     * -1 means nothing chosen, 0 Alipay, 1 WeChat; only RlClickListener changes it.
     */
    private int payType = -1;
    private AnimationDrawable animationDrawable;
    private LinearLayout common_progressbar;
    private ImageView common_progress_iv;
    private TextView common_progress_tv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		api = WXAPIFactory.createWXAPI(this, null);
		api.registerApp(Common.WXPAY_APP_ID);
		
		//支付状态广播接收
		pBroadcastReceiver = new PayBroadcaseReciver();
		// The receiver listens for "PAY_STATUS" for the activity's lifetime and is unregistered in
		// onDestroy.
		IntentFilter intentFilter = new IntentFilter("PAY_STATUS");
		registerReceiver(pBroadcastReceiver, intentFilter);
		
		// initView dereferences entity at once, so the activity requires a "MyServer" extra;
		// without it initView throws a NullPointerException.
		entity = (MyServerEntity) getIntent().getSerializableExtra("MyServer");
		
		initTitleBar();
		initView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(pBroadcastReceiver);
	}
	
	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("订单支付");
	}

	public void initView(){
		orderNumber = (TextView) findViewById(R.id.order);
		OrderNumber = entity.getNumber();
		orderNumber.setText("订单号："+entity.getNumber());
		
		content = (TextView) findViewById(R.id.content);
		money = entity.getMoney();
		content.setText("服务医师："+entity.getName()+"\n联系电话："+entity.getExpMobile()+"\n服务项目："+entity.getServers()+"\n服务金额：￥"+entity.getMoney());
		
		// Each optional field is skipped when empty or when it holds the literal text "null", so
		// such values never reach the screen.
		if (!"null".equals(entity.getTepTime()) && !TextUtils.isEmpty(entity.getTepTime())) {
			content.append("\n预约时间："+entity.getTepTime());
		}
		if (!"null".equals(entity.getAddress()) && !TextUtils.isEmpty(entity.getAddress())) {
			content.append("\n预约地点："+entity.getAddress());
		}
		if (!"null".equals(entity.getOrderSummary()) && !TextUtils.isEmpty(entity.getOrderSummary())) {
			content.append("\n预约内容："+entity.getOrderSummary());
		}
		
		money_tv = (TextView) findViewById(R.id.tv_all_money);
		money_tv.setText("应付金额：￥" + entity.getMoney());
		
		zhifubao_rl = (RelativeLayout) findViewById(R.id.rl_zhifubao);
		weixin_rl = (RelativeLayout) findViewById(R.id.rl_weixin);
		zhifubao_rl.setOnClickListener(new RlClickListener(0));
		weixin_rl.setOnClickListener(new RlClickListener(1));
		right_iv_list.add((ImageView) findViewById(R.id.iv_zhifubao_right));
		right_iv_list.add((ImageView) findViewById(R.id.iv_weixin_right));
		
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
    	common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
    	common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		// The loading animation is set as a background and then read back as an AnimationDrawable;
		// the two AsyncTasks start and stop it around their requests.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
	}
	
	@SuppressLint("WrongViewCast")
	public void clickLeft(View v) {
		this.finish();
		// Also reached from onBackPressed and from a confirmed payment, so every exit plays the
		// same back transition.
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		clickLeft(null);
	}
	
	/**
	 * 立即支付
	 * 
	 */
	public void submit(View view) {
		// Dispatches on the payment method chosen through RlClickListener.
		if (payType == -1) {
			MyToast.show(this, "请选择支付方式", Toast.LENGTH_SHORT);
		} else if (payType == 0) {
			ZFBPAY();
		} else if (payType == 1) {
			// WeChat cannot start directly; the prepay id must be fetched first, and the payment
			// continues through handler message 0.
			new getPID().execute();
		}
	}
	
	/**
	 * 调用支付宝支付
	 */
	private void ZFBPAY() {
		// 订单
		String orderInfo = ZFBPAYUtil.getOrderInfo("预约支付", "预约支付", money,
				OrderNumber);
		
		// 对订单做RSA 签名
		String sign = ZFBPAYUtil.sign(orderInfo);
		// UTF-8 is always supported on the platform, so the catch cannot be reached in practice.
		try {
			// 仅需对sign 做URL编码
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// 完整的符合支付宝参数规范的订单信息
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
				+ ZFBPAYUtil.getSignType();

		// PayTask.pay blocks until the user finishes in the Alipay UI, so it runs on its own
		// thread and posts the result to the handler as message 100.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(MyOrderPayActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo);

				Message msg = new Message();
				msg.what = 100;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
    
	/**
	 * Fills the shared request with the app and merchant ids, the fetched PrepayID, a fresh nonce
	 * and a timestamp, then signs those fields.
	 */
	private void genPayReq() {

        request.appId = Common.WXPAY_APP_ID;
        request.partnerId = Common.WXPAY_MCH_ID;
        request.prepayId= PrepayID;
        request.packageValue = "Sign=WXPay";
        request.nonceStr= WXPAYUtil.genNonceStr();
        request.timeStamp= String.valueOf(WXPAYUtil.genTimeStamp());

        // The keys are added in ascending alphabetical order: appid, noncestr, package, partnerid,
        // prepayid, timestamp.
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
	 * 列表点击事件
	 * 仅0 ， 1 可点击，所以将可点击的设置为传进来的  那个 position
	 */
	private class RlClickListener implements View.OnClickListener {

		/**
		 * 0 for the Alipay row, 1 for the WeChat row, matching right_iv_list and payType.
		 */
		private int index;

		public RlClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			// Shows the checkmark at index, hides the others and records index as payType.
			int len = right_iv_list.size();
			for (int i = 0; i < len; i++) {
				if (i == index) {
					if (i == 1){
						// If WeChat is not installed, the method returns before payType is set, so
						// the previous selection value is kept.
						IWXAPI wxapi = WXAPIFactory.createWXAPI(MyOrderPayActivity.this, "");
						boolean isWXAppInstalled = wxapi.isWXAppInstalled();
						if (!isWXAppInstalled) {
							MyToast.show(MyOrderPayActivity.this, "目前您的微信版本过低或未安装微信，需要安装微信才能使用", Toast.LENGTH_SHORT);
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
     * 网络请求，请求参数
     */
    private class getPID extends AsyncTask<String, String, String> {

    	/**
    	 * Set in onPreExecute on the UI thread when there is no network; doInBackground then skips
    	 * the request and returns NET_WORK.
    	 */
    	private boolean flag;
        private String msg = "加载失败";
        private String NET_WORK = "network";
    	
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	common_progressbar.setVisibility(View.VISIBLE);
        	common_progress_tv.setText("正在加载...");
        	animationDrawable.start();
        	if(!Utils.isOpenNetwork(MyOrderPayActivity.this)){
        		flag = true;
        	}
        }

        @Override
        protected String doInBackground(String... params) {

        	if (flag) {
        		return NET_WORK;
        	} else {
        		HashMap<String, String> map2 = new HashMap<String, String>();
        		map2.put("out_trade_no", OrderNumber);
        		map2.put("body", "预约支付");
        		// Converts the amount to the smallest currency unit by rounding, for example
        		// "12.5" gives 1250.0, rounded to "1250".
        		map2.put("total_fee", new StringBuilder(String.valueOf(Math.round(Double.parseDouble(money) * 100))).toString());
        		map2.put("trade_type", "APP");
        		try {
        			String json2 = HttpTool.postHttp("AppApi/Weixin/Index", map2);
        			JSONObject obj = new JSONObject(json2);
        			String status2 = obj.getString("Status");
        			if ("y".equals(status2)) {
        				// Data holds JSON as a string; slashes are removed before it is parsed for
        				// prepay_id.
        				JSONObject jsb = new JSONObject(obj.getString("Data").replaceAll("/", ""));
        				PrepayID = jsb.getString("prepay_id");
        				return "y";
        			} else {
        				msg = obj.getString("Msg");
        				return "n";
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
            
            // The progress overlay is hidden only while the animation is running.
            if (animationDrawable.isRunning()) {
            	animationDrawable.stop();
            	common_progressbar.setVisibility(View.GONE);
            }
            
            // Three outcomes: no network shows a toast, "y" resumes the WeChat flow through
            // handler message 0, and "n" shows msg.
            if (NET_WORK.equals(result)) {
            	//网络不可用
            	MyToast.show(MyOrderPayActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
            } else {
            	if ("y".equals(result)) {
            		handler.sendEmptyMessage(0);
            	} else if ("n".equals(result)) {
            		MyToast.show(MyOrderPayActivity.this, msg, Toast.LENGTH_SHORT);
            	}
            }
        }
    }
	
    /**
     * 支付成功后调用
     */
    private class PaySuccess extends AsyncTask<String, String, String> {
    	
    	/**
    	 * Stays true unless onPreExecute finds no network; in that case the request is skipped and
    	 * msg already holds the network message.
    	 */
    	private boolean flag = true;
    	private String msg = "加载失败";
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		if(!Utils.isOpenNetwork(MyOrderPayActivity.this)){
    			flag = false;
    			msg = "当前网络不可用";
    		}
    		common_progressbar.setVisibility(View.VISIBLE);
    		common_progress_tv.setText("正在加载...");
    		animationDrawable.start();
    	}
    	
    	@Override
		protected String doInBackground(String... params) {
			
			if (!flag) {
				return "n";
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				// params[0] is the order number passed to execute.
				map.put("number", params[0]);
				try {
					String json = HttpTool.postHttp("AppApi/Doctor/IsPaySuccess", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					// msg is read before the status is checked, so a failure reply shows the
					// server's message.
					msg = ob.getString("Msg");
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
    		
    		if ("y".equals(result)) {
    			MyToast.show(MyOrderPayActivity.this, "购买成功", Toast.LENGTH_SHORT);
    			// Result code 111 tells the calling activity that the payment was confirmed, and
    			// it is set before clickLeft finishes this screen.
    			setResult(111);
    			clickLeft(null);
    		} else {
    			MyToast.show(MyOrderPayActivity.this, msg, Toast.LENGTH_SHORT);
    		}
    		
    	}
    }
    
    //微信支付 广播   接收
    private BroadcastReceiver pBroadcastReceiver;
    private class PayBroadcaseReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra defaults to 100, so only an explicit errCode of 0 starts backend
			// confirmation.
			int errCode = intent.getIntExtra("errCode", 100);
			if (errCode == 0) {
				new PaySuccess().execute(OrderNumber);// 向后台发送请求
			}
		}
    	
    }
    
}
