package ir.pelravik;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView whose measurement ignores the video's aspect ratio and takes the size its parent
 * offers, so the picture stretches to fill the area.
 */
public final class VideoSurface extends VideoView {
	public VideoSurface(Context context) {
		super(context);
	}

	public VideoSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoSurface(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With a default of 0, getDefaultSize returns the spec size for EXACTLY and AT_MOST, and 0
		// for UNSPECIFIED.
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
}
