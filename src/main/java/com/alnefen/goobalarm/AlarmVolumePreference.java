/*
 * A dialog preference whose seek bar sets the alarm stream volume live as the user drags it. A
 * VolumeController, created when the dialog view is bound, loads the stream's maximum and current
 * volume into the seek bar and posts each user change to a Handler that applies it; the volume
 * from before the dialog is kept so a cancel can put it back. Across a configuration change the
 * pending and original volumes travel in a SavedState parcel and are replayed into the controller
 * if one is bound.
 */
package com.alnefen.goobalarm;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class AlarmVolumePreference extends SeekBarPreference {
    public static class VolumeState {
        /**
         * A progress of -1 means nothing to restore; saveState leaves both fields at -1 until the
         * user has moved the bar.
         */
        public int progress  = -1;
        public int volume = -1;
    }

    public class VolumeController implements SeekBar.OnSeekBarChangeListener, Runnable {
        private Context context;
        private AudioManager audioManager;
        private int stream;
        private SeekBar seekBar;
        private int originalVolume;

        /**
         * run executes on the Looper of the thread that creates the controller.
         */
        private Handler handler = new Handler();
        /**
         * Last value chosen by the user, or -1 before any change.
         */
        private int pendingVolume = -1;
        private int savedProgress = -1;

        public VolumeController(Context context, SeekBar seekBar, int stream) {
            this(context, seekBar, stream, null);
        }

        public VolumeController(Context context, SeekBar seekBar, int stream, Uri soundUri) {
            this.context = context;

            this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            this.stream = stream;

            this.seekBar = seekBar;
            initSeekBar(seekBar, soundUri);
        }

        private void initSeekBar(SeekBar seekBar, Uri soundUri) {
            // The range is 0 to the stream's maximum, so progress is directly a stream volume
            // index.
            seekBar.setMax(audioManager.getStreamMaxVolume(stream));

            originalVolume = audioManager.getStreamVolume(stream);
            seekBar.setProgress(originalVolume);

            seekBar.setOnSeekBarChangeListener(this);
        }

        public void detach() {
            seekBar.setOnSeekBarChangeListener(null);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic changes such as setProgress during init are ignored, so only user drags
            // change the volume.
            if (!fromUser) {
                return;
            }

            String progStr = String.valueOf(progress);
            // valueView and suffix come from SeekBarPreference; e.g. progress 5 with suffix "%"
            // shows "5%".
            valueView.setText((suffix == null) ? progStr : progStr.concat(suffix));

            postVolume(progress);
        }

        void postVolume(int progress) {
            this.pendingVolume = progress;
            // Removing before posting coalesces rapid drags: at most one run is queued, and it
            // applies the latest pendingVolume.
            handler.removeCallbacks(this);
            handler.post(this);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        public void run() {
            // Flags 0 sets the volume without showing the system volume UI or playing a sound.
            audioManager.setStreamVolume(stream, pendingVolume, 0);
        }

        public void saveState(VolumeState state) {
            // Saves only after the user moved the bar; originalVolume goes with it so the next
            // controller can still restore the volume from before the dialog opened.
            if (pendingVolume >= 0) {
                state.progress = pendingVolume;
                state.volume = originalVolume;
            }
        }

        public void restoreVolume() {
            audioManager.setStreamVolume(stream, originalVolume, 0);
        }

        public void restoreState(VolumeState state) {
            if (state.progress != -1) {
                // The saved original replaces the one the new controller just read, which already
                // reflects the volume applied while dragging.
                originalVolume = state.volume;
                pendingVolume = state.progress;
                postVolume(pendingVolume);
            }
        }
    }

    // State of the Dialog displayed to the user.
    private static class SavedState extends Preference.BaseSavedState {
        /**
         * The two fields are written after the superclass state and read back in the same order.
         */
        VolumeState state = new VolumeState();

        public SavedState(Parcel source) {
            super(source);
            state.progress = source.readInt();
            state.volume = source.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        VolumeState getState() {
            return state;
        }

        public void writeToParcel(Parcel destination, int flags) {
            super.writeToParcel(destination, flags);
            destination.writeInt(state.progress);
            destination.writeInt(state.volume);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    private int streamType = AudioManager.STREAM_ALARM;
    private VolumeController volumeController;

    public AlarmVolumePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * If the dialog is still on screen the original volume is put back before the listener is
     * detached and the controller dropped.
     */
    private void releaseController() {
        if (volumeController != null) {
            Dialog dialog = getDialog();
            if (dialog != null && dialog.isShowing()) {
                volumeController.restoreVolume();
            }
            volumeController.detach();
            volumeController = null;
        }
    }

    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        // A new controller per bind reads the current stream volume as the value a cancel
        // restores.
        volumeController = new VolumeController(getContext(), seekBar, streamType);
    }

    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Cancel puts back the volume from before the dialog opened; confirm keeps the volume
        // already applied while dragging.
        if (!positiveResult && volumeController != null) {
            volumeController.restoreVolume();
        }
        releaseController();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only an object of exactly SavedState's class, as made by onSaveInstanceState below, is
        // unpacked here; anything else goes to the superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState)state;
        super.onRestoreInstanceState(myState.getSuperState());

        // With no controller bound, the saved volumes are dropped.
        if (volumeController != null) {
            volumeController.restoreState(myState.getState());
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        // Saved even if the user never moved the bar, in which case both fields stay -1.
        final SavedState myState = new SavedState(superState);
        if (volumeController != null) {
            volumeController.saveState(myState.getState());
        }
        return myState;
    }
}
