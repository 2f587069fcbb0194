/*
 * Holds one launcher entry: its title, icon, package name, flags and a launch Intent that
 * setActivity() builds. Each call to setActivity() replaces the intent with a new one instead of
 * changing the old one.
 */
package com.dalnorix.aaa.app.config;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One launchable app of the launcher app list.
 */
public class LauncherAppInfo {
    private String title;
    private Intent intent;
    private int flags;
    private Drawable icon;
    private String packageName;

    /**
     * Kept as a plain String, so getTitle() can be cast to String.
     */
    public void setTitle(CharSequence title) {
        // A null title stays null; any other CharSequence is turned into a String, which drops
        // styling spans.
        this.title = title == null ? null : title.toString();
    }

    public CharSequence getTitle() {
        return title;
    }

    /**
     * The launch intent: MAIN/LAUNCHER for that component, with the given flags.
     */
    public void setActivity(ComponentName className, int launchFlags) {
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(className);
        // setFlags replaces any flags on the new intent with launchFlags; it does not add to them.
        intent.setFlags(launchFlags);
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
