// Stand-in for SingleDateAndTimePicker (com.github.florent37:singledateandtimepicker), written from this project's callers.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Day, hour and minute wheels. The selection always stays within [minDate, maxDate]; a user change
 * that leaves the window is moved back to the nearest allowed step and then reported to the
 * listeners. Dates set from code are shown but not reported.
 */
public class SingleDateAndTimePicker extends LinearLayout {

    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final NumberPicker dayPicker;
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final List<OnDateChangedListener> listeners = new ArrayList<>();
    private final Paint selectorPaint = new Paint();
    private final DateFormat dayFormat = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
    private final DateFormat displayFormat = new SimpleDateFormat("EEE d MMM HH:mm", Locale.getDefault());

    private Calendar minDate;
    private Calendar maxDate;
    private Calendar selected = Calendar.getInstance();
    private Calendar firstDay;
    private int stepMinutes = 1;

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        // The attribute set goes only to LinearLayout. The library reads its own styled XML
        // attributes for things like text size, colors and step. This stub reads none of them, so
        // any such setting takes effect here only through the setters.
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        selectorPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        selectorPaint.setColor(0x4d000000);
        // Platform NumberPicker wheels stand in for the library's own wheel views. The library's
        // wheel looks and options, such as curved or cyclic wheels, are absent here.
        dayPicker = addWheel(2f);
        hourPicker = addWheel(1f);
        minutePicker = addWheel(1f);
        // The hour wheel always runs from 0 to 23 with two digits. The library can also show a
        // 12-hour wheel with an AM/PM wheel.
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setFormatter(NumberPicker.getTwoDigitFormatter());
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);
        rebuildMinutes();
        rebuildDays();
        showSelected();
    }

    private NumberPicker addWheel(float weight) {
        NumberPicker wheel = new NumberPicker(getContext());
        wheel.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        wheel.setOnValueChangedListener((picker, oldVal, newVal) -> onWheelChanged());
        addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return wheel;
    }

    public void setMinDate(Date date) {
        minDate = toCalendar(date);
        rebuildDays();
        select(selected);
    }

    public void setMaxDate(Date date) {
        maxDate = toCalendar(date);
        rebuildDays();
        select(selected);
    }

    public void setStepMinutes(int minutesStep) {
        stepMinutes = Math.max(1, Math.min(60, minutesStep));
        rebuildMinutes();
        select(selected);
    }

    public void setDisplayDays(boolean displayDays) {
        dayPicker.setVisibility(displayDays ? VISIBLE : GONE);
    }

    public void setSelectorColor(int selectorColor) {
        selectorPaint.setColor(selectorColor);
        invalidate();
    }

    public void setTextSize(int textSize) {
        for (NumberPicker wheel : new NumberPicker[]{dayPicker, hourPicker, minutePicker}) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                wheel.setTextSize(textSize);
            } else {
                for (int i = 0; i < wheel.getChildCount(); i++) {
                    View child = wheel.getChildAt(i);
                    if (child instanceof EditText) {
                        ((EditText) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                }
            }
            wheel.invalidate();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        dayPicker.setEnabled(enabled);
        hourPicker.setEnabled(enabled);
        minutePicker.setEnabled(enabled);
    }

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        listeners.add(listener);
    }

    public void removeOnDateChangedListener(OnDateChangedListener listener) {
        listeners.remove(listener);
    }

    public void selectDate(Calendar calendar) {
        select(calendar);
    }

    private void onWheelChanged() {
        Calendar candidate = (Calendar) firstDay.clone();
        candidate.add(Calendar.DAY_OF_MONTH, dayPicker.getValue());
        candidate.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
        candidate.set(Calendar.MINUTE, minutePicker.getValue() * stepMinutes);
        select(candidate);
        String displayed = displayFormat.format(selected.getTime());
        for (OnDateChangedListener listener : new ArrayList<>(listeners)) {
            listener.onDateChanged(displayed, selected.getTime());
        }
    }

    /**
     * Rounds up to the minute step, then keeps the result inside the bounds: below min gives the
     * first step at or after min, above max gives the last step at or before max.
     */
    private void select(Calendar calendar) {
        Calendar result = roundToStep(calendar, true);
        if (minDate != null && result.before(minDate)) {
            result = roundToStep(minDate, true);
        }
        if (maxDate != null && result.after(maxDate)) {
            result = roundToStep(maxDate, false);
        }
        selected = result;
        showSelected();
    }

    private Calendar roundToStep(Calendar calendar, boolean up) {
        Calendar result = (Calendar) calendar.clone();
        boolean hasRemainder = result.get(Calendar.SECOND) > 0 || result.get(Calendar.MILLISECOND) > 0;
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        int minute = result.get(Calendar.MINUTE);
        int rest = minute % stepMinutes;
        if (up && (rest > 0 || hasRemainder)) {
            result.add(Calendar.MINUTE, (rest > 0 ? stepMinutes - rest : stepMinutes));
        } else {
            result.add(Calendar.MINUTE, -rest);
        }
        return result;
    }

    private void showSelected() {
        int dayIndex = dayIndexOf(selected);
        if (dayIndex < 0 || dayIndex > dayPicker.getMaxValue()) {
            rebuildDays();
            dayIndex = dayIndexOf(selected);
        }
        dayPicker.setValue(dayIndex);
        hourPicker.setValue(selected.get(Calendar.HOUR_OF_DAY));
        minutePicker.setValue(selected.get(Calendar.MINUTE) / stepMinutes);
    }

    private int dayIndexOf(Calendar calendar) {
        return (int) Math.floor((startOfDay(calendar).getTimeInMillis() - firstDay.getTimeInMillis() + DAY_MILLIS / 2.0) / DAY_MILLIS);
    }

    /**
     * One entry per calendar day from the min day (or the selected day without a min) to the max
     * day. Without a max the list covers a year and always reaches the selected day.
     */
    private void rebuildDays() {
        firstDay = startOfDay(minDate != null ? minDate : selected);
        Calendar lastDay = (Calendar) firstDay.clone();
        if (maxDate != null) {
            lastDay = startOfDay(maxDate);
        } else {
            lastDay.add(Calendar.DAY_OF_MONTH, 365);
            if (lastDay.before(selected)) {
                lastDay = startOfDay(selected);
            }
        }
        List<String> labels = new ArrayList<>();
        Calendar day = (Calendar) firstDay.clone();
        do {
            // Every day is labelled with its formatted date, including the current one. The
            // library shows a "Today" label for the current day instead.
            labels.add(dayFormat.format(day.getTime()));
            day.add(Calendar.DAY_OF_MONTH, 1);
        } while (!day.after(lastDay));
        dayPicker.setDisplayedValues(null);
        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(labels.size() - 1);
        dayPicker.setDisplayedValues(labels.toArray(new String[0]));
        dayPicker.setWrapSelectorWheel(false);
    }

    private void rebuildMinutes() {
        int count = (59 / stepMinutes) + 1;
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            labels[i] = String.format(Locale.US, "%02d", i * stepMinutes);
        }
        minutePicker.setDisplayedValues(null);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(count - 1);
        minutePicker.setDisplayedValues(labels);
    }

    private static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private static Calendar startOfDay(Calendar calendar) {
        Calendar result = (Calendar) calendar.clone();
        result.set(Calendar.HOUR_OF_DAY, 0);
        result.set(Calendar.MINUTE, 0);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    /**
     * The wheels show three rows; the selected row is the middle third, marked by two lines in the
     * selector color.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
        float bottom = getPaddingTop() + 2 * (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
        canvas.drawLine(getPaddingLeft(), top, getWidth() - getPaddingRight(), top, selectorPaint);
        canvas.drawLine(getPaddingLeft(), bottom, getWidth() - getPaddingRight(), bottom, selectorPaint);
    }
}
