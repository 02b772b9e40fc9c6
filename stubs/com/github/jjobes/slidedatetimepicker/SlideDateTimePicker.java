// Stand-in for SlideDateTimePicker (com.github.jjobes.slidedatetimepicker): a date and time picker dialog that hands the picked Date to its listener.
package com.github.jjobes.slidedatetimepicker;

import android.support.v4.app.FragmentManager;

import java.util.Date;

/**
 * Built with {@link Builder}; show() puts up a {@link SlideDateTimeDialogFragment} starting at the
 * initial date.
 */
public class SlideDateTimePicker {

	private static final String TAG = "SlideDateTimePicker";

	private final FragmentManager mFragmentManager;
	private final SlideDateTimeListener mListener;
	private final Date mInitialDate;

	private SlideDateTimePicker(Builder builder) {
		mFragmentManager = builder.fragmentManager;
		mListener = builder.listener;
		mInitialDate = builder.initialDate;
	}

	public void show() {
		SlideDateTimeDialogFragment fragment = SlideDateTimeDialogFragment.newInstance(
				mListener, mInitialDate);
		fragment.show(mFragmentManager, TAG);
	}

	public static class Builder {
		private final FragmentManager fragmentManager;
		private SlideDateTimeListener listener;
		private Date initialDate = new Date();

		public Builder(FragmentManager fm) {
			fragmentManager = fm;
		}

		public Builder setListener(SlideDateTimeListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder setInitialDate(Date initialDate) {
			this.initialDate = initialDate;
			return this;
		}

		public SlideDateTimePicker build() {
			return new SlideDateTimePicker(this);
		}
	}
}
