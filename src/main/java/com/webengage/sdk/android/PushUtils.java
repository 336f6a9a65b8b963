/*
 * Static, stateless helpers for push notifications. They read the platform's notification settings
 * and package info, the account offset in the shared DataHolder and the payload's timer style, and
 * turn them into a boolean, a TimeZone or a string map. Most failures are caught and replaced by a
 * fixed fallback value, so callers get a result instead of an exception.
 */
package com.webengage.sdk.android;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.webengage.sdk.android.actions.database.DataHolder;
import com.webengage.sdk.android.actions.render.PushNotificationData;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class PushUtils {

    //Check if system push permission is granted or not
    public static boolean checkForPushOptIn(Context context) {
        // Any exception not caught inside also ends at the final return true, so an error never
        // reports the user as opted out.
        try {
            // On API 19 through 23 the post-notification app-op is read by reflection;
            // areNotificationsEnabled is used only from API 24 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                ApplicationInfo appInfo = context.getApplicationInfo();
                String pkg = context.getApplicationContext().getPackageName();
                int uid = appInfo.uid;
                try {
                    // If the hidden method or field is missing or the call fails, the exception is
                    // caught below and the method falls through to return true.
                    Class appOpsClass = Class.forName(AppOpsManager.class.getName());
                    Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                    Field opPostNotificationField = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                    // The field is static, so the argument given to get is ignored; the value read
                    // is the op code passed to checkOpNoThrow.
                    int value = (int) opPostNotificationField.get(Integer.class);
                    // Only MODE_ALLOWED counts as opted in; ignored, errored or default modes all
                    // return false.
                    return ((int) checkOpNoThrowMethod.invoke(appOpsManager, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
                } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException | RuntimeException e) {

                }

            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    return mNotificationManager.areNotificationsEnabled();
                } else {
                    // Below API 19 there is no check, so opt-in is assumed.
                    return true;
                }
            }
        } catch (Exception e) {

        }

        return true;
    }

    public static TimeZone getTimeZone(PushNotificationData pushNotificationData) {

        // USER maps to the device's current default zone, looked up again by its ID.
        if(pushNotificationData.getTimerStyleData().getTimeZone().equals("USER")){
            return TimeZone.getTimeZone(TimeZone.getDefault().getID());
        } else if(pushNotificationData.getTimerStyleData().getTimeZone().equals("ACCOUNT")){
            // The account offset is handled as seconds from UTC: it is divided by 3600 for hours,
            // and the remainder by 60 for minutes.
            long offsetFromUTC = DataHolder.get().getAccountTimeZoneOffset();
            // Custom zone ids need the sign before the hours and two-digit minutes
            long offsetMinutes = Math.abs(offsetFromUTC % (60 * 60)) / 60;
            // The sign comes from the whole offset and both parts are taken as absolute values, so
            // truncating division stays correct: -19800 gives hours 5 and minutes 1800/60 = 30,
            // making GMT-5:30, and -1800 gives hours 0 but keeps its sign, making GMT-0:30.
            String tz = "GMT"+(offsetFromUTC >=0 ? "+" : "-")+Math.abs(offsetFromUTC/ (60 * 60))+":"+(offsetMinutes < 10 ? "0" : "")+offsetMinutes;
            // A string that TimeZone cannot parse yields the GMT zone, not null.
            return TimeZone.getTimeZone(tz);
        } else {
            // Any other setting returns null, so callers must handle having no zone.
            return null;
        }

    }

    public static boolean isForegroundServiceTypeAdded(Context context) {

        try {
            Integer foregroundServiceType = null;

            // GET_SERVICES fills packageInfo.services with the declared services; an unknown
            // package name lands in the NameNotFoundException catch below.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);

            ServiceInfo[] allServiceInfo = packageInfo.services;

            // Only the TimerService entry is read, and its type is read only on API 29 and above;
            // otherwise the value stays null.
            for (ServiceInfo serviceInfo : allServiceInfo) {
                if (serviceInfo.name.equals("com.webengage.sdk.android.actions.render.TimerService")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        foregroundServiceType = serviceInfo.getForegroundServiceType();
                    }
                }
            }

            // With no matching service, or on an older platform, there is no declared type, which
            // is reported as false.
            if (foregroundServiceType == null) {
                return false;
            }
            // The type is compared as one exact value, so a service that declares several types at
            // once, or none, falls to the default and returns false.
            switch (foregroundServiceType) {
                // Each declared type passes only when the app holds the foreground-service
                // permission named for that same type.
                case ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC:
                    return PermissionUtils.hasPermission(Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC, context);
                case ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK:
                    return PermissionUtils.hasPermission(Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK, context);
                case ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL:
                    return PermissionUtils.hasPermission(Manifest.permission.FOREGROUND_SERVICE_PHONE_CALL, context);
                case ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION:
                    return PermissionUtils.hasPermission(Manifest.permission.FOREGROUND_SERVICE_LOCATION, context);
                case ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE:
                    return PermissionUtils.hasPermission(Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE, context);
                case ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION:
                    return PermissionUtils.hasPermission(Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION, context);
                case ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA:
                    return PermissionUtils.hasPermission(Manifest.permission.FOREGROUND_SERVICE_CAMERA, context);
                case ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE:
                    return PermissionUtils.hasPermission(Manifest.permission.FOREGROUND_SERVICE_MICROPHONE, context);
                case ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH:
                    return PermissionUtils.hasPermission(Manifest.permission.FOREGROUND_SERVICE_HEALTH, context);
                case ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING:
                    return PermissionUtils.hasPermission(Manifest.permission.FOREGROUND_SERVICE_REMOTE_MESSAGING, context);
                case ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED:
                    return PermissionUtils.hasPermission(Manifest.permission.FOREGROUND_SERVICE_SYSTEM_EXEMPTED, context);
                // A short service needs no type-specific permission, so it passes without a check.
                case ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE:
                    return true;
                case ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE:

                    return PermissionUtils.hasPermission(Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE, context);
                default:
                    return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only logged, and the method then returns false.
            Logger.d("WebEngage", "Foreground service type name not found");
        }


        return false;
    }

    /**
     * Copies each top-level key of a JSON object and its value into a new HashMap, so the map
     * keeps no key order.
     */
    public static Map<String , String> prepareMap(String jsonString){
        Map<String,String> map=new HashMap<>();
        // Parse and read failures are swallowed: malformed text returns an empty map, and a
        // failure partway returns the entries already copied.
        try {

            JSONObject json = new JSONObject(jsonString);
            Iterator<String> keys = json.keys();
            while(keys.hasNext()){
                String key = keys.next();
                map.put(key,json.getString(key));
            }
        } catch (Exception e){

        }
        return map;
    }

}
