/*
 * Part of the backend stand-in (see BackendServer): a stand-in for the app's web service that
 * runs on loopback only and keeps everything in memory. This file holds the users, sessions,
 * Facebook users, calendar entries, profiles and alert settings for the run, and answers each
 * endpoint from what it holds and what it is sent. Every method that touches the data is
 * synchronized, since the server answers requests on several threads.
 */
package backend;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BackendStore {

    static final String UNAUTHORIZED = "Unauthorized";

    /** One account, with her profile, alert settings and calendar entries. */
    private static final class User {
        final String email;
        final String password; // null for Facebook accounts
        String nombre = "";
        String apellido = "";
        String dianac = "";
        String mesnac = "";
        String anonac = "";
        String pais = "";
        String duracionregla = "";
        String regularidad = "";
        String vidasexual = "";
        String dadoluz = "";
        List<String> anticonceptivos = new ArrayList<String>();
        boolean premium;
        boolean alertaPrediccion;
        String alertaPrediccionCc; // null while the "avisar" alert is off
        /** Entered events: date, then type, then comment. */
        final TreeMap<LocalDate, TreeMap<Integer, String>> events = new TreeMap<LocalDate, TreeMap<Integer, String>>();

        User(String email, String password) {
            this.email = email;
            this.password = password;
        }

        CycleCalendar calendar() {
            return new CycleCalendar(events, duracionregla);
        }
    }

    private final Map<String, User> usersByEmail = new HashMap<String, User>();
    private final Map<String, User> usersByFbToken = new HashMap<String, User>();
    private final Map<String, User> sessions = new HashMap<String, User>();
    private final SecureRandom random = new SecureRandom();

    /**
     * The answer for one endpoint, or null for a file name this service does not have. avatarUrl
     * is the address of the avatar image this same server serves.
     */
    synchronized JSONObject answer(String file, Map<String, String> p, String avatarUrl) throws JSONException {
        if ("authenticate.php".equals(file)) return authenticate(p, avatarUrl);
        if ("fbauth.php".equals(file)) return fbauth(p, avatarUrl);
        if ("signup.php".equals(file)) return signup(p);
        if ("forgotpass.php".equals(file)) return forgotpass(p);

        boolean known = "alerts.php".equals(file) || "calevents.php".equals(file) || "profile.php".equals(file)
                || "reports.php".equals(file) || "horoscope.php".equals(file) || "notifications.php".equals(file);
        if (!known) return null;

        User u = sessions.get(p.get("session_token"));
        if (u == null) return failure(UNAUTHORIZED);
        if ("alerts.php".equals(file)) return alerts(u, p);
        if ("calevents.php".equals(file)) return calevents(u, p);
        if ("profile.php".equals(file)) return profile(u, p);
        if ("reports.php".equals(file)) return reports(u);
        if ("horoscope.php".equals(file)) return horoscope(u);
        return notifications(u);
    }

    synchronized void setPremium(String email, boolean premium) {
        User u = usersByEmail.get(normalEmail(email));
        if (u == null) throw new IllegalArgumentException("No account for " + email);
        u.premium = premium;
    }

    // region answers

    private static JSONObject success() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("success", true);
        return o;
    }

    private static JSONObject failure(String error) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("success", false);
        o.put("error", error);
        return o;
    }

    private JSONObject session(User u, String avatarUrl) throws JSONException {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        sessions.put(token.toString(), u);

        JSONObject data = new JSONObject();
        data.put("nombre", u.nombre);
        data.put("email", u.email);
        data.put("avatar", avatarUrl);
        JSONObject o = success();
        o.put("session_token", token.toString());
        o.put("data", data);
        return o;
    }

    private JSONObject authenticate(Map<String, String> p, String avatarUrl) throws JSONException {
        User u = usersByEmail.get(normalEmail(p.get("username")));
        String password = p.get("password");
        if (u == null || u.password == null || !u.password.equals(password)) {
            return failure("Wrong e-mail or password.<br/>Please try again &amp; check your e-mail");
        }
        return session(u, avatarUrl);
    }

    private JSONObject fbauth(Map<String, String> p, String avatarUrl) throws JSONException {
        String token = p.get("fbtoken");
        if (isEmpty(token)) return failure("Facebook did not send a token.<br/>Please try again.");
        User u = usersByFbToken.get(token);
        if (u == null) {
            // first use of this Facebook user: her account is made now
            int n = usersByFbToken.size() + 1;
            u = new User("facebook-user-" + n + "@facebook.example", null);
            u.nombre = "Facebook user " + n;
            usersByFbToken.put(token, u);
            usersByEmail.put(u.email, u);
        }
        return session(u, avatarUrl);
    }

    private JSONObject signup(Map<String, String> p) throws JSONException {
        String nombre = trimmed(p.get("nombre"));
        String apellido = trimmed(p.get("apellido"));
        String email = normalEmail(p.get("email"));
        String password = p.get("password");
        if (nombre.isEmpty() || apellido.isEmpty() || email.isEmpty() || isEmpty(password)) {
            return failure("Please fill in your name, last name, e-mail &amp; password.");
        }
        if (email.indexOf('@') < 1) return failure("The e-mail is not valid.");
        if (!password.equals(p.get("password2"))) return failure("The passwords you have entered do not match.");
        if (!"true".equals(p.get("terminoscondiciones")) && !"1".equals(p.get("terminoscondiciones"))) {
            return failure("Please accept the terms &amp; conditions.");
        }
        if (usersByEmail.containsKey(email)) {
            return failure("This e-mail is already registered.<br/>Did you forget your password?");
        }
        String[] birth = birthDate(p);
        if (birth == null) return failure("The birth date is not valid.");

        User u = new User(email, password);
        u.nombre = nombre;
        u.apellido = apellido;
        u.dianac = birth[0];
        u.mesnac = birth[1];
        u.anonac = birth[2];
        if (p.get("pais") != null) u.pais = p.get("pais").trim().toLowerCase(Locale.ROOT);
        usersByEmail.put(email, u);
        return success();
    }

    private JSONObject forgotpass(Map<String, String> p) throws JSONException {
        String email = normalEmail(p.get("email"));
        if (email.isEmpty()) return failure("Please enter your e-mail.");
        if (!usersByEmail.containsKey(email)) {
            return failure("There is no account with the e-mail " + email + ".<br/>Please check it &amp; try again.");
        }
        JSONObject o = success();
        o.put("error", "We have sent you an e-mail to reset your password.<br/>Please check your inbox &amp; your spam folder.");
        return o;
    }

    private JSONObject alerts(User u, Map<String, String> p) throws JSONException {
        if ("1".equals(p.get("update"))) {
            String type = p.get("type");
            boolean enable = "1".equals(p.get("enable"));
            if ("1".equals(type)) {
                if (enable && !u.calendar().hasCycleStart()) {
                    return failure("To get prediction alerts, first add the start of a cycle to your calendar.");
                }
                u.alertaPrediccion = enable;
            } else if ("2".equals(type)) {
                if (enable) {
                    String email = isEmpty(p.get("email")) ? u.email : p.get("email").trim();
                    if (email.indexOf('@') < 1) return failure("The e-mail is not valid.");
                    u.alertaPrediccionCc = email;
                } else {
                    u.alertaPrediccionCc = null;
                }
            } else {
                return failure("Unknown alert type.");
            }
            return success();
        }
        CycleCalendar cal = u.calendar();
        LocalDate predicted = cal.getPredicted();
        JSONObject profile = new JSONObject();
        profile.put("alerta_prediccion", u.alertaPrediccion ? "1" : "0");
        profile.put("alerta_prediccioncc", u.alertaPrediccionCc == null ? JSONObject.NULL : u.alertaPrediccionCc);
        // her calendar is out of date when the predicted start has passed with no new start
        profile.put("alerta_desactualizado", predicted != null && predicted.isBefore(LocalDate.now()) ? "1" : "0");
        JSONObject o = success();
        o.put("profile", profile);
        return o;
    }

    private JSONObject calevents(User u, Map<String, String> p) throws JSONException {
        String action = p.get("action");
        if ("list".equals(action)) {
            YearMonth month;
            try {
                month = YearMonth.of(Integer.parseInt(p.get("year").trim()), Integer.parseInt(p.get("month").trim()));
            } catch (Exception e) {
                return failure("The month is not valid.");
            }
            return list(u, month);
        }
        if (!"add".equals(action) && !"del".equals(action)) return failure("Unknown action.");

        LocalDate date;
        int type;
        try {
            date = LocalDate.of(Integer.parseInt(p.get("year").trim()), Integer.parseInt(p.get("month").trim()),
                    Integer.parseInt(p.get("day").trim()));
            type = Integer.parseInt(p.get("type").trim());
        } catch (Exception e) {
            return failure("The date or the event type is not valid.");
        }
        if (type != CycleCalendar.CYCLE_START && type != CycleCalendar.PERIOD_END && type != CycleCalendar.DOCTOR
                && type != CycleCalendar.OTHER && type != CycleCalendar.SYMPTOMS && type != CycleCalendar.INTERCOURSE) {
            return failure("This kind of event is calculated by the calendar &amp; cannot be entered.");
        }
        TreeMap<Integer, String> day = u.events.get(date);
        if ("add".equals(action)) {
            if (day == null) {
                day = new TreeMap<Integer, String>();
                u.events.put(date, day);
            }
            day.put(type, p.get("data") == null ? "" : p.get("data"));
            return success();
        }
        if (day == null || !day.containsKey(type)) return failure("There is no such event on that day.");
        day.remove(type);
        if (day.isEmpty()) u.events.remove(date);
        return success();
    }

    private JSONObject list(User u, YearMonth month) throws JSONException {
        CycleCalendar cal = u.calendar();
        TreeMap<LocalDate, List<Integer>> computed = cal.computed();
        JSONArray items = new JSONArray();
        for (int d = 1; d <= month.lengthOfMonth(); d++) {
            LocalDate date = month.atDay(d);
            TreeMap<Integer, String> entered = u.events.get(date);
            if (entered != null) {
                for (Map.Entry<Integer, String> e : entered.entrySet()) items.put(item(d, e.getKey(), e.getValue()));
            }
            List<Integer> marks = computed.get(date);
            if (marks != null) {
                for (Integer t : marks) items.put(item(d, t, ""));
            }
        }
        JSONObject events = new JSONObject();
        events.put(month.getMonthValue() + "-" + month.getYear(), items);

        LocalDate today = LocalDate.now();
        JSONObject messages = new JSONObject();
        messages.put("message1", cal.message1(today));
        messages.put("message2", cal.message2(today));

        JSONObject o = success();
        o.put("events", events);
        o.put("messages", messages);
        return o;
    }

    private static JSONObject item(int day, int type, String comment) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("dia", String.valueOf(day));
        o.put("tipoalerta", String.valueOf(type));
        try {
            o.put("data", URLEncoder.encode(comment, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private JSONObject profile(User u, Map<String, String> p) throws JSONException {
        if ("1".equals(p.get("update"))) {
            String nombre = trimmed(p.get("nombre"));
            if (nombre.isEmpty()) return failure("Please enter your name.");
            String[] birth = birthDate(p);
            if (birth == null) return failure("The birth date is not valid.");
            String duracion = p.get("duracionregla");
            if (duracion != null) {
                try {
                    if (Integer.parseInt(duracion.trim()) < 1) throw new NumberFormatException();
                } catch (NumberFormatException e) {
                    return failure("The period length is not valid.");
                }
                u.duracionregla = duracion.trim();
            }
            u.nombre = nombre;
            if (p.get("apellido") != null) u.apellido = p.get("apellido").trim();
            if (birth[0].length() > 0) {
                u.dianac = birth[0];
                u.mesnac = birth[1];
                u.anonac = birth[2];
            }
            if (p.get("pais") != null) u.pais = p.get("pais").trim().toLowerCase(Locale.ROOT);
            if (p.get("regularidad") != null) u.regularidad = p.get("regularidad").trim();
            if (p.get("vidasexual") != null) u.vidasexual = p.get("vidasexual").trim();
            if (p.get("dadoluz") != null) u.dadoluz = p.get("dadoluz").trim();
            // like an HTML form's check boxes: none sent means none checked
            List<String> anti = new ArrayList<String>();
            String sent = p.get("anticonceptivos[]");
            if (sent != null) {
                for (String a : sent.split(",")) {
                    if (a.trim().length() > 0) anti.add(a.trim());
                }
            }
            u.anticonceptivos = anti;
            return success();
        }
        JSONObject profile = new JSONObject();
        profile.put("nombre", u.nombre);
        profile.put("apellido", u.apellido);
        profile.put("dianac", u.dianac);
        profile.put("mesnac", u.mesnac);
        profile.put("anonac", u.anonac);
        profile.put("pais", u.pais);
        profile.put("duracionregla", u.duracionregla);
        profile.put("regularidad", u.regularidad);
        profile.put("vidasexual", u.vidasexual);
        profile.put("dadoluz", u.dadoluz);
        profile.put("anticonceptivos", new JSONArray(u.anticonceptivos));
        profile.put("premium", u.premium);
        JSONObject o = success();
        o.put("profile", profile);
        return o;
    }

    private JSONObject reports(User u) throws JSONException {
        CycleCalendar cal = u.calendar();
        JSONObject data = new JSONObject();
        data.put("general", cal.general());
        data.put("ciclos", cal.cycles());
        data.put("citas", cal.rowsOf(CycleCalendar.DOCTOR));
        data.put("sintomas", cal.rowsOf(CycleCalendar.SYMPTOMS));
        data.put("relaciones", cal.rowsOf(CycleCalendar.INTERCOURSE));
        data.put("otros", cal.rowsOf(CycleCalendar.OTHER));
        JSONObject o = success();
        o.put("data", data);
        return o;
    }

    private JSONObject horoscope(User u) throws JSONException {
        LocalDate birth;
        try {
            birth = LocalDate.of(Integer.parseInt(u.anonac), Integer.parseInt(u.mesnac), Integer.parseInt(u.dianac));
        } catch (Exception e) {
            return failure("Add your birth date to your profile to see your horoscope.");
        }
        JSONObject o = success();
        o.put("data", Horoscope.data(birth, LocalDate.now()));
        return o;
    }

    private JSONObject notifications(User u) throws JSONException {
        CycleCalendar cal = u.calendar();
        LocalDate today = LocalDate.now();
        JSONArray list = new JSONArray();
        if (u.alertaPrediccion && cal.getPredicted() != null) {
            list.put(notification("prediction", cal.getPredicted(),
                    "Your next cycle is expected on " + CycleCalendar.text(cal.getPredicted()) + "."));
            list.put(notification("ovulation", cal.getOvulation(),
                    "Ovulation is expected on " + CycleCalendar.text(cal.getOvulation()) + "."));
        }
        // her appointments of the coming week
        for (Map.Entry<LocalDate, TreeMap<Integer, String>> e : u.events.subMap(today, true, today.plusDays(7), true).entrySet()) {
            if (e.getValue().containsKey(CycleCalendar.DOCTOR)) {
                String comment = e.getValue().get(CycleCalendar.DOCTOR);
                list.put(notification("appointment", e.getKey(), "Doctor's appointment on "
                        + CycleCalendar.text(e.getKey()) + (comment.isEmpty() ? "." : ": " + comment)));
            }
        }
        JSONObject o = success();
        o.put("notifications", list);
        return o;
    }

    private static JSONObject notification(String type, LocalDate date, String message) throws JSONException {
        JSONObject n = new JSONObject();
        n.put("type", type);
        n.put("date", date.toString());
        n.put("message", message);
        return n;
    }

    // endregion

    // region helpers

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static String trimmed(String s) {
        return s == null ? "" : s.trim();
    }

    private static String normalEmail(String s) {
        return trimmed(s).toLowerCase(Locale.ROOT);
    }

    /**
     * The birth date sent as dianac, mesnac and anonac, as {day, month, year} strings without
     * padding; {"", "", ""} when none of them is sent; null when they are partial or no real date.
     */
    private static String[] birthDate(Map<String, String> p) {
        String d = trimmed(p.get("dianac"));
        String m = trimmed(p.get("mesnac"));
        String y = trimmed(p.get("anonac"));
        if (d.isEmpty() && m.isEmpty() && y.isEmpty()) return new String[]{"", "", ""};
        try {
            LocalDate date = LocalDate.of(Integer.parseInt(y), Integer.parseInt(m), Integer.parseInt(d));
            if (date.isAfter(LocalDate.now())) return null;
            return new String[]{String.valueOf(date.getDayOfMonth()), String.valueOf(date.getMonthValue()),
                    String.valueOf(date.getYear())};
        } catch (NumberFormatException e) {
            return null;
        } catch (DateTimeException e) {
            return null;
        }
    }

    // endregion
}
