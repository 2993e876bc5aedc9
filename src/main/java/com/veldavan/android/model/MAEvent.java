/*
 * Holds one calendar event: a date string, optional free text and an MAEventType, plus a database
 * id set from outside. setDate(int,int,int), getStrDateFromDate and getKey all assume the ddMMyyyy
 * date layout. toJSON and fromJSON store the type as its integer code.
 */
package com.veldavan.android.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MAEvent {
	String date;
	String data;
	MAEventType type;
	private String DBId;
	
	public void setDate(int day, int month, int year){
		// Zero-padded to two, two and four digits, giving eight characters for four-digit years.
		date  =  String.format("%02d%02d%04d",day, month,year);
		
	}
	public String getDate(){
		return date;
	}
	
	public void setData(String data){
		this.data = data;
	}
	public String getData(){
		return data;
	}
	public MAEventType getType() {
		return type;
	}
	public void setDate(String date2) {
		this.date = date2;
	}
	public JSONObject toJSON(){
		try{
			JSONObject json = new JSONObject();
			json.put("type", type.getType());
			if(data!= null){
				json.put("data", data);
			}
			json.put("date", date);
			return json;
		}
		catch(Exception e){
			return null;
		}
	}
	
	public static MAEvent fromJSON(JSONObject json){
		try{
			String data = json.optString("data", null);
			String date = json.optString("date", null);
			int type = json.optInt("type", MAEventType.NONE.getType());
			
			// A missing type falls back to NONE's code 0, which validType rejects, so that event
			// is dropped.
			if(date == null || !MAEventType.validType(type)) return null;
			
			MAEvent event = new MAEvent();
			event.setData(data);
			event.setDate(date);
			event.setType(MAEventType.withType(type));
			return event;
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	public void setType(MAEventType type) {
		this.type = type;
	}
	public String getKey() {
		// Characters 2 to 4 are the month and the rest is the year, giving MM-yyyy. A date shorter
		// than four characters throws here.
		String mm = date.substring(2,4);
		String yyyy = date.substring(4);
		return mm+"-"+yyyy;
	}
	
	public static String getStrDateFromDate(Date date){
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
			return sdf.format(date);
	}
	
	public String getEventName(){
		return MAEventType.nameForType(type.getType());
	}
	public int resourceForImage(){
		return MAEventType.imageResourceFortype(type.getType());
	}
	public void setDBId(String DBId){
		this.DBId = DBId;
	}
	public String getDBId(){
		return this.DBId;
	}
}
