// Stand-in for the support library FragmentPagerAdapter (obfuscated android.support.v4.a.l), used by the ViewPager stand-in.
package android.support.v4.a;

public abstract class l {
	public final i fragmentManager;

	public l(i fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	/** getItem */
	public abstract f a(int position);

	/** getCount */
	public abstract int b();
}
