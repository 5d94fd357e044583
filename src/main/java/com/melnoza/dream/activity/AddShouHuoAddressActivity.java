/*
 * Form screen for adding or editing one delivery address. When an entity arrives in the intent,
 * its fields prefill the inputs and its ID is included in the request; otherwise a new address is
 * submitted. Either button validates the four inputs. SaveTask then posts them with the chosen
 * default flag and closes the screen on success.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.ShouHuoAddressEntity;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 添加/修改收货地址。修改时由ShouHuoAddressActivity传入entity，保存后关闭，列表在onResume里重新加载。
 */
public class AddShouHuoAddressActivity extends Activity {
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private EditText name_et, phone_et, city_et, address_et;
	private TextView save_tv, saveAndMoren_tv;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	// 修改的地址，添加时为null
	private ShouHuoAddressEntity entity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bangdingdizhi);
		initTitleBar();
		initView();
	}

	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		// Read here, before initView runs, because initView uses it to decide whether to prefill
		// the inputs.
		entity = (ShouHuoAddressEntity) getIntent().getSerializableExtra("entity");
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText(entity == null ? "添加收货地址" : "修改收货地址");
	}

	private void initView() {
		name_et = (EditText) findViewById(R.id.name);
		phone_et = (EditText) findViewById(R.id.phone);
		city_et = (EditText) findViewById(R.id.city);
		address_et = (EditText) findViewById(R.id.address);
		if (entity != null) {
			name_et.setText(entity.getUserName());
			phone_et.setText(entity.getMobile());
			city_et.setText(entity.getCity());
			address_et.setText(entity.getAddress());
		}
		save_tv = (TextView) findViewById(R.id.save);
		saveAndMoren_tv = (TextView) findViewById(R.id.saveAndMoren);
		save_tv.setOnClickListener(new SaveClickListener(false));
		saveAndMoren_tv.setOnClickListener(new SaveClickListener(true));

		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
	}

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
	 * One listener class serves both buttons; the flag fixed at construction is the only
	 * difference between plain save and save-as-default.
	 */
	private class SaveClickListener implements View.OnClickListener {
		// 保存并设为默认
		private boolean isDefault;

		public SaveClickListener(boolean isDefault) {
			this.isDefault = isDefault;
		}

		@Override
		public void onClick(View v) {
			// Checks run top to bottom and stop at the first failing field, so only one toast
			// shows per tap; every value is trimmed, so whitespace-only input counts as empty.
			if (TextUtils.isEmpty(name_et.getText().toString().trim())) {
				MyToast.show(AddShouHuoAddressActivity.this, "请输入收货人姓名", Toast.LENGTH_SHORT);
			} else if (!Utils.isMobileNO(phone_et.getText().toString().trim())) {
				MyToast.show(AddShouHuoAddressActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT);
			} else if (TextUtils.isEmpty(city_et.getText().toString().trim())) {
				MyToast.show(AddShouHuoAddressActivity.this, "请输入所在地区", Toast.LENGTH_SHORT);
			} else if (TextUtils.isEmpty(address_et.getText().toString().trim())) {
				MyToast.show(AddShouHuoAddressActivity.this, "请输入详细地址", Toast.LENGTH_SHORT);
			} else {
				// 修改默认地址时，普通保存也保持它为默认
				new SaveTask().execute(isDefault || (entity != null && entity.isIsDefault()) ? "true" : "false");
			}
		}
	}

	/**
	 * 保存地址，params[0]为IsDefault（"true"/"false"）
	 */
	private class SaveTask extends AsyncTask<String, String, String> {
		/**
		 * Keeps this fallback text when the request or JSON parsing throws before Msg is read.
		 */
		private String msg = "保存失败";
		private String NET_WORK = "network";
		private boolean flag;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在保存...");
			animationDrawable.start();
			// Network availability is checked on the UI thread before doInBackground starts; the
			// flag makes the background step skip the request and return the network marker.
			if (!Utils.isOpenNetwork(AddShouHuoAddressActivity.this)) {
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
			// The id key is only present when editing; a new address is posted without it.
			if (entity != null) {
				map.put("id", entity.getID() + "");
			}
			map.put("UserName", name_et.getText().toString().trim());
			map.put("Mobile", phone_et.getText().toString().trim());
			map.put("City", city_et.getText().toString().trim());
			map.put("Address", address_et.getText().toString().trim());
			// Example: when editing an address that is already default, the plain save button
			// still sends "true" here, because the click listener ORs in entity.isIsDefault().
			map.put("IsDefault", params[0]);
			try {
				String json = HttpTool.postHttp("AppApi/UserCenter/SaveAddress", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				// Msg is read before Status is checked, so the server's text is shown on both
				// success and failure; a missing key throws and ends in "n".
				msg = ob.getString("Msg");
				if ("y".equals(ob.getString("Status"))) {
					return "y";
				}
				return "n";
			} catch (Exception e) {
				e.printStackTrace();
				return "n";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Hides the overlay only if the animation started in onPreExecute is still running.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(AddShouHuoAddressActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				MyToast.show(AddShouHuoAddressActivity.this, msg, Toast.LENGTH_SHORT);
				// On success the screen closes with the back transition; on failure it stays open
				// so the user can correct the input and retry.
				clickLeft(null);
			} else {
				MyToast.show(AddShouHuoAddressActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
}
