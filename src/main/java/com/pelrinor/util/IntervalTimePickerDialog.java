/*
 * TimePickerDialog whose minute spinner shows only multiples of the interval and whose reported
 * minutes are scaled back up. onStart looks up the platform's picker views by id and relabels the
 * minute NumberPicker. onClick then reports its index times the interval or, when no spinner was
 * found, the picker's minute rounded down to the interval.
 */
package com.pelrinor.util;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.NumberPicker;
import android.widget.TimePicker;

/**
 * 分钟按固定间隔(如10分钟)选择的TimePickerDialog: 分钟滚轮只显示00、10、20...
 * (时间选择器不是滚轮样式时, 分钟按间隔向下取整)
 */
public class IntervalTimePickerDialog extends TimePickerDialog {

	private final OnTimeSetListener callBack;
	private final int interval;
	private final int initialMinute;
	private TimePicker timePicker;
	private NumberPicker minutePicker;

	public IntervalTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
			boolean is24HourView, int interval) {
		super(context, callBack, hourOfDay, minute, is24HourView);
		this.callBack = callBack;
		this.interval = interval;
		this.initialMinute = minute;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A picker found on an earlier start is not relabelled again.
		if (timePicker != null)
			return;
		timePicker = (TimePicker) findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
		if (timePicker == null)
			return;
		minutePicker = (NumberPicker) timePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
		if (minutePicker == null)
			return;
		// Example: interval 15 gives four labels 00, 15, 30, 45; an interval that does not divide
		// 60 leaves off the remainder, and 0 throws ArithmeticException.
		String[] values = new String[60 / interval];
		for (int i = 0; i < values.length; i++)
			values[i] = String.format("%02d", i * interval);
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(values.length - 1);
		minutePicker.setDisplayedValues(values);
		// An initial minute of 37 with interval 10 selects index 3, shown as 30.
		minutePicker.setValue(initialMinute / interval);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && timePicker != null && callBack != null) {
			// Clearing focus commits a value still being typed before it is read.
			timePicker.clearFocus();
			int minute = minutePicker != null ? minutePicker.getValue() * interval
					: timePicker.getCurrentMinute() / interval * interval;
			callBack.onTimeSet(timePicker, timePicker.getCurrentHour(), minute);
		} else {
			super.onClick(dialog, which);
		}
	}
}
