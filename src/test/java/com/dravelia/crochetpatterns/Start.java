package com.dravelia.crochetpatterns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// the start: the launcher screen and the service it starts, under Robolectric with the shop stand-in; prints what they show
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		AppTest.startShop();
		CrochetPatterns main = AppTest.startMain();
		System.out.println(main.getTitle());
		if (main.findViewById(R.id.gizli).isShown())
			System.out.println(main.getString(R.string.gizli));
		for (String row : AppTest.rows(main))
			System.out.println("  " + row.replace(" *", "  [" + main.getString(R.string.nav_premium) + "]"));
		for (String text : AppTest.runStartedService())
			System.out.println("notification: " + text);
	}
}
