// Stand-in for the support library ViewPager: shows the adapter's current page in this view (no swiping).
package android.support.v4.view;

import android.app.FragmentManager;
import android.content.Context;
import android.support.v4.a.f;
import android.support.v4.a.l;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {
	private l adapter;
	private OnPageChangeListener listener;
	private f page;
	private int current = -1;

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(l adapter) {
		this.adapter = adapter;
		setCurrentItem(0);
	}

	/** Replaces the shown fragment with the adapter's page; the view needs an id. */
	public void setCurrentItem(int item) {
		if (adapter == null || item == current)
			return;
		current = item;
		if (page != null)
			page.setUserVisibleHint(false);
		page = adapter.a(item);
		FragmentManager fm = adapter.fragmentManager.fm;
		fm.beginTransaction().replace(getId(), page).commit();
		fm.executePendingTransactions();
		if (listener != null)
			listener.onPageSelected(item);
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}
}
