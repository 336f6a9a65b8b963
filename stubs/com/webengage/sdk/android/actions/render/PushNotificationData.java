// Stand-in for a push SDK's notification data: only the timer style's time zone that PushUtils reads.
package com.webengage.sdk.android.actions.render;

public final class PushNotificationData {

    private final TimerStyleData timerStyleData;

    public PushNotificationData(String timeZone) {
        this.timerStyleData = new TimerStyleData(timeZone);
    }

    public TimerStyleData getTimerStyleData() {
        return timerStyleData;
    }

    public static final class TimerStyleData {
        private final String timeZone;

        TimerStyleData(String timeZone) {
            this.timeZone = timeZone;
        }

        public String getTimeZone() {
            return timeZone;
        }
    }
}
