package com.melvivik.musicpromotion;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

// A drop-down window anchored to a view; subclasses build its content in onCreate.
public abstract class BetterPopupWindow {

	protected final View anchor;
	private final PopupWindow window;
	private View root;

	public BetterPopupWindow(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		window.setWidth(LayoutParams.WRAP_CONTENT);
		window.setHeight(LayoutParams.WRAP_CONTENT);
		// a touch outside the window closes it
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setOutsideTouchable(true);
		window.setFocusable(true);
	}

	// inflate the content and hand it to setContentView
	protected abstract void onCreate();

	public void setContentView(View root) {
		this.root = root;
		window.setContentView(root);
	}

	public void showLikePopDownMenu() {
		if (root == null)
			onCreate();
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
