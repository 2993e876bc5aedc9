/*
 * Holds one calendar event: its id, start and end times in milliseconds, and display data such as
 * title, description, location, color and image. Only the id and the two times are set by the
 * constructor; the rest start as null or zero until their setters run. The two date methods render
 * the stored times as text with a pattern supplied by the caller.
 */
package com.daldelor.extendedcalendarview;

import android.graphics.Bitmap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Event {
    /**
     * Integer codes for kinds of event; 8 is not assigned, so the codes run 0 to 7 and then 9 to
     * 10.
     */
    public static final int DEFAULT_EVENT_ICON = 0;
    public static final int MENSTRUACION = 1;
    public static final int PROXIMO_CICLO = 2;
    public static final int OVULACION = 3;
    public static final int GINECOLOGO = 4;
    public static final int OTRO = 5;
    public static final int DOLORES = 6;
    public static final int RELACIONES = 7;
    public static final int SANGRADO = 9;
    public static final int FINPERIODO = 10;
	
	private Bitmap image;
	/**
	 * Start and end are epoch milliseconds, which the date methods hand straight to
	 * DateFormat.format.
	 */
	private long start;
	private long end;
	private String name;
	private String description;
	private String location;
	private long eventId;
    private int color;

    public Event(long eventID, long startMills, long endMills){
        eventId = eventID;
        start = startMills;
        end = endMills;
    }

	
	public int getColor(){
		return color;
	}
	
	/**
	 * @param color the color to set
	 */
	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		// Title and name share one field: what setName writes is what getTitle returns.
		return name;
	}


	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	
	public Bitmap getImage(){
		return image;
	}


	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}


	/**
	 * @param location the location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}


	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}


	public void setName(String name) {
		this.name = name;
	}


	public long getEventId(){
		return eventId;
	}
	
    /**
     * Builds a new SimpleDateFormat on each call with the default locale, so a pattern such as
     * "dd/MM/yyyy" renders the start as day/month/year; an invalid pattern makes the constructor
     * throw IllegalArgumentException.
     */
    public String getStartDate(String format) {
        DateFormat df = new SimpleDateFormat(format, Locale.getDefault());
        return df.format(start);
    }

    public String getEndDate(String format) {
        DateFormat df = new SimpleDateFormat(format, Locale.getDefault());
        return df.format(end);
    }

}
