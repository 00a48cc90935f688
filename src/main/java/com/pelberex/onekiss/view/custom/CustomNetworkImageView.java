/*
 * Lets a NetworkImageView show a local bitmap as well as a URL image, with mShowLocal recording
 * which source is current. setLocalImageBitmap sets the flag and requests a layout. onLayout
 * reapplies the bitmap after the parent's layout pass, and setImageUrl clears the flag so network
 * loading takes over.
 */
package com.pelberex.onekiss.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * 也能显示本地(缓存)图片的 NetworkImageView
 */
public class CustomNetworkImageView extends NetworkImageView {

	private Bitmap mLocalBitmap;
	private boolean mShowLocal;

	public CustomNetworkImageView(Context context) {
		super(context);
	}

	public CustomNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setLocalImageBitmap(Bitmap bitmap) {
		mLocalBitmap = bitmap;
		// The flag is set before requestLayout so the next onLayout knows to restore the bitmap.
		mShowLocal = true;
		setImageBitmap(bitmap);
		requestLayout();
	}

	@Override
	public void setImageUrl(String url, ImageLoader imageLoader) {
		mShowLocal = false;
		super.setImageUrl(url, imageLoader);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// NetworkImageView 在没有 url 时会换成默认图,本地图片在此重新设置
		if (mShowLocal) {
			setImageBitmap(mLocalBitmap);
		}
	}
}
