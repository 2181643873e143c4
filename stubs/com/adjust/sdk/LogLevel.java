// Stand-in for LogLevel of the Adjust SDK (com.adjust.sdk:adjust-android), which no registry serves.
package com.adjust.sdk;

import android.util.Log;

public enum LogLevel {
    VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR), ASSERT(Log.ASSERT), SUPPRESS(Log.ASSERT + 1);

    final int androidLogLevel;

    LogLevel(int androidLogLevel) {
        this.androidLogLevel = androidLogLevel;
    }
}
