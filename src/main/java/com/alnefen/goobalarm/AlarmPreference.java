/*
 * Ringtone picker preference that holds the chosen alarm URI, shows its title as the summary and
 * can copy the choice into the system alarm setting. A null URI stands for a silent alarm.
 */
package com.alnefen.goobalarm;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.util.AttributeSet;

public class AlarmPreference  extends RingtonePreference {

    private Uri alarmUri;
    private boolean persistToSettings;
    
    public AlarmPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lists every ringtone type, not only alarms.
        setRingtoneType(RingtoneManager.TYPE_ALL); 
    }

    public void updateSummary() {
        try {
            if (alarmUri == null) {
                setSummary(R.string.silent_alarm_summary);
            } else {
                Ringtone alarmRing = RingtoneManager.getRingtone(getContext(), alarmUri);
                if (alarmRing != null) {
                    setSummary(alarmRing.getTitle(getContext()));
                }
            }
        } catch (SecurityException ex) {
            // Reading a ringtone title can need storage access; the helper is flagged and the
            // summary asks for permission.
            final PermissionHelper helper = PermissionHelper.getInstance();
            helper.setStoragePermissionNeeded(true);
            setSummary(R.string.storage_permission);
        }
    }

    @Override
    protected void onSaveRingtone(Uri alarmSound) {
        setAlarmUri(alarmSound);
        updateSummary();
        // The system-wide alarm alert is written only when persistToSettings is set; a null choice
        // stores null.
        if (persistToSettings) {
            Settings.System.putString( getContext().getContentResolver(),
                    Settings.System.ALARM_ALERT, alarmSound == null?null:alarmSound.toString());
        }
    }

    @Override
    protected Uri onRestoreRingtone() {
        // A default-ringtone URI is resolved to the actual default alarm sound.
        if (RingtoneManager.isDefault(alarmUri)) {
            return RingtoneManager.getActualDefaultRingtoneUri(getContext(),
                    RingtoneManager.TYPE_ALARM);
        }
        return alarmUri;
    }

    public void setAlarmUri(Uri uri) {
        this.alarmUri = uri;
    }

    public String getUriString() {
        // Null is reported as the word silent.
        return alarmUri != null ? alarmUri.toString() : "silent";
    }

}
