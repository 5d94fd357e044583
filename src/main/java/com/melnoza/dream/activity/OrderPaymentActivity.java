/*
 * Runs the checkout for songs picked from the shared cart. It lists the chosen items and their
 * total, and lets the user pick Alipay, WeChat or points. Tapping the pay button runs OrderSubmit,
 * which creates the order on the server and stores OrderNumber; for WeChat it also stores
 * PrepayID. OrderSubmit then starts the Alipay thread, posts handler message 0 to send a WeChat
 * PayReq, or, for points, finishes at once. The Alipay result reaches the handler and the WeChat
 * result arrives as a "PAY_STATUS" broadcast; both run PaySuccess with OrderNumber, which confirms
 * the payment with the server before the bought items leave the cart.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.entity.YinYueEntity;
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

public class OrderPaymentActivity extends Activity {

	private ImageView dock_left_iv;
	private TextView dock_center_tv;

	/**
	 * Positions into Common.shopCar of the items being bought, read from the "chose" extra; the
	 * list, totals and cart cleanup all reach cart entries through these indexes.
	 */
	private ArrayList<Integer> choseEntity;
	private ListView listView;
	private RelativeLayout zhifubao_rl, weixin_rl, jifen_rl;
	/**
	 * Check marks for Alipay, WeChat and points in that order, so a list index equals the payType
	 * value it selects.
	 */
	private ArrayList<ImageView> right_iv_list = new ArrayList<ImageView>();
	/**
	 * Total handed in by the caller through the "money" extra, defaulting to 0; it is shown and
	 * sent as given, not summed from the items.
	 */
	private double money;
	private TextView bottom_money_tv;
	private TextView payment;

	/**
	 * Set by OrderSubmit from the WeChat order response and read later by genPayReq on the main
	 * thread.
	 */
	private String PrepayID;

	private AnimationDrawable animationDrawable;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;

	private TextView order_number, all_jifen;

	/**
	 * Comma-joined cart item ids, built in initView and sent as the order's musicId.
	 */
	private String musicId = "";
	/**
	 * Sum of the chosen items' pay points, compared with the user's points before points payment
	 * is allowed.
	 */
	private int point = 0;

	// 处理是否支付成功
	private Handler handler = new Handler() {
		// Runs on the main thread and handles two kinds of message: the Alipay result and the
		// WeChat start signal.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// msg.obj is the raw string returned by PayTask.pay on the worker thread in
				// ZFBPAY.
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				payResult.getResult();// 同步返回需要验证的信息
				// Only "9000" leads to a server check of OrderNumber; "8000" just shows a toast
				// and any other status is dropped silently.
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
					new PaySuccess().execute(OrderNumber);
				} else {
					// 判断resultStatus 为非9000则代表可能支付失败
					// 代表支付结果确认中，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(OrderPaymentActivity.this, "支付结果确认中",
								Toast.LENGTH_SHORT).show();

					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
					}
				}
				break;
			}
			// Sent by OrderSubmit after a WeChat prepay id arrives; a fresh PayReq is built each
			// time so genPayReq gets a new nonce and timestamp, and the outcome returns later
			// through the broadcast receiver.
			case 0:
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

	private PayReq request;
	private IWXAPI api;
	/**
	 * Kept apart from 0, which the handler uses as the WeChat start message.
	 */
	private static final int SDK_PAY_FLAG = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_pay);

		// The WeChat API is registered before any request can be sent; the receiver registered
		// below is removed again in onDestroy.
		api = WXAPIFactory.createWXAPI(this, null);
		api.registerApp(Common.WXPAY_APP_ID);

		payBroadcastReceiver = new PayBroadcaseReciver();
		IntentFilter blockFilter = new IntentFilter("PAY_STATUS");
		registerReceiver(payBroadcastReceiver, blockFilter);

		// initTitleBar must run first because it reads choseEntity and money, which initView
		// needs.
		initTitleBar();
		initView();
	}

	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);

		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("确认订单");

		choseEntity = (ArrayList<Integer>) getIntent().getSerializableExtra(
				"chose");
		// Falls back to 0 when the caller sends no "money" extra.
		money = getIntent().getDoubleExtra("money", 0);
	}

	private void initView() {
		order_number = (TextView) findViewById(R.id.tv_order_number);
		order_number.setText("订单号：");
		all_jifen = (TextView) findViewById(R.id.tv_all_jifen);
		all_jifen.setText("当前积分：" + Common.currUser.getPoint());
		payment = (TextView) findViewById(R.id.tv_bottom_add_order);

		payment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap starts a new task, which uses whatever payType is selected at that
				// moment.
				new OrderSubmit().execute();
			}
		});

		listView = (ListView) findViewById(R.id.lv_activity_order_pay);
		// The list is made tall enough for every row, since scrolling is blocked below: three
		// items give 3 × 40 = 120 dp, converted to pixels.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, Utils.dip2px(this,
						choseEntity.size() * 40));
		listView.setLayoutParams(lp);
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;// 消费所有触摸事件，禁止列表滚动
			}
		});

		listView.setAdapter(new ListViewAdapter());

		// 底部
		bottom_money_tv = (TextView) findViewById(R.id.tv_all_money);
		bottom_money_tv.setText("应付金额：￥" + money);

		zhifubao_rl = (RelativeLayout) findViewById(R.id.rl_zhifubao);
		weixin_rl = (RelativeLayout) findViewById(R.id.rl_weixin);
		jifen_rl = (RelativeLayout) findViewById(R.id.rl_jifen);

		// Each listener's index is the payType value it selects.
		zhifubao_rl.setOnClickListener(new RlClickListener(0));
		weixin_rl.setOnClickListener(new RlClickListener(1));
		jifen_rl.setOnClickListener(new RlClickListener(2));

		right_iv_list.add((ImageView) findViewById(R.id.iv_zhifubao_right));
		right_iv_list.add((ImageView) findViewById(R.id.iv_weixin_right));
		right_iv_list.add((ImageView) findViewById(R.id.iv_jifen_right));

		// loading
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);

		// One loading animation is shared by OrderSubmit and PaySuccess.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();

		// Example: items with ids 12 and 15 and pay points "30" and "20" give musicId "12,15," and
		// point 50.
		for (int i = 0; i < choseEntity.size(); i++) {
			musicId += Common.shopCar.get(choseEntity.get(i)).getID() + ",";
			point += Integer
					.parseInt(Common.shopCar.get(choseEntity.get(i)).getPayPoint());
		}
		// Drops the trailing comma, so "12,15," becomes "12,15".
		musicId = musicId.substring(0, musicId.length() - 1);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(payBroadcastReceiver);
	}

	/**
	 * Closes the screen with the reverse slide animation; the code also calls it with null after a
	 * purchase.
	 */
	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	@Override
	public void onBackPressed() {
		// super already finishes the activity; clickLeft is then called as well so the back
		// transition is applied.
		super.onBackPressed();

		clickLeft(null);
	}

	// ################# 支付部分 #################

	private class PayBroadcaseReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The default of 100 means a broadcast without errCode is not taken as success; only 0
			// starts the server check.
			int errCode = intent.getIntExtra("errCode", 100);
			if (errCode == 0) {
				new PaySuccess().execute(OrderNumber);
			}
		}
	}

	private class OrderSubmit extends AsyncTask<String, String, String> {

		/**
		 * Set in onPreExecute when no network is found, so doInBackground skips the request and
		 * returns NET_WORK.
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
			if (!Utils.isOpenNetwork(OrderPaymentActivity.this)) {
				flag = true;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// The result is NET_WORK, "y" or "n", and onPostExecute branches on it.
			String s = "n";

			if (flag) {
				s = NET_WORK;
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("musicId", musicId);
				map.put("userId", Common.currUser.getID() + "");
				map.put("orderSum", choseEntity.size() + "");

				// Alipay and WeChat orders send the cash total, while points orders send the point
				// sum instead.
				if (payType == 0) {
					map.put("payType", "支付宝");
					map.put("money", money + "");
				} else if (payType == 1) {
					map.put("payType", "微信");
					map.put("money", money + "");
				} else if (payType == 2) {
					map.put("payType", "积分");
					map.put("point", point + "");
				}
				try {
					String json = HttpTool.postHttp("AppApi/MusicPay/Index", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					// A "y" Status means Data holds the new order number; otherwise Msg holds the
					// text shown to the user.
					String status = ob.getString("Status");
					if ("y".equals(status)) {
						OrderNumber = ob.getString("Data");
						if (payType == 0) {// 支付宝

						} else if (payType == 1) {// 微信
							HashMap<String, String> wxmap = new HashMap<String, String>();

							wxmap.put("out_trade_no", OrderNumber);
							wxmap.put("body", "购买音乐");
							// WeChat amounts are in fen: money 12.5 becomes 1250, and rounding
							// avoids values like 1249.9999.
							wxmap.put("total_fee", Math.round(money * 100) + "");// 单位为分
							wxmap.put("trade_type", "APP");
							String wxjson = HttpTool.postHttp("AppApi/Weixin/Index",
									wxmap);
							JSONObject obj = new JSONObject(wxjson);
							String status2 = obj.getString("Status");
							if ("y".equals(status2)) {

								// Slashes are stripped from the Data string before it is parsed as
								// JSON.
								JSONObject jsb = new JSONObject(obj.getString(
										"Data").replaceAll("/", ""));
								PrepayID = jsb.getString("prepay_id");
							} else {
								msg = obj.getString("Msg");
								return "n";
							}
						} else if (payType == 2) {// 积分
							// For points the order is complete at this step: the point sum is
							// deducted locally and saved, and PaySuccess is never run.
							Common.currUser.setPoint((Integer.parseInt(Common.currUser.getPoint()) - point) + "");
							UserEntity.saveToLocal(Common.currUser);
						}
						s = "y";
					} else {
						msg = ob.getString("Msg");
					}
				} catch (Exception e) {
					// Any failure in the request or parsing leaves s as "n", so the current msg is
					// shown.
					e.printStackTrace();
				}
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The loader is hidden only while its animation is running.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}

			if (NET_WORK.equals(result)) {
				MyToast.show(OrderPaymentActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				order_number.setText("订单号：" + OrderNumber);
				if (payType == 0) {// 支付宝
					ZFBPAY();
				} else if (payType == 1) {// 微信
					// The WeChat request is built and sent by the handler's case 0, using the
					// PrepayID stored above.
					handler.sendEmptyMessage(0);
				} else if (payType == 2) {// 积分
					MyToast.show(OrderPaymentActivity.this, "购买成功，请去个人中心听音乐", Toast.LENGTH_SHORT);
					// Result code 666 tells the calling screen the purchase went through.
					setResult(666);
					clickLeft(null);
				}
			} else if ("n".equals(result)) {
				MyToast.show(OrderPaymentActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}

	private void ZFBPAY() {
		// 订单
		final String orderInfo = ZFBPAYUtil.getOrderInfo("购买音乐", "购买音乐", money
				+ "", OrderNumber);

		// 对订单做签名
		String sign = ZFBPAYUtil.sign(orderInfo);
		// Only the signature is URL-encoded; orderInfo is used as built.
		try {
			// 仅需对sign 做URL编码
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// 完整的符合支付宝参数规范的订单信息
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
				+ ZFBPAYUtil.getSignType();

		// PayTask.pay blocks, so it runs on its own thread, and its result goes back to the
		// handler as an SDK_PAY_FLAG message.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(OrderPaymentActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		};
		// 在子线程中调用支付接口
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * 创建支付信息
	 */
	private void genPayReq() {
		// Requires request to be freshly created and PrepayID to be set by OrderSubmit; the fields
		// filled here are then signed.
		request.appId = Common.WXPAY_APP_ID;
		request.partnerId = Common.WXPAY_MCH_ID;
		request.prepayId = PrepayID;
		request.packageValue = "Sign=WXPay";
		request.nonceStr = WXPAYUtil.genNonceStr();
		request.timeStamp = String.valueOf(WXPAYUtil.genTimeStamp());

		// The pairs are added in alphabetical key order, and genAppSign signs them from this list.
		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", request.appId));
		signParams.add(new BasicNameValuePair("noncestr", request.nonceStr));
		signParams.add(new BasicNameValuePair("package", request.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", request.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", request.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", request.timeStamp));

		request.sign = WXPAYUtil.genAppSign(signParams);
	}

	private class PaySuccess extends AsyncTask<String, String, String> {

		String msg = "加载失败";
		/**
		 * Cleared when no network is found, so doInBackground skips the request and the "当前网络不可用"
		 * text is shown.
		 */
		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(OrderPaymentActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			String s = "n";

			if (!flag) {
				s = "n";
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				// params[0] is the OrderNumber passed by the handler or the broadcast receiver.
				map.put("number", params[0]);
				try {
					String json = HttpTool.postHttp("AppApi/MusicPay/IsPaySuccess", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					// Msg is read before the status check, so it can be shown as the failure text.
					msg = ob.getString("Msg");

					if ("y".equals(status)) {
						s = "y";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}

			if ("y".equals(result)) {
				// Entities are gathered first and removed together, because removing by index
				// inside the loop would shift the later positions in choseEntity.
				ArrayList<YinYueEntity> tempList = new ArrayList<YinYueEntity>();
				for (int i = 0; i < choseEntity.size(); i++) {
					tempList.add(Common.shopCar.get(choseEntity.get(i)));
				}
				Common.shopCar.removeAll(tempList);
				// The trimmed cart is saved so the bought items stay gone after a restart.
				YinYueEntity.saveToLocal(Common.shopCar);

				MyToast.show(OrderPaymentActivity.this, "购买成功，请去个人中心听音乐", Toast.LENGTH_SHORT);
				setResult(666);
				clickLeft(null);
			} else {
				MyToast.show(OrderPaymentActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}

	private BroadcastReceiver payBroadcastReceiver;
	private int payType = -1;// 选择的支付方式（0支付宝，1微信，2积分）
	String OrderNumber = "";

	// ##################################################################################

	private class ListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One row per chosen item; getItem and getItemId just return the position.
			return choseEntity.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(OrderPaymentActivity.this,
						R.layout.activity_order_pay_item, null);
			}
			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView money = (TextView) convertView.findViewById(R.id.money);

			name.setText("商品名称："
					+ Common.shopCar.get(choseEntity.get(position)).getTitle());
			money.setText("商品金额：￥"
					+ Common.shopCar.get(choseEntity.get(position)).getMoney());
			return convertView;
		}
	}

	private class RlClickListener implements View.OnClickListener {

		private int index;

		public RlClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			// Picking points is refused when the item point sum is above the user's balance, and
			// the previous payType then stays selected.
			if (index==2 && point>Integer.parseInt(Common.currUser.getPoint())) {
				MyToast.show(OrderPaymentActivity.this, "积分不足，请选择其它支付方式", Toast.LENGTH_SHORT);
				return;
			}
			// Shows the check mark on the tapped option only and stores its index as payType.
			for (int i = 0; i < right_iv_list.size(); i++) {
				if (i == index) {// 点击了此项
					payType = i;
					right_iv_list.get(i).setVisibility(View.VISIBLE);
				} else {
					right_iv_list.get(i).setVisibility(View.GONE);
				}
			}
		}

	}
}
