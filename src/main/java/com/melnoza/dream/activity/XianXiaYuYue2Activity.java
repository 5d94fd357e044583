/*
 * Lets the user pay for an offline appointment with Alipay or WeChat Pay, then confirms the
 * payment with the server and moves on to the result screen. Tapping submit runs submitOrder,
 * which posts the order and, for WeChat, also fetches a prepay id; its onPostExecute then starts
 * the Alipay thread or posts message 0 so the handler builds and sends a WeChat PayReq. The Alipay
 * result comes back as handler message 100, and the WeChat result comes back as a "PAY_STATUS"
 * broadcast. On success, either path runs PaySuccess with OrderNumber. payType, OrderNumber,
 * PrepayID and money are the state shared between these steps.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.XianXiaYuYueEntity;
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

public class XianXiaYuYue2Activity extends Activity
{

	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private XianXiaYuYueEntity entity;
	private String money;
	private TextView money_tv;
	private TextView buttom_money;
	private LinearLayout zhifu_type, zhifu_dialog;
	private TextView pay_type, zhifubao_tv, weixin_tv;
	/**
	 * 0 selects Alipay and 1 selects WeChat; it defaults to 0, so Alipay is used if the user never
	 * opens the picker. The code branches on this int, not on the label text.
	 */
	private int payType = 0;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private LinearLayout common_progressbar;
	private AnimationDrawable animationDrawable;
	/**
	 * Filled by submitOrder from the server's Data field and used as the trade number for both
	 * payment paths and for PaySuccess; it stays null until an order succeeds.
	 */
	private String OrderNumber;
	private BroadcastReceiver payBroadcastReceiver;
	private IWXAPI api;
	private PayReq request;
	/**
	 * Written on the background thread by submitOrder and read by genPayReq only after that task's
	 * onPostExecute has posted message 0.
	 */
	private String PrepayID;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xianxiayuyue_2);
		// The receiver is registered here and unregistered in onDestroy, so it only hears WeChat
		// results while this screen exists.
		api = WXAPIFactory.createWXAPI(this, null);
		api.registerApp(Common.WXPAY_APP_ID);
		payBroadcastReceiver = new PayBroadcaseReciver();
		IntentFilter paySuccessStatus = new IntentFilter("PAY_STATUS");
		registerReceiver(payBroadcastReceiver, paySuccessStatus);
		initTitleBar();
		initView();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(payBroadcastReceiver);
	}

	private void initTitleBar()
	{
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("线下预约");
		// The intent must carry this extra, because initView also reads entity. That is why
		// initTitleBar has to run before initView.
		entity = (XianXiaYuYueEntity) getIntent().getSerializableExtra(
				"XianXiaYuYueEntity");
		money = entity.getMoney();
	}

	private void initView()
	{
		pay_type = (TextView) findViewById(R.id.tv_payType);
		zhifu_type = (LinearLayout) findViewById(R.id.ll_bottom_zhifu);
		zhifu_dialog = (LinearLayout) findViewById(R.id.ll_zhifu_dialog);
		// Tapping the bottom bar shows the payment picker, and tapping the picker's own background
		// hides it again.
		zhifu_type.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				zhifu_dialog.setVisibility(View.VISIBLE);
			}
		});

		zhifu_dialog.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				zhifu_dialog.setVisibility(View.GONE);
			}
		});

		zhifubao_tv = (TextView) findViewById(R.id.zhifubao);
		zhifubao_tv.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Copies the option's label into pay_type; submit later sends that text to the
				// server as payType.
				payType = 0;
				pay_type.setText(zhifubao_tv.getText().toString());
				zhifu_dialog.setVisibility(View.GONE);
			}
		});

		weixin_tv = (TextView) findViewById(R.id.weixin);
		weixin_tv.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				payType = 1;
				pay_type.setText(weixin_tv.getText().toString());
				zhifu_dialog.setVisibility(View.GONE);
			}
		});

		money_tv = (TextView) findViewById(R.id.money);
		money_tv.setText("￥" + entity.getMoney());

		buttom_money = (TextView) findViewById(R.id.bottom_money);
		buttom_money.setText("￥" + entity.getMoney());

		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		// Uses an animation resource as the background and reads it back as an AnimationDrawable,
		// which both tasks start and stop.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		this.overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	public void clickLeft(View v)
	{
		this.finish();
		this.overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	public void submit(View v)
	{
		// The server receives the visible label text, while the payment branch still depends on
		// the payType int.
		entity.setPayType(pay_type.getText().toString());
		submitOrder post = new submitOrder();
		post.execute();
	}

	private void ZFBPAY()
	{
		String outTradeNo = OrderNumber;
		String subject = "购买服务";
		String body = "购买服务";
		String totalMoney = money;
		String orderInfo = ZFBPAYUtil.getOrderInfo(subject, body, totalMoney,
				outTradeNo);
		String sign = ZFBPAYUtil.sign(orderInfo);
		try
		{
			// If encoding fails, the raw signature is kept and appended unencoded.
			sign = URLEncoder.encode(sign, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		// Builds the order string followed by &sign="<encoded sign>"& and the sign-type pair.
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
				+ ZFBPAYUtil.getSignType();

		Runnable payRunnable = new Runnable()
		{

			@Override
			public void run()
			{
				// PayTask.pay blocks until the user finishes in the Alipay flow, so it runs on its
				// own thread. The result string is handed back to the UI thread as message 100.
				PayTask alipay = new PayTask(XianXiaYuYue2Activity.this);
				String result = alipay.pay(payInfo);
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
	 * The handler is created with the activity on the main thread, so handleMessage runs on the UI
	 * thread and may touch views.
	 */
	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// submitOrder posts message 0 only for WeChat; the payType check here guards it again.
			case 0:
				if (payType == 1)
				{
					request = new PayReq();
					genPayReq();
					api.sendReq(request);
				}
				break;
			case 100:
				PayResult payResult = new PayResult((String) msg.obj);
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();

				// Only "9000" leads to server confirmation. "8000" shows a pending toast, and any
				// other status is ignored without a message.
				if (TextUtils.equals(resultStatus, "9000"))
				{

					PaySuccess postData = new PaySuccess();
					postData.execute(OrderNumber);
				}
				else
				{
					if (TextUtils.equals(resultStatus, "8000"))
					{
						Toast.makeText(XianXiaYuYue2Activity.this, "支付结果确认中",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Needs request to be created and PrepayID to be set first. The six fields are added in
	 * ascending key order and passed to genAppSign to produce request.sign.
	 */
	private void genPayReq()
	{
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
	 * Returns "y" or "n"; msg holds the text shown to the user on failure.
	 */
	private class submitOrder extends AsyncTask<String, String, String>
	{

		String msg = "列表获取失败";
		boolean flag = true;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// If there is no network, flag stays false, so doInBackground returns "n" at once and
			// the offline message is shown. The spinner still starts and is stopped in
			// onPostExecute.
			if (!Utils.isOpenNetwork(XianXiaYuYue2Activity.this))
			{
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... args)
		{
			String result = "n";
			if (!flag)
			{
				return result;
			}
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("ID", entity.getDoctorId() + "");
			params.put("userId", Common.currUser.getID() + "");
			params.put("doctorId", entity.getDoctorId() + "");
			params.put("jectName", "线下预约");
			params.put("times", entity.getAddDate());
			params.put("userName", entity.getUserName());
			params.put("mobile", entity.getPhone());
			params.put("summary", entity.getSummary());
			params.put("payType", entity.getPayType());
			params.put("money", entity.getMoney());
			try
			{
				String json = HttpTool
						.postHttp("AppApi/Doctor/Orders", params);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				msg = ob.getString("Msg");
				String status = ob.getString("Status");
				if ("y".equals(status))
				{
					// Stored in the field because ZFBPAY, the WeChat request and PaySuccess all
					// read it later.
					OrderNumber = ob.getString("Data");
					if (payType == 1)
					{
						HashMap<String, String> payParams = new HashMap<String, String>();
						payParams.put("out_trade_no", OrderNumber);
						payParams.put("body", "购买服务");
						// Converts the amount to whole cents. For example, "12.5" becomes 1250.
						// Rounding absorbs float error: 19.99 × 100 gives 1998.999…, which rounds
						// to 1999.
						payParams
								.put("total_fee",
										Math.round(Double.parseDouble(money) * 100)
												+ "");
						payParams.put("trade_type", "APP");
						String payString = HttpTool.postHttp(
								"AppApi/Weixin/Index", payParams);
						JSONObject obj = new JSONObject(payString);
						String status1 = obj.getString("Status");
						if ("y".equals(status1))
						{
							String string = obj.getString("Data");
							// Slashes are removed from the Data string before it is parsed as
							// JSON, then prepay_id is saved for genPayReq.
							JSONObject jsb = new JSONObject(string.replaceAll(
									"/", ""));
							PrepayID = jsb.getString("prepay_id");
						}
						else
						{
							msg = obj.getString("Msg");
							// Returns early with the server's message, so no payment starts even
							// though the order was created.
							return "n";
						}

					}
					// Reached only when the order succeeded and, for WeChat, a prepay id was
					// obtained.
					result = "y";
				}
			}
			catch (Exception e)
			{
				// Any network or JSON failure leaves the result as "n", with msg holding either
				// its default or the last Msg that was parsed.
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// The spinner is hidden only while its animation is running.
			if (animationDrawable.isRunning())
			{
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result))
			{
				// Alipay starts directly from here, but WeChat goes through handler message 0.
				if (payType == 0)
					ZFBPAY();
				else if (payType == 1)
				{
					handler.sendEmptyMessage(0);
				}
			}
			else if ("n".equals(result))
			{
				MyToast.show(XianXiaYuYue2Activity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Asks the server whether the order number passed as args[0] has been paid, using the same
	 * offline check and spinner as submitOrder.
	 */
	private class PaySuccess extends AsyncTask<String, String, String>
	{

		String msg = "加载失败";
		boolean flag = true;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (!Utils.isOpenNetwork(XianXiaYuYue2Activity.this))
			{
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... args)
		{
			String result = "n";
			if (!flag)
			{
				return result;
			}
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("number", args[0]);
			try
			{
				String json = HttpTool.postHttp("AppApi/Doctor/IsPaySuccess",
						params);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if ("y".equals(status))
				{
					result = "y";
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (animationDrawable.isRunning())
			{
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			// On confirmation, the entity is forwarded to the next screen and this activity
			// finishes, so Back does not return to payment.
			if ("y".equals(result))
			{
				MyToast.show(XianXiaYuYue2Activity.this, "购买成功", Toast.LENGTH_SHORT);
				Intent intent = new Intent(XianXiaYuYue2Activity.this,
						XianXiaYuYue3Activity.class);
				intent.putExtra("XianXiaYuYueEntity", entity);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in,
						R.anim.translate_out);
				finish();
			}
			else
			{
				MyToast.show(XianXiaYuYue2Activity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Receives the WeChat Pay result as an errCode extra on "PAY_STATUS" broadcasts.
	 */
	private class PayBroadcaseReciver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing errCode defaults to 100 and is treated as a failure, like -1. A value of 0
			// starts the server confirmation, and -2 shows nothing.
			int status = intent.getIntExtra("errCode", 100);
			if (status == 0)
			{
				PaySuccess postData = new PaySuccess();
				postData.execute(OrderNumber);
			}
			else if (status == -1)
			{
				MyToast.show(XianXiaYuYue2Activity.this, "支付失败",
						Toast.LENGTH_SHORT);
			}
			else if (status == -2)
			{
				// cancelled by the user: nothing to show
			}
			else if (status == 100)
			{
				MyToast.show(XianXiaYuYue2Activity.this, "支付失败",
						Toast.LENGTH_SHORT);
			}
		}
	}
}
