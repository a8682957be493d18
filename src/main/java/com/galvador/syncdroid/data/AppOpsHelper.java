/*
 * Reads and sets one app-op mode for this app's own package by calling AppOpsManager's checkOp and
 * setMode through reflection, looking each method up on the manager's runtime class. Both public
 * entry points first resolve the package uid from PackageManager, then pass op 15, that uid and
 * the package name to a reflective helper. A missing method, an access failure or an exception
 * thrown inside the call is printed and becomes null or false, so callers see a denied check or a
 * failed set instead of an exception.
 */
package com.galvador.syncdroid.data;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// App op 15 is the write-SMS operation.
public final class AppOpsHelper {
    /**
     * Returns the boxed result of checkOp(op, uid, packageName) as is, or null when the lookup or
     * call fails, so callers must check the type before unboxing.
     */
    private static Object invokeCheckOp(Context context, int op, int uid) {
        AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        Class<?> managerRealClass = manager.getClass();
        try {
            Method method = managerRealClass.getMethod("checkOp", Integer.TYPE, Integer.TYPE, String.class);
            return method.invoke(manager, op, uid, context.getPackageName());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static int getPackageUid(Context context) {
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A failed lookup yields uid 0, and the op calls still go ahead with that uid.
            return 0;
        }
        return info.uid;
    }

    public static boolean isOpAllowed(Context context) {
        Object o = invokeCheckOp(context, 15, getPackageUid(context));
        // A null result fails the instanceof test, so a reflection failure reads as not allowed,
        // as does any mode other than MODE_ALLOWED.
        return o instanceof Integer && (int) o == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * True only means setMode(op, uid, packageName, mode) ran without one of the caught
     * exceptions; the mode is not read back.
     */
    private static boolean invokeSetMode(Context context, int op, int uid, int mode) {
        AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        Class<?> managerRealClass = manager.getClass();
        try {
            Method method = managerRealClass.getMethod(
                    "setMode", Integer.TYPE, Integer.TYPE, String.class, Integer.TYPE);
            method.invoke(manager, op, uid, context.getPackageName(), mode);
            return true;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * False maps to MODE_IGNORED; the return value is the helper's success flag, not the resulting
     * mode.
     */
    public static boolean setOpAllowed(Context context, boolean isAllowed) {
        return invokeSetMode(context, 15, getPackageUid(context), isAllowed ?
                AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }
}
