/*
 * Collects a user's identity details (name, document number, document type code, and front and
 * back photos) and uploads them as one multipart request. The form is pre-filled from a
 * PersonInfoItem in the launching intent, and when its AUTH_TYPE is 2 or 3 the stored photos are
 * shown and all inputs are locked. Tapping a photo records the side in pic_which and opens a
 * picker. onActivityResult then chains the camera or gallery result into cropping and stores the
 * cropped file for that side. A successful upload or the back arrow returns the item to the caller
 * through setResult on the same intent.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.uitl.BitmapTool;
import com.common.uitl.ImageUtils;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.PersonInfoItem;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.util.ChooseIDTypeDialog;
import com.pelberex.onekiss.util.G4Utils;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.TitleBuilder;
import com.pelberex.onekiss.util.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * 个人中心-认证中心
 */
public class AuthCenterActivity extends OneKissBaseActivity implements View.OnClickListener {

	/**
	 * Read from the intent under PersonInfoActivity.REQUEST_AUTH and returned with the result; it
	 * may be null, in which case the form starts empty, is never locked, and success returns no
	 * item.
	 */
	private PersonInfoItem personInfoItem;
	TitleBuilder titleBuilder;
	private ImageView ivCardPositive, ivCardReverse;
	private EditText etName;
	private EditText etIdCard;
	private LinearLayout layoutIdType;
	private TextView tv_IdType;
	private Button btn_submit;

	/**
	 * Set by onClick just before the picker opens and read only when the crop result arrives, so
	 * it must hold its value across the camera or gallery and crop round-trip; while it is 0 a
	 * crop result fills neither side.
	 */
	private int pic_which = 0; // 1 身份证正面 2 身份证反面
	/**
	 * Filled only from cropped local images via uri2File, so photos loaded from the server for a
	 * locked item do not count toward the submit checks.
	 */
	private String pic_url_1;  // 身份证照片正面
	private String pic_url_2;  // 身份证照片反面
	private int auth_state; // 认证结果状态
	private boolean isSkip = false; // 是否是跳过登录的用户
	/**
	 * Sent as paperType; the default "0" matches the label set in initView, and the code picks the
	 * number check in authSubmit.
	 */
	private String chooseIdCode = "0"; // 证件类型

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth);

		initView();
		initTitleBar();

		// Read after initView, and read again in onStart and onRestart from the same intent; a
		// missing extra gives false.
		isSkip = getIntent().getBooleanExtra("is_skip", false);

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "onStart");

		// 再次判断是否是跳过登录的用户
		isSkip = getIntent().getBooleanExtra("is_skip", false);

	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");

		// 再次判断是否是跳过登录的用户
		isSkip = getIntent().getBooleanExtra("is_skip", false);

	}

	private void initTitleBar() {
		// The back arrow also finishes with RESULT_OK, returning the item as received (or as
		// updated on success), so the caller gets a result whether or not anything was submitted.
		titleBuilder = new TitleBuilder(AuthCenterActivity.this).setLeftImage(R.drawable.iv_back)
				.setTitleText(getString(R.string.text_auth)).setLeftOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = getIntent();
						intent.putExtra(PersonInfoActivity.REQUEST_AUTH, personInfoItem);
						AuthCenterActivity.this.setResult(Activity.RESULT_OK, intent);
						AuthCenterActivity.this.finish();
					}
				});
	}

	@Override
	public void initView() {

		etName = (EditText) findViewById(R.id.etName);
		etIdCard = (EditText) findViewById(R.id.etIdCard);

		layoutIdType = (LinearLayout) findViewById(R.id.layoutIdType);
		layoutIdType.setOnClickListener(this);

		tv_IdType = (TextView) findViewById(R.id.tv_IdType);
		tv_IdType.setText("居民身份证");

		ivCardPositive = (ImageView) findViewById(R.id.ivCardPositive);
		ivCardPositive.setOnClickListener(this);
		ivCardReverse = (ImageView) findViewById(R.id.ivCardReverse);
		ivCardReverse.setOnClickListener(this);

		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);

		personInfoItem = (PersonInfoItem) getIntent().getSerializableExtra(PersonInfoActivity.REQUEST_AUTH);
		if (personInfoItem != null) {
			if (!StringUtils.isEmptyNull(personInfoItem.getUSER_NAME()))
				etName.setText(personInfoItem.getUSER_NAME());
			if (!StringUtils.isEmptyNull(personInfoItem.getPAPER_NO()))
				etIdCard.setText(personInfoItem.getPAPER_NO());

			auth_state = personInfoItem.getAUTH_TYPE();
			// States 2 and 3 show the server photos and disable every input and the submit button,
			// so onClick can no longer reach the picker or authSubmit.
			if (auth_state == 2 || auth_state == 3) {
				if (personInfoItem.getPAPER_FRONTAGE_PIC() != null)
					VolleyNetworkHelper.loadImageByVolley(AuthCenterActivity.this, personInfoItem
							.getPAPER_FRONTAGE_PIC(), ivCardPositive, -1, -1, false);
				if (personInfoItem.getPAPER_BACK_PIC() != null)
					VolleyNetworkHelper.loadImageByVolley(AuthCenterActivity.this, personInfoItem.getPAPER_BACK_PIC(),
							ivCardReverse, -1, -1, false);

				etName.setEnabled(false);
				etIdCard.setEnabled(false);
				ivCardPositive.setEnabled(false);
				ivCardReverse.setEnabled(false);
				btn_submit.setEnabled(false);
				btn_submit.setBackgroundResource(R.drawable.btn_selector_grey);
			}
		}

	}

	@Override
	public Activity getCurrentActivity() {
		return null;
	}

	/**
	 * 提交认证
	 */
	private void authSubmit() {

		// 姓名
		final String name = etName.getText().toString().trim();
		// Checks run in order (name, number, front photo, back photo, then format), and the first
		// failure shows a toast and stops, so at most one message appears per tap.
		if (StringUtils.isEmptyNull(name)) {
			ToastUtils.showToast(getApplicationContext(), "请输入姓名", Toast.LENGTH_SHORT);
			return;
		}

		// 证件号码
		final String idCard = etIdCard.getText().toString().trim();
		if (StringUtils.isEmptyNull(idCard)) {
			ToastUtils.showToast(getApplicationContext(), "请输入证件号码", Toast.LENGTH_SHORT);
			return;
		}

		// 身份证正面照片路径
		if (StringUtils.isEmptyNull(pic_url_1)) {
			ToastUtils.showToast(getApplicationContext(), "身份证正面照片不能为空", Toast.LENGTH_SHORT);
			return;
		}

		// 身份证反面照片路径
		if (StringUtils.isEmptyNull(pic_url_2)) {
			ToastUtils.showToast(getApplicationContext(), "身份证反面照片不能为空", Toast.LENGTH_SHORT);
			return;
		}
		// 按证件类型校验证件号码
		if (chooseIdCode.equals("0")) {
			String shenfenzheng = null;
			try {
				shenfenzheng = G4Utils.getFixedPersonIDCode(idCard);
			} catch (Exception e) {
			}
			if (StringUtils.isEmptyNull(shenfenzheng)) {
				ToastUtils.showToast(getApplicationContext(), "请输入正确的证件号", Toast.LENGTH_SHORT);
				return;
			}
		} else if (chooseIdCode.equals("5")) {
			if (idCard.length() != 9) {
				ToastUtils.showToast(getApplicationContext(), "请输入正确的证件号", Toast.LENGTH_SHORT);
				return;
			}
		}

		Map<String, String> params = new HashMap<String, String>();
		// userId and token come from SharePreferenceManager; the remaining fields are the trimmed
		// values checked above.
		params.put("userId", SharePreferenceManager.instance().getUserId(this));
		params.put("token", SharePreferenceManager.instance().getToken(this));
		params.put("paperType", chooseIdCode);
		params.put("userName", name);
		params.put("paperNo", idCard);

		Map<String, File> files = new HashMap<String, File>();
		// The map keys are the multipart part names; the files are the cropped images stored for
		// each side.
		files.put("paperFrontagePic", new File(pic_url_1));
		files.put("paperBackPic", new File(pic_url_2));

		VolleyNetworkHelper.addPutUploadFileRequest(this, ServiceUrlConstant.AUTH,
				files, params, "正在提交认证，请稍候...", null, new VolleyNetworkHelper.PostResponseCallBack() {
					@Override
					public void SuccResponse(String result) {
						ToastUtils.showToast(AuthCenterActivity.this.getApplicationContext(), "认证信息已提交",
								Toast.LENGTH_SHORT);
						// Only the number, the name and AUTH_TYPE 2 are written back, so the
						// returned item now reads as a state that locks the form when it is opened
						// again.
						Intent intent = AuthCenterActivity.this.getIntent();
						if (personInfoItem != null) {
							personInfoItem.setPAPER_NO(idCard);
							personInfoItem.setUSER_NAME(name);
							personInfoItem.setAUTH_TYPE(2);
							intent.putExtra(PersonInfoActivity.REQUEST_AUTH, personInfoItem);
						}
						setResult(Activity.RESULT_OK, intent);
						finish();
					}

					@Override
					public void ErrorResponse(String status, String message) {
					}

					@Override
					public void NetErrorResponse() {
					}

					@Override
					public void LogoutResponse() {
					}
				}, true);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			// The dialog callback updates the shown label and chooseIdCode together, keeping the
			// text and the submitted code in step.
			case R.id.layoutIdType : {
				ChooseIDTypeDialog dialog = new ChooseIDTypeDialog(AuthCenterActivity.this);
				dialog.show();
				dialog.setOnIdCardClickListener(new ChooseIDTypeDialog.OnIdCardClickCListener() {
					@Override
					public void onClick(String selIdCardType, String selIdCardCode) {
						tv_IdType.setText(selIdCardType);
						chooseIdCode = selIdCardCode; // 获取证件类型代码
					}
				});
			}
				break;
			case R.id.ivCardPositive :
				pic_which = 1;
				showPickPicDialog();
				break;
			case R.id.ivCardReverse :
				pic_which = 2;
				showPickPicDialog();
				break;
			case R.id.btn_submit :
				authSubmit();
				break;

			default :
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
			// The camera result is read from ImageUtils.imageUriFromCamera, not from data, and is
			// passed straight to cropping.
			case ImageUtils.GET_IMAGE_BY_CAMERA : // 拍照返回
				if (ImageUtils.imageUriFromCamera != null) {
					ImageUtils.cropImage(this, ImageUtils.imageUriFromCamera);
				}
				break;
			case ImageUtils.GET_IMAGE_FROM_PHONE : // 本地图片返回
				if (data != null && data.getData() != null)
					ImageUtils.cropImage(this, data.getData());

				break;
			// The crop output is read from the static cropImageUri, and pic_which picks the slot.
			// For example, tapping ivCardReverse sets pic_which to 2, so the crop fills pic_url_2
			// and the reverse preview.
			case ImageUtils.CROP_IMAGE : // 裁剪返回
				if (ImageUtils.cropImageUri != null) {

					switch (pic_which) {
						case 1 :
							pic_url_1 = ImageUtils.uri2File(this, ImageUtils.cropImageUri);
							ivCardPositive.setImageURI(ImageUtils.cropImageUri);
							break;
						case 2 :
							pic_url_2 = ImageUtils.uri2File(this, ImageUtils.cropImageUri);
							ivCardReverse.setImageURI(ImageUtils.cropImageUri);
							break;

						default :
							break;
					}

					// The cropped image stream is passed to BitmapTool.readStream; failures here
					// are only printed, and the path and preview set above stay in place.
					ContentResolver resolver = getContentResolver();
					try {
						BitmapTool.readStream(resolver.openInputStream(Uri
								.parse(ImageUtils.cropImageUri.toString())));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			default :
				break;
		}

	}

	/**
	 * 照片选择对话框
	 */
	private void showPickPicDialog() {
		View view = getLayoutInflater().inflate(R.layout.photo_choose_dialog, null);
		// A fresh dialog is built on every tap, using the transparent frame style and a
		// full-width, wrap-height content view.
		final Dialog dialog = new Dialog(AuthCenterActivity.this, R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		view.findViewById(R.id.btnLocalImage).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						// Each choice cancels the dialog after starting the picker, and the picked
						// image comes back through onActivityResult.
						ImageUtils.openLocalImage(AuthCenterActivity.this);
						dialog.cancel();
					}
				});
		view.findViewById(R.id.btnCameraImage).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						ImageUtils.openCameraImage(AuthCenterActivity.this);
						dialog.cancel();
					}
				});
		view.findViewById(R.id.btnCancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						dialog.cancel();
					}
				});

		Window window = dialog.getWindow();
		window.setWindowAnimations(R.style.main_menu_animstyle);
		WindowManager.LayoutParams wl = window.getAttributes();
		// Offset x 0 and y the full display height, together with full width and wrapped height,
		// are applied through onWindowAttributesChanged before show, so the window opens with this
		// size and position and the menu animation.
		wl.x = 0;
		wl.y = getWindowManager().getDefaultDisplay().getHeight();
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(wl);
		dialog.setCanceledOnTouchOutside(true);

		dialog.show();
	}
}
