/*
 * Keeps an Image entity with the view. The setter and both getters lock on one static object
 * shared by every instance, so these calls are serialized across all views of this class.
 */
package com.drarivio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.drarivio.entity.Image;

public class DrarivioImageView extends ImageView {
	
	private static final Object sLock = new Object();

	private Image mImage;
	
	public DrarivioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	public void setDrarivioImage(Image image) {
		synchronized(sLock) {
			mImage = image;
		}
	}
	
	public Image getDrarivioImage() {
		synchronized(sLock) {
			return mImage;
		}
		
	}

	/**
	 * Callers must have set a non-null image first, since the URL is read from it directly.
	 */
	public String getUrl() {
		synchronized (sLock) {
			// Reads under the same lock that setDrarivioImage writes under.
			return mImage.getUrl();
		}
	}

}
