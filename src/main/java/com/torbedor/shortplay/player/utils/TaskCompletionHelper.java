package com.torbedor.shortplay.player.utils;

import android.content.SharedPreferences;

import com.torbedor.mmkvstore.KVStorage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's watch time as the watch tasks count it (ms): kept once a day until a task completes.
 * Java, as callers read {@code getInstance().todayReadTime} as a property and call the rest as statics.
 */
public class TaskCompletionHelper {
    private static final String STORE = "task_completion";
    private static final String KEY_DAY = "read_time_day";
    private static final String KEY_TIME = "read_time";
    private static final TaskCompletionHelper INSTANCE = new TaskCompletionHelper();

    public static TaskCompletionHelper getInstance() {
        return INSTANCE;
    }

    /** The time kept today; 0 on a new day or after a task completed. */
    public long getTodayReadTime() {
        SharedPreferences sp = KVStorage.obtainSP(STORE);
        return today().equals(sp.getString(KEY_DAY, null)) ? sp.getLong(KEY_TIME, 0) : 0;
    }

    public static void saveTodayReadTime(long time) {
        KVStorage.doCommit(KVStorage.obtainEditor(STORE).putString(KEY_DAY, today()).putLong(KEY_TIME, time), true);
    }

    /** A watch task completed: the next time reported is kept afresh. */
    public static void onTaskComplete() {
        KVStorage.doCommit(KVStorage.obtainEditor(STORE).remove(KEY_TIME), true);
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
