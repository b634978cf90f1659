/*
 * Lets a logged-in user edit their nick name, gender and avatar, then sends the change through the
 * connected service. initData fills the form from the stored login info. Clicks either set gender
 * or, after a camera permission check, open a dialog to shoot or pick a photo, which
 * onActivityResult decodes into mCurrentHeadBitmap. doModify validates the form and either sends
 * the profile request at once or first saves the bitmap as a JPEG, posts it over HTTP and asks the
 * service to change the avatar. Results arrive as UserEvent posts: an avatar success triggers the
 * profile request, and a profile success writes the new values into the login info and closes the
 * screen.
 */
package com.velrelin.cloud.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.velrelin.base.lib.utils.PermissionUtils;
import com.velrelin.cloud.DB.entity.UserEntity;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.lib.CustomActivity;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.shservice.event.UserEvent;
import com.velrelin.cloud.shservice.manager.SHLoginManager;
import com.velrelin.cloud.shservice.manager.SHSocketManager;
import com.velrelin.cloud.shservice.service.SHService;
import com.velrelin.cloud.shservice.support.SHServiceConnector;
import com.velrelin.cloud.util.BitmapUtil;
import com.velrelin.cloud.util.FileTools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UserEditActivity extends CustomActivity {
	private final static String TAG = "UserEditActivity";
	private Button btnModify = null;
	private ImageView ivHead = null;
	private ImageView ivMale = null;
	private ImageView ivFemale = null;
	private EditText edtNickName = null;
	private TextView tvPersonPhone = null;
	private RelativeLayout rlMale = null;
	private RelativeLayout rlFemale = null;
	private SHService imService = null;
	// 新的用户头像的bitmap表达方式
	private Bitmap mCurrentHeadBitmap = null;
	private String mNewHeadUrl = null;
	private String uploadFileName = null;
	private String nickName = null;
	/**
	 * Gender code: 0 is male and 1 is female, matching the two radio rows; 2 means not chosen, and
	 * doModify refuses to submit it.
	 */
	private int gender = 2;
	private UserEntity userInfo = null;
	/**
	 * Source of the chosen photo, set by fromTakingPhoto before the camera starts or from the
	 * picker's result; onActivityResult, the handler and uploadBackImage all read it.
	 */
	private Uri mImageUri;
	private static final int UPDATE_USER_HEAD = 0x03;
	// 通过相册选取的图片
	private static final int SELECT_USER_HEAD_BY_ALBUM = 0x01;
	// 通过拍摄选取的图片
	private static final int SELECT_USER_HEAD_BY_SHOOT = 0x02;
	/**
	 * Runs on the thread that created the activity, so a post of UPDATE_USER_HEAD from
	 * onActivityResult shows the new photo; Glide loads it from mImageUri, and the decoded bitmap
	 * is only checked for presence.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == UPDATE_USER_HEAD) {
				if (mCurrentHeadBitmap != null) {
                    MyLog.d(TAG, "mCurrentHeadBitmap => " + mCurrentHeadBitmap);
					Glide.with(UserEditActivity.this).load(mImageUri).centerCrop().placeholder(R.drawable.defualt_head).into(ivHead);
				}
			}
		}
	};
	
	/**
	 * Fills imService once the service binds; until then doModify returns without doing anything.
	 */
	private SHServiceConnector shServiceConnector = new SHServiceConnector() {
		@Override
		public void onServiceDisconnected() {
			MyLog.d(TAG, "--onServiceDisconnected--");
		}

		@Override
		public void onSHServiceConnected() {
			MyLog.d(TAG, "--onSHServiceConnected--");
			imService = shServiceConnector.getIMService();
		}
	};

	/**
	 * Connects the service and registers with EventBus here, balanced by onDestroy, so UserEvent
	 * posts reach onEventMainThread for the whole life of the screen.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_user_edit, true);
		setToolbarTitle(R.string.ui_setting_user_edit);
        shServiceConnector.connect(this);
		EventBus.getDefault().register(this);
	}

	@Override
	protected void initViews() {
		super.initViews();

		btnModify = (Button) findViewById(R.id.btn_modify);
		rlMale = (RelativeLayout) findViewById(R.id.rl_male);
		rlFemale = (RelativeLayout) findViewById(R.id.rl_female);
		ivHead = (ImageView) findViewById(R.id.iv_head);
		ivMale = (ImageView) findViewById(R.id.iv_male);
		ivFemale = (ImageView) findViewById(R.id.iv_female);
		edtNickName = (EditText) findViewById(R.id.edt_nick_name);
        tvPersonPhone = (TextView) findViewById(R.id.tv_person_phone);

		btnModify.setOnClickListener(onClickListener);
		ivHead.setOnClickListener(onClickListener);
		rlMale.setOnClickListener(onClickListener);
		rlFemale.setOnClickListener(onClickListener);
	}

	@Override
	protected void initData() {
		super.initData();
		MyLog.d(TAG, "--initData-- ");
        // Fills the form only when the socket is connected and login info exists; otherwise the
        // fields stay blank and gender stays 2.
        if (isLogin()) {
            UserEntity loginInfo = SHLoginManager.instance().getLoginInfo();
			edtNickName.setText(loginInfo.getMainName());
			tvPersonPhone.setText(loginInfo.getRealName());
			gender = loginInfo.getGender();
			// A stored gender other than 0 or 1 clears both marks and is reset to 2, so the user
			// must pick one before saving.
			if (gender == 0) {
				ivMale.setBackgroundResource(R.drawable.icon_sinple_checked);
				ivFemale.setBackgroundResource(R.drawable.icon_sinple_check_not);
			} else if(gender == 1) {
				ivMale.setBackgroundResource(R.drawable.icon_sinple_check_not);
				ivFemale.setBackgroundResource(R.drawable.icon_sinple_checked);
			} else {
				ivMale.setBackgroundResource(R.drawable.icon_sinple_check_not);
				ivFemale.setBackgroundResource(R.drawable.icon_sinple_check_not);
				gender = 2;
			}
            String ava = loginInfo.getAvatar();
			// Avatars are stored as bare file names, as uploadBackImage produces them; a value
			// without "http" gets the server's image folder prefixed, while full addresses load as
			// they are.
			if (!TextUtils.isEmpty(ava) && !ava.contains("http")) {
				ava = "http://www.cloud-host.example/backimages/" + ava;
			}
        	Glide.with(this).load(ava).centerCrop().placeholder(R.drawable.defualt_head).into(ivHead);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_modify:
				doModify();
				break;
			case R.id.iv_head:
				// The camera permission is requested before the choice dialog opens; if it is
				// refused, nothing happens beyond a log line.
				PermissionUtils.getInstance(UserEditActivity.this).request(new PermissionUtils.PermissionLocationCallback() {
					
					@Override
					public void onSuccessful() {
						MyLog.d(TAG, "--PermissionUtils-onSuccessful-");
						showSelectPicDialog();
					}
					
					@Override
					public void onFailure() {
						MyLog.d(TAG, "--onFailure-");
					}
					@Override
					public void onRationSetting() {
					}

					@Override
					public void onCancelRationSetting() {
						MyLog.d(TAG, "--onCancelRationSetting-");
					}
				}, PermissionUtils.PermissionEnum.CAMERA, UserEditActivity.this);
				break;
			case R.id.rl_male:
				ivMale.setBackgroundResource(R.drawable.icon_sinple_checked);
				ivFemale.setBackgroundResource(R.drawable.icon_sinple_check_not);
				gender = 0;
				break;
			case R.id.rl_female:
				ivMale.setBackgroundResource(R.drawable.icon_sinple_check_not);
				ivFemale.setBackgroundResource(R.drawable.icon_sinple_checked);
				gender = 1;
				break;
			}
		}
	};

	/**
	 * Drives the save chain started by doModify. USER_CHANGE_AVATAR_OK sends the profile request
	 * with the name and gender captured there, and USER_EDIT_OK copies those values into the
	 * cached login info before finishing. Both failure cases only report and close the progress
	 * dialog, leaving the form open for another try.
	 */
	@Subscribe
	public void onEventMainThread(UserEvent event) {
		MyLog.d(TAG, "UserEvent = " + event.getEvent());
		switch (event.getEvent()) {
		case USER_EDIT_OK:
			UserEntity loginInfo = SHLoginManager.instance().getLoginInfo();
			loginInfo.setMainName(edtNickName.getText().toString());
			loginInfo.setGender(gender);
            MyLog.d(TAG, "mNewHeadUrl == " + mNewHeadUrl);
			// Only the bare file name is stored, so initData adds the server prefix on the next
			// load; when no photo was uploaded, the old avatar is kept.
			if (!TextUtils.isEmpty(uploadFileName))
				loginInfo.setAvatar(uploadFileName);
            SHLoginManager.instance().setLoginInfo(loginInfo);
            showToast(getString(R.string.modify_success));
            hideProgressDialog();
            finish();
			break;
		case USER_EDIT_FAIL:
    		showToast(getString(R.string.modify_fail));
    		hideProgressDialog();
    		break;
		case USER_CHANGE_AVATAR_OK:
			// Uses the userInfo and nickName values set by doModify, not the current text field.
			imService.getUserManager().reqUserModifyInfo(userInfo.getPeerId(), userInfo.getRealName(), "11122", nickName, gender);
			break;
		case USER_CHANGE_AVATAR_FAIL:
    		showToast(getString(R.string.modify_fail));
    		hideProgressDialog();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
        shServiceConnector.disconnect(this);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Also caches the login info in userInfo as a side effect, which doModify and the event
	 * handler read later.
	 */
	private boolean isLogin() {
		userInfo = SHLoginManager.instance().getLoginInfo();
		MyLog.d(TAG, "userInfo = " + userInfo);
		return SHSocketManager.instance().isSocketConnect() && SHLoginManager.instance().getLoginInfo() != null;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode = " + requestCode + "\tresultCode = " + resultCode + "\tdata = " + data);

		// Other request codes, and a cancelled picker or camera, fall through without touching the
		// current photo.
		if ((requestCode == SELECT_USER_HEAD_BY_ALBUM || requestCode == SELECT_USER_HEAD_BY_SHOOT)
				&& resultCode == RESULT_OK) {

			ContentResolver resolver = getContentResolver();

			Bitmap photo = null;

			// For the camera case mImageUri was already set by fromTakingPhoto, so only an album
			// result reads its URI from the intent; a result with no MIME type from either the
			// resolver or the intent is ignored.
			if (requestCode == SELECT_USER_HEAD_BY_ALBUM) {
				if (data == null) {
					return;
				}
				String h_type = resolver.getType(data.getData());
				String l_type = data.getType();

				Log.d(TAG, "h_type:" + h_type + "   l_type:" + l_type);
				Log.d(TAG, "data = " + data + "\t" + data.getData());
				if (h_type == null && l_type == null) {
					return;
				}
				mImageUri = data.getData();
                Log.d(TAG, "mImageUri == " + mImageUri);
			}
            Log.d(TAG, "mImageUri => " + mImageUri);
			// Decodes twice: the first pass with inJustDecodeBounds reads only the size, and
			// because that pass consumes the stream, a second stream is opened for the real
			// decode.
			try {
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inJustDecodeBounds = true;
				InputStream in = resolver.openInputStream(mImageUri);
				try {
					BitmapFactory.decodeStream(in, null, option);
				} finally {
					in.close();
				}
				// Larger edges pick a bigger factor for BitmapUtil.getBitmapOption. A 3000 x 2000
				// image misses the 4096 band, but its width passes 2048, so 4 is used; if both
				// edges are under 1024, the options are null and the image decodes at full size.
				int height = option.outHeight;
				int width = option.outWidth;
				// 图片过大时按比例缩小解码
				if (height >= 4096 || width >= 4096) {
					option = BitmapUtil.getBitmapOption(8);
				} else if (height >= 2048 || width >= 2048) {
					option = BitmapUtil.getBitmapOption(4);
				} else if (height >= 1024 || width >= 1024) {
					option = BitmapUtil.getBitmapOption(2);
				} else {
					option = null;
				}
				in = resolver.openInputStream(mImageUri);
				try {
					photo = BitmapFactory.decodeStream(in, new Rect(0, 0, 0, 0), option);
				} finally {
					in.close();
				}
				// A null decode clears mCurrentHeadBitmap, so doModify then skips the upload; an
				// exception is only logged and leaves the previous bitmap in place.
				mCurrentHeadBitmap = photo;
				mHandler.sendEmptyMessage(UPDATE_USER_HEAD);

			} catch (Exception e) {
				Log.d(TAG, "Exception : " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Validates before any network work: a missing service, an empty nick name or gender 2 stops
	 * here, the last two with a hint toast. The progress dialog shown afterward is closed by the
	 * event handler or the upload error path.
	 */
	private void doModify() {
		// 判断是否存在
		if (imService == null || imService.getUserManager() == null) {
			return;
		}

		userInfo = SHLoginManager.instance().getLoginInfo();
		nickName = edtNickName.getText().toString();
		if (TextUtils.isEmpty(nickName)) {
			showToast(getString(R.string.ui_setting_user_nick_name_tip));
			return;
		}
		if (gender == 0 || gender ==1) {
		} else {
			showToast(getString(R.string.ui_setting_user_gender_tip));
			return;
		}
		showProgressDialog(getString(R.string.setting_modifying), true);
		
		// A new photo goes through the upload first; the profile request is then sent from the
		// USER_CHANGE_AVATAR_OK event rather than from here.
		if (mCurrentHeadBitmap != null) {
			uploadBackImage();
		} else {
			imService.getUserManager().reqUserModifyInfo(userInfo.getPeerId(), userInfo.getRealName(), "11122", nickName, gender);
		}

	}
	
	/**
	 * 拍照 获取图片
	 */
	private void fromTakingPhoto() {
		// The camera writes the picture to mImageUri, a file in the image cache named by the
		// current time in milliseconds, and onActivityResult reads it back from there.
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		File file = new File(FileTools.image_cache);
        if (!file.exists()) {
			file.mkdirs();
        }
		mImageUri = IntentBuilder.getLocalFileUri(this, new File(file, "" + System.currentTimeMillis()).getPath());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, SELECT_USER_HEAD_BY_SHOOT);
	}

	/**
	 * 选择图片
	 */
	private void fromFileSelect() {
		// Limits the picker to images in external media storage; the chosen item comes back as the
		// result intent's data.
		Intent intentAlbum = new Intent(Intent.ACTION_PICK, null);
		intentAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intentAlbum, SELECT_USER_HEAD_BY_ALBUM);
	}
	
	/**
	 * Names the upload avatar_<millis>.<ext>, with ext set to jpeg only when the source path ends
	 * in .jpeg in any letter case. A path ending in IMG.JPEG gives avatar_<millis>.jpeg, and an
	 * empty path gives .jpg. uploadFileName keeps this name until success, and any failure clears
	 * it.
	 */
	public void uploadBackImage() {
		String imageRealPath = getRealPathFromURI(mImageUri);
        Log.d(TAG, "imageRealPath == " + imageRealPath);
		String extName = "jpg";
		if (!TextUtils.isEmpty(imageRealPath) && imageRealPath.toLowerCase().endsWith(".jpeg"))
			extName = "jpeg";
		uploadFileName = "avatar_" + System.currentTimeMillis() + "." + extName;
		Log.d(TAG, "uploadFileName ==>> " + uploadFileName);
		File file = bitmapToFile(mCurrentHeadBitmap, uploadFileName);
		if (file == null) {
			uploadFileName = null;
			showToast(getString(R.string.modify_fail));
			hideProgressDialog();
			return;
		}
        // On success, the service is asked to change the avatar using both the bare name and the
        // full address, and its outcome returns as a UserEvent; an upload error clears both names
        // and ends the flow here with a failure toast.
        OkHttpUtils.post().url("http://www.cloud-host.example/uploadInterface.php")
				.addFile("upload_file", uploadFileName, file)
		        .build().execute(new StringCallback() {

					@Override
					public void onError(Call call, Exception e, int id) {
                        Log.e(TAG, "Exception = " + e.getMessage());
						mNewHeadUrl = null;
						uploadFileName = null;
						showToast(getString(R.string.modify_fail));
						hideProgressDialog();
					}

					@Override
					public void onResponse(String response, int id) {
						Log.d(TAG, "上传成功");
						mNewHeadUrl = "http://www.cloud-host.example/backimages/" + uploadFileName;
						imService.getUserManager().reqChangeAvatar(userInfo.getPeerId(), uploadFileName, mNewHeadUrl);
					}

					@Override
					public void inProgress(float progress, long total, int id) {
						super.inProgress(progress, total, id);
						Log.d(TAG, "progress = " + progress + "\ttotal = " + total);
					}
				});
	}
	
	/**
	 * Reads the DATA column of the first row for the URI; loadInBackground runs the query on the
	 * calling thread. A missing column, a null cursor or any other exception gives an empty
	 * string, which uploadBackImage treats as the jpg case.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
			Cursor cursor = loader.loadInBackground();
			try {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				return cursor.getString(column_index);
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			MyLog.e(TAG, e.getMessage());
			return "";
		}
	}

	/**
	 * Writes the bitmap as JPEG at quality 100 under the image cache, whatever extension fileName
	 * has. Returns null when opening, compressing or flushing fails, after closing the stream if
	 * it was opened.
	 */
	public File bitmapToFile(Bitmap bitmap, String fileName) {
		File myCaptureFile = new File(FileTools.image_cache + File.separator + fileName);
		myCaptureFile.getParentFile().mkdirs(); // 相册选图时目录还未建
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)) {
				throw new IOException("compress failed");
			}
			bos.flush();
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException ignored) {
				}
			}
			return null;
		}
		return myCaptureFile;
	}
	
	private AlertDialog operationDialog = null;
    /**
     * Order matters: in showSelectPicDialog, position 0 starts the camera and position 1 opens the
     * album.
     */
    static String[] operationNames = new String[] {"拍照", "相册"};

	/**
	 * Each row pairs a transparent image with one name from operationNames, bound to the row
	 * layout's image and text views.
	 */
	private ListAdapter getOperationAdapter() {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		Map<String, Object> item;
		for (int i = 0; i < operationNames.length; ++i) {
			item = new HashMap<String, Object>();
			item.put("image", R.drawable.transparent);
			item.put("name", operationNames[i]);
			items.add(item);
		}

		SimpleAdapter sAdapter = new SimpleAdapter(this, items, R.layout.operation_item, new String[] { "image", "name" },
				new int[] { R.id.imageView, R.id.textView });
		return sAdapter;
	}

	/**
	 * Builds the dialog on first use and reuses it afterward; picking a row dismisses it before
	 * launching the camera or the picker.
	 */
	private void showSelectPicDialog() {
		if (operationDialog == null) {
			final View layout = getLayoutInflater().inflate(R.layout.operation_dialog, null);
			ListView listView = (ListView) layout.findViewById(R.id.listview);

			listView.setAdapter(getOperationAdapter());
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					operationDialog.dismiss();
					switch (position) {
					case 0:
						fromTakingPhoto();
						break;
					case 1:
						fromFileSelect();
						break;
					}
				}
			});

			operationDialog = new AlertDialog.Builder(this)
					.setView(layout)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dlg) {
							dlg.dismiss();
						}
					}).create();
		}
		operationDialog.show();
	}
}
