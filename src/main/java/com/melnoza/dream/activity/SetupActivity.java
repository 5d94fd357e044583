/*
 * Runs the personal settings screen: changing the avatar from the camera or gallery and uploading
 * it, opening password change, checking for an update and downloading and installing the APK,
 * clearing cached media, calling the service phone, and binding or unbinding Sina Weibo, WeChat
 * and QQ accounts through ShareSDK. Each network job runs in an AsyncTask that shows and hides the
 * shared spinner overlay (common_progressbar plus animationDrawable). Platform authorization
 * callbacks write username and userid, which AssistBind then sends to the server. Each bind
 * button's own text decides whether a click binds or unbinds. The update flow must run
 * loadUpdateInfo, then agreementUpdate, then downloadStart in that order, because each step fills
 * fields the next one and handler1 read.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.ui.CircleImageView;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.ImageTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.ToolPhone;
import com.melnoza.dream.util.Utils;
import com.mob.tools.utils.UIHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Handler.Callback receives the UIHandler messages raised by the WeChat authorization callbacks
 * below. PlatformActionListener is the listener that wxchatBD registers for WeChat; Sina and QQ
 * use their own inner listener classes.
 */
public class SetupActivity extends Activity implements Handler.Callback,PlatformActionListener{
	private RelativeLayout modify_face_rl, modify_pwd_rl, clear_rl, update_rl,tell_rl;
	private CircleImageView face_civ;

	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private final static int UPDATE_BAR = 1;
	private final static int INIT_BAR = 0;
	private final static int ROTATE_IMAGE = 2;
	private AnimationDrawable animationDrawable;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private LinearLayout common_progressbar;
	DisplayImageOptions options;
	private String username = "",userid = "";
	/**
	 * These codes go through UIHandler to handleMessage(Message) on this class, not to the handler
	 * field, so they do not clash with the codes that handler and handler1 use.
	 */
	private static final int MSG_USERID_FOUND = 1;
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR= 4;
	private static final int MSG_AUTH_COMPLETE = 5;
	private TextView qq_bangding,weixin_bangding,xinlang_bangding;
	private TextView qq_name_tv,weixin_name_tv,xinlang_name_tv;
	/**
	 * Main-thread handler. INIT_BAR ends the cache-clear spinner, and 11 and 12 come from the Sina
	 * and QQ listeners. Posting here means AssistBind is started on the main thread, whatever
	 * thread the callback arrived on.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT_BAR:
				// The toast and stop only happen while the animation is still running, so a
				// spinner that something else already stopped produces no "done" toast.
				if (animationDrawable.isRunning()) {
					MyToast.show(SetupActivity.this, "清除完成", Toast.LENGTH_SHORT);
					animationDrawable.stop();
					common_progressbar.setVisibility(View.GONE);
				}
				break;
			// "0" selects Sina in AssistBind and "2" selects QQ; "1" (WeChat) is started from
			// handleMessage(Message) instead.
			case 11:
				// 新浪微博
				new AssistBind().execute("0");
				break;
				
			case 12:
				// QQ
				new AssistBind().execute("2");
				break;
			}
		}

	};
	private TextView phone;

	/** 进度条，用于显示下载进度 */
	private ProgressBar numberProgressBar;

	/** 对话框，显示一些信息 */
	private Dialog dialog;

	/** image动画 */
	private ImageView dialog_image_refresh;

	/**
	 * Both values are written by the download thread and read by handler1 on the main thread,
	 * hence volatile. length comes from getContentLength and is negative when the server sends no
	 * size.
	 */
	volatile double downloadedLength = 0;
	volatile double length;

	/** 下载内容，需要显示到文本 */
	private TextView dialog_textview_content;

	/**
	 * Drives the update dialog. 0 sizes the bar once the length is known, 1 reports progress (arg1
	 * == 1 means finished), ROTATE_IMAGE spins the icon, and 3 reports failure. It relies on
	 * agreementUpdate having set dialog, numberProgressBar and the content TextView.
	 */
	private Handler handler1 = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// An unknown length (-1) switches the bar to indeterminate mode instead of using a
				// zero or negative max.
				numberProgressBar.setIndeterminate(length <= 0);
				numberProgressBar.setMax((int) length);
				break;
			case 1:
				// The pattern ".##" keeps at most two decimals and no forced integer digit, so
				// 3413 of 10240 bytes shows 33.33, and 0.5 percent shows ".5".
				DecimalFormat df = new DecimalFormat(".##");
				// Only the single message sent after the read loop and stream close carries arg1
				// == 1, so installation starts on a complete file.
				if (msg.arg1 == 1) {
					MyToast.show(SetupActivity.this, "下载完成", Toast.LENGTH_SHORT);
					// 下载完成，进行安装
					installApk(downloadPath + "/temp.apk");
					dialog.dismiss();
				}
				// With an unknown length no percentage can be computed, so only the indeterminate
				// bar moves.
				if (length > 0) {
					numberProgressBar.setProgress((int) downloadedLength);
					dialog_textview_content.setText("已完成：" + df.format((downloadedLength / length) * 100) + "%");
				}
				break;
			case ROTATE_IMAGE:
				// The linear interpolator keeps the refresh icon turning at a constant speed
				// instead of easing in and out.
				Animation rotate = AnimationUtils.loadAnimation(SetupActivity.this, R.anim.rotate_update_image);
				LinearInterpolator lin = new LinearInterpolator();
				rotate.setInterpolator(lin);
				dialog_image_refresh.setAnimation(rotate);
				break;
			case 3:
				MyToast.show(SetupActivity.this, "下载失败", Toast.LENGTH_SHORT);
				dialog.dismiss();
				break;
			}
		}
	};

	/** 下载保存的路径 */
	String downloadPath;

	/** rootPath 根路径，用于下载新的apk */
	private String rootPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_geren_setup);

		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("个人设置");

		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		// The animation resource has to be set as the background first; the frames are then read
		// back from it as an AnimationDrawable that every task starts and stops.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		modify_face_rl = (RelativeLayout) findViewById(R.id.rl_setup_modify_face);
		modify_pwd_rl = (RelativeLayout) findViewById(R.id.rl_setup_modify_password);
		clear_rl = (RelativeLayout) findViewById(R.id.rl_clear);
		update_rl = (RelativeLayout) findViewById(R.id.rl_about_update);
		tell_rl = (RelativeLayout) findViewById(R.id.rl_tell);

		face_civ = (CircleImageView) findViewById(R.id.iv_headimg);
		// The tag passed in picks the action in RlMyClickListener: 1 avatar, 2 password, 3 update
		// check, 4 cache clear, 5 phone call.
		modify_face_rl.setOnClickListener(new RlMyClickListener(1));
		modify_pwd_rl.setOnClickListener(new RlMyClickListener(2));
		update_rl.setOnClickListener(new RlMyClickListener(3));
		clear_rl.setOnClickListener(new RlMyClickListener(4));
		tell_rl.setOnClickListener(new RlMyClickListener(5));
		// The default head image covers loading, empty URI and failure. Memory and disk caching
		// are both off, so each display fetches from the server again, which lets the new avatar
		// appear after upload.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_head).showImageForEmptyUri(R.drawable.default_head).showImageOnFail(R.drawable.default_head).cacheInMemory(false)
				.cacheOnDisc(false).cacheOnDisc(false).bitmapConfig(Bitmap.Config.ALPHA_8).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		// The stored head picture is a path relative to Common.HOST, so the two are joined into
		// the full URL.
		imageLoader.displayImage(Common.HOST + Common.currUser.getHeadPic(), face_civ, options);
		phone = (TextView) findViewById(R.id.tv_about_phone);
		phone.setText(Common.phone);
		//绑定
		xinlang_name_tv = (TextView) findViewById(R.id.setup_xinlang_name);
		xinlang_bangding = (TextView) findViewById(R.id.setup_xinlang_bangding);
		weixin_name_tv = (TextView) findViewById(R.id.setup_weixin_name);
		weixin_bangding = (TextView) findViewById(R.id.setup_weixin_bangding);
		qq_name_tv = (TextView) findViewById(R.id.setup_qq_name);
		qq_bangding = (TextView) findViewById(R.id.setup_qq_bangding);
		// An empty platform name counts as not bound. The button text set here is what the bind
		// click handlers later compare against to choose binding or unbinding.
		if(TextUtils.isEmpty(Common.currUser.getXLName())){
			xinlang_name_tv.setText("未绑定");
			xinlang_bangding.setText("绑定");
		}else{
			xinlang_name_tv.setText(Common.currUser.getXLName());
			xinlang_bangding.setText("取消绑定");
		}
		
		if(TextUtils.isEmpty(Common.currUser.getWXName())){
			weixin_name_tv.setText("未绑定");
			weixin_bangding.setText("绑定");
		}else{
			weixin_name_tv.setText(Common.currUser.getWXName());
			weixin_bangding.setText("取消绑定");
		}
		
		if(TextUtils.isEmpty(Common.currUser.getQQName())){
			qq_name_tv.setText("未绑定");
			qq_bangding.setText("绑定");
		}else{
			qq_name_tv.setText(Common.currUser.getQQName());
			qq_bangding.setText("取消绑定");
		}
	}

	/** 绑定新浪微博 **/
	public void sinaBD(View view) {
		// The button label is the bind state. "绑定" starts Sina authorization, whose completion
		// posts 11 to handler; "取消绑定" asks for confirmation and then unbinds with code "0".
		if("绑定".equals(xinlang_bangding.getText().toString())){
			ShareSDK.initSDK(this);
			Platform plat = ShareSDK.getPlatform(SinaWeibo.NAME);
			// Dropping any stored authorization makes the user authorize again, so the account
			// returned is the one being bound now.
			if (plat.isAuthValid()) {
				plat.removeAccount(true);
			}
			plat.SSOSetting(true);
			plat.setPlatformActionListener(new PlatFormListener());
			plat.authorize();
		}else if("取消绑定".equals(xinlang_bangding.getText().toString())){
			showAlterDialog("0");
		}
	}
	
	/**
	 * The platform code ("0" Sina, "1" WeChat, "2" QQ) is copied into a final local so the confirm
	 * listener can pass it to AssistUnbind. Cancelling or touching outside only closes the dialog.
	 */
	private void showAlterDialog(String i) {
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
		final String index = i;
		View view = View.inflate(this, R.layout.alert_dialog, null);
		TextView title = (TextView) view.findViewById(R.id.alert_dialog_title);
		TextView quxiao = (TextView) view.findViewById(R.id.alert_dialog_quxiao);
		TextView queren = (TextView) view.findViewById(R.id.alert_dialog_queding);

		title.setText("确定要取消绑定吗？");
		quxiao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		queren.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AssistUnbind().execute(index);
				dialog.dismiss();
			}
		});

		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

	}
	
	/** 绑定微信 **/
	public void wxchatBD(View view) {

		String app_id = "";
		// The installed check happens before any bind or unbind logic, so without WeChat neither
		// action is reachable and only a toast is shown.
		IWXAPI api = WXAPIFactory.createWXAPI(this, app_id);
		if(api.isWXAppInstalled()) {
			if("绑定".equals(weixin_bangding.getText().toString())){
				ShareSDK.initSDK(this);
				Platform plat = new Wechat(this);
				if (plat.isAuthValid()) {
					plat.removeAccount(true);
				}
				// The activity itself is the listener here, so results arrive in onComplete,
				// onError and onCancel below and reach handleMessage(Message) through UIHandler.
				plat.setPlatformActionListener(this);
				plat.SSOSetting(true);
				// showUser(null) asks for the authorized user's profile; its callbacks carry
				// ACTION_USER_INFOR, which is the only action the activity callbacks forward.
				plat.showUser(null);
			}else if("取消绑定".equals(weixin_bangding.getText().toString())){
				showAlterDialog("1");
			}
		} else{
			MyToast.show(this, "目前您的微信版本过低或未安装微信，需要安装微信才能使用", Toast.LENGTH_SHORT);
		}

	}
	
	/** 绑定QQ **/
	public void QQBD(View view) {

		
		if("绑定".equals(qq_bangding.getText().toString())){
			ShareSDK.initSDK(this);
			Platform plat = new QQ(this);
			if (plat.isAuthValid()) {
				plat.removeAccount(true);
			}
			plat.SSOSetting(true);
			plat.setPlatformActionListener(new QQPlatFormListener());
			// As with WeChat, the profile request does the authorization. QQPlatFormListener then
			// posts 12 to handler, which binds with code "2".
			plat.showUser(null);
		}else if("取消绑定".equals(qq_bangding.getText().toString())){
			showAlterDialog("2");
		}

	}

	/**
	 * Closes the screen with the reverse slide transition. It is used by the back arrow and after
	 * the system back action.
	 */
	public void clickLeft(View view) {
		finish();
		this.overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed already finishes the activity; calling clickLeft afterwards applies
		// the back slide animation to that finish.
		clickLeft(null);
	}

	/**
	 * One listener class serves the five setting rows, and the tag fixed at construction selects
	 * the action.
	 */
	private class RlMyClickListener implements OnClickListener {
		private int tag;

		public RlMyClickListener(int tag) {
			this.tag = tag;
		}

		@Override
		public void onClick(View v) {
			switch (tag) {
			case 1:
				showImageDialog();
				break;
			case 2:
				Intent intent3 = new Intent(SetupActivity.this, ModifyPwdActivity.class);
				startActivity(intent3);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				break;
			case 3:
				new loadUpdateInfo().execute();
				break;
			case 4:
				DeleteFile();
				break;
			case 5:
				ToolPhone.toCallPhoneActivity(SetupActivity.this, Common.phone);
				break;
			}
		}
	}

	private void showImageDialog() {
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
		View view = View.inflate(this, R.layout.dialog_image, null);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		view.findViewById(R.id.dialog_image_tv_0).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The old capture file is deleted first so that, in onActivityResult, an existing
				// publish.jpg can only be the photo just taken.
				File file = new File(ImageTool.ALBUM_PATH + "publish.jpg");
				if (file.exists()) {
					file.delete();
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				startActivityForResult(intent, 20);
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.dialog_image_tv_1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request 10 means a gallery pick and 20 means a camera capture; onActivityResult
				// tells them apart by these codes.
				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(Intent.createChooser(intent, "选择图片"), 10);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Local path of the image chosen for upload. onActivityResult sets it and modifyFace reads it
	 * on its worker thread.
	 */
	private String facePath;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A gallery result with no data, for example when the picker is backed out of, returns
		// without uploading.
		if (10 == requestCode) {
			if (data == null) {
				return;
			}
			Uri uri = data.getData();
			getContentResolver();
			try {
				facePath = null;
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				// The picked URI is resolved to a file path through the MediaStore DATA column. If
				// the query returns null, moveToFirst throws, the outer catch logs it, facePath
				// stays null and the failure toast appears.
				Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
				try {
					// 从数据视图中获取已选择图片的路径
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);
					facePath = picturePath;
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(facePath)) {
				MyToast.show(this, "获取图片失败", Toast.LENGTH_SHORT);
			}
		} else if (requestCode == 20) {
			// A cancelled camera leaves publish.jpg missing, since it was deleted before capture,
			// so the result is ignored.
			if (resultCode != RESULT_OK) {
				return;
			}
			try {
				File myCaptureFile = new File(ImageTool.ALBUM_PATH + "publish.jpg");
				if (myCaptureFile.exists()) {
					facePath = myCaptureFile.getAbsolutePath();
				}
			} catch (Exception e) {

			}
		}
		// Any non-empty path, from either source, starts the upload.
		if (!TextUtils.isEmpty(facePath)) {
			new modifyFace().execute();
		}
	}

	/**
	 * Uploads facePath as the new head picture. The "y" and "n" result strings carry success to
	 * onPostExecute, and msg carries the toast text for failures.
	 */
	private class modifyFace extends AsyncTask<String, String, String> {
		String msg = "上传失败";
		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The network check runs on the main thread before doInBackground. On failure, flag
			// makes the background step return "n" without sending anything.
			if (!Utils.isOpenNetwork(SetupActivity.this)) {
				this.msg = "当前网络不可用";
				this.flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在上传...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (!flag) {
				return "n";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("UserId", Common.currUser.getID() + "");
			// ImageTool.isXuanZhuan is run on the file before the upload. The file is then sent
			// under the part name "headPic" together with the user id.
			ImageTool.isXuanZhuan(facePath);
			String json;
			try {
				json = HttpTool.postHttp("AppApi/UserCenter/ModifyHeadPic", map, new File(facePath), "headPic");
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				// Msg from the server replaces the default failure text, so a server refusal shows
				// the server's reason. A parse or network exception keeps "上传失败".
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if ("y".equals(status)) {
					String url = ob.getString("Data");
					// Data holds the new relative picture path. It is stored on the current user
					// and saved locally before onPostExecute reloads the avatar from it.
					Common.currUser.setHeadPic(url);
					UserEntity.saveToLocal(Common.currUser);
					return "y";
				} else {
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
			animationDrawable.stop();
			common_progressbar.setVisibility(View.GONE);
			if ("y".equals(result)) {
				MyToast.show(SetupActivity.this, "上传成功", Toast.LENGTH_SHORT);
				imageLoader.displayImage(Common.HOST + Common.currUser.getHeadPic(), face_civ, options);
			} else {
				MyToast.show(SetupActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}

	/** 清理缓存 **/
	public void DeleteFile() {
		// Runs on the main thread. It deletes the files in the audio, image and video cache
		// folders and the files one level inside their subfolders, then hides the spinner via
		// INIT_BAR two seconds later.
		common_progressbar.setVisibility(View.VISIBLE);
		common_progress_tv.setText("正在清除...");
		animationDrawable.start();
		String[] files = { Common.DIR_AUDIO, Common.DIR_IMAGES, Common.DIR_VIDEOS };
		for (int i = 0; i < files.length; i++) {
			File file = new File(files[i]);
			// A missing folder, or a path that is not a directory, is skipped. An empty listing,
			// or a null one on a read error, moves on to the next folder.
			if (file.exists() && file.isDirectory()) {
				File[] childFile = file.listFiles();
				if (childFile == null || childFile.length == 0) {
					continue;
				}
				for (File f : childFile) {
					// Only one level is descended. Given DIR_IMAGES/sub/a.jpg, a.jpg is removed
					// but the sub folder is kept, and a non-empty folder nested inside sub is not
					// removed because File.delete fails on non-empty directories.
					if (f.isDirectory()) {
						File[] cf = f.listFiles();
						if (cf == null || cf.length == 0) {
							continue;
						}
						for (File cff : cf) {
							cff.delete();
						}
					} else {
						f.delete();
					}
				}
			}
		}
		// The deletion itself is synchronous; the two-second delay only keeps the spinner visible
		// before handler shows the done toast.
		handler.sendEmptyMessageDelayed(INIT_BAR, 2000);
	}

	/**
	 * Asks the server whether a newer build exists. On success it stores the download path in
	 * rootPath and the release notes in summary, then opens the update dialog.
	 */
	public class loadUpdateInfo extends AsyncTask<String, String, Boolean> {
		String summary = "";
		boolean flag = true;
		String msg = "获取资源失败";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// As in the other tasks, a missing network sets flag, and doInBackground returns false
			// before any request.
			if (!Utils.isOpenNetwork(SetupActivity.this)) {
				this.msg = "当前网络不可用";
				this.flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在检查...");
			animationDrawable.start();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (!flag) {
				return false;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			// The current version code and the platform name are posted. The server's Status is
			// "y" only when an update is offered.
			map.put("version", Common.versionCode);
			map.put("types", "Android");
			try {
				String json = HttpTool.postHttp("AppApi/UserCenter/CheckUpdate", map);
				LogUtil.i(json);
				JSONObject obj = new JSONObject(json);
				String status = obj.getString("Status");
				// Data is a path relative to Common.HOST, later used by downloadStart. DataA is
				// the release note text.
				if ("y".equals(status)) {
					rootPath = obj.getString("Data");
					summary = obj.getString("DataA");
					return true;
				} else {
					this.msg = "已是最新版本";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The spinner is stopped only if still running, which avoids hiding an overlay some
			// other task has already cleaned up.
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (result) {
				// The server separates note lines with '#', so "a#b" is shown as two lines.
				agreementUpdate(summary.replaceAll("#", "\n"));
			} else {
				MyToast.show(SetupActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}

	/*** 更新版本 ***/
	public void agreementUpdate(String summary) {
		// Builds the update dialog and stores its views in the shared fields used by handler1. It
		// must therefore run before downloadStart posts any progress.
		dialog = new Dialog(this, R.style.Theme_dialog);
		View view = View.inflate(this, R.layout.dialog_notice_update, null);
		dialog.setContentView(view);
		// Back and outside touches cannot close it; only the cancel button, download completion or
		// download failure dismiss it.
		dialog.setCancelable(false);
		dialog.show();
		TextView dialog_textview_title = (TextView) view.findViewById(R.id.dialog_textview_title);
		dialog_textview_content = (TextView) view.findViewById(R.id.dialog_textview_content);
		TextView dialog_textview_cancel = (TextView) view.findViewById(R.id.dialog_textview_cancel);
		TextView dialog_textview_enter = (TextView) view.findViewById(R.id.dialog_textview_enter);
		numberProgressBar = (ProgressBar) view.findViewById(R.id.numberProgressBar);
		dialog_image_refresh = (ImageView) view.findViewById(R.id.dialog_image_refresh);
		final LinearLayout dialog_bottom_ll1 = (LinearLayout) view.findViewById(R.id.dialog_bottom_ll1);
		final View dialog_bottom_line1 = view.findViewById(R.id.dialog_bottom_line1);
		final View dialog_bottom_line2 = view.findViewById(R.id.dialog_bottom_line2);

		dialog_textview_content.setText(summary);
		dialog_textview_title.setText("更新");
		dialog_textview_enter.setText("更新");
		dialog_textview_cancel.setText("取消");

		dialog_textview_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog_textview_enter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The buttons are hidden once the download starts, so there is no way to cancel it
				// or start it twice from this dialog.
				dialog_textview_content.setText("正在下载中...");
				numberProgressBar.setVisibility(View.VISIBLE);
				dialog_bottom_line1.setVisibility(View.INVISIBLE);
				dialog_bottom_line2.setVisibility(View.INVISIBLE);
				dialog_bottom_ll1.setVisibility(View.GONE);
				// 旋转
				handler1.sendEmptyMessage(ROTATE_IMAGE);
				// 开始下载
				downloadStart();
			}
		});
	}

	public void downloadStart() {
		// mkdir creates only the last folder level, so the cache folder's parent must already
		// exist. An old temp.apk is deleted so that a stale file is never installed.
		downloadPath = Common.DIR_CACHE;
		File file = new File(downloadPath);
		if (!file.exists()) {
			file.mkdir();
		} else {
			File file1 = new File(downloadPath + "/temp.apk");
			if (file1.exists()) {
				file1.delete();
			}
		}
		// The download runs on a plain thread, and every UI change goes through handler1 to the
		// main thread.
		new Thread() {
			public void run() {
				HttpGet httpGet = new HttpGet(Common.HOST + rootPath);
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);
					// Only HTTP 200 is treated as success; any other status, like any exception,
					// posts 3 to show the failure toast and close the dialog.
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						InputStream is = httpResponse.getEntity().getContent();
						FileOutputStream fos = null;
						try {
							// The length is read before the loop so handler1 can size the bar
							// before the first progress message arrives.
							length = httpResponse.getEntity().getContentLength();
							handler1.sendEmptyMessage(0);
							fos = new FileOutputStream(downloadPath + "/temp.apk");
							byte[] buffer = new byte[8192];
							int count;
							while ((count = is.read(buffer)) != -1) {
								fos.write(buffer, 0, count);
								downloadedLength += count;
								// One progress message is posted per chunk of at most 8192 bytes;
								// downloadedLength accumulates the bytes written so far.
								handler1.sendEmptyMessage(1);
							}
						} finally {
							if (fos != null) {
								fos.close();
							}
							is.close();
						}
						// Sent only after the finally block has closed both streams, so the APK is
						// fully flushed to disk when handler1 starts installation.
						handler1.obtainMessage(1, 1, 0).sendToTarget();
					} else {
						handler1.sendEmptyMessage(3);
					}
				} catch (Exception e) {
					handler1.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	/**
	 * Hands the file to the system installer through a VIEW intent with the APK MIME type.
	 * NEW_TASK is added on the intent, which is started from the activity.
	 */
	private void installApk(String filename) {
		File file = new File(filename);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("android.intent.action.VIEW");
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
	}

	/**
	 * These three callbacks serve only the WeChat flow. Each forwards only ACTION_USER_INFOR
	 * results, through UIHandler, so they are handled in handleMessage(Message) on the main
	 * thread.
	 */
	@Override
	public void onCancel(Platform plat, int action) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, SetupActivity.this);
		}
	}

	@Override
	public void onComplete(Platform plat, int action,
			HashMap<String, Object> res) {
		// The id and name are stored before the action check. AssistBind reads these fields when
		// it runs, so they must be set before MSG_AUTH_COMPLETE is handled.
		username = plat.getDb().getUserName();
		userid = plat.getDb().getUserId();
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, SetupActivity.this);
		}
	}

	@Override
	public void onError(Platform plat, int action, Throwable t) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, SetupActivity.this);
		}
	}
	


	/**
	 * Only a completed WeChat authorization leads to any work; cancel and error are received but
	 * do nothing. Returning false does not consume the message.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_AUTH_CANCEL:
				//取消授权
				break;
			case MSG_AUTH_ERROR:
				//授权错误
				break;
			case MSG_AUTH_COMPLETE:
				//授权成功，绑定微信
				new AssistBind().execute("1");
				break;
			case MSG_LOGIN:
				getString(R.string.logining, msg.obj);
				break;
		}
		return false;
	}
	
	/** 新浪授权监听 **/
	private class PlatFormListener implements PlatformActionListener{

		@Override
		public void onCancel(Platform platform, int action) {
			
		}

		@Override
		public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
			// Sina authorization result: the platform's stored id and name go into the shared
			// fields, then message 11 starts the bind on the main thread. Cancel does nothing, and
			// errors are only printed.
			username = plat.getDb().getUserName();
			userid = plat.getDb().getUserId();
			handler.sendEmptyMessage(11);
		}

		@Override
		public void onError(Platform platform, int action, Throwable t) {
			t.printStackTrace();
		}
		
	}
	
	/** QQ授权监听 **/
	private class QQPlatFormListener implements PlatformActionListener{

		@Override
		public void onCancel(Platform platform, int action) {
			
		}

		@Override
		public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
			//res为用户资料信息
			username = plat.getDb().getUserName();
			userid = plat.getDb().getUserId();
			// Message 12 makes handler run AssistBind with code "2" for QQ, using the id and name
			// just stored.
			handler.sendEmptyMessage(12);
		}

		@Override
		public void onError(Platform platform, int action, Throwable t) {
			t.printStackTrace();
		}
		
	}
	
	/** 微信、微博、QQ绑定 **/
	private class AssistBind extends AsyncTask<String, String, String> {
		/**
		 * Sends the current user id, the platform key, and the id and name from the last
		 * authorization callback to the server. type keeps the platform code so onPostExecute
		 * knows which row to update.
		 */
		String msg = "上传失败";
		private boolean flag = true;
		private String type;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			if (!Utils.isOpenNetwork(SetupActivity.this)) {
				this.msg = "当前网络不可用";
				this.flag = false;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("userId", Common.currUser.getID() + "");
			
			// An unknown code adds no oauth entry. Only "0", "1" and "2" are produced by the
			// callers in this class.
			if("0".equals(params[0])){
				map.put("oauth", "sina");
			}else if("1".equals(params[0])){
				map.put("oauth", "weixin");
			}else if("2".equals(params[0])){
				map.put("oauth", "qq");
			}
			// type is recorded before the network check returns, so it is set even when the
			// request is skipped; onPostExecute reads it only after a "y" result.
			type = params[0];
			if (!flag) {
				return "n";
			}
			// userid and username come from the activity fields. A bind therefore uses whatever
			// the most recent authorization callback stored.
			map.put("oauthkey", userid);
			map.put("oauthName", username);
			String json;
			try {
				json = HttpTool.postHttp("AppApi/UserCenter/BindOauth", map);
				LogUtil.i("json", json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				// On "y" the id and name are written to the matching platform on Common.currUser;
				// otherwise the server's Msg becomes the toast text.
				if ("y".equals(status)) {
					if("0".equals(params[0])){
						Common.currUser.setXLId(userid);
						Common.currUser.setXLName(username);
					}else if("1".equals(params[0])){
						Common.currUser.setWXId(userid);
						Common.currUser.setWXName(username);
					}else if("2".equals(params[0])){
						Common.currUser.setQQId(userid);
						Common.currUser.setQQName(username);
					}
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
			animationDrawable.stop();
			common_progressbar.setVisibility(View.GONE);
			// After success the row shows the bound name, and the button switches to "取消绑定", so
			// the next click on that row unbinds.
			if ("y".equals(result)) {
				if("0".equals(type)){
					xinlang_name_tv.setText(Common.currUser.getXLName());
					xinlang_bangding.setText("取消绑定");
				}else if("1".equals(type)){
					weixin_name_tv.setText(Common.currUser.getWXName());
					weixin_bangding.setText("取消绑定");
				}else if("2".equals(type)){
					qq_name_tv.setText(Common.currUser.getQQName());
					qq_bangding.setText("取消绑定");
				}
			} else {
				MyToast.show(SetupActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	
	/** 微信、微博、QQ取消绑定 **/
	private class AssistUnbind extends AsyncTask<String, String, String> {
		/**
		 * Reverses a binding on the server for the given platform code. On success it clears that
		 * platform's id and name on the current user and resets the row to its unbound labels.
		 */
		String msg = "上传失败";
		private boolean flag = true;
		private String type ;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(SetupActivity.this)) {
				this.msg = "当前网络不可用";
				this.flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在提交...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("userId", Common.currUser.getID() + "");
			type = params[0];
			if("0".equals(params[0])){
				map.put("oauth", "sina");
			}else if("1".equals(params[0])){
				map.put("oauth", "weixin");
			}else if("2".equals(params[0])){
				map.put("oauth", "qq");
			}
			String json;
			try {
				json = HttpTool.postHttp("AppApi/UserCenter/CancelOauth", map);
				LogUtil.i("json", json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				// The id and name become empty strings, and onCreate treats an empty name as
				// unbound.
				if ("y".equals(status)) {
					if("0".equals(params[0])){
						Common.currUser.setXLId("");
						Common.currUser.setXLName("");
					}else if("1".equals(params[0])){
						Common.currUser.setWXId("");
						Common.currUser.setWXName("");
					}else if("2".equals(params[0])){
						Common.currUser.setQQId("");
						Common.currUser.setQQName("");
					}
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
			animationDrawable.stop();
			common_progressbar.setVisibility(View.GONE);
			// Setting the button back to "绑定" makes the next click start authorization again.
			if ("y".equals(result)) {
				if("0".equals(type)){
					xinlang_name_tv.setText("未绑定");
					xinlang_bangding.setText("绑定");
				}else if("1".equals(type)){
					weixin_name_tv.setText("未绑定");
					weixin_bangding.setText("绑定");
				}else if("2".equals(type)){
					qq_name_tv.setText("未绑定");
					qq_bangding.setText("绑定");
				}
			} else {
				MyToast.show(SetupActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
}
