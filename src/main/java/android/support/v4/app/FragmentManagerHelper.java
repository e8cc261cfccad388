package android.support.v4.app;

import java.util.ArrayList;

/**
 * Reaches into the support library's fragment manager (hence this package) to let go of
 * fragments it no longer needs: fragments that are destroyed but still listed as active, and the
 * empty slots at the end of the active list. Added, detached and retained fragments and those a
 * back stack entry refers to are kept, and the indices of the others stay as they are.
 */
public class FragmentManagerHelper {

	public static void clearActiveFragments(FragmentManager fragmentManager) {
		if (!(fragmentManager instanceof FragmentManagerImpl)) {
			return;
		}
		FragmentManagerImpl fm = (FragmentManagerImpl) fragmentManager;
		ArrayList<Fragment> active = fm.mActive;
		if (active == null) {
			return;
		}
		for (int i = 0; i < active.size(); i++) {
			Fragment f = active.get(i);
			if (f == null) {
				continue;
			}
			if (f.mState <= Fragment.INITIALIZING && !f.mAdded && !f.mDetached && !f.mRetaining && !f.mRetainInstance
					&& f.mBackStackNesting <= 0 && f.mIndex == i) {
				fm.makeInactive(f);
			} else if (f.mChildFragmentManager != null) {
				clearActiveFragments(f.mChildFragmentManager);
			}
		}
		// free slots at the end are dropped, together with their entries in the free list
		while (!active.isEmpty() && active.get(active.size() - 1) == null) {
			Integer last = active.size() - 1;
			active.remove(active.size() - 1);
			if (fm.mAvailIndices != null) {
				fm.mAvailIndices.remove(last);
			}
		}
	}
}
