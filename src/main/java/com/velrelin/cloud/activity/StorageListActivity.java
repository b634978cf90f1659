/*
 * Hosts one storage-browsing fragment, either SMB or local SD, chosen from the IS_SMB and
 * ROOT_PATH intent extras, and keeps the activity in the application's activity list while it is
 * alive. onCreate sets the shared SMB buffer count from the host, reads the extras and then adds
 * the fragment. Back presses go to the fragment first. The progress dialog methods post their work
 * to a handler so callers on any thread can use them; the dialog is created lazily and discarded
 * on hide.
 */
package com.velrelin.cloud.activity;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.velrelin.cloud.R;
import com.velrelin.cloud.application.CustomApplication;
import com.velrelin.cloud.fragment.SDStorageFileFragment;
import com.velrelin.cloud.fragment.SmbStorageFileFragment;
import com.velrelin.cloud.fragment.StorageBaseFragment;
import com.velrelin.cloud.io.FileServiceImpl;
import com.velrelin.cloud.ui.CustomProgressDialog;
import com.velrelin.cloud.util.StatusBarUtils;

public class StorageListActivity extends FragmentActivity{
	private static final String TAG = "StorageListActivity";
	
	
	private FragmentManager mFragmentManager;
	/**
	 * Kept as a field but used only inside initFragment.
	 */
	private FragmentTransaction mFragmentTransaction;
	/**
	 * Null until initFragment runs; onBackPressed dereferences it.
	 */
	private StorageBaseFragment mStorageBaseFragment = null;
	private boolean isSmb = false;
	/**
	 * Overwritten in onCreate by the ROOT_PATH extra, which is null when the extra is absent.
	 */
	private String rootPath = "";
	
	private CustomProgressDialog progressDialog;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
	
    /**
     * Public self-reference, set in onCreate.
     */
    public StorageListActivity mStorageListActivity;
   	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((CustomApplication)getApplication()).addToActivityList(this);
		StatusBarUtils.setWindowStatusBarColor(this, getResources().getColor(R.color.title_bg), true);
		setContentView(R.layout.activity_storage_list);
		mStorageListActivity = this;
        
        // FileServiceImpl.SMB_BUFFER_COUNT is static, so this choice applies to every later SMB
        // transfer; it is made before the fragment is created.
        if(GlobalConsts.HOSTNAME.equals("10.10.0.1")){
        	FileServiceImpl.SMB_BUFFER_COUNT = FileServiceImpl.SMB_REMOTE_BUFFER_COUNT;
        }else{
        	FileServiceImpl.SMB_BUFFER_COUNT = FileServiceImpl.SMB_LOCAL_BUFFER_COUNT;
        }
        
        isSmb = getIntent().getBooleanExtra("IS_SMB", false);
        rootPath = getIntent().getStringExtra("ROOT_PATH");
        
        initFragment();

	}
	
	@Override
    protected void onStart() {
        super.onStart();
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ((CustomApplication)getApplication()).removeActivityList(this);
        super.onDestroy();
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void initFragment(){
    	mFragmentManager = getSupportFragmentManager();
    	mFragmentTransaction = mFragmentManager.beginTransaction();

        // rootPath is passed only to the SMB fragment; the SD fragment takes no path.
        if(isSmb) {
            mStorageBaseFragment = new SmbStorageFileFragment(rootPath);
        }else {
            mStorageBaseFragment = new SDStorageFileFragment();
        }

        mFragmentTransaction.add(R.id.rl_storage_content, mStorageBaseFragment);
    	// commit() is asynchronous, so the fragment is attached on a later main-loop pass.
    	mFragmentTransaction.commit();
    	
    }
	
	
	@Override
	public void onBackPressed() {
		// The fragment handles Back first (leave selection, up a folder, back to the albums).
		if (!mStorageBaseFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
	
	/**
	 * globalStatus becomes the dialog's cancelable flag.
	 */
	public void showProgressDialog(final int resId, final boolean globalStatus) {
        showProgressDialog(getString(resId), globalStatus);
    }

    public void showProgressDialog(final String msg) {
        showProgressDialog(msg, false);
    }
    
    public void showProgressDialog(final int resId) {
        showProgressDialog(getString(resId), false);
    }
    
    public void showProgressDialog(final String msg, final boolean globalStatus) {
        handler.post(new Runnable() {
            public void run() {
                try {
                    // One dialog is reused across calls; each call updates its message before
                    // showing it.
                    if (progressDialog == null) {
                        progressDialog = new CustomProgressDialog(StorageListActivity.this);
                    }
                    progressDialog.setMessage(msg);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(globalStatus);
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void hideProgressDialog() {
        handler.post(new Runnable() {
            public void run() {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Set to null even if it was not showing, so the next show builds a fresh
                    // dialog.
                    progressDialog = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

	
}
