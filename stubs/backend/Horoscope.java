/*
 * Part of the backend stand-in (see BackendServer): a stand-in for the app's web service that
 * runs on loopback only and keeps everything in memory. This file makes the horoscope answer:
 * the sign from a birth date (spelled as the app compares it) and the day's texts, put together
 * from the sign and the date.
 */
package backend;

import java.time.LocalDate;
import java.time.MonthDay;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class Horoscope {

    private static final String[] SIGNS = {
            "Capricornio", "Acuario", "Piscis", "Aries", "Tauro", "G\u00e9minis",
            "C\u00e1ncer", "Leo", "Virgo", "Libra", "Escorpio", "Sagitario"
    };
    /** First day of each sign above, as month and day. */
    private static final int[][] FIRST_DAYS = {
            {12, 22}, {1, 20}, {2, 19}, {3, 21}, {4, 20}, {5, 21},
            {6, 21}, {7, 23}, {8, 23}, {9, 23}, {10, 23}, {11, 22}
    };
    private static final String[] ELEMENTS = {"earth", "air", "water", "fire"};

    private static final String[] GENERAL = {
            "as a %s sign you start the day with energy to spare: finish what you left half done.",
            "your %s nature asks for a calm pace today; take time for yourself.",
            "a conversation brings news you were waiting for; your %s side knows how to use it.",
            "a good day to put order in your plans, as %s signs do best.",
            "someone close needs your advice; your %s temper makes you the right person.",
            "small changes in your routine bring a welcome surprise to a %s sign like you.",
            "trust your instinct today; the %s in you sees what others miss."
    };
    private static final String[] LOVE = {
            "Say what you feel without waiting for the perfect moment.",
            "A shared plan brings you closer to the person you care about.",
            "Give yourself room today; a little distance helps you see clearly.",
            "An old friend may show a new side of themselves.",
            "Tenderness works better than reasons today.",
            "Listen more than you speak and you will be surprised."
    };
    private static final String[] MONEY = {
            "Review your expenses before making a large purchase.",
            "A good day to ask for what you are owed.",
            "Keep some savings aside; an opportunity is coming.",
            "Avoid lending money today; wait a few days.",
            "Your work is noticed; be ready to talk about it.",
            "Small savings today add up to a pleasant surprise at the end of the month."
    };

    private static final DateTimeFormatter TODAY = DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.ENGLISH);
    private static final DateTimeFormatter BIRTH = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.ENGLISH);

    private Horoscope() {
    }

    /** Index in SIGNS of the sign for a birth day. */
    private static int signIndex(LocalDate birth) {
        MonthDay md = MonthDay.from(birth);
        int index = 0; // Capricornio, which spans the new year
        for (int i = 1; i < FIRST_DAYS.length; i++) {
            if (!md.isBefore(MonthDay.of(FIRST_DAYS[i][0], FIRST_DAYS[i][1]))) index = i;
        }
        if (!md.isBefore(MonthDay.of(12, 22))) index = 0;
        return index;
    }

    static String sign(LocalDate birth) {
        return SIGNS[signIndex(birth)];
    }

    static JSONObject data(LocalDate birth, LocalDate today) throws JSONException {
        int sign = signIndex(birth);
        String signo = SIGNS[sign];
        // the element cycles earth, air, water, fire from Capricornio on
        String element = ELEMENTS[sign % 4];
        long day = today.toEpochDay();

        JSONObject data = new JSONObject();
        data.put("signo", signo);
        data.put("fechanac", BIRTH.format(birth));
        data.put("general", TODAY.format(today) + ": " + signo + ", "
                + String.format(GENERAL[pick(day, sign, 1, GENERAL.length)], element));
        data.put("amor", LOVE[pick(day, sign, 2, LOVE.length)]);
        data.put("dinero", MONEY[pick(day, sign, 3, MONEY.length)]);
        return data;
    }

    private static int pick(long day, int sign, int salt, int size) {
        return (int) Math.floorMod(day * (salt + 2) + sign * 5L + salt, (long) size);
    }
}
