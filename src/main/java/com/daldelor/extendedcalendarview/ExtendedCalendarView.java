/*
 * Builds its whole view tree in code at construction: a header with two arrow TextViews around the
 * title, a weekday row, and a seven-column grid that DayAdapter fills from the cells list. shown
 * holds the displayed month; nextMonth and previousMonth move it, call rebuildCalendar and only
 * then tell the listener, so the listener already sees the new month's cells. rebuildCalendar lays
 * out leading blanks and one Day per date, queries CalendarProvider for rows whose Julian-day span
 * overlaps the month, attaches them to every day they cover and notifies the adapter. The adapter
 * rebuilds each cell view from scratch, deriving its mark colours from the event type codes.
 */
package com.daldelor.extendedcalendarview;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A month calendar: a header with previous and next controls around the "Month Year" title, a row
 * of weekday names and a grid of the month's days. Each day cell shows its number and a small
 * coloured mark per event, one colour per event type (Event.getColor() carries the type); a
 * period day (type 9) tints the cell instead. The events are read from CalendarProvider whenever
 * the calendar is rebuilt. It starts on the current month.
 */
public class ExtendedCalendarView extends LinearLayout {

    /**
     * Day taps and month changes. month is the newly shown month, 0-based as Calendar.MONTH.
     */
    public interface OnDayClickListener {
        /**
         * position counts the leading blank cells too, so it is not the day of the month; day
         * carries the date, and id equals position.
         */
        void onDayClicked(AdapterView<?> adapter, View view, int position, long id, Day day);

        void onPrevMonthClicked(int month, int year);

        void onNextMonthClicked(int month, int year);
    }

    /**
     * Replaces the cell background instead of adding a dot; several such events on one day leave
     * the same tint.
     */
    private static final int PERIOD_DAY_TINT = Color.parseColor("#FFD6E7");

    private final Calendar shown = Calendar.getInstance();
    /**
     * Indexed like the grid: null entries are the blanks before the 1st, followed by one Day per
     * date.
     */
    private final List<Day> cells = new ArrayList<Day>();
    private TextView title;
    private GridView grid;
    private DayAdapter adapter;
    private OnDayClickListener listener;

    public ExtendedCalendarView(Context context) {
        super(context);
        init();
    }

    public ExtendedCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        // shown stays on day 1, which every month has, so Calendar.add never clamps it and the
        // DAY_OF_WEEK read in rebuildCalendar is always the weekday of the 1st.
        shown.set(Calendar.DAY_OF_MONTH, 1);

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView prev = headerArrow("<", "Previous month");
        prev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                previousMonth();
            }
        });
        title = new TextView(getContext());
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.parseColor("#333333"));
        TextView next = headerArrow(">", "Next month");
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                nextMonth();
            }
        });
        // The arrows are fixed 48dp squares; the title's weight of 1 gives it all the remaining
        // width.
        header.addView(prev, new LayoutParams(dp(48), dp(48)));
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(next, new LayoutParams(dp(48), dp(48)));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout weekdays = new LinearLayout(getContext());
        weekdays.setOrientation(HORIZONTAL);
        // getShortWeekdays is indexed by Calendar's day constants, SUNDAY = 1 through SATURDAY =
        // 7.
        String[] names = new DateFormatSymbols().getShortWeekdays();
        int first = shown.getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            TextView name = new TextView(getContext());
            // Rotates the names to start at the locale's first weekday: with first = 2 (Monday), i
            // = 0 gives (1 + 0) % 7 + 1 = 2, Monday, and i = 6 gives (1 + 6) % 7 + 1 = 1, Sunday.
            name.setText(names[(first - 1 + i) % 7 + 1]);
            name.setGravity(Gravity.CENTER);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            name.setTextColor(Color.parseColor("#777777"));
            weekdays.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(weekdays, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Measures all its rows, so the month shows in full inside scrolling parents.
        grid = new FullHeightGridView(getContext());
        grid.setNumColumns(7);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        adapter = new DayAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The null check skips the leading blank cells, which have no Day.
                Day day = cells.get(position);
                if (day != null && listener != null) {
                    listener.onDayClicked(parent, view, position, id, day);
                }
            }
        });
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Runs last because it writes to title and notifies adapter, both created above.
        rebuildCalendar();
    }

    public void setOnDayClickListener(OnDayClickListener listener) {
        this.listener = listener;
    }

    public void nextMonth() {
        // The listener is told only after the rebuild, so it receives the month already shown and
        // its cells and events.
        shown.add(Calendar.MONTH, 1);
        rebuildCalendar();
        if (listener != null) {
            listener.onNextMonthClicked(shown.get(Calendar.MONTH), shown.get(Calendar.YEAR));
        }
    }

    public void previousMonth() {
        shown.add(Calendar.MONTH, -1);
        rebuildCalendar();
        if (listener != null) {
            listener.onPrevMonthClicked(shown.get(Calendar.MONTH), shown.get(Calendar.YEAR));
        }
    }

    /**
     * Rebuilds the shown month's days, rereads their events from CalendarProvider and redraws.
     */
    public void rebuildCalendar() {
        int month = shown.get(Calendar.MONTH);
        int year = shown.get(Calendar.YEAR);
        // getMonths is 0-based, matching Calendar.MONTH.
        title.setText(new DateFormatSymbols().getMonths()[month] + " " + year);

        cells.clear();
        // Counts the blanks before the 1st: a month starting on Wednesday (4) with Sunday (1)
        // first gives (4 - 1 + 7) % 7 = 3; one starting on Sunday with Monday (2) first gives (1 -
        // 2 + 7) % 7 = 6.
        int blanks = (shown.get(Calendar.DAY_OF_WEEK) - shown.getFirstDayOfWeek() + 7) % 7;
        for (int i = 0; i < blanks; i++) {
            cells.add(null);
        }
        List<Day> days = new ArrayList<Day>();
        // 28 to 31 days, 29 for a leap-year February, so days always has at least one entry and
        // days.get(0) below always exists.
        int count = shown.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= count; d++) {
            days.add(new Day(d, month, year));
        }
        cells.addAll(days);

        int firstJulian = days.get(0).getJulianDay();
        int lastJulian = days.get(days.size() - 1).getJulianDay();
        String[] projection = {
                CalendarProvider.ID, CalendarProvider.EVENT, CalendarProvider.DESCRIPTION,
                CalendarProvider.COLOR, CalendarProvider.START, CalendarProvider.END,
                CalendarProvider.START_DAY, CalendarProvider.END_DAY
        };
        // An overlap test rather than containment: with the month on Julian days 100 to 130, an
        // event on 95 to 102 matches because 95 <= 130 and 102 >= 100, so spans that begin before
        // the month still show.
        Cursor cursor = getContext().getContentResolver().query(CalendarProvider.CONTENT_URI,
                projection, CalendarProvider.START_DAY + " <= ? AND " + CalendarProvider.END_DAY + " >= ?",
                new String[] { String.valueOf(lastJulian), String.valueOf(firstJulian) },
                CalendarProvider.START + " ASC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Column indexes follow the projection order above (0 id, 1 event, 2
                    // description, 3 color, 4 start, 5 end, 6 start_day, 7 end_day); reordering
                    // the projection shifts them all.
                    int startDay = cursor.getInt(6);
                    int endDay = cursor.getInt(7);
                    // Each covered day gets its own Event object, so a three-day row yields three;
                    // rows arrive sorted by start, so each day's list is in start order.
                    for (Day day : days) {
                        if (day.getJulianDay() >= startDay && day.getJulianDay() <= endDay) {
                            Event event = new Event(cursor.getLong(0), cursor.getLong(4), cursor.getLong(5));
                            event.setName(cursor.getString(1));
                            event.setDescription(cursor.getString(2));
                            // The color column holds the event's type code, which getView maps to
                            // a mark colour or to the period tint.
                            event.setColor(cursor.getInt(3));
                            day.addEvent(event);
                        }
                    }
                }
            } finally {
                // Closed in finally so an exception while reading rows still releases the cursor.
                cursor.close();
            }
        }
        // Makes the grid call getView again for every position.
        adapter.notifyDataSetChanged();
    }

    /**
     * The mark colour for an event type.
     */
    private static int colorForType(int type) {
        // SANGRADO is not listed because getView handles it before calling here; any other
        // unlisted code gets the grey default.
        switch (type) {
            case Event.MENSTRUACION:
                return Color.parseColor("#E53935");
            case Event.PROXIMO_CICLO:
                return Color.parseColor("#FB8C00");
            case Event.OVULACION:
                return Color.parseColor("#43A047");
            case Event.GINECOLOGO:
                return Color.parseColor("#1E88E5");
            case Event.OTRO:
                return Color.parseColor("#8E24AA");
            case Event.DOLORES:
                return Color.parseColor("#FDD835");
            case Event.RELACIONES:
                return Color.parseColor("#EC407A");
            case Event.FINPERIODO:
                return Color.parseColor("#6D4C41");
            default:
                return Color.parseColor("#757575");
        }
    }

    private TextView headerArrow(String text, String description) {
        TextView arrow = new TextView(getContext());
        arrow.setText(text);
        arrow.setContentDescription(description);
        arrow.setGravity(Gravity.CENTER);
        arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        arrow.setTextColor(Color.parseColor("#E4007C"));
        arrow.setClickable(true);
        return arrow;
    }

    /**
     * Converts dp to pixels for the screen density and truncates: at density 1.5, dp(6) is 9 px
     * and dp(1) is 1 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private class DayAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cells.size();
        }

        @Override
        public Object getItem(int position) {
            return cells.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False because blank cells are disabled, which makes the grid ask isEnabled per
            // position.
            return false;
        }

        /**
         * Leading blank cells take no taps.
         */
        @Override
        public boolean isEnabled(int position) {
            return cells.get(position) != null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call builds a new cell and never reuses convertView, so no background tint or
            // marks from another day carry over.
            LinearLayout cell = new LinearLayout(getContext());
            cell.setOrientation(VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(0, dp(4), 0, dp(4));
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            Day day = cells.get(position);
            // Blank cells keep the same fixed 48dp height so the grid rows stay aligned.
            if (day == null) {
                return cell;
            }

            TextView number = new TextView(getContext());
            number.setText(String.valueOf(day.getDay()));
            number.setGravity(Gravity.CENTER);
            number.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            number.setTextColor(Color.parseColor("#333333"));
            // The current date is reread on every call, so today's highlight follows the clock
            // whenever the grid redraws.
            Calendar today = Calendar.getInstance();
            if (today.get(Calendar.YEAR) == day.getYear() && today.get(Calendar.MONTH) == day.getMonth()
                    && today.get(Calendar.DAY_OF_MONTH) == day.getDay()) {
                number.setTypeface(null, Typeface.BOLD);
                number.setTextColor(Color.parseColor("#E4007C"));
            }
            cell.addView(number, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            LinearLayout marks = new LinearLayout(getContext());
            marks.setOrientation(HORIZONTAL);
            marks.setGravity(Gravity.CENTER_HORIZONTAL);
            for (Event event : day.getEvents()) {
                // continue skips the dot, so a period event shows only as the cell tint.
                if (event.getColor() == Event.SANGRADO) {
                    cell.setBackgroundColor(PERIOD_DAY_TINT);
                    continue;
                }
                View mark = new View(getContext());
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(colorForType(event.getColor()));
                mark.setBackground(dot);
                // 6dp dots with 1dp side gaps, laid out in one centred row.
                LayoutParams params = new LayoutParams(dp(6), dp(6));
                params.setMargins(dp(1), dp(2), dp(1), 0);
                marks.addView(mark, params);
            }
            cell.addView(marks, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return cell;
        }
    }

    /**
     * A grid that takes the height of all its rows, so the whole month shows inside scrolling
     * parents.
     */
    private static class FullHeightGridView extends GridView {

        FullHeightGridView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold beside its mode
            // bits; AT_MOST with it lets GridView measure the height of every row instead of one
            // scrolling viewport.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        }
    }
}
