// Stand-in for the support library Fragment (obfuscated android.support.v4.a.f), mapped onto android.app.Fragment.
package android.support.v4.a;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class f extends Fragment {
	/** onCreateView */
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return a(inflater, container, savedInstanceState);
	}

	public Activity b() {
		return getActivity();
	}

	public void a(Intent intent) {
		startActivity(intent);
	}

	public Resources c() {
		return getResources();
	}

	/** setUserVisibleHint callback */
	public void c(boolean isVisibleToUser) {
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		c(isVisibleToUser);
	}

	public boolean e() {
		return isVisible();
	}

	/** onResume */
	public void i() {
	}

	/** onPause */
	public void j() {
	}

	/** onStop */
	public void m() {
	}

	@Override
	public void onResume() {
		super.onResume();
		i();
	}

	@Override
	public void onPause() {
		super.onPause();
		j();
	}

	@Override
	public void onStop() {
		super.onStop();
		m();
	}
}
