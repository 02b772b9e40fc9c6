// Stand-in for SlideDateTimePicker's dialog (com.github.jjobes.slidedatetimepicker): a DatePicker and a TimePicker with OK and Cancel.
package com.github.jjobes.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Shows the day and the time (24 hours) of the initial date. OK hands the picked day and time,
 * with seconds at zero, to the listener; Cancel, back or a touch outside tells it of the cancel.
 */
public class SlideDateTimeDialogFragment extends DialogFragment {

	private static final String INITIAL_DATE = "initialDate";

	private SlideDateTimeListener mListener;
	private DatePicker mDatePicker;
	private TimePicker mTimePicker;

	public SlideDateTimeDialogFragment() {
	}

	static SlideDateTimeDialogFragment newInstance(SlideDateTimeListener listener,
			Date initialDate) {
		SlideDateTimeDialogFragment fragment = new SlideDateTimeDialogFragment();
		Bundle args = new Bundle();
		args.putLong(INITIAL_DATE, initialDate.getTime());
		fragment.setArguments(args);
		fragment.mListener = listener;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getArguments().getLong(INITIAL_DATE));

		mDatePicker = new DatePicker(getActivity());
		mDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		mTimePicker = new TimePicker(getActivity());
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		LinearLayout column = new LinearLayout(getActivity());
		column.setOrientation(LinearLayout.VERTICAL);
		column.addView(mDatePicker);
		column.addView(mTimePicker);
		ScrollView scrollView = new ScrollView(getActivity());
		scrollView.addView(column);

		return new AlertDialog.Builder(getActivity())
				.setView(scrollView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onDateTimeSet(getPickedDate());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onDateTimeCancel();
					}
				})
				.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		mListener.onDateTimeCancel();
	}

	private Date getPickedDate() {
		// Commits a value still being typed into a picker's text field.
		mDatePicker.clearFocus();
		mTimePicker.clearFocus();
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(),
				mDatePicker.getDayOfMonth(), mTimePicker.getCurrentHour(),
				mTimePicker.getCurrentMinute(), 0);
		return calendar.getTime();
	}
}
