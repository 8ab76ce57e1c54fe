/*
 * Lets the user pick repeat weekdays for an alarm in a multi-choice list dialog, Monday first,
 * using localized weekday names. setRepeatDays fills both the committed days and a working copy
 * and sets the summary. Ticks in the dialog change only the working copy, which onDialogClosed
 * copies over the committed days on a positive result.
 */
package com.alnefen.goobalarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class RepeatPreference extends ListPreference {

    /**
     * repeatDays is the committed choice, and getRepeatDays hands out this same object;
     * pendingDays collects ticks while the dialog is open.
     */
    private Alarm.DaysOfWeek repeatDays = new Alarm.DaysOfWeek(0);
    private Alarm.DaysOfWeek pendingDays = new Alarm.DaysOfWeek(0);

    public RepeatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] entries = dfs.getWeekdays();
        // When DateFormatSymbols gives "2" as the name for Monday, the names are digits, so fixed
        // English abbreviations replace all seven.
        if (entries[Calendar.MONDAY].equals("2")) {
            entries[Calendar.MONDAY] = "Mon";
            entries[Calendar.TUESDAY] = "Tue";
            entries[Calendar.WEDNESDAY] = "Wed";
            entries[Calendar.THURSDAY] = "Thu";
            entries[Calendar.FRIDAY] = "Fri";
            entries[Calendar.SATURDAY] = "Sat";
            entries[Calendar.SUNDAY] = "Sun";
        }
        // Monday first, Sunday last.
        String[] dayEntries = {entries[Calendar.MONDAY], entries[Calendar.TUESDAY],
                entries[Calendar.WEDNESDAY], entries[Calendar.THURSDAY], entries[Calendar.FRIDAY],
                entries[Calendar.SATURDAY], entries[Calendar.SUNDAY]};
        setEntries(dayEntries);
        // The names serve as both entries and values; the dialog works with list indices, not
        // values.
        setEntryValues(dayEntries);
    }

    public Alarm.DaysOfWeek getRepeatDays() {
        return repeatDays;
    }

    public void setRepeatDays(Alarm.DaysOfWeek dow) {
        repeatDays.copyFrom(dow);
        pendingDays.copyFrom(dow);
        setSummary(dow.getDaysText(getContext(), true));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            repeatDays.copyFrom(pendingDays);
            setSummary(repeatDays.getDaysText(getContext(), true));
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Ticks left over from a cancelled dialog are dropped.
        pendingDays.copyFrom(repeatDays);
        CharSequence[] entries = getEntries();
        getEntryValues();
        // The first ticks come from repeatDays; which is the index into the Monday-first list.
        builder.setMultiChoiceItems(entries, repeatDays.toBooleanArray(),
                new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which, boolean isChecked) {
                        pendingDays.setDay(which, isChecked);
                    }
                });
    }
}
