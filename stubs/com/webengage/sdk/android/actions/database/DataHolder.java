// Stand-in for a push SDK's data store: only the account time-zone offset (seconds from UTC) PushUtils reads.
package com.webengage.sdk.android.actions.database;

public final class DataHolder {

    private static final DataHolder INSTANCE = new DataHolder();

    private long accountTimeZoneOffset;

    public static DataHolder get() {
        return INSTANCE;
    }

    public long getAccountTimeZoneOffset() {
        return accountTimeZoneOffset;
    }

    public void setAccountTimeZoneOffset(long seconds) {
        accountTimeZoneOffset = seconds;
    }
}
