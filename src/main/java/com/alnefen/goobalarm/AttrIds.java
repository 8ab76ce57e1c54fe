/*
 * Holds styleable attribute tables. Each int[] lists attribute resource ids, and each Name_attr
 * constant is the position of that attribute within the array of the same prefix.
 */
package com.alnefen.goobalarm;

public final class AttrIds {

    public static final class Styleable {

        public static final int[] AdsAttrs = {
                0x7f010000, 0x7f010001, 0x7f010002
        };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] AnalogAlarmClock = {
                0x7f010003, 0x7f010004
        };
        public static final int AnalogAlarmClock_hand_alarmHour = 0;
        public static final int AnalogAlarmClock_hand_second = 1;
        public static final int[] AppTheme = {
                0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008
        };
        /**
         * Index constants do not follow the order in which they are declared here. The title style
         * sits at index 0 and the home style at 2, so use the constant rather than counting.
         */
        public static final int AppTheme_actionbarCompatItemHomeStyle = 2;
        public static final int AppTheme_actionbarCompatItemStyle = 1;
        public static final int AppTheme_actionbarCompatProgressIndicatorStyle = 3;
        public static final int AppTheme_actionbarCompatTitleStyle = 0;
        public static final int[] BezelImageView = {
                0x7f010009, 0x7f01000a
        };
        public static final int BezelImageView_borderDrawable = 1;
        public static final int BezelImageView_maskDrawable = 0;
    }
}
