/*
 * Stands for SlidingMenu (com.slidingmenu.lib), an outside library no registry serves. A small
 * replacement written from the app's callers: a layout holding the content (above), a menu (behind,
 * left) and a secondary (right) menu. Showing a menu makes its view VISIBLE and
 * shifts the content aside by the behind width; showing the content hides both menus again.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the content view and the menus beside it, and shows one of them at a time.
 */
public class SlidingMenu extends FrameLayout {
	/** The menu is on the left. */
	public static final int LEFT = 0;
	/** The menu is on the left and the secondary menu on the right. */
	public static final int LEFT_RIGHT = 2;

	/** Swiping from the edge of the content opens a menu. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** Only code opens a menu. */
	public static final int TOUCHMODE_NONE = 2;

	private static final int SHOWING_CONTENT = 0;
	private static final int SHOWING_MENU = 1;
	private static final int SHOWING_SECONDARY = 2;

	private View content;
	private View menu;
	private View secondaryMenu;

	private int mode = LEFT;
	private int showing = SHOWING_CONTENT;
	private int behindWidth;

	public SlidingMenu(Context context) {
		super(context);
	}

	/** Sets the content (above) view, replacing the previous one. */
	public void setContent(View view) {
		if (content != null) {
			removeView(content);
		}
		content = view;
		// Added last, so it lies above the menus.
		addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		update();
	}

	/** Sets the menu (behind) view, replacing the previous one. */
	public void setMenu(View view) {
		if (menu != null) {
			removeView(menu);
		}
		menu = view;
		addView(view, 0);
		update();
	}

	/** Inflates the given layout as the secondary (right) menu, replacing the previous one. */
	public void setSecondaryMenu(int layoutRes) {
		setSecondaryMenu(LayoutInflater.from(getContext()).inflate(layoutRes, this, false));
	}

	/** Sets the secondary (right) menu view, replacing the previous one. */
	public void setSecondaryMenu(View view) {
		if (secondaryMenu != null) {
			removeView(secondaryMenu);
		}
		secondaryMenu = view;
		addView(view, 0);
		update();
	}

	/** LEFT or LEFT_RIGHT. The secondary menu is used in LEFT_RIGHT mode only. */
	public void setMode(int mode) {
		this.mode = mode;
		if (showing == SHOWING_SECONDARY && mode != LEFT_RIGHT) {
			showing = SHOWING_CONTENT;
		}
		update();
	}

	public int getMode() {
		return mode;
	}

	/** TOUCHMODE_MARGIN or TOUCHMODE_NONE; not kept, menus open from code only. */
	public void setTouchModeAbove(int touchMode) {
	}

	/** Width of both menus in pixels; 0 lets a menu take the whole width. */
	public void setBehindWidth(int width) {
		behindWidth = width;
		update();
	}

	/** The shadow and the selector are not drawn. */
	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setSelectorDrawable(int resId) {
	}

	/** Shows the menu on the left. */
	public void showMenu() {
		if (menu != null) {
			showing = SHOWING_MENU;
			update();
		}
	}

	/** Shows the secondary menu on the right; only in LEFT_RIGHT mode. */
	public void showSecondaryMenu() {
		if (mode == LEFT_RIGHT && secondaryMenu != null) {
			showing = SHOWING_SECONDARY;
			update();
		}
	}

	/** Hides the menus and shows the whole content. */
	public void showContent() {
		showing = SHOWING_CONTENT;
		update();
	}

	/** Shows the content if a menu is showing, otherwise the menu. */
	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	/** True while the menu or the secondary menu is showing. */
	public boolean isMenuShowing() {
		return showing != SHOWING_CONTENT;
	}

	/** A touch on the content beside an open menu closes the menu and is used up. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isMenuShowing() && content != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			float left = content.getLeft() + content.getTranslationX();
			if (ev.getX() >= left && ev.getX() < left + content.getWidth()) {
				showContent();
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	/** Lays the menus out at their sides and shows the one that is open. */
	private void update() {
		int width = behindWidth > 0 ? behindWidth : ViewGroup.LayoutParams.MATCH_PARENT;
		if (menu != null) {
			menu.setLayoutParams(new LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
			menu.setVisibility(showing == SHOWING_MENU ? VISIBLE : GONE);
		}
		if (secondaryMenu != null) {
			secondaryMenu.setLayoutParams(new LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
			secondaryMenu.setVisibility(showing == SHOWING_SECONDARY ? VISIBLE : GONE);
		}
		if (content != null) {
			int shift = behindWidth > 0 ? behindWidth : getWidth();
			content.setTranslationX(showing == SHOWING_CONTENT ? 0 : showing == SHOWING_SECONDARY ? -shift : shift);
		}
	}
}
