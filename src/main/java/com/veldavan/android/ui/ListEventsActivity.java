/*
 * Lists the calendar-provider events for a single day. The day (as epoch milliseconds under DATE)
 * and the access token come from saved state, or else from the launching intent. Each onResume
 * re-queries the provider, rebuilds the shared events list that the adapter, the click handlers
 * and canAddEvent all read, and fills up to three hint panels describing cycle events. When
 * nothing is listed for the day, the screen closes itself after 500 ms. The add button is shown
 * only while the day holds fewer than three cycle events.
 */
package com.veldavan.android.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavan.android.R;
import com.veldavan.android.model.MAEvent;
import com.veldavan.android.model.MAEventType;
import com.veldavan.android.ui.helpers.AnimationHelper;
import com.daldelor.extendedcalendarview.CalendarProvider;
import com.daldelor.extendedcalendarview.Event;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ListEventsActivity extends ActionBarActivity {

    ImageView img_titulo;

    public static final int LIST_EVENT = 401;
    /**
     * Key shared by the saved state and the intent extras. Its value is milliseconds since the
     * epoch.
     */
    public static final String DATE = "DATE";

    private Date date;
    private String accessToken;
    private ArrayList<MAEvent> events;
    private EventAdapter adapter;

    /**
     * Saving the date and token lets a recreated activity (for example after rotation) restore
     * them from the bundle rather than from the intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (date != null) {
            outState.putLong(DATE, date.getTime());
        }
        if (accessToken != null) {
            outState.putString("TOKEN", accessToken);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_event_activity);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            // enable status bar tint
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // set a custom tint color for statusbar
            getWindow().setStatusBarColor(getResources().getColor(R.color.rosado_top));

        }

        date = null;
        if (savedInstanceState != null) {
            // A missing key yields 0, and only positive values become a date. An absent entry
            // therefore leaves date null, and onResume then skips the query.
            long d = savedInstanceState.getLong(DATE, 0);
            if (d > 0){
                date = new Date(d);
            }
            // When saved state exists, its token is used and the intent is not read.
            accessToken = savedInstanceState.getString("TOKEN");
        } else if (getIntent() != null) {
            long d = getIntent().getLongExtra(DATE, 0);
            if (d > 0){
                date = new Date(d);
            }
            accessToken = getIntent().getStringExtra("TOKEN");
        }
            
        // Created empty here and refilled on every onResume, which runs after onCreate.
        events = new ArrayList<MAEvent>();
        ListView lv = (ListView) findViewById(R.id.listView);

        /**
         * Cambiar la imagen titulo.
         */
        img_titulo = (ImageView)findViewById(R.id.img_titulo);
        img_titulo.setImageResource(R.drawable.titulo);

        adapter = new EventAdapter(ListEventsActivity.this);
        lv.setAdapter(adapter);

        findViewById(R.id.addEvent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canAddEvent()) {
                    Intent i = new Intent(getApplicationContext(), AddEventActivity.class);
                    i.putExtra("DATE", date.getTime());
                    // The token passed on is read fresh from the login helper, not taken from the
                    // restored field.
                    String accessToken = MujerAlertaLoginActivity.getAccessToken(getApplicationContext());
                    i.putExtra("TOKEN", accessToken);
                    // On return, onResume runs again, so the list and the add button reflect the
                    // newly added event.
                    startActivityForResult(i, AddEventActivity.ADD_EVENT);
                    AnimationHelper.slideIn(ListEventsActivity.this);
                }
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes events directly. This matches the rows because the
                // adapter's getCount strips bleeding entries from this same list.
                MAEvent event = events.get(position);
                if (event.getType().isEditableEvent()) {
                    Intent intent = new Intent(ListEventsActivity.this, ViewEventActivity.class);
                    intent.putExtra("TOKEN", accessToken);
                    intent.putExtra("DATE", date.getTime());
                    intent.putExtra("EVENT_TYPE", event.getType().getType());

                    intent.putExtra("COMMENT", event.getData());
                    // The key is the provider's "event" column value, which onResume stores as the
                    // DB id.
                    intent.putExtra("KEY", event.getDBId());

                    startActivity(intent);
                    AnimationHelper.slideIn(ListEventsActivity.this);
                }
            }
        });

        if (date != null) {
            // The pattern uses the default locale, so in English a day shows as, for example,
            // "Mon, Jun 1, 2015".
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy");
            ((TextView) findViewById(R.id.eventDate)).setText(sdf.format(date));
        }

        // All three hint panels start hidden; onResume decides which ones to show.
        findViewById(R.id.eventNote1).setVisibility(View.GONE);
        findViewById(R.id.eventNote2).setVisibility(View.GONE);
        findViewById(R.id.eventNote3).setVisibility(View.GONE);
    }

    // A day holds at most three cycle-related events (start, end, ovulation, prediction)
    private boolean canAddEvent() {
        // Example: two MENSTRUACION and one OVULACION give a count of 3, so adding is refused. An
        // empty or null list always allows it.
        boolean result = true;
        if (events != null && events.size() != 0) {
            int eventCount = 0;
            for (MAEvent event : events) {
                if (event.getType() == MAEventType.MENSTRUACION) {
                    eventCount++;
                }
                if (event.getType() == MAEventType.FINPERIODO) {
                    eventCount++;
                }
                if (event.getType() == MAEventType.OVULACION) {
                    eventCount++;
                }
                if (event.getType() == MAEventType.PROXIMO_CICLO) {
                    eventCount++;
                }
            }
            if (eventCount >= 3) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AnimationHelper.slideOut(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (date != null) {
            // The LIKE pattern matches rows whose event text ends with the day written as
            // dd-MM-yyyy. For 1 June 2015 the argument is "%01-06-2015".
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            String wildcardKey = sdf.format(date);
            String manyKeys = "%" + wildcardKey;

            String[] selectArgs = { manyKeys };
            // The column order here fixes the cursor indexes 0 to 3 read in the loop.
            String[] projection = { "event", "description", "color", "start", "_id" };

            // Cleared before requerying so repeated resumes do not duplicate entries.
            events.clear();
            Cursor mCursor = getContentResolver().query(CalendarProvider.CONTENT_URI, projection, "event Like ? ", selectArgs,
                    null);
            // A null cursor means the query failed, so the screen reports it and closes.
            if (mCursor == null) {
                Toast.makeText(this, "We couldn't retrieve events for the selected day. Please try again.", Toast.LENGTH_SHORT).show();
                finish();
                AnimationHelper.slideOut(this);
            } else {
                // h1 to h3 record which hint panels are taken. The h_ flags make each cycle type's
                // hint text be written at most once.
                boolean h1 = false;
                boolean h2 = false;
                boolean h3 = false;
                boolean h_ovulacion = false;
                boolean h_proximo = false;
                boolean h_menstruacion = false;
                boolean h_finperiodo = false;
                boolean h_sangrado = false;

                findViewById(R.id.eventNote1).setVisibility(View.GONE);
                findViewById(R.id.eventNote2).setVisibility(View.GONE);
                findViewById(R.id.eventNote3).setVisibility(View.GONE);

                while (mCursor.moveToNext()) {
                    String event = mCursor.getString(0);
                    String desc = mCursor.getString(1);
                    // The "color" column holds the event type code that is compared with the Event
                    // constants below. A code that matches none of them leaves setType uncalled.
                    int type = mCursor.getInt(2);
                    long start = mCursor.getLong(3);

                    MAEvent maevent = new MAEvent();
                    maevent.setData(desc);
                    maevent.setDBId(event);

                    if (type == Event.MENSTRUACION) {
                        maevent.setType(MAEventType.MENSTRUACION);
                    } else if (type == Event.FINPERIODO) {
                        maevent.setType(MAEventType.FINPERIODO);
                    } else if (type == Event.OVULACION) {
                        maevent.setType(MAEventType.OVULACION);
                    } else if (type == Event.GINECOLOGO) {
                        maevent.setType(MAEventType.GINECOLOGO);
                    } else if (type == Event.PROXIMO_CICLO) {
                        maevent.setType(MAEventType.PROXIMO_CICLO);
                    } else if (type == Event.OTRO) {
                        maevent.setType(MAEventType.OTRO);
                    } else if (type == Event.SANGRADO) {
                        maevent.setType(MAEventType.SANGRADO);
                    }else if (type == Event.DOLORES) {
                        maevent.setType(MAEventType.DOLORES);
                    } else if (type == Event.RELACIONES) {
                        maevent.setType(MAEventType.RELACIONES);
                    }
                    	
                    // Rows without a positive start time are neither listed nor hinted.
                    if (start > 0) {
                        Date d = new Date(start);

                        maevent.setDate(MAEvent.getStrDateFromDate(d));

                        // compareToDay checks the calendar day, so a row matched by the LIKE
                        // pattern but starting on another day still gets a hint but is not listed.
                        if (compareToDay(d, date) == 0) {
                            // Once three cycle events are listed, every later row for this day is
                            // skipped, and its hint is skipped too because continue ends this
                            // iteration.
                            if (!canAddEvent()) {
                                continue;
                            }
                            events.add(maevent);
                        }

                        // These default to panel 1. The branches below switch them to panel 3 or
                        // panel 2.
                        int h1label = R.id.hintTitle1;
                        int h1text = R.id.hintText1;
                        int h1background = R.id.hintBackground1;

                        if (type == Event.OTRO) {
                            // skip
                            
                        } else if (type == Event.SANGRADO) {							//Sangrado
                        	 
                        	
                        	if(!h_sangrado){
                        		h_sangrado = true;
                        	}
                        } else {
                            // Cycle events fill the panels in the order 3, 2, 1. A fourth cycle
                            // event, or any other non-bleeding type such as GINECOLOGO, reaches
                            // continue and gets no hint.
                            if (!h3 && (type == Event.OVULACION || type == Event.PROXIMO_CICLO || type == Event.MENSTRUACION || type == Event.FINPERIODO)) {
                                h3 = true;
                                h1label = R.id.hintTitle3;
                                h1text = R.id.hintText3;
                                h1background = R.id.hintBackground3;
                            } else if (!h2 && (type == Event.OVULACION || type == Event.PROXIMO_CICLO || type == Event.MENSTRUACION || type == Event.FINPERIODO)) {
                                h2 = true;
                                h1label = R.id.hintTitle2;
                                h1text = R.id.hintText2;
                                h1background = R.id.hintBackground2;
                            } else if (!h1 && (type == Event.OVULACION || type == Event.PROXIMO_CICLO || type == Event.MENSTRUACION || type == Event.FINPERIODO)) {
                                h1 = true;
                            } else {
                                continue;
                            }

                            if (type == Event.OVULACION && !h_ovulacion) {
                                h_ovulacion = true;
                                TextView hintTitle = (TextView) findViewById(h1label);
                                TextView hintText = (TextView) findViewById(h1text);
                                hintTitle.setText("Ovulation and Fertility");
                                hintText.setText("Calculated based on your last cycle, using as a reference our prediction for the next cycle, between 12 and 16 days prior to its start date. Remember not to trust our prediction for preventing pregnancy! As it may not be exact.");
                                hintText.setVisibility(View.VISIBLE);
                                findViewById(h1background).setBackgroundColor(Color.rgb(255, 185, 91));
                            } else if (type == Event.PROXIMO_CICLO && !h_proximo) {
                                h_proximo = true;
                                TextView hintTitle = (TextView) findViewById(h1label);
                                TextView hintText = (TextView) findViewById(h1text);
                                hintTitle.setText("Cycle Prediction");

                            	String str = "Our prediction for your +mes+ cycle, based on our Period Track algorithm. Remember, the more you use our calendar, the smarter and accurate our predictions get!";
                                
                                
                                // The placeholder becomes the capitalised month of the shown day,
                                // giving for example "Our prediction for your June cycle".
                                str = str.replace("+mes+", mesActual());
                                hintText.setText(str);
                                hintText.setVisibility(View.VISIBLE);
                                findViewById(h1background).setBackgroundColor(Color.rgb(233, 105, 126));
                            } else if (type == Event.MENSTRUACION && !h_menstruacion) {
                                h_menstruacion = true;
                                TextView hintTitle = (TextView) findViewById(h1label);
                                TextView hintText = (TextView) findViewById(h1text);
                                hintTitle.setText("Cycle start");
                                String str = "Marks the beginning of your cycle. The length of your period is configurable from within your Profile.";
                                hintText.setText(str);
                                hintText.setVisibility(View.VISIBLE);
                                findViewById(h1background).setBackgroundColor(Color.rgb(123, 137, 205));
                           } else if (type == Event.FINPERIODO && !h_finperiodo) {
                               h_finperiodo = true;
                               TextView hintTitle = (TextView) findViewById(h1label);
                               TextView hintText = (TextView) findViewById(h1text);
                               hintTitle.setText("Period end");
                               String str = "Day in which your menstruation/period ended, entered by you.";
                               hintText.setText(str);
                               hintText.setVisibility(View.VISIBLE);
                               findViewById(h1background).setBackgroundColor(Color.rgb(123, 137, 205));
                          }
                        }
                    }
                }
                // Closed only after all rows are read; the null branch above has no cursor to
                // close.
                mCursor.close();

                if (h1) {
                    findViewById(R.id.eventNote1).setVisibility(View.VISIBLE);
                }
                if (h2) {
                    findViewById(R.id.eventNote2).setVisibility(View.VISIBLE);
                }
                if (h3) {
                    findViewById(R.id.eventNote3).setVisibility(View.VISIBLE);
                }

                // The early return also skips the add-button update at the end of this method.
                if (events.size() == 0) {
                    // nothing to show for this day: close shortly
                    final Timer t = new Timer();
                    TimerTask tt = new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer thread, not the UI thread; the timer ends with it.
                            finish();
                            AnimationHelper.slideOut(ListEventsActivity.this);
                            t.cancel();
                        }
                    };

                    // The 500 ms delay lets the screen appear briefly before it closes.
                    t.schedule(tt, 500);
                    return;

                } else {
                    // Tells the ListView to re-read the rebuilt events list.
                    adapter.notifyDataSetChanged();
                }
            }
        }
        // Also runs when date is null and no query was made. The list is then empty, so the button
        // is shown.
        if (!canAddEvent()) {
            disableAddEvents();
        }
         else {
            enableAddEvent();
        }
    }

    /**
     * Returns "" when there is no date. Otherwise the locale's long month name gets one capital
     * letter, so "junio" becomes "Junio".
     */
    private String mesActual() {
        if (date == null) {
            return "";
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        String mn = c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        return mn.substring(0, 1).toUpperCase() + mn.substring(1).toLowerCase();
    }

    private void enableAddEvent() {
        findViewById(R.id.addEvent).setVisibility(View.VISIBLE);
    }

    private void disableAddEvents() {
        findViewById(R.id.addEvent).setVisibility(View.INVISIBLE);
    }

    /**
     * Compares yyyyMMdd strings, whose text order matches the order of days for four-digit years.
     * For example, 20150601 against 20150602 gives a negative result. Returns 0 when either date
     * is null, which callers treat as the same day.
     */
    public int compareToDay(Date date1, Date date2) {
        int result = 0;
        if (date1 != null && date2 != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String day1 = sdf.format(date1);
            String day2 = sdf.format(date2);
            result = day1.compareTo(day2);
        }
        return result;
    }

    /**
     * Reads and changes the enclosing activity's events list directly instead of keeping its own
     * copy.
     */
    private class EventAdapter extends BaseAdapter {
        Context context;

        public EventAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {

            if (events == null) {
                return 0;
            }
            // bleeding entries are not listed
            for(int j = 0; j< events.size(); j++){
                if(events.get(j).getType().toString().equals("SANGRADO")) {
                    // Decrementing j rechecks the element that shifted into slot j, so two
                    // adjacent bleeding entries are both removed. The removal changes the shared
                    // list that the click handler indexes.
                    events.remove(j--);
                }
            }
            return events.size();
        }

        @Override
        public Object getItem(int position) {
            return events.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(R.layout.events_row_layout, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.eventType);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.eventIcon);
            TextView commentView = (TextView) rowView.findViewById(R.id.eventComment);

            MAEvent maEvent = events.get(position);

            ImageView editButton = (ImageView) rowView.findViewById(R.id.editEventButton);
            // Ovulation, prediction and bleeding rows have no edit button.
            if (maEvent.getType() == MAEventType.OVULACION || maEvent.getType() == MAEventType.PROXIMO_CICLO|| maEvent.getType() == MAEventType.SANGRADO) {
                editButton.setVisibility(View.INVISIBLE);
            } else {
                editButton.setVisibility(View.VISIBLE);
            }

            if(maEvent.getType() != MAEventType.SANGRADO){
                textView.setText(maEvent.getEventName());
                imageView.setImageResource(maEvent.resourceForImage());

                System.out.println("mae ..."+ maEvent.getData() + "...");
                // An empty comment hides the comment view, so the row shows only the type name and
                // icon.
                if (maEvent.getData().equals("")) {
                    commentView.setVisibility(View.GONE);
                } else {
                    commentView.setVisibility(View.VISIBLE);
                    commentView.setText(maEvent.getData());
                }
            }

            return rowView;
        }

    }
}
