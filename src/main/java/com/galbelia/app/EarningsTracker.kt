/*
 * Keeps rides as a single JSON array string in private SharedPreferences, and provides save, read,
 * filter, delete and summary helpers over it. Each write reads the whole array, changes it and
 * stores it back, so that string is the only shared state; nothing is cached in memory. Reads turn
 * every entry into a Ride and sort newest first. The today and week filters compare calendar
 * fields in the default time zone and locale. summary and formatTime only compute display values.
 */
package com.galbelia.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

object EarningsTracker {

    private const val PREFS  = "earnings_prefs"
    private const val KEY_RIDES = "rides"

    /**
     * timestamp is epoch milliseconds taken when the ride is saved; deleteRide also uses it as the
     * key.
     */
    data class Ride(
        val timestamp: Long,
        val fare:      Double,
        val km:        Double,
        val minutes:   Int,
        val pickup:    String,
        val dropoff:   String
    )

    fun saveRide(
        context: Context,
        fare: Double,
        km: Double,
        minutes: Int,
        pickup: String,
        dropoff: String
    ) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        /**
         * "[]" is the default, so the first save starts from an empty array; stored text that
         * doesn't parse makes JSONArray throw.
         */
        val arr   = JSONArray(prefs.getString(KEY_RIDES, "[]"))

        val obj = JSONObject().apply {
            // The timestamp comes from the clock, not from a parameter, so two saves in the same
            // millisecond share one.
            put("ts",      System.currentTimeMillis())
            put("fare",    fare)
            put("km",      km)
            put("minutes", minutes)
            put("pickup",  pickup)
            put("dropoff", dropoff)
        }
        arr.put(obj)
        /**
         * apply writes to disk in the background, but the in-memory preferences update at once, so
         * the next read sees the new ride.
         */
        prefs.edit().putString(KEY_RIDES, arr.toString()).apply()
    }

    fun getTodayRides(context: Context): List<Ride> =
        getAllRides(context).filter { isToday(it.timestamp) }

    fun getThisWeekRides(context: Context): List<Ride> =
        getAllRides(context).filter { isThisWeek(it.timestamp) }

    fun getAllRides(context: Context): List<Ride> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val arr   = JSONArray(prefs.getString(KEY_RIDES, "[]"))
        // ts, fare, km and minutes are required, and getLong, getDouble and getInt throw if one is
        // missing. pickup and dropoff are read with optString and fall back to a default.
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Ride(
                timestamp = o.getLong("ts"),
                fare      = o.getDouble("fare"),
                km        = o.getDouble("km"),
                minutes   = o.getInt("minutes"),
                pickup    = o.optString("pickup", ""),
                dropoff   = o.optString("dropoff", "")
            )
        }.sortedByDescending { it.timestamp }
    }

    /**
     * Copies every entry whose ts differs into a new array, keeping stored order; all entries
     * matching the timestamp are dropped.
     */
    fun deleteRide(context: Context, timestamp: Long) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val arr   = JSONArray(prefs.getString(KEY_RIDES, "[]"))
        val newArr = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            if (o.getLong("ts") != timestamp) newArr.put(o)
        }
        prefs.edit().putString(KEY_RIDES, newArr.toString()).apply()
    }

    fun clearAll(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Stores an empty array rather than removing the key; readers parse it as zero rides.
        prefs.edit().putString(KEY_RIDES, "[]").apply()
    }

    /**
     * An empty list gives zero for all three totals.
     */
    fun summary(rides: List<Ride>): Summary {
        val fare    = rides.sumOf { it.fare }
        val km      = rides.sumOf { it.km }
        val minutes = rides.sumOf { it.minutes }
        return Summary(fare, km, minutes)
    }

    data class Summary(val totalFare: Double, val totalKm: Double, val totalMinutes: Int)

    private fun isToday(ts: Long): Boolean {
        val now      = Calendar.getInstance()
        val rideTime = Calendar.getInstance().apply { timeInMillis = ts }
        /**
         * Both day-of-year and year must match, so 1 January of two different years counts as
         * different days.
         */
        return now.get(Calendar.DAY_OF_YEAR) == rideTime.get(Calendar.DAY_OF_YEAR) &&
               now.get(Calendar.YEAR) == rideTime.get(Calendar.YEAR)
    }

    /**
     * Week numbering and its first day follow the default locale. The week's own year is compared,
     * so a week that spans New Year stays one week.
     */
    private fun isThisWeek(ts: Long): Boolean {
        val now      = Calendar.getInstance()
        val rideTime = Calendar.getInstance().apply { timeInMillis = ts }
        return now.get(Calendar.WEEK_OF_YEAR) == rideTime.get(Calendar.WEEK_OF_YEAR) &&
               now.weekYear == rideTime.weekYear
    }

    fun formatTime(min: Int): String {
        // 135 gives "2h 15min", 120 gives "2h 0min" and 45 gives "45min".
        val h = min / 60; val m = min % 60
        return if (h > 0) "${h}h ${m}min" else "${m}min"
    }
}
