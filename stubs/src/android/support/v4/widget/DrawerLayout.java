/* Stand-in for the support library's DrawerLayout: the child laid out at gravity start is the drawer, hidden until opened. */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

	public interface DrawerListener {
	}

	private View drawer;

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++)
			if (((LayoutParams) getChildAt(i).getLayoutParams()).gravity == Gravity.START)
				drawer = getChildAt(i);
		drawer.setVisibility(GONE);
	}

	/**
	 * Empty in this stub; the support library's DrawerLayout keeps the listener and calls it as
	 * the drawer slides, opens and closes.
	 */
	public void setDrawerListener(DrawerListener listener) {
	}

	public boolean isDrawerOpen(int gravity) {
		return drawer.getVisibility() == VISIBLE;
	}

	public void openDrawer(int gravity) {
		drawer.setVisibility(VISIBLE);
	}

	public void closeDrawer(int gravity) {
		drawer.setVisibility(GONE);
	}
}
