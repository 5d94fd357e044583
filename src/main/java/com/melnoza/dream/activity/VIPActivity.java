/*
 * Shows the VIP upgrade price fetched from the server, lets the user pick one of two payment
 * channels, creates an order, and then hands it to the Alipay SDK or the WeChat SDK. On creation
 * the activity registers a receiver for "PAY_STATUS" broadcasts and starts getDetail, which fills
 * the shared money and content fields that VipSubmit later posts. VipSubmit stores OrderNumber,
 * and PrepayID for WeChat, on the activity. Its result then goes either to ZFBPAY, whose
 * background thread reports back through handler, or to handler message 0, which builds and sends
 * a PayReq. A success from either channel runs PaySuccess, which checks OrderNumber with the
 * server and, if paid, sets the cached user's group id to "0" and saves it.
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
import com.melnoza.dream.entity.UserEntity;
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

/**
 * 会员升级界面
 *
 */
public class VIPActivity extends Activity {

	private ImageView dock_left_iv; // 第一个图标
	private TextView dock_center_tv;// 中间标题
	/**
	 * Price string from GetVIPInfo. It is sent unchanged to UpgradeVip and Alipay and converted to
	 * cents for WeChat; it stays null until getDetail succeeds.
	 */
	private String money;
	private String content;
	// title
	private TextView top_money;
	private TextView vip_content;
	private TextView bottom_money;
	// body
	private RelativeLayout zhifubao_rl;
	private RelativeLayout weixin_rl;
	// 右边对勾
	private ArrayList<ImageView> right_iv_list = new ArrayList<ImageView>();
	// 加载框
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	private LinearLayout common_progressbar;
	// /////////////////支付宝//////////////////
	private static final int SDK_PAY_FLAG = 100;
	/**
	 * -1 until a channel row is tapped, then 0 for the Alipay row or 1 for the WeChat row,
	 * matching the indexes of right_iv_list.
	 */
	private int payType = -1;
	/**
	 * Order number returned by UpgradeVip. ZFBPAY, the handler and the broadcast receiver all read
	 * it, so it must be set before either payment starts.
	 */
	private String OrderNumber;
	/**
	 * Filled only for WeChat payment, from prepay_id in the Weixin/Index response; genPayReq
	 * copies it into the PayReq.
	 */
	private String PrepayID;

	// ///////////////////// 微信支付
	// 接收支付结果的广播
	private BroadcastReceiver payBroadcastReceiver;
	// 支付数据
	private PayReq request;
	// weixin支付
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip);
		// weixin
		api = WXAPIFactory.createWXAPI(this, null);
		// Registers the app id with the WeChat API before handler can call sendReq.
		api.registerApp(Common.WXPAY_APP_ID);
		// 支付成功
		payBroadcastReceiver = new PayBroadcaseReciver();
		// The receiver listens for the "PAY_STATUS" action, whose errCode extra carries the WeChat
		// outcome; onDestroy unregisters it, so each instance registers and unregisters once.
		IntentFilter filter = new IntentFilter("PAY_STATUS");
		this.registerReceiver(this.payBroadcastReceiver, filter);
		initTitleBar();
		// initView must run before getDetail starts, because getDetail's onPreExecute uses the
		// progress views and the animation set up there.
		initView();
		// 加载数据
		new getDetail().execute();
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		// 中间TextView
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("开通会员");
	}

	/**
	 * 返回上一页
	 *
	 * @param view
	 */
	public void clickLeft(View view) {
		this.finish();
		this.overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	// 点击后退按钮
	public void onBackPressed() {
		super.onBackPressed();
		// Runs the same finish and reverse slide animation as the title-bar back icon.
		clickLeft(null);
	}

	protected void onDestroy() {
		super.onDestroy();
		// 支付成功
		this.unregisterReceiver(this.payBroadcastReceiver);
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		zhifubao_rl = (RelativeLayout) findViewById(R.id.rl_zhifubao);
		weixin_rl = (RelativeLayout) findViewById(R.id.rl_weixin);
		// 点击事件
		zhifubao_rl.setOnClickListener(new RlClickListener(0));
		// Index 0 is Alipay and 1 is WeChat. These indexes become payType and must match the order
		// in which right_iv_list is filled below.
		weixin_rl.setOnClickListener(new RlClickListener(1));
		// 右边选中图标
		right_iv_list.add((ImageView) findViewById(R.id.iv_zhifubao_right));
		right_iv_list.add((ImageView) findViewById(R.id.iv_weixin_right));
		// 加载动画
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		// The loading frames are set as the background and read back as one AnimationDrawable. All
		// three AsyncTasks share it, starting it in onPreExecute and stopping it in onPostExecute.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();
		// 内容
		top_money = (TextView) findViewById(R.id.tv_top_money);
		vip_content = (TextView) findViewById(R.id.tv_content);
		bottom_money = (TextView) findViewById(R.id.tv_bottom_money);
	}

	/**
	 * 提交点击事件
	 *
	 * @param view
	 */
	public void VipSubmit(View view) {
		// Blocks submission until a channel is chosen; otherwise an order would be created on the
		// server with no payment path to follow.
		if (payType == -1) {
			MyToast.show(this, "请选择支付方式", Toast.LENGTH_SHORT);
		} else {
			new VipSubmit().execute();
		}
	}

	/**
	 * 支付宝支付
	 */
	private void ZFBPAY() {
		// 订单
		String orderInfo = ZFBPAYUtil.getOrderInfo("VIP充值", "VIP充值", money,
				OrderNumber);
		// 对订单做签名
		String sign = ZFBPAYUtil.sign(orderInfo);
		// Only the signature is URL-encoded; if UTF-8 is unsupported, the exception is printed and
		// the unencoded signature is used.
		try {
			// 仅需对sign 做URL编码
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// 完整的符合支付宝参数规范的订单信息
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
				+ ZFBPAYUtil.getSignType();

		// PayTask.pay blocks while the Alipay flow runs, so it runs on a new thread and hands the
		// raw result string to handler on the main thread.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(VIPActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo);

				// The result travels as msg.obj under SDK_PAY_FLAG, so handleMessage can parse it
				// with PayResult.
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		};
		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				payResult.getResult();

				// Only resultStatus decides the outcome here; the value returned by getResult
				// above is not used.
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// Only this status starts the server check; statuses other than the two
					// handled here end without any message.
					new PaySuccess().execute(OrderNumber);
				} else {
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(VIPActivity.this, "支付结果确认中",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
			// Posted by VipSubmit.onPostExecute once PrepayID is known; a fresh PayReq is built
			// and signed each time before sendReq.
			case 0:
				// 微信
				if (payType == 1) {
					request = new PayReq();
					genPayReq();
					api.sendReq(request);
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 选择支付方式
	 *
	 */
	private class RlClickListener implements View.OnClickListener {
		private int index;

		public RlClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			// Shows the check mark only on the tapped row. For example, tapping the WeChat row
			// (index 1) sets payType to 1, hides index 0 and shows index 1.
			for (int i = 0; i < right_iv_list.size(); i++) {
				if (i == index) {
					payType = i;
					right_iv_list.get(i).setVisibility(View.VISIBLE);
				} else {
					right_iv_list.get(i).setVisibility(View.GONE);
				}
			}
		}
	}

	// ///////////////////////////
	// 用户充值
	private class VipSubmit extends AsyncTask<String, String, String> {
		/**
		 * Set on the main thread in onPreExecute when there is no network; doInBackground then
		 * returns NET_WORK without making any request.
		 */
		private boolean flag;// 是否无网络
		private String msg = "加载失败";
		/**
		 * Sentinel result kept apart from "y" and "n", so onPostExecute can show the no-network
		 * message.
		 */
		private String NET_WORK = "network";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			// 开启动画
			animationDrawable.start();
			if (!Utils.isOpenNetwork(VIPActivity.this)) {
				flag = true;
			}

		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				// 网络
				return NET_WORK;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			// Common.currUser must be non-null here; its id is sent as text together with the
			// price loaded by getDetail.
			map.put("userId", Common.currUser.getID() + "");
			map.put("money", money);
			try {
				String json = HttpTool.postHttp("AppApi/UserCenter/UpgradeVip",
						map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String Status = ob.getString("Status");
				if ("y".equals(Status)) {
					// The Data field is the new order number. It is written on the background
					// thread and read on the main thread after onPostExecute.
					OrderNumber = ob.getString("Data");
					// 微信
					String body = "VIP充值";
					if (payType == 1) {
						// For WeChat a second request asks the server for a prepay id. total_fee
						// is the price in cents: money "19.90" gives 19.9*100 = 1989.99..., which
						// Math.round turns into 1990.
						HashMap<String, String> payMap = new HashMap<String, String>();
						payMap.put("out_trade_no", OrderNumber);
						payMap.put("body", body);
						// 金额换算为分
						payMap.put(
								"total_fee",
								Math.round(Double.parseDouble(money) * 100) + "");
						payMap.put("trade_type", "APP");
						String payJson = HttpTool.postHttp(
								"AppApi/Weixin/Index", payMap);

						JSONObject payObj = new JSONObject(payJson);
						String payStatus = payObj.getString("Status");
						if ("y".equals(payStatus)) {
							// Data arrives as a JSON string; every slash is removed from it before
							// parsing, and then prepay_id is read.
							JSONObject jsb = new JSONObject(payObj.getString(
									"Data").replaceAll("/", ""));
							PrepayID = jsb.getString("prepay_id");
						} else {
							msg = payObj.getString("Msg");
							return "n";
						}

					}
					// Alipay orders return "y" as soon as the order number is known, without the
					// second request.
					return "y";
				} else {
					msg = ob.getString("Msg");
					return "n";
				}
			} catch (Exception e) {
				// Any network or JSON error falls through to "n", keeping whatever msg was last
				// set.
				e.printStackTrace();
			}

			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The progress bar is hidden only while the shared animation is still running.
			if (animationDrawable.isRunning()) {
				// 停止动画
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(VIPActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				// Routes by channel: 0 starts the Alipay thread, and 1 posts message 0 so handler
				// builds the WeChat request.
				if (payType == 0) {
					// 支付宝
					ZFBPAY();
				} else if (payType == 1) {
					handler.sendEmptyMessage(0);
				}
			} else if ("n".equals(result)) {
				MyToast.show(VIPActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}

	// 支付成功
	private class PaySuccess extends AsyncTask<String, String, String> {
		private String msg = "加载失败";
		/**
		 * Here flag has the opposite sense from the other tasks: true means the network is
		 * available.
		 */
		private boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(VIPActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			// 开启动画
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				// 网络
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			// params[0] is the order number passed in by the Alipay handler or by the broadcast
			// receiver.
			map.put("number", params[0]);

			try {
				String json = HttpTool.postHttp(
						"AppApi/UserCenter/IsPaySuccess", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String Status = ob.getString("Status");
				// Msg is read before the status check, so on failure the server's text replaces
				// the default message.
				msg = ob.getString("Msg");
				if ("y".equals(Status)) {
					// 更改用户信息
					Common.currUser.setGroupId("0");
					UserEntity.saveToLocal(Common.currUser);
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
			if (animationDrawable.isRunning()) {
				// 停止动画
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result)) {
				// On success the screen closes through clickLeft; any other outcome shows msg,
				// which is the server text, the no-network text or the default.
				MyToast.show(VIPActivity.this, "支付成功", Toast.LENGTH_SHORT);
				// 返回
				clickLeft(null);
			} else {
				MyToast.show(VIPActivity.this, msg, Toast.LENGTH_SHORT);

			}
		}

	}

	// 获取详情
	private class getDetail extends AsyncTask<String, String, String> {
		private boolean flag;
		private String msg = "加载失败";
		private String NET_WORK = "network";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			// 开启动画
			animationDrawable.start();
			if (!Utils.isOpenNetwork(VIPActivity.this)) {
				flag = true;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				// 网络
				return NET_WORK;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			try {
				String json = HttpTool.postHttp(
						"AppApi/UserCenter/GetVIPInfo", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String Status = ob.getString("Status");
				if ("y".equals(Status)) {
					// Data holds the price and DataA the description. Both are written off the
					// main thread and shown in onPostExecute.
					money = ob.getString("Data");
					content = ob.getString("DataA");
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
			if (animationDrawable.isRunning()) {
				// 停止动画
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(VIPActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				top_money.setText("￥" + money);
				bottom_money.setText("应付金额：￥" + money);
				vip_content.setText(content);
			} else if ("n".equals(result)) {
				// On failure only the displayed amounts are reset to zero; money itself is left
				// unchanged.
				top_money.setText("￥0.00");
				bottom_money.setText("应付金额：￥0.00");
				vip_content.setText("获取VIP信息失败");
			}
		}
	}

	// ////////////////////////////////////////////////////

	// ----------------weixin----------------------------
	// 接收支付成功的广播
	private class PayBroadcaseReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 支付状态 0：成功
			int errCode = intent.getIntExtra("errCode", 100);
			if (errCode == 0) {
				new PaySuccess().execute(OrderNumber);
			}
		}

	}

	/**
	 * Fills request with the app id, merchant id, PrepayID and a fresh nonce and timestamp, then
	 * signs these fields. request must already exist; the handler creates it just before this
	 * call.
	 */
	private void genPayReq() {
		request.appId = Common.WXPAY_APP_ID;
		// 商户号
		request.partnerId = Common.WXPAY_MCH_ID;
		request.prepayId = PrepayID;
		// 固定值
		request.packageValue = "Sign=WXPay";
		// 设备生成
		request.nonceStr = WXPAYUtil.genNonceStr();
		request.timeStamp = String.valueOf(WXPAYUtil.genTimeStamp());

		// 构造签名类
		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		// The six pairs use lowercase keys in alphabetical order and go to genAppSign; changing
		// any of these request fields after signing leaves request.sign out of date.
		signParams.add(new BasicNameValuePair("appid", request.appId));
		signParams.add(new BasicNameValuePair("noncestr", request.nonceStr));
		signParams.add(new BasicNameValuePair("package", request.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", request.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", request.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", request.timeStamp));

		request.sign = WXPAYUtil.genAppSign(signParams);

	}
}
