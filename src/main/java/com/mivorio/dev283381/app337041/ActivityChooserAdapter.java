/*
 * Supplies the rows of an activity chooser list: one row per activity from a ChooserDataModel,
 * plus an optional footer row at the end. getCount, getItemViewType, getItem and getView all work
 * from the same three settings: the activity cap, whether the default activity is shown, and
 * whether the footer is shown. Each setter calls notifyDataSetChanged only when a value actually
 * changes. setDataModel moves the owning ActivityChooserView's observer from the old model to the
 * new one while that view is shown. measureContentWidth reuses getView to size every row with the
 * cap lifted.
 */
package com.mivorio.dev283381.app337041;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

final class ActivityChooserAdapter extends BaseAdapter {
		private ChooserDataModel dataModel;
		/**
		 * Caps the number of activity rows, not counting the footer; getCount applies the cap
		 * after the hidden default activity is taken out.
		 */
		private int maxActivityCount = 4;
		private boolean showDefaultActivity = true;
		private boolean showFooter;
		private boolean highlightDefault;
		final ActivityChooserView chooserView;

		private ActivityChooserAdapter(ActivityChooserView view) {
			chooserView = view;
		}

		ActivityChooserAdapter(ActivityChooserView view, byte b) {
			this(view);
		}

		/**
		 * Raises the cap to Integer.MAX_VALUE so getCount covers every activity, then measures
		 * each row with unspecified specs, reusing one view throughout. It keeps the largest
		 * measured width and restores the cap before returning; an empty list gives 0.
		 */
		public final int measureContentWidth() {
			final int oldMaxActivityCount = this.maxActivityCount;

			this.maxActivityCount = Integer.MAX_VALUE;

			int itemHeight = 0;
			View itemView = null;
			final int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			final int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			final int count = getCount();

			for (int position = 0; position < count; ++position) {
				itemView = getView(position, itemView, null);
				itemView.measure(width, height);
				itemHeight = Math.max(itemHeight, itemView.getMeasuredWidth());
			}

			this.maxActivityCount = oldMaxActivityCount;

			return itemHeight;
		}

		public final void setMaxActivityCount(int maxCount) {
			if (this.maxActivityCount != maxCount) {
				this.maxActivityCount = maxCount;
				notifyDataSetChanged();
			}
		}

		public final void setDataModel(ChooserDataModel dataModel2) {
			// The old model is read through the owning view's adapter, and its observer is
			// unregistered only while the view is shown; an IllegalStateException from
			// unregistering is ignored.
			ChooserDataModel oldDataModel = chooserView.adapter.dataModel;

			if (oldDataModel != null && chooserView.isShown()) {
				try {
					oldDataModel.unregisterObserver(chooserView.modelObserver);
				} catch (IllegalStateException e) {
				}
			}

			dataModel = dataModel2;

			if (dataModel2 != null && chooserView.isShown()) {
				dataModel2.registerObserver(chooserView.modelObserver);
			}

			notifyDataSetChanged();
		}

		public final void setShowFooter(boolean showFooter) {
			if (this.showFooter != showFooter) {
				this.showFooter = showFooter;
				notifyDataSetChanged();
			}
		}

		public final void setShowDefaultActivity(boolean showDefault, boolean highlight) {
			if (this.showDefaultActivity != showDefault || this.highlightDefault != highlight) {
				this.showDefaultActivity = showDefault;
				this.highlightDefault = highlight;
				notifyDataSetChanged();
			}
		}

		public final ResolveInfo getDefaultActivity() {
			return this.dataModel.getDefaultActivity();
		}

		public final int getActivityCount() {
			return this.dataModel.getActivityCount();
		}

		public final int getMaxActivityCount() {
			return this.maxActivityCount;
		}

		public final ChooserDataModel getDataModel() {
			return this.dataModel;
		}

		public final boolean isShowDefaultActivity() {
			return this.showDefaultActivity;
		}

		@Override
		public final int getCount() {
			// Example: 5 activities with a default activity and showDefaultActivity false gives 4;
			// that is capped at maxActivityCount 4, and the footer adds 1, for 5 rows.
			final int count = dataModel.getActivityCount();

			int tmp;

			if (!showDefaultActivity && dataModel.getDefaultActivity() != null) {
				tmp = count - 1;
			} else {
				tmp = count;
			}

			tmp = Math.min(tmp, maxActivityCount);

			if (showFooter) {
				tmp += 1;
			}

			return tmp;
		}

		@Override
		public final Object getItem(int itemIndex) {
			Object item = null;
			final int viewType = getItemViewType(itemIndex);

			switch (viewType) {
				case 0:
					// While the default is hidden, positions shift by one, so row 0 shows model
					// index 1 and model index 0 is never listed.
					if (!showDefaultActivity && dataModel.getDefaultActivity() != null) {
						++itemIndex;
					}

					item = dataModel.getActivity(itemIndex);
					break;
				// The footer row has no activity behind it, so its item is null.
				case 1:
					item = null;
					break;
				default:
					throw new IllegalArgumentException();
			}

			return item;
		}

		@Override
		public final long getItemId(int itemIndex) {
			return itemIndex;
		}

		@Override
		public final int getItemViewType(int itemIndex) {
			int viewType;

			// The last row is the footer only when showFooter is set; every other row is an
			// activity row.
			if (showFooter && itemIndex == getCount() - 1) {
				viewType = 1;
			} else {
				viewType = 0;
			}

			return viewType;
		}

		@Override
		public final View getView(int itemIndex, View convertView, ViewGroup parent) {
			View view = null;
			final int viewType = getItemViewType(itemIndex);

			switch (viewType) {
				case 0:
					// A recycled view is reused only if its id shows it was inflated as an
					// activity row; footer views carry id 1 and are inflated anew.
					if (convertView != null && convertView.getId() == R.id.abs__list_item) {
						view = convertView;
					} else {
						view = LayoutInflater.from(chooserView.getContext()).inflate(R.layout.abs__activity_chooser_view_list_item, parent, false);
					}

					final PackageManager packageManager = chooserView.getContext().getPackageManager();
					final ImageView imageView = (ImageView) view.findViewById(R.id.abs__icon);
					final ResolveInfo resolveInfo = (ResolveInfo) getItem(itemIndex);

					imageView.setImageDrawable(resolveInfo.loadIcon(packageManager));

					final TextView titleView = (TextView) view.findViewById(R.id.abs__title);

					titleView.setText(resolveInfo.loadLabel(packageManager));

					// Only row 0 is activated, and only when the default is shown and highlighting
					// is on; every other row is reset because views are recycled.
					if (ActivityChooserView.IS_HONEYCOMB) {
						if (showDefaultActivity && itemIndex == 0 && highlightDefault) {
							view.setActivated(true);
						} else {
							view.setActivated(false);
						}
					}
					break;
				case 1:
					if (convertView != null && convertView.getId() == 1) {
						view = convertView;
					} else {
						view = LayoutInflater.from(chooserView.getContext()).inflate(R.layout.abs__activity_chooser_view_list_item, parent, false);
						// Id 1 marks the view as a footer so the check above can recycle it for
						// later footer rows; the title text is set only when the view is inflated.
						view.setId(1);

						final TextView footerView = (TextView) view.findViewById(R.id.abs__title);

						footerView.setText(chooserView.getContext().getString(R.string.activity_chooser_view_see_all));
					}
					break;
				default:
					throw new IllegalArgumentException();
			}

			return view;
		}

		@Override
		public final int getViewTypeCount() {
			return 3;
		}

}
