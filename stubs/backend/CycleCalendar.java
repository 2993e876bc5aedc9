/*
 * Part of the backend stand-in (see BackendServer): a stand-in for the app's web service that
 * runs on loopback only and keeps everything in memory. This file computes, from one user's own
 * calendar entries and her period length, the marks the service adds by itself: period days
 * (type 9), the next-cycle prediction (type 2) and ovulation (type 3), plus the calendar messages
 * and the report. Nothing here is fixed text about a user; it is all derived from her entries.
 */
package backend;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;

final class CycleCalendar {

    static final int CYCLE_START = 1;
    static final int PREDICTION = 2;
    static final int OVULATION = 3;
    static final int DOCTOR = 4;
    static final int OTHER = 5;
    static final int SYMPTOMS = 6;
    static final int INTERCOURSE = 7;
    static final int PERIOD_DAY = 9;
    static final int PERIOD_END = 10;

    static final int DEFAULT_PERIOD_LENGTH = 4;
    static final int DEFAULT_CYCLE_LENGTH = 28;
    /** Ovulation is put this many days before the predicted start. */
    static final int LUTEAL_DAYS = 14;
    /** An end-of-period entry further than this from its start is not taken as its end. */
    static final int MAX_PERIOD_DAYS = 15;

    static final DateTimeFormatter DATE_TEXT = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH);

    /** The user's entries: date, then type, then comment. */
    private final TreeMap<LocalDate, TreeMap<Integer, String>> entries;
    private final int periodLength;
    private final List<LocalDate> starts = new ArrayList<LocalDate>();
    private final int averageGap;
    private final LocalDate predicted;
    private final LocalDate ovulation;

    CycleCalendar(TreeMap<LocalDate, TreeMap<Integer, String>> entries, String duracionregla) {
        this.entries = entries;
        int length = DEFAULT_PERIOD_LENGTH;
        try {
            int l = Integer.parseInt(duracionregla.trim());
            if (l > 0) length = l;
        } catch (Exception e) {
            // not set: the default length
        }
        periodLength = length;

        for (Map.Entry<LocalDate, TreeMap<Integer, String>> e : entries.entrySet()) {
            if (e.getValue().containsKey(CYCLE_START)) starts.add(e.getKey());
        }
        if (starts.size() >= 2) {
            long span = days(starts.get(0), starts.get(starts.size() - 1));
            averageGap = (int) Math.max(1, Math.round(span / (double) (starts.size() - 1)));
        } else {
            averageGap = DEFAULT_CYCLE_LENGTH;
        }
        if (starts.isEmpty()) {
            predicted = null;
            ovulation = null;
        } else {
            predicted = starts.get(starts.size() - 1).plusDays(averageGap);
            ovulation = predicted.minusDays(LUTEAL_DAYS);
        }
    }

    boolean hasCycleStart() {
        return !starts.isEmpty();
    }

    LocalDate getPredicted() {
        return predicted;
    }

    LocalDate getOvulation() {
        return ovulation;
    }

    static long days(LocalDate from, LocalDate to) {
        return ChronoUnit.DAYS.between(from, to);
    }

    static String text(LocalDate d) {
        return DATE_TEXT.format(d);
    }

    private boolean has(LocalDate d, int type) {
        TreeMap<Integer, String> day = entries.get(d);
        return day != null && day.containsKey(type);
    }

    private LocalDate nextStart(int i) {
        return i + 1 < starts.size() ? starts.get(i + 1) : null;
    }

    /**
     * Last day of the period that begins at starts[i]: her end-of-period entry when she made one
     * (before the next start), otherwise start + period length - 1, never reaching the next start.
     */
    private LocalDate periodEnd(int i) {
        LocalDate s = starts.get(i);
        LocalDate next = nextStart(i);
        for (LocalDate d = s; days(s, d) < MAX_PERIOD_DAYS && (next == null || d.isBefore(next)); d = d.plusDays(1)) {
            if (has(d, PERIOD_END)) return d;
        }
        LocalDate end = s.plusDays(periodLength - 1);
        if (next != null && !end.isBefore(next)) end = next.minusDays(1);
        return end;
    }

    /** The computed marks (types 9, 2 and 3) by day. */
    TreeMap<LocalDate, List<Integer>> computed() {
        TreeMap<LocalDate, List<Integer>> marks = new TreeMap<LocalDate, List<Integer>>();
        for (int i = 0; i < starts.size(); i++) {
            LocalDate end = periodEnd(i);
            for (LocalDate d = starts.get(i).plusDays(1); !d.isAfter(end); d = d.plusDays(1)) {
                // the end-of-period day carries its own entry
                if (!has(d, PERIOD_END)) mark(marks, d, PERIOD_DAY);
            }
        }
        if (predicted != null) {
            mark(marks, ovulation, OVULATION);
            mark(marks, predicted, PREDICTION);
        }
        return marks;
    }

    private static void mark(TreeMap<LocalDate, List<Integer>> marks, LocalDate d, int type) {
        List<Integer> l = marks.get(d);
        if (l == null) {
            l = new ArrayList<Integer>();
            marks.put(d, l);
        }
        l.add(type);
    }

    /** Calendar message about the next cycle. */
    String message1(LocalDate today) {
        if (predicted == null) {
            return "Add the first day of your last period to see when your next cycle comes.";
        }
        long in = days(today, predicted);
        if (in == 0) return "Your next cycle is expected <b>today</b>.";
        if (in > 0) {
            return "Your next cycle is expected on <b>" + text(predicted) + "</b>, in " + in
                    + (in == 1 ? " day." : " days.");
        }
        return "Your next cycle was expected on <b>" + text(predicted) + "</b>, " + (-in)
                + (in == -1 ? " day" : " days") + " ago.<br/>Add its first day to keep your predictions up to date.";
    }

    /** Calendar message about today: a period day or the fertile window; empty otherwise. */
    String message2(LocalDate today) {
        for (int i = 0; i < starts.size(); i++) {
            LocalDate s = starts.get(i);
            if (!today.isBefore(s) && !today.isAfter(periodEnd(i))) {
                return "Today is day " + (days(s, today) + 1) + " of your period.";
            }
        }
        if (ovulation != null && !today.isBefore(ovulation.minusDays(5)) && !today.isAfter(ovulation.plusDays(1))) {
            return "You are in your fertile window: ovulation is expected on <b>" + text(ovulation) + "</b>.";
        }
        return "";
    }

    /** The four summary lines of the report. */
    JSONArray general() {
        JSONArray g = new JSONArray();
        int n = starts.size();
        if (n >= 2) {
            g.put("<b>Last cycle:</b> " + days(starts.get(n - 2), starts.get(n - 1)) + " days");
            g.put("<b>Last cycle start:</b> " + text(starts.get(n - 2)));
            g.put("<b>Average cycle:</b> " + averageGap + " days");
        } else {
            g.put("<b>Last cycle:</b> not enough data yet");
            g.put("<b>Last cycle start:</b> -");
            g.put("<b>Average cycle:</b> " + averageGap + " days (default)");
        }
        g.put("<b>Appointments:</b> " + count(DOCTOR));
        return g;
    }

    private int count(int type) {
        int c = 0;
        for (TreeMap<Integer, String> day : entries.values()) {
            if (day.containsKey(type)) c++;
        }
        return c;
    }

    /** Rows [start, cycle length, period length, notes], newest first. */
    JSONArray cycles() {
        JSONArray rows = new JSONArray();
        for (int i = starts.size() - 1; i >= 0; i--) {
            LocalDate s = starts.get(i);
            LocalDate next = nextStart(i);
            JSONArray row = new JSONArray();
            row.put(text(s));
            row.put(next == null ? "in progress" : days(s, next) + " days");
            row.put((days(s, periodEnd(i)) + 1) + " days");
            row.put(entries.get(s).get(CYCLE_START));
            rows.put(row);
        }
        return rows;
    }

    /** Rows [date, comment] of one entered type, newest first. */
    JSONArray rowsOf(int type) {
        JSONArray rows = new JSONArray();
        for (LocalDate d : entries.descendingKeySet()) {
            String comment = entries.get(d).get(type);
            if (comment != null) {
                JSONArray row = new JSONArray();
                row.put(text(d));
                row.put(comment);
                rows.put(row);
            }
        }
        return rows;
    }
}
