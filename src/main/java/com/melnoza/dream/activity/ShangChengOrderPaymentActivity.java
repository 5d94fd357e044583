/*
 * Runs the order-confirmation and payment screen for items picked from the shared cart
 * Common.shopCar2. The intent supplies the chosen cart indexes and a starting total; the items are
 * grouped by shop into map, and two background tasks run at once, one filling in the buyer's
 * stored address and one refreshing prices and recomputing money. submit posts the order through
 * Submit, which stores OrderNumber and, for WeChat Pay, a prepay id. Submit's onPostExecute then
 * starts Alipay on a worker thread or WeChat Pay through the handler. A successful payment on
 * either path runs PaySuccess, which asks the server to confirm the order number before the screen
 * closes.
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
import com.melnoza.dream.entity.ShangPinDetailEntity;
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

public class ShangChengOrderPaymentActivity extends Activity {

	private ImageView dock_left_iv;

	private TextView dock_center_tv;

	private TextView name;

	private TextView phone;

	/**
	 * Indexes into Common.shopCar2 from the "chose" extra, one per item being ordered.
	 */
	private ArrayList<Integer> choseEntity;

	private TextView address_tv;

	private LinearLayout address;

	private ScrollView scrollView;

	private TextView order_num;

	/**
	 * Set only when Submit gets status "y"; ZFBPAY, PaySuccess and the broadcast receiver all read
	 * it, so payment must not start before Submit succeeds.
	 */
	private String OrderNumber;

	private ListView listView;

	private ListViewAdapter adapter;

	/**
	 * Key is the group position 0..n-1, in the order each shop first appears, not the shop id;
	 * both adapters and Submit index it by that position.
	 */
	private HashMap<Integer, ArrayList<ShangPinDetailEntity>> map;

	private TextView bottom_money_tv;

	/**
	 * Starts from the "money" extra, is adjusted by UpdateDetail, and is sent as the order total
	 * and the payment amount.
	 */
	private double money;

	private RelativeLayout zhifubao_rl;

	private RelativeLayout weixin_rl;

	/**
	 * Index 0 is the Alipay check mark and index 1 the WeChat one, matching the payType values.
	 */
	private ArrayList<ImageView> right_iv_list = new ArrayList<ImageView>();

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	DisplayImageOptions options;

	private LinearLayout common_progressbar;

	private ImageView common_progress_iv;

	private TextView common_progress_tv;

	private AnimationDrawable animationDrawable;

	private BroadcastReceiver payBroadcastReceiver;

	/**
	 * Null until getAddress or the address picker fills it; submit will not proceed while it is
	 * null.
	 */
	private ShouHuoAddressEntity entity = null;

	private IWXAPI api;

	private PayReq request;

	/**
	 * Filled by Submit from the WeChat endpoint's Data; genPayReq copies it into request.
	 */
	private String PrepayID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shangcheng_order_pay);
		api = WXAPIFactory.createWXAPI(ShangChengOrderPaymentActivity.this,
				null);
		// The app id must be registered before handler case 0 calls api.sendReq.
		api.registerApp(Common.WXPAY_APP_ID);
		// Payment results arrive as "PAY_STATUS" broadcasts; the receiver stays registered until
		// onDestroy.
		payBroadcastReceiver = new PayBroadcaseReciver();
		IntentFilter filter = new IntentFilter("PAY_STATUS");
		registerReceiver(payBroadcastReceiver, filter);
		// initTitleBar must run before initView and the tasks, because it builds choseEntity and
		// map, which the list height, the adapters and UpdateDetail all read.
		initTitleBar();
		initView();
		new getAddress().execute();
		new UpdateDetail().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(payBroadcastReceiver);
	}

	/***
	 * 标题栏的初始化
	 */
	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("确认订单");
		// The caller must supply this extra; getData iterates it without a null check.
		choseEntity = (ArrayList<Integer>) getIntent().getSerializableExtra(
				"chose");
		getData();
		// Falls back to 0 when the caller sends no total.
		money = getIntent().getDoubleExtra("money", 0);
	}

	/**
	 * Works in two passes: first the distinct shop ids in order of first appearance, then one list
	 * of items per shop. Example: chose = [3, 5, 7], where items 3 and 7 belong to shop 12 and
	 * item 5 to shop 9, gives shopId = [12, 9] and map = {0: [item3, item7], 1: [item5]}.
	 */
	public void getData() {
		map = new HashMap<Integer, ArrayList<ShangPinDetailEntity>>();
		ArrayList<Integer> shopId = new ArrayList<Integer>();
		for (int i = 0; i < choseEntity.size(); i++) {
			if (!shopId.contains(Common.shopCar2.get(choseEntity.get(i))
					.getShopId())) {
				shopId.add(Common.shopCar2.get(choseEntity.get(i)).getShopId());
			}
		}
		for (int i = 0; i < shopId.size(); i++) {
			int id = shopId.get(i);
			ArrayList<ShangPinDetailEntity> entities = new ArrayList<ShangPinDetailEntity>();
			for (int j = 0; j < choseEntity.size(); j++) {
				if (id == Common.shopCar2.get(choseEntity.get(j)).getShopId()) {
					entities.add(Common.shopCar2.get(choseEntity.get(j)));
				}
			}
			// Keying by i lets the adapter's row position map straight to map.get(position); every
			// list holds at least one item.
			map.put(i, entities);
		}
	}

	private void initView() {
		name = (TextView) findViewById(R.id.name);
		phone = (TextView) findViewById(R.id.phone);
		address_tv = (TextView) findViewById(R.id.tv_address);
		address = (LinearLayout) findViewById(R.id.address);
		address.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShangChengOrderPaymentActivity.this,
						ShouHuoAddressActivity.class);
				// Request code 100 pairs with the check in onActivityResult, which also expects
				// result code 10.
				startActivityForResult(intent, 100);
				overridePendingTransition(R.anim.translate_in,
						R.anim.translate_out);
			}
		});
		scrollView = (ScrollView) findViewById(R.id.scroll);
		order_num = (TextView) findViewById(R.id.tv_order_number);
		order_num.setText("订单号：");
		listView = (ListView) findViewById(R.id.lv_activity_order_pay);
		// Fixed height for the list inside the ScrollView: 60dp per item plus 170dp per shop
		// group, e.g. 3 items in 2 shops gives 3*60 + 2*170 = 520dp.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				Utils.dip2px(this, choseEntity.size() * 60 + map.size() * 170));
		listView.setLayoutParams(lp);
		listView.setFocusable(false);
		listView.setFocusableInTouchMode(false);
		// Returning true consumes every touch, so the list never scrolls by itself and the page
		// scrolls as a whole.
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_CANCEL:
					scrollView.requestDisallowInterceptTouchEvent(false);
					break;
				}
				return true;
			}
		});
		adapter = new ListViewAdapter();
		listView.setAdapter(adapter);
		bottom_money_tv = (TextView) findViewById(R.id.tv_all_money);
		// Shows the intent total; UpdateDetail rewrites this text after repricing.
		bottom_money_tv.setText("应付金额：￥" + money);
		zhifubao_rl = (RelativeLayout) findViewById(R.id.rl_zhifubao);
		weixin_rl = (RelativeLayout) findViewById(R.id.rl_weixin);
		// The index given here becomes payType: 0 for Alipay, 1 for WeChat.
		zhifubao_rl.setOnClickListener(new RlClickListener(0));
		weixin_rl.setOnClickListener(new RlClickListener(1));
		right_iv_list.add((ImageView) findViewById(R.id.iv_zhifubao_right));
		right_iv_list.add((ImageView) findViewById(R.id.iv_weixin_right));
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		// The same animation and overlay serve Submit, UpdateDetail and PaySuccess.
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();
		options = new DisplayImageOptions.Builder()
				// 设置图片在下载期间显示的图片
				.showStubImage(R.drawable.default_img_small)
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageForEmptyUri(R.drawable.default_img_small)
				// 设置图片加载或解码过程中发生错误显示的图片
				.showImageOnFail(R.drawable.default_img_small)
				// 设置下载的图片是否缓存在内存中
				.cacheInMemory(true)
				// 设置下载的图片是否缓存在SD卡中
				.cacheOnDisc(true)
				// 设置图片是否缓存在SD卡中
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				// 设置裁剪样式
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result from the address picker with code 10 is taken; its "entity" extra replaces
		// any address loaded by getAddress.
		if (requestCode == 100 && resultCode == 10) {
			entity = (ShouHuoAddressEntity) data.getSerializableExtra("entity");
			name.setText("收货人：" + entity.getUserName());
			phone.setText("电话：" + entity.getMobile());
			address_tv.setText("地址：" + entity.getCity() + entity.getAddress());
		}
	}

	/**
	 * Also called from onBackPressed and after a confirmed payment, so every exit uses the same
	 * transition.
	 */
	public void clickLeft(View view) {
		this.finish();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed has already finished the activity; clickLeft adds the back
		// animation.
		clickLeft(null);
	}

	/**
	 * Checks run in order: address, then payment method, then login. Without a logged-in user it
	 * only opens LoginActivity and keeps the screen as it is.
	 */
	public void submit(View view) {
		if (entity == null) {
			MyToast.show(this, "请选择收货地址", Toast.LENGTH_SHORT);
		} else if (payType == -1) {
			MyToast.show(this, "请选择支付方式", Toast.LENGTH_SHORT);
		} else {
			if (Common.currUser != null && Common.currUser.isLogin()) {
				new Submit().execute();
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_out_back,
						R.anim.translate_in_back);
			}
		}
	}

	/**
	 * what-code for the Alipay result message; the WeChat path uses what = 0.
	 */
	private final int SDK_PAY_FLAG = 100;

	/**
	 * Built while the activity is constructed, so messages are handled on the main thread; this
	 * lets the Alipay worker thread hand back its result and start PaySuccess safely.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);

				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				payResult.getResult();

				String resultStatus = payResult.getResultStatus();

				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					// Any status other than 9000 and 8000 shows nothing.
					new PaySuccess().execute(OrderNumber);
				} else {
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(ShangChengOrderPaymentActivity.this,
								"支付结果确认中", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
			// Sent by Submit.onPostExecute after PrepayID is stored; builds a fresh signed request
			// and hands it to the WeChat app.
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
		}
	};

	/**
	 * -1 until a payment row is tapped; 0 means Alipay and 1 means WeChat.
	 */
	private int payType = -1;

	/**
	 * Shows the check mark for the tapped row, hides the other one, and records the row index as
	 * payType.
	 */
	private class RlClickListener implements View.OnClickListener {

		private int index;

		public RlClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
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

	/**
	 * One row per shop group. getView inflates a new view on every call, so each row gets its own
	 * nested list and note watcher.
	 */
	private class ListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return map.size();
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
			View view = View.inflate(ShangChengOrderPaymentActivity.this,
					R.layout.activity_shangcheng_order_pay_item_01, null);
			TextView shopName = (TextView) view.findViewById(R.id.shopName);
			ListView itemLV = (ListView) view
					.findViewById(R.id.lv_activity_order_pay);
			// Inner list height is 60dp per item, e.g. 2 items gives 120dp.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					Utils.dip2px(ShangChengOrderPaymentActivity.this,
							map.get(position).size() * 60));
			itemLV.setLayoutParams(lp);
			EditText liuyan = (EditText) view.findViewById(R.id.liuyan);
			// The shop name is taken from the first item; groups are never empty.
			shopName.setText(map.get(position).get(0).getShopName());
			itemLV.setAdapter(new ItemLVAdapter(position));
			// Note text is stored on the group's first item, and Submit sends it as SMsg.
			liuyan.addTextChangedListener(new TextChangeListener(position,
					liuyan));
			return view;
		}
	}

	/**
	 * The field position picks the shop group; getView's own position parameter picks the item
	 * inside it, so this.position and position are different indexes.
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
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = View.inflate(ShangChengOrderPaymentActivity.this,
						R.layout.activity_shangchengorder_pay_item, null);
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView count = (TextView) convertView.findViewById(R.id.count);
			TextView money = (TextView) convertView.findViewById(R.id.money);
			imageLoader.displayImage(
					Common.HOST + map.get(this.position).get(position)
							.getGoodsImage(), iv, options);
			name.setText(map.get(this.position).get(position).getGoodsName());
			// count and price are strings; the line total parses both, e.g. price "12.5" and count
			// "2" show ￥25.0.
			count.setText("x"
					+ map.get(this.position).get(position).getCount());
			money.setText("￥"
					+ Double.parseDouble(map.get(this.position).get(position)
							.getPrice())
					* Integer.parseInt(map.get(this.position).get(position)
							.getCount()));
			return convertView;
		}
	}

	/**
	 * 调用支付宝支付
	 */
	private void ZFBPAY() {
		// 订单
		String orderInfo = ZFBPAYUtil.getOrderInfo("购买商品", "购买商品",
				money + "", OrderNumber);
		// 对订单做RSA 签名
		String sign = ZFBPAYUtil.sign(orderInfo);
		// Only the signature is URL-encoded; orderInfo is sent as built.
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
				PayTask alipay = new PayTask(ShangChengOrderPaymentActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo);
				// PayTask.pay blocks until the user finishes, so the result is posted back to the
				// main-thread handler rather than touching views here.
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

	/**
	 * Fills request from the stored PrepayID and a fresh nonce and timestamp, then signs exactly
	 * the six pairs listed, added in ascending key order; any change to a request field must be
	 * matched in signParams.
	 */
	private void genPayReq() {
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
	 * Loads the user's saved addresses and takes the first element of Data as the delivery
	 * address.
	 */
	private class getAddress extends AsyncTask<String, String, String> {

		private String msg = "加载失败";

		private final String NET_WORK = "network";
		private boolean flag;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The network check runs on the main thread; flag makes doInBackground return the
			// marker without any request.
			if (!Utils.isOpenNetwork(ShangChengOrderPaymentActivity.this)) {
				flag = true;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("UserId", Common.currUser.getID() + "");
			try {
				String json = HttpTool.postHttp(
						"AppApi/ShopCenter/GetDetailAddress", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				if ("y".equals(status)) {
					JSONArray object = ob.getJSONArray("Data");
					// entity is written on the worker thread and read in onPostExecute on the main
					// thread.
					entity = ShouHuoAddressEntity.getInstance(object
							.getJSONObject(0));
					return "y";
				} else {
					msg = ob.getString("Msg");
					return "n";
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "n";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (NET_WORK.equals(result)) {
				MyToast.show(ShangChengOrderPaymentActivity.this, "当前网络不可用",
						Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				name.setText("收货人：" + entity.getUserName());
				phone.setText("电话：" + entity.getMobile());
				address_tv.setText("地址：" + entity.getCity() + entity.getAddress());
			} else if ("n".equals(result)) {
				// On failure the user's own name and phone are shown, but entity is left as it
				// was, so submit still asks for an address.
				name.setText("收货人：" + Common.currUser.getNickName());
				phone.setText("电话：" + Common.currUser.getMobile());
				address_tv.setText("请选择您的收货地址");
			}
		}

	}

	/**
	 * Posts the order with address, total, payment label and a goodJson array built by hand; for
	 * WeChat it then requests a prepay id in the same background run.
	 */
	private class Submit extends AsyncTask<String, String, String> {

		private String msg = "加载失败";

		private final String NET_WORK = "network";
		private boolean flag;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(ShangChengOrderPaymentActivity.this)) {
				flag = true;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			}
			HashMap<String, String> map2 = new HashMap<String, String>();
			map2.put("userId", Common.currUser.getID() + "");
			map2.put("shopAId", entity.getID() + "");
			map2.put("OrderType", 1 + "");
			map2.put("total", money + "");
			// submit only runs with payType 0 or 1, so the else branch is the WeChat case.
			if (payType == 0) {
				map2.put("payType", "支付宝");
			} else {
				map2.put("payType", "微信");
			}
			// Example output for shop 12 (goods 5 x2 and 8 x1, note "hi") and shop 9 (good 3 x1,
			// note ""):
			// [{"SId":12,"SMsg":"hi","GItem":[{"GId":5,"GSum":2},{"GId":8,"GSum":1}]},{"SId":9,"SMsg":"","GItem":[{"GId":3,"GSum":1}]}].
			String goodJson = "[";
			for (int i = 0; i < map.size(); i++) {
				ArrayList<ShangPinDetailEntity> shangPinDetailEntities = map
						.get(i);
				// Only the note goes through JSONObject.quote, which escapes quotes and
				// backslashes; ids and counts are inserted as raw text.
				goodJson += "{\"SId\":" + shangPinDetailEntities.get(0).getShopId()
						+ "," + "\"SMsg\":"
						+ JSONObject.quote(shangPinDetailEntities.get(0).getSummary()) + ","
						+ "\"GItem\":[";
				for (int j = 0; j < shangPinDetailEntities.size(); j++) {
					goodJson += "{\"GId\":" + shangPinDetailEntities.get(j).getID()
							+ "," + "\"GSum\":"
							+ shangPinDetailEntities.get(j).getCount() + "}";
					// A comma goes between elements but not after the last one; the same rule
					// applies to groups below.
					if (!(j == shangPinDetailEntities.size() - 1)) {
						goodJson += ",";
					}
				}
				goodJson += "]" + "}";
				if (i != map.size() - 1) {
					goodJson += ",";
				}
			}
			goodJson += "]";
			map2.put("goodJson", goodJson);
			try {
				String json = HttpTool.postHttp("AppApi/ShopCenter/GoodsOrder",
						map2);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				if ("y".equals(status)) {
					// The ordered items leave the cart and are saved locally as soon as the order
					// exists, before any payment is attempted.
					OrderNumber = ob.getString("Data");
					/* 删除本地选择的数据 */
					ArrayList<ShangPinDetailEntity> temp = new ArrayList<ShangPinDetailEntity>();
					for (int i = 0; i < map.size(); i++) {
						temp.addAll(map.get(i));
					}
					Common.shopCar2.removeAll(temp);
					ShangPinDetailEntity.saveToLocal(Common.shopCar2);
					if (payType == 1) {
						HashMap<String, String> map3 = new HashMap<String, String>();
						map3.put("out_trade_no", OrderNumber);
						map3.put("body", "购买商品");
						// The fee is sent in cents and rounded, e.g. 25.3 * 100 = 2529.9999...
						// rounds to 2530.
						map3.put("total_fee", Math.round(money * 100) + "");
						map3.put("trade_type", "APP");
						String json2 = HttpTool.postHttp(
								"AppApi/Weixin/Index", map3);
						JSONObject obj = new JSONObject(json2);
						String status2 = obj.getString("Status");
						if (!"y".equals(status2)) {
							msg = obj.getString("Msg");
							return "n";
						} else {
							// Data holds a JSON string; every '/' is removed before it is parsed
							// for prepay_id.
							JSONObject jsb = new JSONObject(obj.getString("Data").replaceAll("/", ""));
							PrepayID = jsb.getString("prepay_id");
						}
					}
					// For Alipay no prepay step is needed, so "y" is returned right after the
					// order is created.
					return "y";
				} else {
					msg = ob.getString("Msg");
					return "n";
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "n";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The overlay is hidden only while the animation is running.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(ShangChengOrderPaymentActivity.this, "当前网络不可用",
						Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				order_num.setText("订单号：" + OrderNumber);
				if (payType == 0) {
					ZFBPAY();
				} else if (payType == 1) {
					// The WeChat request is built and sent by handler case 0, which reads PrepayID
					// set in doInBackground.
					handler.sendEmptyMessage(0);
				}
			} else if ("n".equals(result)) {
				MyToast.show(ShangChengOrderPaymentActivity.this, msg,
						Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * On every keystroke, writes the whole current note into the summary of its group's first
	 * item.
	 */
	private class TextChangeListener implements TextWatcher {

		private int position;

		private EditText text;

		public TextChangeListener(int position, EditText text) {
			this.position = position;
			this.text = text;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			map.get(position).get(0).setSummary(s.toString());
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}
	
	/**
	 * Fetches the chosen goods again by id, updates each cart entry's price or marks it delisted,
	 * and shifts money by the price change.
	 */
	private class UpdateDetail extends AsyncTask<String, String, String> {

		private String msg = "加载失败";

		private final String NET_WORK = "network";
		private boolean flag;

		private ArrayList<ShangPinDetailEntity> entityes = new ArrayList<ShangPinDetailEntity>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(ShangChengOrderPaymentActivity.this)) {
				flag = true;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			}
			HashMap<String, String> map1 = new HashMap<String, String>();
			// Ids are comma-joined and the trailing comma is cut, e.g. 5, 8, 3 gives "5,8,3"; at
			// least one chosen item is needed.
			String idList = "";
			for (int i = 0; i < map.size(); i++) {
				for (int j = 0; j < map.get(i).size(); j++) {
					idList += map.get(i).get(j).getID() + ",";
				}
			}
			map1.put("idList", idList.substring(0, idList.length() - 1));
			try {
				String json = HttpTool.postHttp(
						"AppApi/ShopCenter/GetGoodsListById", map1);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				if ("y".equals(status)) {
					JSONArray array = ob.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						entityes.add(ShangPinDetailEntity.getShopCarInstance(array.getJSONObject(i)));
					}
					return "y";
				} else {
					msg = ob.getString("Msg");
					return "n";
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "n";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (NET_WORK.equals(result)) {

			} else if ("y".equals(result)) {
				for (int i = 0; i < entityes.size(); i++) {
					// Server items are matched to cart entries by ShangPinDetailEntity.equals.
					int index = Common.shopCar2.indexOf(entityes.get(i));
					double oldPrice = Double.parseDouble(Common.shopCar2.get(index).getPrice());
					// A delisted good is priced at 0 with a notice subtitle; otherwise it takes
					// the server price.
					if (entityes.get(i).isIsDel()) {
						Common.shopCar2.get(index).setPrice("0.0");
						Common.shopCar2.get(index).setSubTitle("该商品已下架");
					}else {
						Common.shopCar2.get(index).setPrice(entityes.get(i).getPrice());
					}
					// money moves by (new price - old price) * count, e.g. old 10.0, new 12.5,
					// count 2 adds 5.0; a delisted item at 8.0 with count 3 subtracts 24.0.
					money += (Double.parseDouble(Common.shopCar2.get(index).getPrice()) - oldPrice)
							* Integer.parseInt(Common.shopCar2.get(index).getCount());
				}
				// Rounds to two decimals, e.g. 12.345 becomes round(1234.5) / 100.0 = 12.35.
				money = Math.round(money * 100) / 100.0;
				bottom_money_tv.setText("应付金额：￥" + money);
				// The new prices are saved locally and the rows redrawn, so line totals match the
				// new total.
				ShangPinDetailEntity.saveToLocal(Common.shopCar2);
				adapter.notifyDataSetChanged();
			} else if ("n".equals(result)) {
			}
		}
	}

	/**
	 * 支付成功后调用
	 */
	private class PaySuccess extends AsyncTask<String, String, String> {

		String msg = "加载失败";
		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(ShangChengOrderPaymentActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag)
				return "n";
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("number", params[0]);
			try {
				String json = HttpTool.postHttp(
						"AppApi/ShopCenter/IsPaySuccess", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				// msg is replaced by the server's Msg whether the status is "y" or not.
				msg = ob.getString("Msg");
				if ("y".equals(status))
					return "y";
			} catch (Exception e) {
				e.printStackTrace();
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
				MyToast.show(ShangChengOrderPaymentActivity.this, "购买成功",
						Toast.LENGTH_SHORT);
				// Result code 100 tells the caller the purchase went through before the screen
				// closes.
				setResult(100);
				clickLeft(null);
			} else {
				MyToast.show(ShangChengOrderPaymentActivity.this, msg,
						Toast.LENGTH_SHORT);
			}
		}

	}

	/**
	 * Turns the errCode of "PAY_STATUS" broadcasts into actions: only 0 leads to server
	 * confirmation of OrderNumber.
	 */
	private class PayBroadcaseReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 0 成功，-1 失败，-2 用户取消，100 未收到结果
			int errCode = intent.getIntExtra("errCode", 100);
			if (errCode == 0) {
				new PaySuccess().execute(OrderNumber);
			} else if (errCode == -1) {
				MyToast.show(ShangChengOrderPaymentActivity.this, "支付失败",
						Toast.LENGTH_SHORT);
			} else if (errCode == -2) {

			} else if (errCode == 100) {
				MyToast.show(ShangChengOrderPaymentActivity.this, "支付失败",
						Toast.LENGTH_SHORT);
			}
		}
	}

}
