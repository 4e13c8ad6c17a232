// Stands in for the maker's memory monitor: asks ActivityManager whether the system is low on memory.
package com.obrobex.baseadlib.utils;

import android.app.ActivityManager;
import android.content.Context;

public class MemoryMonitor {
    private static final MemoryMonitor instance = new MemoryMonitor();

    public static MemoryMonitor getInstance() {
        return instance;
    }

    public boolean isLowMemory(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return info.lowMemory;
    }
}
