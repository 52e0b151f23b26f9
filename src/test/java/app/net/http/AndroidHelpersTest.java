/*
 * Checks two helpers under Robolectric. LayoutBuilder must write margins and size into whatever
 * MarginLayoutParams the parent gave a child, and must leave a parentless view untouched.
 * PrefsCache reads the "localMemory" preferences and answers a fixed marker for absent keys.
 */
package app.net.http;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidHelpersTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private ViewGroup.MarginLayoutParams built(ViewGroup parent)
	{
		View view = new View(app);
		parent.addView(view);
		// -2 is WRAP_CONTENT and 120 is a plain pixel height, so the assertions can tell the two
		// kinds of value apart.
		LayoutBuilder.getInstance().attach(view).setMargin(1, 2, 3, 4).setSize(-2, 120);
		return (ViewGroup.MarginLayoutParams) view.getLayoutParams();
	}

	@Test
	public void layoutBuilderSetsMarginAndSizeForEachParentType()
	{
		for (ViewGroup parent : new ViewGroup[]{new LinearLayout(app), new RelativeLayout(app), new FrameLayout(app)})
		{
			ViewGroup.MarginLayoutParams params = built(parent);
			assertEquals(parent.getClass().getSimpleName(), 1, params.leftMargin);
			assertEquals(4, params.bottomMargin);
			assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.width);
			assertEquals(120, params.height);
		}
		// A view that was never added to a parent has null layout params, and the builder calls
		// must not create any.
		View orphan = new View(app);
		LayoutBuilder.getInstance().attach(orphan).setMargin(1, 2, 3, 4).setSize(-1, -1);
		assertEquals(null, orphan.getLayoutParams());
	}

	@Test
	public void prefsCacheAnswersEmptyForAMissingKey()
	{
		// commit() writes synchronously, so the value is already stored when the cache opens on
		// the next line.
		app.getSharedPreferences("localMemory", Context.MODE_PRIVATE).edit().putString("set", "Y").commit();
		PrefsCache cache = new PrefsCache(app).open();
		assertEquals("empty", cache.getString("missing"));
		assertEquals("Y", cache.getString("set"));
	}
}
