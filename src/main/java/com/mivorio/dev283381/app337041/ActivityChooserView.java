/*
 * Builds a share button pair: an expand button that opens a popup list backed by adapter, and a
 * default-activity button that launches the data model's first activity once its history holds a
 * choice. onDataSetChanged sets which buttons are usable and visible. showPopup decides how many
 * rows the list gets and whether a "see all" footer replaces the last one. Item clicks map list
 * positions back to model indices. The model observer is registered only while the view is
 * attached. The layout listener and the provider's sub-UI flag are switched on when the popup
 * opens and off in onDismiss.
 */
package com.mivorio.dev283381.app337041;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import com.actionbarsherlock.view.ActionProvider;

/**
 * Action view of the share provider: a button that opens a list of the model's activities and,
 * once the share history holds a choice, a button for the first-ranked activity, which the list
 * then leaves out. The list shows a few activities and a "see all" row that shows them all.
 */
final class ActivityChooserView extends FrameLayout implements View.OnClickListener, AdapterView.OnItemClickListener,
        PopupWindow.OnDismissListener {

    /** Rows can be marked activated from Honeycomb on. */
    static final boolean IS_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    /** How many rows the list shows at first, the "see all" row included. */
    private static final int INITIAL_ACTIVITY_COUNT = 4;

    /**
     * Feeds the popup list; its data model comes from setDataModel and may still be null, which
     * the attach and detach hooks check for.
     */
    final ActivityChooserAdapter adapter = new ActivityChooserAdapter(this, (byte) 0);

    /** Observes the data model while this view is attached. */
    final DataSetObserver modelObserver = new ActivityChooserDataObserver(this);

    /**
     * Told when the popup opens and closes; a null provider skips those calls.
     */
    ActionProvider provider;

    /**
     * Registered on the view tree's global layout only while the popup is open, and removed in
     * onDismiss.
     */
    private final LayoutChangeListener layoutChangeListener = new LayoutChangeListener(this);
    private final View expandButton;
    private final ImageView expandButtonImage;
    private final View defaultActivityButton;
    private final ImageView defaultActivityButtonImage;
    /**
     * Upper bound for the popup's content width, fixed at construction.
     */
    private final int listPopupMaxWidth;
    /**
     * Created on first use by getListPopupWindow.
     */
    private ListPopupWindow listPopupWindow;
    /**
     * A string resource id; 0 means none is set, and the default button's description is then left
     * alone.
     */
    private int defaultActionButtonContentDescription;

    ActivityChooserView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.abs__activity_chooser_view, this, true);

        expandButton = findViewById(R.id.abs__expand_activities_button);
        expandButton.setOnClickListener(this);
        expandButtonImage = (ImageView) expandButton.findViewById(R.id.abs__image);

        defaultActivityButton = findViewById(R.id.abs__default_activity_button);
        defaultActivityButton.setOnClickListener(this);
        defaultActivityButtonImage = (ImageView) defaultActivityButton.findViewById(R.id.abs__image);

        adapter.registerDataSetObserver(new AdapterObserver(this));

        // The larger of half the screen width and the preference dialog width; on a
        // 1080-pixel-wide screen, half is 540, so the cap is 540 unless the dimension is larger.
        listPopupMaxWidth = Math.max(getResources().getDisplayMetrics().widthPixels / 2,
                getResources().getDimensionPixelSize(R.dimen.abs__config_prefDialogWidth));
    }

    void setDataModel(ChooserDataModel dataModel) {
        adapter.setDataModel(dataModel);
    }

    void setExpandActivityOverflowButtonDrawable(Drawable drawable) {
        expandButtonImage.setImageDrawable(drawable);
    }

    void setExpandActivityOverflowButtonContentDescription(int resourceId) {
        expandButtonImage.setContentDescription(getContext().getString(resourceId));
    }

    /**
     * @param resourceId a string with one %s for the default activity's label
     */
    void setDefaultActionButtonContentDescription(int resourceId) {
        defaultActionButtonContentDescription = resourceId;
        // Re-run so a default button that is already visible gets the new description at once.
        onDataSetChanged();
    }

    void setProvider(ActionProvider provider) {
        this.provider = provider;
    }

    boolean isShowingPopup() {
        return getListPopupWindow().isShowing();
    }

    /**
     * The popup is anchored to this view, and its clicks and dismissal come back to this view's
     * listeners.
     */
    ListPopupWindow getListPopupWindow() {
        if (listPopupWindow == null) {
            listPopupWindow = new ListPopupWindow(getContext());
            listPopupWindow.setAdapter(adapter);
            listPopupWindow.setAnchorView(this);
            listPopupWindow.setModal(true);
            listPopupWindow.setOnItemClickListener(this);
            listPopupWindow.setOnDismissListener(this);
        }
        return listPopupWindow;
    }

    /** Shows the default activity's button when the history holds a choice. */
    void onDataSetChanged() {
        // The expand button is usable only when the adapter has at least one row.
        expandButton.setEnabled(adapter.getCount() > 0);

        // The default button needs both an activity and a non-empty history; otherwise it is
        // hidden and the list carries every activity.
        if (adapter.getActivityCount() > 0 && adapter.getDataModel().getHistorySize() > 0) {
            final ResolveInfo activity = adapter.getDefaultActivity();
            final PackageManager packageManager = getContext().getPackageManager();
            defaultActivityButton.setVisibility(VISIBLE);
            defaultActivityButtonImage.setImageDrawable(activity.loadIcon(packageManager));
            // Without a description resource, the button keeps its earlier description.
            if (defaultActionButtonContentDescription != 0) {
                defaultActivityButton.setContentDescription(getContext().getString(defaultActionButtonContentDescription,
                        activity.loadLabel(packageManager)));
            }
        } else {
            defaultActivityButton.setVisibility(GONE);
        }
    }

    /**
     * Shows at most maxActivityCount rows; when activities are left over, the last row is "see
     * all" instead.
     */
    private void showPopup(int maxActivityCount) {
        // showPopup also runs while the list is open (the "see all" row), so the listener is added
        // only on the first opening, matching the single removal in onDismiss.
        if (!isShowingPopup()) {
            getViewTreeObserver().addOnGlobalLayoutListener(layoutChangeListener);
        }

        final boolean defaultActivityButtonShown = defaultActivityButton.getVisibility() == VISIBLE;
        // Example: with 6 activities and the default button showing, listedCount is 5; with a
        // limit of 4, the footer is on and 3 activity rows are shown, so 4 rows in all. With
        // Integer.MAX_VALUE no footer appears and all 5 rows are listed.
        final int listedCount = adapter.getActivityCount() - (defaultActivityButtonShown ? 1 : 0);
        adapter.setShowFooter(listedCount > maxActivityCount);
        adapter.setMaxActivityCount(listedCount > maxActivityCount ? maxActivityCount - 1 : maxActivityCount);

        final ListPopupWindow popupWindow = getListPopupWindow();
        // When the list is already open, only the adapter's limits change; the width and
        // default-activity setting stay as first computed.
        if (!popupWindow.isShowing()) {
            // The default activity appears as a list row only when its own button is hidden.
            adapter.setShowDefaultActivity(!defaultActivityButtonShown, false);
            // Example: measured content of 700 with a cap of 540 gives a width of 540.
            popupWindow.setContentWidth(Math.min(adapter.measureContentWidth(), listPopupMaxWidth));
            popupWindow.show();
            if (provider != null) {
                provider.subUiVisibilityChanged(true);
            }
        }
    }

    private void dismissPopup() {
        if (isShowingPopup()) {
            getListPopupWindow().dismiss();
        }
    }

    private void startActivity(int index) {
        // The model may return no intent, and then nothing is launched.
        final Intent launchIntent = adapter.getDataModel().chooseActivity(index);
        if (launchIntent != null) {
            // Marks the launched activity to be cleared from this task when the task is reset.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            getContext().startActivity(launchIntent);
        }
    }

    @Override
    public void onClick(View view) {
        // The default button closes any open list and launches model index 0; every other click
        // comes from the expand button and opens the short list.
        if (view == defaultActivityButton) {
            dismissPopup();
            startActivity(0);
        } else {
            showPopup(INITIAL_ACTIVITY_COUNT);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // View type 1 is the "see all" row, which reopens the list with no limit.
        if (adapter.getItemViewType(position) == 1) {
            showPopup(Integer.MAX_VALUE);
        } else {
            dismissPopup();
            // A hidden default activity is the model's first, so the rows start at index 1.
            startActivity(adapter.isShowDefaultActivity() ? position : position + 1);
        }
    }

    @Override
    public void onDismiss() {
        // Undoes what showPopup added when it opened the list.
        getViewTreeObserver().removeGlobalOnLayoutListener(layoutChangeListener);
        if (provider != null) {
            provider.subUiVisibilityChanged(false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with unregistration in onDetachedFromWindow, so the model only notifies this view
        // while it is attached.
        if (adapter.getDataModel() != null) {
            adapter.getDataModel().registerObserver(modelObserver);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (adapter.getDataModel() != null) {
            adapter.getDataModel().unregisterObserver(modelObserver);
        }
        // The popup is anchored to this view, so it is closed when the view leaves the window.
        dismissPopup();
    }
}
