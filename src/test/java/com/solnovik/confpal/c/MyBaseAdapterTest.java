/*
 * Tests MyBaseAdapter's getView through a subclass that logs each hook it calls. With cached views
 * on, a passed-in view is returned as it is, after being filled and customised, and a null view is
 * built first. With caching off, a new view is always built, even when one is passed in. getCount
 * gives the 3 passed to the constructor.
 */
package com.solnovik.confpal.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyBaseAdapterTest {

	static class Rows extends MyBaseAdapter {
		final Context context;
		String log = "";

		Rows(Context context, boolean cached) {
			super(context, 3, "test");
			this.context = context;
			setUseCachedView(cached);
		}

		@Override
		protected View buildView(int position) {
			// The letters b, f and c with the position record the call order, as in "f1c1b2f2c2".
			log += "b" + position;
			return new View(context);
		}

		@Override
		protected void fillDataToView(View view, int position) {
			log += "f" + position;
		}

		@Override
		protected void customView(View view, int position) {
			log += "c" + position;
		}
	}

	@Test
	public void rowCountAndCachedOrFreshRows() {
		Context ctx = RuntimeEnvironment.getApplication();
		View old = new View(ctx);
		Rows cached = new Rows(ctx, true);
		assertEquals(3, cached.getCount());
		assertSame(old, cached.getView(1, old, null));
		cached.getView(2, null, null);
		assertEquals("f1c1b2f2c2", cached.log);

		Rows fresh = new Rows(ctx, false);
		assertNotSame(old, fresh.getView(0, old, null));
		assertEquals("b0f0c0", fresh.log);
	}
}
