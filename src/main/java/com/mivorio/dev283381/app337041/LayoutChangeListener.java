/*
 * Keeps the chooser popup in step with layout passes: while the popup is showing, a view that is
 * no longer shown dismisses it, and a shown view calls show again and tells any provider that the
 * sub-UI is visible.
 */
package com.mivorio.dev283381.app337041;

import android.view.ViewTreeObserver;

final class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ActivityChooserView view;

    LayoutChangeListener(final ActivityChooserView view) {
        this.view = view;
    }

    @Override
    public final void onGlobalLayout() {
        if (view.isShowingPopup()) {
            if (!view.isShown()) {
                view.getListPopupWindow().dismiss();
            } else {
                view.getListPopupWindow().show();
                if (view.provider != null) {
                    view.provider.subUiVisibilityChanged(true);
                }
            }
        }
    }
}
