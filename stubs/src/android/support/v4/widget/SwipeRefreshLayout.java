/* Stand-in for the support library's SwipeRefreshLayout: a downward drag that starts with its child at the top refreshes. */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener listener;
	private boolean refreshing;
	private float downY;

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			downY = event.getY();
		// This stub refreshes during the move once the drag passes touch slop, while the support
		// library waits for the finger to lift after a longer pull.
		boolean pulled = event.getAction() == MotionEvent.ACTION_MOVE && !refreshing
				&& event.getY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop()
				&& !getChildAt(0).canScrollVertically(-1);
		if (pulled) {
			refreshing = true;
			listener.onRefresh();
		}
		return pulled;
	}
}
