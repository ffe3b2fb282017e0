/*
 * Persists calculator settings in one private SharedPreferences file through paired getters and
 * setters, each touching a single key. Every getter supplies a fixed default when its key is
 * absent, so callers get a value even before any setter has run. Setters use apply, which updates
 * the in-memory values at once and writes to disk in the background, so a read straight after a
 * write sees the new value. Nothing here validates input; any Int or String is stored as given.
 */
package com.example.icalculator

import android.content.Context

object Prefs {
    private const val FILE = "icalculator_prefs"
    private const val KEY_OPS = "ops_count"
    private const val KEY_OFFSET = "minute_offset"
    private const val KEY_FMT = "date_format"
    private const val KEY_FORCED  = "forced_number"
    private const val KEY_AC_TAPS  = "ac_taps"
    private const val KEY_PCT_TAPS = "pct_taps"
    private const val KEY_PM_TAPS  = "pm_taps"

    /**
     * Defaults to 3 when unset.
     */
    fun getOpsCount(ctx: Context): Int =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(KEY_OPS, 3)

    fun setOpsCount(ctx: Context, v: Int) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt(KEY_OPS, v).apply()

    fun getMinuteOffset(ctx: Context): Int =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(KEY_OFFSET, 0)

    fun setMinuteOffset(ctx: Context, v: Int) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt(KEY_OFFSET, v).apply()

    fun getDateFormat(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_FMT, "HHmmddMMyy") ?: "HHmmddMMyy"

    fun setDateFormat(ctx: Context, v: String) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_FMT, v).apply()

    fun getForcedNumber(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_FORCED, "123456") ?: "123456"

    fun setForcedNumber(ctx: Context, v: String) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_FORCED, v).apply()

    /**
     * All three tap counts default to 4 when unset.
     */
    fun getAcTaps(ctx: Context): Int =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(KEY_AC_TAPS, 4)

    fun setAcTaps(ctx: Context, v: Int) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt(KEY_AC_TAPS, v).apply()

    fun getPctTaps(ctx: Context): Int =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(KEY_PCT_TAPS, 4)

    fun setPctTaps(ctx: Context, v: Int) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt(KEY_PCT_TAPS, v).apply()

    fun getPmTaps(ctx: Context): Int =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(KEY_PM_TAPS, 4)

    fun setPmTaps(ctx: Context, v: Int) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt(KEY_PM_TAPS, v).apply()
}
