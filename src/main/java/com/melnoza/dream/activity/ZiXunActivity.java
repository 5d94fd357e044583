/*
 * Shows one of a doctor's paid services and lets a logged-in user buy it with Alipay or WeChat
 * Pay. The service and doctor arrive as intent extras. Pressing buy runs submitOrder, which posts
 * the order and, for WeChat, also fetches a prepay ID; its onPostExecute then either starts the
 * Alipay call on a worker thread or sends message 0 to the handler to build and send a signed
 * WeChat request. Alipay results return to the handler as SDK_PAY_FLAG messages and WeChat results
 * as a "PAY_STATUS" broadcast; both run PaySuccess with the stored order number on success.
 * OrderNumber, PrepayID and payType are shared across these steps, so an order must be created
 * before any payment call.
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
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.DoctorDetailEntity;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.ui.CircleImageView;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.PayResult;
import com.melnoza.dream.util.Utils;
import com.melnoza.dream.util.WXPAYUtil;
import com.melnoza.dream.util.ZFBPAYUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ZiXunActivity extends Activity {
	private ImageView dock_left_iv;
	private TextView dock_center_tv;

	private TextView type_name, type_count, type_money;
	private CircleImageView civ;
	private TextView summary;
	private TextView bottom_money;
	private TextView pay;
	private LinearLayout zhifu_dialog;

	/**
	 * Comes from the "tag" extra (-1 when absent); 1 and 2 pick the header image in initView.
	 */
	private int tag;
	private DoctorDetailEntity.Service service;
	private DoctorDetailEntity doctor;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	private LinearLayout common_progressbar;// 进度条页面
	private ImageView common_progress_iv;// 动画
	private TextView common_progress_tv;// 文字提示
	private AnimationDrawable animationDrawable;

	/**
	 * Copied from the service in onCreate; used as the Alipay amount and converted to cents for
	 * WeChat.
	 */
	private String money;
	private LinearLayout zhifu_type;
	private TextView zhifubao_tv, weixin_tv;
	private TextView pay_type;
	private int payType = 0;// 0代表支付宝支付，1微信支付
	private ImageView type_image;
	private PayReq request; //微信支付请求体
	private IWXAPI api;  //微信支付API接口
	/**
	 * Set only by submitOrder when the WeChat prepay call succeeds, then read by genPayReq.
	 */
	private String PrepayID; //微信预支付ID
	private BroadcastReceiver payBroadcastReceiver;
	/**
	 * Taken from the order response's "Data"; reused for the WeChat prepay request, the Alipay
	 * order info and PaySuccess.
	 */
	private String OrderNumber; //订单号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuwenzhixun);
		tag = getIntent().getIntExtra("tag", -1);
		// Both extras are required: service is dereferenced on the next lines and doctor in
		// initView.
		service = (DoctorDetailEntity.Service) getIntent().getSerializableExtra("service");
		doctor = (DoctorDetailEntity) getIntent().getSerializableExtra("doctor");
		money = service.getMoney();
		api = WXAPIFactory.createWXAPI(this, null);
		//将该app注册到微信
		api.registerApp(Common.WXPAY_APP_ID);
		
		// Listens for the "PAY_STATUS" action for the whole life of the activity; it must stay
		// paired with the unregister in onDestroy.
		payBroadcastReceiver = new PayBroadcaseReciver();
		IntentFilter filter = new IntentFilter("PAY_STATUS");
		registerReceiver(payBroadcastReceiver, filter);
		
		initTitleBar();
		initView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(payBroadcastReceiver);
	};
	
	private class PayBroadcaseReciver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			 // A missing extra defaults to 100, which is handled like a failed payment; only 0
			 // confirms with the server, and -2 is ignored without a message.
			 int code = intent.getIntExtra("errCode", 100);
			 if (code == 0) {
				 //支付成功
				new PaySuccess().execute(OrderNumber);
			} else if (code == -1) {
				//错误
				MyToast.show(ZiXunActivity.this, "支付失败", Toast.LENGTH_SHORT);
			} else if (code == -2) {
				//用户取消支付操作
			}else if (code == 100) {
				//未支付
				MyToast.show(ZiXunActivity.this, "支付失败", Toast.LENGTH_SHORT);
			}
			return;
		}
	}

	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText(service.getName());
	}

	private void initView() {
		type_image = (ImageView) findViewById(R.id.type_image);
		type_name = (TextView) findViewById(R.id.tv_name);
		type_count = (TextView) findViewById(R.id.tv_count);
		type_money = (TextView) findViewById(R.id.tv_money);
		civ = (CircleImageView) findViewById(R.id.civ_people_image);
		summary = (TextView) findViewById(R.id.tv_summary);
		bottom_money = (TextView) findViewById(R.id.bottom_money);
		zhifu_type = (LinearLayout) findViewById(R.id.ll_bottom_zhifu);
		pay = (TextView) findViewById(R.id.tv_bottom_goumai);
		pay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// No order is created for a guest; they are sent to the login screen instead.
				if (Common.currUser == null || !Common.currUser.isLogin()) {//没有登陆
					Intent intent = new Intent(ZiXunActivity.this, LoginActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
				} else {
					new submitOrder().execute();
				}
			}
		});
		zhifu_dialog = (LinearLayout) findViewById(R.id.ll_zhifu_dialog);
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_head)
				.showImageForEmptyUri(R.drawable.default_head)
				.showImageOnFail(R.drawable.default_head).cacheInMemory(true)
				.cacheOnDisc(true).build();

		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		// The AnimationDrawable is taken from the background after it is set, so the tasks can
		// start and stop the same loading animation.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) (common_progress_iv
				.getBackground());

		zhifu_type.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the pay-method row opens the chooser, and tapping the chooser's own
				// background closes it without changing the choice.
				zhifu_dialog.setVisibility(View.VISIBLE);

			}
		});
		zhifu_dialog.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				zhifu_dialog.setVisibility(View.GONE);

			}
		});
		zhifubao_tv = (TextView) findViewById(R.id.zhifubao);
		zhifubao_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The numeric choice drives the payment branch, while the label copied into
				// pay_type is what submitOrder sends as the "payType" field.
				payType = 0;
				pay_type.setText(zhifubao_tv.getText().toString());
				zhifu_dialog.setVisibility(View.GONE);

			}
		});
		weixin_tv = (TextView) findViewById(R.id.weixin);
		weixin_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				payType = 1;
				pay_type.setText(weixin_tv.getText().toString());
				zhifu_dialog.setVisibility(View.GONE);

			}
		});
		// Found after the listeners above are attached; those listeners read it only on click, by
		// which time it is set.
		pay_type = (TextView) findViewById(R.id.tv_payType);
		
		// Any other tag value keeps the layout's default image.
		if (tag == 1) {
			type_image.setImageResource(R.drawable.activity_yisheng_detail_zixun);
		}else if (tag == 2) {
			type_image.setImageResource(R.drawable.activity_yisheng_detail_baomu);
		}
		type_name.setText(service.getName());
		type_money.setText("￥" + service.getMoney());
		type_count.setText(service.getYyCount() + "人已购买");

		imageLoader.displayImage(
				Common.HOST + doctor.getHeadImg(), 
				civ, options);
		// Name, then ",position" unless the position is the literal string "null", then a newline
		// and the HTML content rendered as text; e.g. position "null" gives "name\ncontent".
		summary.setText(doctor.getName()
				+ ("null".equals(doctor.getPosition()) ? "" : ","
						+ doctor.getPosition()) + "\n"
				+ Html.fromHtml(doctor.getContent()));
		bottom_money.setText("￥" + service.getMoney() + "/次");

	}

	/**
	 * Also called from PaySuccess with a null view to close the screen after payment.
	 */
	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	/**
	 * Creates the order on the server and returns "y" or "n"; msg carries the text toasted on "n".
	 */
	private class submitOrder extends AsyncTask<String, String, String> {
		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Without a network, flag stops doInBackground at once; the spinner is still shown and
			// then hidden in onPostExecute.
			if (!Utils.isOpenNetwork(ZiXunActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			Map<String, String> map = new HashMap<String, String>();
			// "ID" and "doctorId" both carry the doctor's ID.
			map.put("ID", doctor.getID()+"");
			map.put("userId", Common.currUser.getID()+"");
			map.put("doctorId", doctor.getID()+"");
			map.put("jectName", service.getName());
			// Sends the visible label text, not the 0/1 value of payType.
			map.put("payType", pay_type.getText().toString());
			map.put("money", service.getMoney());
			try {
				String json = HttpTool.postHttp("AppApi/Doctor/Orders", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				msg = ob.getString("Msg");
				
				String status = ob.getString("Status");
				if ("y".equals(status)) {
					OrderNumber = ob.getString("Data");
					
					if (payType == 1) {
						//此处调用微信下单
						map = new HashMap<String, String>();
						map.put("out_trade_no", OrderNumber);
						map.put("body", "购买服务");
						// Amount in cents: money "12.5" gives 12.5*100 = 1250.0, rounded to 1250.
						map.put("total_fee", Math.round(Double.parseDouble(money)*100)+"");
						map.put("trade_type", "APP");
						String json2 = HttpTool.postHttp("AppApi/Weixin/Index", map);
						JSONObject obj = new JSONObject(json2);
						String status2 = obj.getString("Status");
						if ("y".equals(status2)) {
							// Slashes are stripped from "Data" before it is parsed as JSON to read
							// prepay_id.
							String str = obj.getString("Data").replaceAll("/", "");
							JSONObject jsb = new JSONObject(str);
							PrepayID = jsb.getString("prepay_id");
						}else {
							msg = obj.getString("Msg");
							return "n";
						}
					}
					// The Alipay path succeeds here right after the order exists, because its
					// payment is built on the main thread afterwards.
					return "y";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return "n";

		}

		/**
		 * Initialised when the task is constructed, so onPreExecute and doInBackground may
		 * overwrite it before onPostExecute reads it.
		 */
		String msg = "列表获取失败";

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The spinner is hidden only while its animation is running.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result)) {
				if (payType == 0){ 
					ZFBPAY();
				} else if (payType == 1) {
					// 微信支付
					handler.sendEmptyMessage(0);
				}
				
				
			} else if ("n".equals(result)) {
				
				MyToast.show(ZiXunActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	/**
	 * Asks the server whether the order given as params[0] is paid, and closes the screen when it
	 * is.
	 */
	private class PaySuccess extends AsyncTask<String, String, String> {
		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(ZiXunActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			Map<String, String> map = new HashMap<String, String>();
			map.put("number", params[0]);
			try {
				String json = HttpTool.postHttp("AppApi/Doctor/IsPaySuccess", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				
				if ("y".equals(status)) {
					// On confirmation the current user's group is set to "0" and the user is saved
					// locally.
					Common.currUser.setGroupId("0");
					UserEntity.saveToLocal(Common.currUser);
					return "y";
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return "n";

		}

		String msg = "加载失败";

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result)) {
				MyToast.show(ZiXunActivity.this, "支付成功", Toast.LENGTH_SHORT);
				clickLeft(null);
				
			} else if ("n".equals(result)) {
				
				MyToast.show(ZiXunActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}


	}
	


	/**
	 * Message code for Alipay results; 0 is used for the WeChat request.
	 */
	private static final int SDK_PAY_FLAG = 100;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// The raw string returned by PayTask.pay is parsed to read its result status.
				PayResult payResult = new PayResult((String) msg.obj);

				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				payResult.getResult();

				String resultStatus = payResult.getResultStatus();

				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					//服务端提交订单的状态更改
					new PaySuccess().execute(OrderNumber);
					
					
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(ZiXunActivity.this, "支付结果确认中",
								Toast.LENGTH_SHORT).show();

					}
				}
				break;
			}
			
			// Acts only when WeChat was chosen, building a fresh PayReq each time; it then falls
			// through to default, which only breaks.
			case 0:
				//微信支付
				if (payType == 1) {
					
					request = new PayReq();
					genPayReq();
					// In this class the result comes back only through the PAY_STATUS broadcast
					// handled by PayBroadcaseReciver.
					api.sendReq(request);
				}
			default:
				break;
			}
		};
	};

	/**
	 * 支付宝支付业务
	 */
	private void ZFBPAY() {
		// 订单信息
		String orderInfo = ZFBPAYUtil.getOrderInfo("购买服务", "购买服务",
				money, OrderNumber);
		// 对订单做RSA 签名
		String sign = ZFBPAYUtil.sign(orderInfo);
		// UTF-8 is always supported in Java, so the catch leaves sign unencoded only in theory.
		try {
			// 仅需对sign 做URL编码
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// 完整的符合支付宝参数规范的订单信息
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
				+ ZFBPAYUtil.getSignType();

		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(ZiXunActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo);

				// The result is posted to the handler so that parsing and the PaySuccess task
				// start on the main thread.
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		// PayTask.pay blocks until the user finishes, so it runs on its own thread.
		payThread.start();
	}
	/**
	 * 微信支付
	 * 生产预交单
	 */
	private void genPayReq() {

		// These fields are filled before signing because the signature covers them.
		request.appId = Common.WXPAY_APP_ID;
		request.partnerId = Common.WXPAY_MCH_ID;
		request.prepayId = PrepayID;
		request.packageValue = "Sign=WXPay";
		request.nonceStr = WXPAYUtil.genNonceStr();
		request.timeStamp = String.valueOf(WXPAYUtil.genTimeStamp());
		
		// Entries are added in ascending key order (appid, noncestr, package, partnerid, prepayid,
		// timestamp), and genAppSign signs this list.
		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", request.appId));
		signParams.add(new BasicNameValuePair("noncestr", request.nonceStr));
		signParams.add(new BasicNameValuePair("package", request.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", request.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", request.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", request.timeStamp));
		
		// Must come last, once every signed field above has been set.
		request.sign = WXPAYUtil.genAppSign(signParams);
	}

}
