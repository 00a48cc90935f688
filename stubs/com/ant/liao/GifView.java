// Stand-in for com.ant.liao.GifView (an animated-GIF view library, not served by any registry). It shows the
// image given by setGifImage (the first frame of a GIF) without animating it.
package com.ant.liao;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifView extends ImageView {

	public enum GifImageType {
		COVER
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImage(int resId) {
		setImageResource(resId);
	}

	/** COVER: show the first frame while the rest decodes; here the first frame is all that is shown. */
	public void setGifImageType(GifImageType type) {
	}
}
