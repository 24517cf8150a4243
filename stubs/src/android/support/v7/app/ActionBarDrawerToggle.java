/* Stand-in for the support library's ActionBarDrawerToggle: the toolbar's navigation button opens and closes the drawer. */
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.Toolbar;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
	private final DrawerLayout drawer;
	private final Toolbar toolbar;
	private final int openRes;

	public ActionBarDrawerToggle(Activity activity, DrawerLayout drawer, Toolbar toolbar, int openRes, int closeRes) {
		this.drawer = drawer;
		this.toolbar = toolbar;
		// closeRes is dropped in this stub; the support library uses it as the button's
		// description while the drawer is open.
		this.openRes = openRes;
	}

	public void syncState() {
		toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size);
		toolbar.setNavigationContentDescription(openRes);
		toolbar.setNavigationOnClickListener(v -> {
			if (drawer.isDrawerOpen(Gravity.START))
				drawer.closeDrawer(Gravity.START);
			else
				drawer.openDrawer(Gravity.START);
		});
	}
}
