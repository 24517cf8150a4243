/* Stand-in for the design library's NavigationView: a list of the items of the menu that its layout names. */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

public class NavigationView extends ListView {

	public interface OnNavigationItemSelectedListener {
		boolean onNavigationItemSelected(MenuItem item);
	}

	private final ArrayAdapter<MenuItem> items;

	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		PopupMenu popup = new PopupMenu(context, this);
		popup.inflate(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "menu", 0));
		items = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
		for (int i = 0; i < popup.getMenu().size(); i++)
			items.add(popup.getMenu().getItem(i));
		setAdapter(items);
	}

	public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
		// The listener's return value is ignored in this stub, while the design library's
		// NavigationView shows the item as selected when it returns true.
		setOnItemClickListener((parent, view, position, id) -> listener.onNavigationItemSelected(items.getItem(position)));
	}
}
