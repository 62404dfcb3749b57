// Stand-in for the support library DrawerLayout: child 0 is the content, child 1 the drawer (GONE while closed).
// h/i/j/b are the obfuscated openDrawer/closeDrawer/isDrawerOpen/closeDrawers.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
	public static final int LOCK_MODE_UNLOCKED = 0;

	public DrawerLayout(Context context) {
		super(context);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		b();
	}

	public void setDrawerLockMode(int lockMode) {
	}

	public void openDrawer(View drawer) {
		drawer.setVisibility(VISIBLE);
	}

	public void closeDrawer(View drawer) {
		drawer.setVisibility(GONE);
	}

	public boolean isDrawerOpen(View drawer) {
		return drawer.getVisibility() == VISIBLE;
	}

	public void h(View drawer) {
		openDrawer(drawer);
	}

	public void i(View drawer) {
		closeDrawer(drawer);
	}

	public boolean j(View drawer) {
		return isDrawerOpen(drawer);
	}

	public void b() {
		if (getChildCount() > 1)
			closeDrawer(getChildAt(1));
	}
}
