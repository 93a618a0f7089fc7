// Small working replacement for the leefeng DatePickerView (no registry serves it): wraps android.widget.DatePicker with "yyyy-MM-dd" range and value.
package top.leefeng.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatePickerView extends FrameLayout {
    private final DatePicker picker;

    public DatePickerView(Context context) {
        this(context, null);
    }

    public DatePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        picker = new DatePicker(context);
        addView(picker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static SimpleDateFormat format() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    /** All three are "yyyy-MM-dd"; current is clamped into [start, end]. */
    public void setDate(String start, String end, String current) {
        try {
            SimpleDateFormat f = format();
            long min = f.parse(start).getTime(), max = f.parse(end).getTime();
            long now = Math.min(max, Math.max(min, f.parse(current).getTime()));
            if (min > picker.getMaxDate()) {
                picker.setMaxDate(max);
                picker.setMinDate(min);
            } else {
                picker.setMinDate(min);
                picker.setMaxDate(max);
            }
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(now);
            picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getDateString() {
        return String.format(Locale.US, "%04d-%02d-%02d", picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
    }

    /** Local midnight of the chosen date in milliseconds, or null if it cannot be read. */
    public Long getDateLong() {
        try {
            return format().parse(getDateString()).getTime();
        } catch (ParseException e) {
            return null;
        }
    }
}
