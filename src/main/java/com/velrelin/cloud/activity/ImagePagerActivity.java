/*
 * Shows a swipeable, zoomable sequence of images. onCreate reads the isSmb flag, the start index
 * and the path list from the launching intent, and falls back to the intent's data Uri as a
 * one-item list when the list is absent or empty and a data Uri is present. loadImages turns each
 * path into an ImageInfo (display name plus load path) inside imageInfos. The adapter shares that
 * list by reference, so loadImages must run before the adapter is built. The adapter inflates one
 * page per ImageInfo and starts a Glide load: a Bitmap for SMB sources, a fit-centred drawable
 * otherwise. It hides each page's spinner when that load ends.
 */
package com.velrelin.cloud.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velrelin.cloud.R;
import com.velrelin.cloud.httpd.NanoStreamer;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.model.ImageInfo;
import com.velrelin.cloud.util.StringUtils;
import com.velrelin.cloud.util.TransformationUtils;
import com.velrelin.cloud.widget.ZoomImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图片查看器
 */
public class ImagePagerActivity extends BaseActivity {

    private final static String TAG = ImagePagerActivity.class.getSimpleName();
    /**
     * Raw paths or URIs from the intent's list extra, or a one-element list built from the data
     * Uri when that extra is null or empty.
     */
    ArrayList<String> images;
    private ImagePagerAdapter adapter;
    private ViewPager pager;
    /**
     * When true, loadImages rewrites each path into an http URL on NanoStreamer's IP and port
     * instead of loading it directly.
     */
    private boolean isSmb;
    /**
     * Page shown first; IntentBuilder.getStartPosition supplies the matching list index, or 0 when
     * nothing matched.
     */
    private int startPosition;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_pager);

        stopImageLoader();

        isSmb = getIntent().getBooleanExtra("isSmb", false);
        startPosition = getIntent().getIntExtra("startPosition", 0);

        images = getIntent().getStringArrayListExtra("mc_image_list");
        MyLog.d(TAG, "startPosition = " + startPosition + "\timages = " + (images == null ? 0 : images.size()));
        if ((images == null || images.isEmpty()) && getIntent().getData() != null) {
            images = new ArrayList<>();
            Uri uri = getIntent().getData();
            String uriString;
            if ("file".equals(uri.getScheme())) {
                uriString = "file://" + uri.getEncodedPath();
            } else {
                uriString = uri.toString();
            }
            images.add(uriString);
        }

        // Must run before the adapter is created, because it fills imageInfos, the same list
        // object the adapter takes its count and items from.
        initData();
        pager = (ViewPager) findViewById(R.id.image_pager);
        adapter = new ImagePagerAdapter(imageInfos);
        pager.setAdapter(adapter);
        // Set after the adapter is attached, so the index refers to the loaded list.
        pager.setCurrentItem(startPosition);
        adapter.notifyDataSetChanged();
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Shared with the adapter by reference. loadImages refreshes it in place with clear and addAll
     * rather than reassigning it, so the adapter keeps seeing the current contents.
     */
    private ArrayList<ImageInfo> imageInfos = new ArrayList<>();

    private void initData() {
        loadImages(images, isSmb);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopImageLoader();
    }

    protected void loadImages(final List<String> images, boolean isSmb) {

        final List<ImageInfo> infos = new ArrayList<>();

        if (isSmb) {
            String path;
            for (String image : images) {
                StringBuffer pathBuilder = new StringBuffer();
                pathBuilder.append("http://");
                pathBuilder.append(NanoStreamer.INSTANCE().getIp());
                pathBuilder.append(":");
                pathBuilder.append(NanoStreamer.INSTANCE().getPort());
                pathBuilder.append("/smb=");
                pathBuilder.append(image);
                path = pathBuilder.toString();
                infos.add(new ImageInfo(StringUtils.getNameFromFilepath(image), path));
            }
        } else {
            String path;
            for (String image : images) {
                try {
                    path = URLDecoder.decode(image, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    path = image;
                }
                infos.add(new ImageInfo(StringUtils.getNameFromFilepath(path), path));
            }
        }
        imageInfos.clear();
        imageInfos.addAll(infos);
    }

    /**
     * Pages over the activity's ImageInfo list. It tracks each live page's ZoomImageView under its
     * position string, so destroyItem can cancel that page's Glide request.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        private ArrayList<ImageInfo> imageInfos = new ArrayList<>();
        private LayoutInflater inflater;
        /**
         * Keys are positions turned into strings, so page 3 is stored under "3".
         */
        private Map<String, ImageView> imageViews = new HashMap<>();

        ImagePagerAdapter(ArrayList<ImageInfo> imageInfo) {
            this.imageInfos = imageInfo;
            inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            final ImageView imageView = getImageView(position);
            if (imageView != null) {
                Glide.clear(imageView);
                imageViews.remove(position + "");
            }
        }

        @Override
        public int getCount() {
            return imageInfos.size();
        }

        /**
         * Returns null instead of throwing when position is past the end. instantiateItem then
         * leaves that page without a name and starts no load.
         */
        private ImageInfo getItem(int position) {
            if (imageInfos.size() > position) {
                return imageInfos.get(position);
            }
            return null;
        }

        private ImageView getImageView(int position) {
            if (imageViews.containsKey(position + "")) {
                return imageViews.get(position + "");
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View imageLayout = inflater.inflate(R.layout.image_pager_item, container, false);
            final TextView nameView = (TextView) imageLayout.findViewById(R.id.image_name);
            ZoomImageView imageView = (ZoomImageView) imageLayout.findViewById(R.id.image);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
            ImageInfo imageInfo = getItem(position);

            MyLog.d(TAG, "imageViews.contains(imageView) = " + imageView.getId() + "\timageView = " + imageView + "\tposition = " + position);
            // The first view registered for a position is kept until destroyItem removes it.
            if (!imageViews.containsKey(position + "")) {
                imageViews.put(position + "", imageView);
            }

            if (imageInfo != null) {
                nameView.setText(imageInfo.name);
                MyLog.d(TAG, "imageInfo.path =>>>>> " + imageInfo.path);
                // SMB images are decoded to a Bitmap and handed to a TransformationUtils target
                // wrapping the view. Other sources load as a fit-centred drawable straight into
                // the view. Both show ic_empty on error.
                if (isSmb) {
                    Glide.with(ImagePagerActivity.this)
                            .load(imageInfo.path)
                            .asBitmap()
                            .error(R.drawable.ic_empty)
                            .listener(new RequestListener<String, Bitmap>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                    // Returning false lets Glide still apply the error drawable to
                                    // the target. The spinner is hidden on failure as well as on
                                    // success.
                                    spinner.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    spinner.setVisibility(View.GONE);
                                    MyLog.d(TAG, "resource =>" + resource.getWidth() + "/" + resource.getHeight() + " model = " + model);
                                    return false;
                                }
                            })
                            .into(new TransformationUtils(imageView));
                } else {
                    Glide.with(ImagePagerActivity.this)
                            .load(imageInfo.path)
                            .fitCenter()
                            .error(R.drawable.ic_empty)
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    spinner.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    spinner.setVisibility(View.GONE);
                                    MyLog.d(TAG, "resource => " + resource.getIntrinsicWidth()
                                            + "/" + resource.getIntrinsicHeight() + "model = " + model);
                                    return false;
                                }
                            })
                            .into(imageView);
                }
            }
            // Inserted at index 0 of the container. The returned layout is the key object that
            // isViewFromObject compares against.
            container.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * The adapter neither saves nor restores any state of its own.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
