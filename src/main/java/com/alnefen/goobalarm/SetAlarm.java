/*
 * onCreate loads the Alarm by id, closes at once when there is none, and fills each preference
 * from the alarm. Edits take two routes. The time picker and the dismiss dialog write straight
 * into the alarm object, while the other values stay in their preferences and the change listeners
 * only refresh summaries. onBackPressed merges both routes into one setAlarm call, and for an
 * enabled alarm it shows a toast with the delay until the alarm rings.
 */
package com.alnefen.goobalarm;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Edits one alarm, chosen by the int extra "alarm_id". The preferences are not persisted: they
 * show the alarm's values, and every field is saved with one AlarmScheduler.setAlarm call when the
 * user leaves the screen with back.
 */
public class SetAlarm extends ActionBarPreferenceActivity
		implements Preference.OnPreferenceChangeListener, TimePickerDialog.OnTimeSetListener {

	// The loaded alarm. Hour, minutes and dismiss type are edited in it; the other fields are
	// read back from their preferences when saving.
	private Alarm alarm;

	private CheckBoxPreference enabledPref;
	private Preference timePref;
	private RepeatPreference repeatPref;
	private AlarmPreference alarmPref;
	private CheckBoxPreference vibratePref;
	private EditTextPreference labelPref;
	private Preference dismissPref;
	private EditTextPreference ssidPref;
	private WifiPreference strengthPref;
	private WifiPreference weaknessPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and before any AlarmScheduler lookup below.
		AlarmScheduler.init();
		super.onCreate(savedInstanceState);

		// A missing extra gives -1, which goes to getAlarm like any other id.
		int alarmId = getIntent().getIntExtra("alarm_id", -1);
		alarm = AlarmScheduler.getAlarm(getContentResolver(), alarmId);
		if (alarm == null) {
			// A deleted alarm, for example opened from an old notification.
			AlarmLog.log("SetAlarm no alarm with id " + alarmId);
			finish();
			// Returns before any preference is set up.
			return;
		}

		addPreferencesFromResource(R.xml.alarm_prefs);

		enabledPref = (CheckBoxPreference)findPreference("enabled");
		enabledPref.setChecked(alarm.enabled);

		timePref = findPreference("time");
		repeatPref = (RepeatPreference)findPreference("repeat");
		// Repeat days must be in place before updateTime, which reads them back from repeatPref.
		repeatPref.setRepeatDays(alarm.daysOfWeek);
		updateTime();

		alarmPref = (AlarmPreference)findPreference("alarm");
		alarmPref.setAlarmUri(alarm.alert);
		alarmPref.updateSummary();

		vibratePref = (CheckBoxPreference)findPreference("vibrate");
		vibratePref.setChecked(alarm.vibrate);

		labelPref = (EditTextPreference)findPreference("label");
		labelPref.setText(alarm.message);
		// The summary comes from getLabel, while the edit box gets the raw message.
		labelPref.setSummary(alarm.getLabel(this));
		labelPref.setOnPreferenceChangeListener(this);

		dismissPref = findPreference("dismiss_type");
		dismissPref.setSummary(alarm.dismissType.getDismissText(this));

		strengthPref = (WifiPreference)findPreference("wifi_strength");
		strengthPref.setValue(alarm.wifiStrength);
		// The summary shows the raw threshold number, so a value of 50 reads "50".
		strengthPref.setSummary(String.valueOf(alarm.wifiStrength));
		strengthPref.setOnPreferenceChangeListener(this);

		weaknessPref = (WifiPreference)findPreference("wifi_weakness");
		// Walking away from the router: the signal has to fall to the threshold.
		weaknessPref.setHigherIsBetter(false);
		weaknessPref.setValue(alarm.wifiWeakness);
		weaknessPref.setSummary(String.valueOf(alarm.wifiWeakness));
		weaknessPref.setOnPreferenceChangeListener(this);

		ssidPref = (EditTextPreference)findPreference("wifi_ssid");
		ssidPref.setOnPreferenceChangeListener(this);
		// Comes last because updateSsid also passes the network to both Wi-Fi preferences, which
		// must already be found.
		updateSsid(alarm.wifiSSID);
	}

	private void updateTime() {
		// Combines the edited hour and minute with the days shown now, so the summary tracks edits
		// to time or repeat days.
		Calendar c = AlarmScheduler.computeAlarmCalendar(alarm.hour, alarm.minutes, repeatPref.getRepeatDays());
		timePref.setSummary(AlarmScheduler.formatCalendarTime(this, c));
	}

	private void updateSsid(String ssid) {
		ssidPref.setText(ssid);
		ssidPref.setSummary(ssid);
		// The Wi-Fi dialogs show the live signal of this network.
		strengthPref.setSsid(ssid);
		weaknessPref.setSsid(ssid);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference == labelPref) {
			// Stored in alarm.message so that getLabel builds the summary from the new text.
			alarm.message = (String)newValue;
			labelPref.setSummary(alarm.getLabel(this));
		} else if (preference == ssidPref) {
			updateSsid((String)newValue);
		} else {
			// The seek bars report each move as an Integer.
			preference.setSummary(String.valueOf(newValue));
		}
		// Returning true lets the preference keep the new value, which saveAlarm later reads.
		return true;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (preference == timePref) {
			// The picker opens at the alarm's current time, and onTimeSet receives the choice.
			new TimePickerDialog(this, this, alarm.hour, alarm.minutes,
					AlarmScheduler.is24HourFormat(this)).show();
			// Returning true here keeps the superclass from handling the click.
			return true;
		}
		if (preference == dismissPref) {
			showDismissDialog();
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Only the in-memory alarm changes; nothing is stored until back is pressed.
		alarm.hour = hourOfDay;
		alarm.minutes = minute;
		updateTime();
	}

	/**
	 * Ticks go to a copy and reach the alarm only on OK, so cancel keeps the dismiss type as it
	 * was.
	 */
	private void showDismissDialog() {
		final Alarm.DismissType pending = new Alarm.DismissType(alarm.dismissType.getFlags());
		new AlertDialog.Builder(this)
			.setTitle(R.string.set_alarm_dismiss_type)
			.setMultiChoiceItems(Alarm.DismissType.getDismissLabels(this), pending.toBooleanArray(),
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// which is the index of the clicked row; only the copy's bit changes.
						pending.setBit(which, isChecked);
					}
				})
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alarm.dismissType.copyFrom(pending);
						dismissPref.setSummary(alarm.dismissType.getDismissText(SetAlarm.this));
					}
				})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	@Override
	public void onBackPressed() {
		// Saves before super, which finishes the activity.
		saveAlarm();
		super.onBackPressed();
	}

	private void saveAlarm() {
		boolean enabled = enabledPref.isChecked();
		Alarm.DaysOfWeek daysOfWeek = repeatPref.getRepeatDays();
		// soundType, mediaFile and crescendo have no preference here and are kept as loaded.
		AlarmScheduler.setAlarm(this, alarm.id, enabled, alarm.hour, alarm.minutes, daysOfWeek,
				vibratePref.isChecked(), labelPref.getText(), alarmPref.getUriString(),
				strengthPref.getValue(), weaknessPref.getValue(), alarm.dismissType,
				ssidPref.getText(), alarm.mediaFile == null ? null : alarm.mediaFile.toString(),
				alarm.soundType, alarm.crescendo);
		// Disabled alarms get no toast.
		if (enabled) {
			scheduleAlarm(this, alarm.hour, alarm.minutes, daysOfWeek);
		}
	}

	/**
	 * Shows a toast telling how long from now the alarm rings. A newer toast replaces it.
	 */
	static void scheduleAlarm(Context context, int hour, int minutes, Alarm.DaysOfWeek daysOfWeek) {
		Calendar c = AlarmScheduler.computeAlarmCalendar(hour, minutes, daysOfWeek);
		// delta is the number of milliseconds from now until the ring.
		long delta = c.getTimeInMillis() - System.currentTimeMillis();
		Toast toast = Toast.makeText(context, formatDelay(context, delta), Toast.LENGTH_LONG);
		ToastHelper.setToast(toast);
		toast.show();
	}

	/**
	 * Started minutes count as whole ones, so a ring 8 h 29 min 40 s away reads 8 hours 30 minutes.
	 * The next ring is always in the future, so at least one minute is shown.
	 */
	private static String formatDelay(Context context, long delta) {
		// Adding 59999 rounds up to whole minutes: 1 ms and 60000 ms both give 1, and 60001 ms
		// gives 2.
		long totalMinutes = (delta + 59999) / 60000;
		// For example, 1530 minutes gives 1530/1440 = 1 day, 1530/60 = 25 and 25%24 = 1 hour, and
		// 1530%60 = 30 minutes.
		int days = (int)(totalMinutes / (24 * 60));
		int hours = (int)(totalMinutes / 60 % 24);
		int minutes = (int)(totalMinutes % 60);
		StringBuilder parts = new StringBuilder();
		appendPart(context, parts, R.plurals.set_alarm_days, days);
		appendPart(context, parts, R.plurals.set_alarm_hours, hours);
		appendPart(context, parts, R.plurals.set_alarm_minutes, minutes);
		// Zero parts are left out, so 1 day, 0 hours and 30 minutes lists only the days and the
		// minutes.
		return context.getString(R.string.set_alarm_toast, parts.toString());
	}

	private static void appendPart(Context context, StringBuilder parts, int pluralsId, int count) {
		// A zero count adds no text.
		if (count == 0) {
			return;
		}
		// The separator goes only between parts, never before the first one.
		if (parts.length() > 0) {
			parts.append(context.getString(R.string.day_concat));
		}
		// count is passed twice: once to choose the plural form and once as the format argument.
		parts.append(context.getResources().getQuantityString(pluralsId, count, count));
	}
}
