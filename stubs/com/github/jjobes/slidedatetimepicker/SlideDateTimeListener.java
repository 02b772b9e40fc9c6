// Stand-in for SlideDateTimePicker's listener (com.github.jjobes.slidedatetimepicker): told the picked date and time, or the cancel.
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public interface SlideDateTimeListener {

	/**
	 * The picked day and time, to the minute.
	 */
	void onDateTimeSet(Date date);

	void onDateTimeCancel();
}
