/*
 * Shows a grid of image thumbnails and opens the full-size pager on a tap. Paths come from the
 * Extra.IMAGES list, or from the intent's data URI when that list is missing or empty. loadImages
 * turns each path into an ImageInfo, routing SMB paths through the local NanoStreamer HTTP server
 * and URL-decoding local ones, then posts the list to the adapter on the UI thread. The adapter
 * loads each cell with Glide, while its constructor also reconfigures the shared
 * BaseActivity.imageLoader. Glide requests pause in onStop and resume in onResume, and a tap hands
 * the whole list and position to ImagePagerActivity before finishing.
 */
package com.velrelin.cloud.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velrelin.cloud.R;
import com.velrelin.cloud.activity.GlobalConsts.Extra;
import com.velrelin.cloud.httpd.NanoStreamer;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.ImageInfo;
import com.velrelin.cloud.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class ImageGridActivity extends AbsListViewBaseActivity {
    private static final String TAG = ImageGridActivity.class.getSimpleName();
    public static final int INDEX = 1;
    /**
     * Read from the isSmb extra, defaulting to false, and forwarded unchanged to
     * ImagePagerActivity so both screens treat the paths the same way.
     */
    private boolean isSmb;

    /**
     * The raw paths in intent order. Grid positions index into this list, and it is passed whole
     * to the pager.
     */
    ArrayList<String> images;
    ImageAdapter listviewapdate;
    
    
    /**
     * Set only by changeImagesPathSort, which stores the reordered list here.
     */
    private ArrayList<String> imagesDest;//指定图片排在首位的图片列表
    
    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * it is bound to the main looper. It handles no messages and is used only to post adapter
     * updates onto the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
    	
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		
    	};
    };
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_gridshow);
        
        isSmb = getIntent().getBooleanExtra("isSmb", false);
        images = getIntent().getStringArrayListExtra(Extra.IMAGES);
        if ((images == null || images.isEmpty()) && getIntent().getData() != null) {
        	images = new ArrayList<String>();
            
            Uri data = getIntent().getData();
            String dataString = "file".equals(data.getScheme())
            		? "file://" + data.getEncodedPath()
            		: data.toString();
            images.add(dataString);
        }
        
        listView = (AbsListView) findViewById(R.id.activtiy_photo_grid);
		// The application context keeps the static adapter from holding on to the activity.
		listviewapdate = new ImageAdapter(getApplicationContext());
		listView.setAdapter(listviewapdate);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				startImagePagerActivity(position);
			}
		});
		
		// Runs synchronously in onCreate; only the adapter update is deferred through the handler.
		loadImages(images, isSmb);
	}
    
    
    
    @Override
    public void startImagePagerActivity(int position) {
        Intent intent = new Intent();
        intent.setClass(this, ImagePagerActivity.class);
        intent.putExtra("isSmb", isSmb);
        intent.putExtra("startPosition", position);
        intent.setDataAndType(Uri.parse(images.get(0)), "image/*");
        intent.putStringArrayListExtra(Extra.IMAGES, images);
        stopImageLoader();
        startActivity(intent);
        finish();
    }
    
    
	/**
	 * 转换imagesDest
	 */
	private ArrayList<String> changeImagesPathSort(ArrayList<String> imagesDest, int pathposition) {
		// Moves the entry at pathposition to the front and shifts the earlier entries down by one:
		// [a, b, c] with pathposition 2 becomes [c, a, b]. The argument list itself is changed and
		// then kept in imagesDest, and pathposition must be a valid index.
		String ss = imagesDest.get(pathposition);
		imagesDest.remove(pathposition);
		imagesDest.add(0, ss);
		this.imagesDest = imagesDest;
		return this.imagesDest;
	}
	
	protected void loadImages(List<String> images, boolean isSmb) {
		ArrayList<ImageInfo> imageInfos = new ArrayList<ImageInfo>();
		if (isSmb) {
			String fileUrl;
			for (String path : images) {
				fileUrl = new StringBuffer().append("http://")
											.append(NanoStreamer.INSTANCE().getIp())
											.append(":")
											.append(NanoStreamer.INSTANCE().getPort())
											.append("/smb=")
											.append(path)
											.toString();
				MyLog.d(TAG, "fileUrl => " + fileUrl);
				imageInfos.add(new ImageInfo(StringUtils.getNameFromFilepath(path), fileUrl));
			}
		} else {
			for (String path : images) {
				try {
				path = URLDecoder.decode(path, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				imageInfos.add(new ImageInfo(StringUtils.getNameFromFilepath(path), path));
			}
		}
		updateListView(imageInfos);
	}
	
	private void updateListView(final ArrayList<ImageInfo> imageInfos) {
		// Posting moves the adapter swap onto the main thread, where view updates must happen. The
		// list is final so the Runnable can capture it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				listviewapdate.updateAdapter(imageInfos);
			}
		});
	}

    /**
     * Caches a cell's views in the row's tag, so a recycled convertView skips findViewById.
     */
    static class ViewHolder {
        ImageView imageView;
        ProgressBar progressBar;
    }
    
    
    
    
    /**
	 * Adapter
	 *
	 */
	private static class ImageAdapter extends BaseAdapter {

		private ArrayList<String> pathInfos = null;
		private ArrayList<ImageInfo> imageInfos = new ArrayList<ImageInfo>();
		private Context mContext = null;
		private LayoutInflater inflater;
		private DisplayImageOptions options;

		/**
		 * Besides setting up inflation, builds universal-image-loader options and a configuration,
		 * and installs that configuration on the shared BaseActivity.imageLoader. The grid cells
		 * themselves are loaded by Glide in getView.
		 */
		ImageAdapter(Context context) {
			mContext = context;
			inflater = LayoutInflater.from(mContext);
			
			// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888. IN_SAMPLE_INT downsamples
			// by whole-number factors, and the fade lasts 300 ms.
			options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_stub)
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.mipmap.ic_launcher)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();
			
			// Cache sizes are in bytes: 200*1024*1024 is 209,715,200 for memory and 500*1024*1024
			// is 524,288,000 for disc, with at most 500 disc files named by MD5. One low-priority
			// thread processes tasks in FIFO order.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					mContext)
					.memoryCacheExtraOptions(800, 800)
					.discCacheExtraOptions(800, 800,
							null)
					.threadPoolSize(1)
					.threadPriority(Thread.MIN_PRIORITY + 2)
					.denyCacheImageMultipleSizesInMemory()
					.memoryCache(new UsingFreqLimitedMemoryCache(200*1024*1024))
					.memoryCacheSize(200*1024*1024)
					.discCacheSize(500*1024*1024)
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.FIFO)
					.discCacheFileCount(500)
					.defaultDisplayImageOptions(
							DisplayImageOptions.createSimple())
					.imageDownloader(
							new BaseImageDownloader(mContext, 5 * 1000, 30 * 1000)) // connectTimeout
																						// (5
																						// s),
																						// readTimeout
																						// (30
																						// s)
					.writeDebugLogs() // Remove for release app
					.build();
			
			// Destroying first lets init apply this configuration even when the shared loader was
			// already initialized.
			BaseActivity.imageLoader.destroy();
			BaseActivity.imageLoader.init(config);
			
		}

		/**
		 * Sized by imageInfos, which stays empty until the posted update runs, so the grid starts
		 * blank.
		 */
		public int getCount() {
			return imageInfos.size();
		}

		public Object getItem(int position) {
			// Returns null instead of throwing for positions past the end.
			if (imageInfos.size() > position) 
				return imageInfos.get(position);
			else 
				return null;
		}

		public long getItemId(int position) {
			// Every item reports id 0, so ids cannot tell items apart.
			return 0;
		}
		
		public void updateAdapter(ArrayList<ImageInfo> imageInfos) {
			// Clears the old list object, then adopts the caller's list by reference.
			// notifyDataSetInvalidated makes the grid rebuild its views from it.
			this.imageInfos.clear();
			this.imageInfos =imageInfos;
			notifyDataSetInvalidated();
		};

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_photo_griditem,
						parent, false);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.image);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// position is below getCount here, so getItem returns a real ImageInfo.
			ImageInfo fileItemInfo = (ImageInfo) getItem(position);
				MyLog.d(TAG, "imageInfo.path = " + fileItemInfo.path);
				
				// Glide ties the request to the parent's context and replaces any earlier request
				// on a recycled ImageView, so a reused cell does not keep loading the old image.
				// ic_empty shows both while loading and on failure.
				Glide
				.with(parent.getContext())
				.load(fileItemInfo.path)
		        .placeholder(R.drawable.ic_empty)
		        .error(R.drawable.ic_empty)
		        .listener(new RequestListener<String, GlideDrawable>() {
		            // Only logs the decoded drawable size; returning false lets Glide set the
		            // image itself.
		            @Override
		            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
		                MyLog.d(TAG, "onResourceReady = " + resource.getIntrinsicWidth() + "/" + resource.getIntrinsicHeight());
		                return false; //True if the listener has already handled updating the target, false otherwise.
		            }

		            @Override
		            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
		                return false; //True if the listener has already handled updating the target, false otherwise.
		            }
		        })
		        .into(holder.imageView);
			return convertView;
		}
	}

    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the loader on teardown, as startImagePagerActivity does on the way out.
        stopImageLoader();
    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    
    @Override
    public void onResume() {
    	// Resumes the Glide requests paused in onStop before the base class resumes.
    	Glide.with(this).resumeRequests();
    	super.onResume();
    }
    
    
    /**
     * 后台程序运行之后，再次显示时调用onRestart(因为不会调用onCreate，所以说是restart不是create)、onStart()、onResume()
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    }
    
    
    /**
     * Called when activity is visible
     */
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    
    @Override
    /**
     * 屏蔽界面
     */
    protected void onPause() {
    	// Glide keeps loading while the activity is only paused; requests are held back in onStop.
    	super.onPause();
    }
    
    
    @Override
    protected void onStop() {
    	// Pausing holds back queued Glide loads while the grid is hidden, and onResume restarts
    	// them.
    	Glide.with(this).pauseRequests();
    	super.onStop();
    }

    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Nothing extra is saved, because the image list is read again from the intent in
    	// onCreate.
    	super.onSaveInstanceState(outState);
    }

}
