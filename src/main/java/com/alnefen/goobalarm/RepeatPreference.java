package com.alnefen.goobalarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.text.DateFormatSymbols;

public class RepeatPreference extends ListPreference {

    private Alarm.DaysOfWeek repeatDays = new Alarm.DaysOfWeek(0);
    private Alarm.DaysOfWeek pendingDays = new Alarm.DaysOfWeek(0);

    public RepeatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] entries = dfs.getWeekdays();
        // getWeekdays is indexed 1..7 from Sunday. Locale data that yields digits gets English
        // abbreviations instead.
        if (entries[2].equals("2")) {
            entries[2] = "Mon";
            entries[3] = "Tue";
            entries[4] = "Wed";
            entries[5] = "Thu";
            entries[6] = "Fri";
            entries[7] = "Sat";
            entries[1] = "Sun";
        }
        // Monday first, Sunday last.
        String[] dayEntries = {entries[2], entries[3], entries[4],
                entries[5], entries[6], entries[7], entries[1]};
        setEntries(dayEntries);
        // The dialog index passed to setDay follows this order, with 0 = Monday and 6 = Sunday.
        setEntryValues(dayEntries);
    }

    /**
     * Returns the live object, so changes by the caller alter this preference's state.
     */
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
            // Ticks go into pendingDays and are copied only on OK. Cancel leaves repeatDays as it
            // was.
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
        builder.setMultiChoiceItems(entries, repeatDays.toBooleanArray(),
                new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which, boolean isChecked) {
                        pendingDays.setDay(which, isChecked);
                    }
                });
    }
}
