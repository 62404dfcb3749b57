// Stand-in for the support library SwipeRefreshLayout: a downward drag of over 100px (child at its top) calls onRefresh once.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener listener;
	private boolean refreshing;
	private float downY;

	public SwipeRefreshLayout(Context context) {
		super(context);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return pulled(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		pulled(ev);
		return true;
	}

	private boolean pulled(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) && !refreshing
				&& ev.getY() - downY > 100 && !(getChildCount() > 0 && getChildAt(0).canScrollVertically(-1))) {
			refreshing = true;
			if (listener != null)
				listener.onRefresh();
			return true;
		}
		return false;
	}
}
