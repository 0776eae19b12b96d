package com.elnonex.monkey.androapp2020;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, which activity_000_classes lists by class name without the package
 * prefix.
 */
public final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The label the manifest gives the screen at index; the app's name when index is outside the
     * list or the screen is not declared.
     */
    public static String getTitle(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            ComponentName component = new ComponentName(context.getPackageName(),
                    context.getPackageName() + "." + classNames[index]);
            try {
                return packageManager.getActivityInfo(component, 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls through to the app's name.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
