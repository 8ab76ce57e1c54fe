/*
 * Holds one alarm's settings and converts them between a database cursor row, a pipe-separated
 * string and a Parcel. The cursor reader, the string reader and serialize all use the sixteen
 * positions given by the Columns index constants, so the order of Columns.PROJECTION and the field
 * order of the string must stay in step. writeToParcel and the Parcel constructor form a separate
 * pair whose read order must match the write order. DaysOfWeek and DismissType wrap the integer
 * bitmasks stored for repeat days and dismiss modes, and turn them into display text.
 */
package com.alnefen.goobalarm;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Alarm class
 */
public final class Alarm implements Parcelable {
	
	// Public fields
	public int 		id;
	public boolean 	enabled;
	public int 		hour;
	public int 		minutes;	
	public DaysOfWeek 	daysOfWeek;
	public long 	alarmTime;
	public boolean 	vibrate;
	public String 	message;
	public Uri 		alert;
	public int 		wifiStrength 		= 80;
	public int 		wifiWeakness 		= 20;
	/**
	 * Starts as 1 << RUNTOWIFI, which is 0x02; each constructor shown here replaces it with the
	 * stored value.
	 */
	public DismissType  dismissType 		= new DismissType(1 << DismissType.RUNTOWIFI);
	public String 	wifiSSID			= null;
	/**
	 * Set only when the stored alert text is exactly "silent"; alert is not given a ringtone in
	 * that case.
	 */
	public boolean 	silent;
	public Uri 		mediaFile;
	public int		soundType;
	public int		crescendo;
	
	
	/* 
	Alarm class constructor using Cursor
	*/ 
	public Alarm(Cursor c) {

		// Columns are read by fixed index, so the cursor must come from a query that uses
		// Columns.PROJECTION in its declared order.
		id = c.getInt(Columns.ALARM_ID_INDEX);
		// Booleans are stored as integers, and only the value 1 counts as true.
		enabled = c.getInt(Columns.ALARM_ENABLED_INDEX) == 1;		
		hour = c.getInt(Columns.ALARM_HOUR_INDEX);
		minutes = c.getInt(Columns.ALARM_MINUTES_INDEX);
		daysOfWeek = new DaysOfWeek(c.getInt(Columns.ALARM_DAYS_OF_WEEK_INDEX));
		alarmTime = c.getLong(Columns.ALARM_TIME_INDEX);
		vibrate = c.getInt(Columns.ALARM_VIBRATE_INDEX) == 1;
		message = c.getString(Columns.ALARM_MESSAGE_INDEX);
		String alertString = c.getString(Columns.ALARM_ALERT_INDEX);
		// The "silent" marker is what serialize writes for a null alert, so it takes precedence
		// over parsing the text as a URI.
		if ("silent".equals(alertString)) {
			AlarmLog.log("Alarm is marked as silent");
			silent = true;
        } else {
            // A null or empty alert string leaves alert null, which triggers the default alarm
            // ringtone fallback below.
            if (alertString != null && alertString.length() != 0) {
                alert = Uri.parse(alertString);
            }
            // If the database alert is empty, use the default alert.
            if (alert == null) {
                alert = RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_ALARM);
            }
        }
		wifiStrength = c.getInt(Columns.ALARM_WIFI_STRENGTH);
		wifiWeakness = c.getInt(Columns.ALARM_WIFI_WEAKNESS);
		dismissType	 = new DismissType(c.getInt(Columns.ALARM_DISMISSTYPE));
		wifiSSID = c.getString(Columns.ALARM_WIFISSID);
		String mediaFileString = c.getString(Columns.ALARM_MEDIAFILE);
        // An empty or missing media path leaves mediaFile null.
        if (mediaFileString != null && mediaFileString.length() != 0) {
            mediaFile = Uri.parse(mediaFileString);
        }
        soundType = c.getInt(Columns.ALARM_SOUND_TYPE);
        crescendo = c.getInt(Columns.ALARM_CRESCENDO);
        
	}
	
	/* 
	Alarm class constructor using embedded Alarm String
	*/ 
	public Alarm(String alarmString) {
		AlarmLog.log("Alarm::Alarm String " + alarmString);
		// A limit of 16 keeps trailing empty fields such as a blank SSID or media path; text
		// written by serialize always has exactly 16 fields, and input with fewer makes a later
		// index throw.
		String[] alsarray = alarmString.split("\\|",16);
		// Each numeric field is parsed from text; non-numeric text throws NumberFormatException.
		// Reads follow the Columns positions, not source order, so enabled comes from slot 5.
		id = new Integer(alsarray[0]);
		enabled = new Integer(alsarray[5]) == 1;
		hour = new Integer(alsarray[1]);
		minutes = new Integer(alsarray[2]);
		daysOfWeek = new DaysOfWeek(new Integer(alsarray[3]));
		alarmTime = new Long(alsarray[4]);
		vibrate = new Integer(alsarray[6]) == 1;
		// A null message is written as an empty string, so after a round trip it comes back as ""
		// rather than null; getLabel and getRawLabel treat both the same.
		message = alsarray[7];
		String alertString = alsarray[8];
		if ("silent".equals(alertString)) {
			AlarmLog.log("Alarm is marked as silent");
			silent = true;
			alert = null;
        } else {
            if (alertString != null && alertString.length() != 0) {
                alert = Uri.parse(alertString);
            }
            // If the stored alert is empty, use the default alert.
            if (alert == null) {
                alert = RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_ALARM);
            }
        }
		wifiStrength = new Integer(alsarray[9]);
		wifiWeakness = new Integer(alsarray[10]);
		dismissType	 = new DismissType(new Integer(alsarray[11]));
		// serialize writes a null SSID as an empty string, so this yields "" and not null.
		wifiSSID = alsarray[12];
		String mediaFileString = alsarray[13];
        if (mediaFileString != null && mediaFileString.length() != 0) {
            mediaFile = Uri.parse(mediaFileString);
        }       
		soundType = new Integer(alsarray[14]);
		crescendo = new Integer(alsarray[15]);
        
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; silent travels as its own
	 * int because alert alone cannot tell silent from unset here.
	 */
	public Alarm(Parcel p) {
		id = p.readInt();
		enabled = p.readInt() == 1;
		hour = p.readInt();
		minutes = p.readInt();
		daysOfWeek = new DaysOfWeek(p.readInt());
		alarmTime = p.readLong();
		vibrate = p.readInt() == 1;
		message = p.readString();
		alert	= p.readParcelable(null);
		silent  = p.readInt() == 1;
		wifiStrength = p.readInt();	
		wifiWeakness = p.readInt();
		dismissType	=  new DismissType(p.readInt());	
		wifiSSID = p.readString();
		mediaFile = p.readParcelable(null);
		soundType = p.readInt();
		crescendo = p.readInt();
	}
	/**
	 * Creates alarms from a Parcel.
	 */
	public static final Parcelable.Creator<Alarm> CREATOR
	= new Parcelable.Creator<Alarm>() {
		public Alarm createFromParcel(Parcel p) {
			return new Alarm(p);
		}
		public Alarm[] newArray(int size) {
			return new Alarm[size];
		}
	};
	
	/**
	 * Module to serialize an alarm - pipe separated string...
	 */	
	  public String serialize() {
		  
		  // Slots are filled by their Columns position, not in source order, and every one of the
		  // 16 is set before joining.
		  String fields[] = new String[16];	
		  fields[0] = ""+id;
		  fields[5] = enabled ? "1" : "0";
		  fields[1] = ""+hour;
		  fields[2] = ""+minutes;
		  fields[3] = ""+daysOfWeek.getDays();
		  fields[4] = ""+alarmTime;
		  fields[6] = vibrate ? "1" : "0";
		  // Handle Alarms being created with no message.
		  fields[7] = (message == null) ? "" : message.replace("|".charAt(0), '*');
		  // A null alert is written as "silent", which the string constructor reads back as a
		  // silent alarm. In free text, each '|' is replaced by '*' so that the split keeps 16
		  // fields; a '|' therefore comes back as '*'.
		  if(alert != null)
			  fields[8] = alert.toString().replace("|".charAt(0), '*');
		  else
			  fields[8] = "silent";
		  fields[9] = ""+wifiStrength;
		  fields[10] = ""+wifiWeakness;
		  fields[11] = ""+dismissType.getFlags();
		  fields[12] = wifiSSID == null ? "" : wifiSSID.replace("|".charAt(0), '*');
		  if(mediaFile != null)
				  fields[13] = mediaFile.toString().replace("|".charAt(0), '*');
			  else
				  fields[13] = "";
		  fields[14] = "" + soundType;
		  fields[15] = "" + crescendo;
		  
		  StringBuffer alarmString = new StringBuffer();
		  // Joins the fields with '|' between them. For example, id 3 at 7:30, Monday to Friday
		  // (31), time 0, enabled, no vibrate, message "Wake", null alert, strengths 80/20, flags
		  // 2, no SSID or media, sound type 0, crescendo 0 gives
		  // "3|7|30|31|0|1|0|Wake|silent|80|20|2|||0|0".
		  for (int i=0;i<fields.length;i++)
		  {
			  if (i != 0)
				  alarmString.append(new String ("|" + fields[i]));
			  else
				  alarmString.append(new String (fields[i]));
		  }		
		  AlarmLog.log("Alarm::constructAlarmString String " + alarmString.toString());
		  return alarmString.toString();
	  }
	  

	public int describeContents() {
		return 0;
	}
	
	/**
	 * The write order here is the contract for the Parcel constructor; adding a field means adding
	 * it at the same point in both.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeInt(hour);
		dest.writeInt(minutes);
		dest.writeInt(daysOfWeek.getDays());
		dest.writeLong(alarmTime);
		dest.writeInt(vibrate ? 1 :0);
		dest.writeString(message);
		dest.writeParcelable(alert, flags);
		dest.writeInt(silent ? 1 : 0);
		dest.writeInt(wifiStrength);
		dest.writeInt(wifiWeakness);
		dest.writeInt(dismissType.getFlags());
		dest.writeString(wifiSSID);
		dest.writeParcelable(mediaFile, flags);
		dest.writeInt(soundType);
		dest.writeInt(crescendo);
	 }

	/*
	 * Days of week code as a single int.
	 * 0x00: no day
	 * 0x01: Monday
	 * 0x02: Tuesday
	 * 0x04: Wednesday
	 * 0x08: Thursday
	 * 0x10: Friday
	 * 0x20: Saturday
	 * 0x40: Sunday
	 * 0x7F: Monday through Sunday
	 */
	static final class DaysOfWeek {
		
		// Bitmask of all repeating days
		private int days;
		/**
		 * Maps bit index to the Calendar constant, with index 0 as Monday and 6 as Sunday; those
		 * constants index the DateFormatSymbols weekday arrays.
		 */
		private static int[] calendarDays = {
			Calendar.MONDAY,
			Calendar.TUESDAY,
			Calendar.WEDNESDAY,
			Calendar.THURSDAY,
			Calendar.FRIDAY,
			Calendar.SATURDAY,
			Calendar.SUNDAY
		};

		DaysOfWeek(int days) {
			this.days = days;
		}
	
		public int getDays() {
			return this.days;
		}

		/**
		 * returns number of days from today until next alarm
		 * @param c must be set to today
		 */
		public int getNextDayOffset(Calendar c) {
			// With no day set there is no next occurrence, and -1 is returned.
			if (days == 0) {
				return -1;
			}
			
			// Converts Calendar's Sunday-first numbering (Sunday 1, Monday 2) to the Monday-first
			// bit index: Monday gives (2+5)%7 = 0 and Sunday gives (1+5)%7 = 6.
			int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			
			int day = 0;
			int dayCount = 0;
			// Walks forward from today, wrapping through the week. Example: today Wednesday (index
			// 2), only Monday set (0x01), so the checks run on indexes 2, 3, 4, 5, 6, 0 and the
			// result is 5.
			for (; dayCount < 7; dayCount++) {
				day = (today + dayCount) % 7;
				if (isDaySet(day)) {
					break;
				}			
			}					
			return dayCount;
		}
	
		/**
		 * day is the Monday-first bit index, 0 to 6.
		 */
		private boolean isDaySet(int day) {
			return ((days & (1 << day)) > 0);
		}
	
		/**
		 * Returns string describing set of days as a separated list of days
		 * @param context to pull correct value from resources
		 * @param showNever if true, return never string if no days are set
		 */
		public String getDaysText(Context context, boolean showNever) {
			
			int sz = calendarDays.length;
			StringBuilder ds = new StringBuilder();
			
			// The two fixed cases are returned before any name lookup: no days gives "never" or an
			// empty string depending on showNever, and all seven bits (0x7F) give the every-day
			// text.
			if (days == 0) {
				if (showNever) {
					return context.getText(R.string.never).toString();
				} else {
					return "";
				}
			} else if (days == 0x7F) {
				return context.getText(R.string.every_day).toString();
			}
			
			// Count selected days
			int dayCount = 0, days = this.days;
			// Counts set bits on a local copy that shadows the field; for example, 0x15 (Monday,
			// Wednesday, Friday) gives 3.
			while (days > 0) {
				if ((days & 1) == 1) dayCount++;
				days >>= 1;
			}
			
			// Short or long days
			DateFormatSymbols dfs = new DateFormatSymbols();
			String[] dayList;
			// Short weekday names are used when more than one day is listed, and full names for a
			// single day.
			if (dayCount > 1) {
				dayList = dfs.getShortWeekdays();
			} else {
				dayList = dfs.getWeekdays();
			}
			
			// Some locales give numbers as day names, so use our own
			if (dayList[Calendar.MONDAY].equals("2")) {
				dayList[Calendar.MONDAY] = "Mon";
				dayList[Calendar.TUESDAY] = "Tue";
				dayList[Calendar.WEDNESDAY] = "Wed";
				dayList[Calendar.THURSDAY] = "Thu";
				dayList[Calendar.FRIDAY] = "Fri";
				dayList[Calendar.SATURDAY] = "Sat";
				dayList[Calendar.SUNDAY] = "Sun";			
			}
	
			// Selected days
			for (int i = 0; i < sz; i++) {
				// Lists days Monday to Sunday, adding the separator only while days remain to be
				// printed. For example, 0x05 yields the Monday name, the separator, then the
				// Wednesday name.
				if ((this.days & (1 << i)) != 0) {
					ds.append(dayList[calendarDays[i]]);
					dayCount -= 1;
					if (dayCount > 0) ds.append(context.getText(R.string.day_concat));
				}
			}
			return ds.toString();
		}
	
		/**
		 * day is the Monday-first bit index; bits for other days are left unchanged.
		 */
		public void setDay(int day, boolean isOn) {
			if (isOn) {
				days |= (1 << day);
			} else {
				days &= ~(1 << day);
			}
		}
	
		public void copyFrom(DaysOfWeek other) {
			days = other.days;
		}
	
		/**
		 * Index 0 of the result is Monday, matching the bit order.
		 */
		public boolean[] toBooleanArray() {
			boolean[] ret = new boolean[7];
			for (int i = 0; i < 7; i++) {
				ret[i] = isDaySet(i);				
			}
			return ret;
		}
	
		public boolean isRepeating() {
			return days != 0;
		}
	}
	
	/**
	 * Flags are a bitmask indexed by BUTTON, RUNTOWIFI, RUNFROMWIFI and SNOOZE, with bit 4 (0x10) for
	 * test mode. Each bitValues[i] equals 1 << i.
	 */
	static final class DismissType {
		DismissType(int flags) {
			this.flags = flags;			
		}
		private static int bitValues[] = { 0x01, 0x02, 0x04 , 0x08, 0x10};
		private int flags;
		private boolean isBitSet(int index) {
			return (flags & (1 << index)) > 0;
		}
		public static final int BUTTON = 0;
		public static final int RUNTOWIFI = 1;
		public static final int RUNFROMWIFI = 2;
		public static final int SNOOZE = 3;
		
		/**
		 * Returns array of dismiss labels
		 * @param context to pull correct value from resources
		 */
		public static String[] getDismissLabels(Context context) {	
			
			// The labels follow the BUTTON, RUNTOWIFI, RUNFROMWIFI, SNOOZE indexes; the test-mode
			// bit has no label.
			return new String[] { 
					context.getText(R.string.dismissbutton).toString(),
					context.getText(R.string.runtowifi).toString(),
					context.getText(R.string.runfromwifi).toString(),
					context.getText(R.string.snoozebutton).toString(),
					};
		}
	
		public void setBit(int index, boolean isOn) {
		
			if (isOn) {
				flags |= (1 << index);
			} else {
				flags &= ~(1 << index);
			}
		}
	
		public void copyFrom(DismissType other) {
			flags = other.flags;
		}
		
		/**
		 * Valid when the button bit is set, or when no wifi mode is chosen. Flags 0x02 (wifi only)
		 * are invalid, 0x03 (button plus wifi) is valid, and 0 is valid.
		 */
		public boolean isValid() {
			return ((flags & DismissType.bitValues[DismissType.BUTTON]) > 0) ||
			(!isWifiSelected() && !isPebble());
			
		}
		
		/**
		 * Each later check overwrites the earlier text. Flags 0x02 give dismiss_command_to with no
		 * suffix, because they are invalid. Flags 0x03 give dismiss_command_to, a space and
		 * unselectdismiss. Flags 0x01 give the button label plus a space.
		 */
		public  String getDismissText(Context context) {
			String output = "Please select at least one dismiss type!";
			
			if (isPebble())
				output = context.getString(R.string.dismiss_command_pebble);
			
			if (isValid() && !isRunFromWifi() && !isRunToWifi() && !isPebble())
				output = context.getText(R.string.dismissbutton).toString() + " ";
			
			if (isRunToWifi() && !isRunFromWifi())
				output = context.getString(R.string.dismiss_command_to);
			
			if (!isRunToWifi() && isRunFromWifi())
				output = context.getString(R.string.dismiss_command_from);
			
			if (isRunToWifi() && isRunFromWifi())
				output = context.getString(R.string.dismiss_command_to_from);
			
			if (isValid() && (isPebble() || isRunFromWifi() || isRunToWifi()))
			{
				output += " ";
				output += context.getText(R.string.unselectdismiss);
			}
			return output.toString();		
		}
		
		public  boolean isDismissButton() {			 
			return (isBitSet(DismissType.BUTTON));
		}
		
		public  boolean isTestMode() {			 
			// Test mode is bit 4 (0x10), which has no named index constant.
			return (isBitSet(4));
		}
		
		public  boolean isSnoozeSelected() {			 
			return (isBitSet(DismissType.SNOOZE));
		}
		
		public  boolean isWifiSelected() {			 
			return (isBitSet(DismissType.RUNTOWIFI) || isBitSet(DismissType.RUNFROMWIFI));
		}
		
		public  boolean isRunToWifi() 
		{
			return(isBitSet(DismissType.RUNTOWIFI));
		}
		
		public  boolean isRunFromWifi() 
		{
			return(isBitSet(DismissType.RUNFROMWIFI));
		}
		
		public  boolean isPebble() 
		{
			return(false);
		}
	
		public int getFlags() {
			return flags;
		}
	
		public boolean[] toBooleanArray() {
			// Five entries cover the four named modes plus the test-mode bit at index 4.
			boolean[] ret = new boolean[5];
			for (int i = 0; i < 5; i++) {
				ret[i] = isBitSet(i);				
			}
			return ret;
		}
	}
	
	/**
	 * Pairs each column name with a fixed position; the cursor reader, the string reader and
	 * serialize all rely on these positions.
	 */
	public static class Columns implements BaseColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.alnefen.goobalarm/alarm");

		/**
		* Hour in 24-hour localtime 0 - 23.
		* <P>Type: INTEGER</P>
		*/
		static final String HOUR = "hour";

		/**
		* Minutes in localtime 0 - 59
		* <P>Type: INTEGER</P>
		*/
		static final String MINUTES = "minutes";

		/**
		* Days of week coded as integer
		* <P>Type: INTEGER</P>
		*/
		static final String DAYS_OF_WEEK = "daysofweek";

		/**
		* Alarm time in UTC milliseconds from the epoch.
		* <P>Type: INTEGER</P>
		*/
		static final String ALARM_TIME = "alarmtime";

		/**
		* Whether the alarm is enabled or not
		* <P>Type: INTEGER</P>
		*/
		static final String ENABLED = "enabled";

		/**
		* Whether the alarm should vibrate or not
		*  <P>Type: INTEGER</P>
		*/
		static final String VIBRATE = "vibrate";

		/**
		* Message to show when alarm triggers
		* <P>Type: STRING</P>
		*/
		static final String MESSAGE = "message";

		/**
		* Alert to play when alarm triggers
		*  <P>Type: STRING</P>
		*/
		static final String ALERT = "alert";
		
		static final String WIFISTRENGTH = "wifistrength";
		
		static final String WIFIWEAKNESS= "wifiweakness";
		
		static final String DISMISTYPE = "dismissType";
		
		static final String WIFISSID = "wifiSSID";
		
		static final String MEDIAFILE = "mediaFile";
		
		static final String SOUND_TYPE = "soundType";
		
		static final String CRESCENDO = "crescendo";
		
		
		/**
		 * Each index must equal its column's position in PROJECTION below and its slot in the
		 * pipe-separated string.
		 */
		private static final int ALARM_ID_INDEX = 0;
		private static final int ALARM_HOUR_INDEX = 1;
		private static final int ALARM_MINUTES_INDEX = 2;
		private static final int ALARM_DAYS_OF_WEEK_INDEX = 3;
		private static final int ALARM_TIME_INDEX = 4;
		private static final int ALARM_ENABLED_INDEX = 5;
		private static final int ALARM_VIBRATE_INDEX = 6;
		private static final int ALARM_MESSAGE_INDEX = 7;
		private static final int ALARM_ALERT_INDEX = 8;	
		private static final int ALARM_WIFI_STRENGTH = 9;		
		private static final int ALARM_WIFI_WEAKNESS = 10;		
		private static final int ALARM_DISMISSTYPE = 11;
		private static final int ALARM_WIFISSID = 12;
		private static final int ALARM_MEDIAFILE = 13;
		private static final int ALARM_SOUND_TYPE = 14;
		private static final int ALARM_CRESCENDO = 15;
	
		static final String[] PROJECTION = 
		{
          _ID,
          HOUR,
          MINUTES,
          DAYS_OF_WEEK,
          ALARM_TIME,
          ENABLED,
          VIBRATE,
          MESSAGE,
          ALERT,
          WIFISTRENGTH,
          WIFIWEAKNESS,
          DISMISTYPE,
          WIFISSID,
          MEDIAFILE,
          SOUND_TYPE,
          CRESCENDO
		};
	}
	
	/**
	 * Falls back to the default_label resource when the message is null or empty.
	 */
	public String getLabel(Context context) {
		if (message != null && message.length() != 0) {
			return message;
		} else {
			return context.getString(R.string.default_label);
		}
	}

	// returns null if there is no explicitly named alarm
	public String getRawLabel() {
		if (message != null && message.length() != 0) {
			return message;
		} else {
			return null;
		}
	}
}
