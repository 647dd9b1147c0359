package com.galbelia.app

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Asks the directions web API (JSON form) for the route between two addresses. The URL comes from
 * the "directions_url" setting, else from R.string.directions_url; the key from R.string.directions_key.
 * Blocking: call it off the main thread.
 */
object RouteLookup {

    const val SETTINGS = "settings"
    const val KEY_URL = "directions_url"

    data class Route(val km: Double, val minutes: Int)

    /** Null when the answer's status is not "OK" or the request fails. */
    fun find(context: Context, origin: String, destination: String): Route? {
        val base = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
            .getString(KEY_URL, null) ?: context.getString(R.string.directions_url)
        val query = "origin=" + URLEncoder.encode(origin, "UTF-8") +
            "&destination=" + URLEncoder.encode(destination, "UTF-8") +
            "&key=" + URLEncoder.encode(context.getString(R.string.directions_key), "UTF-8")
        return try {
            val conn = URL("$base?$query").openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            val body = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
            val json = JSONObject(body)
            if (json.optString("status") != "OK") return null
            val leg = json.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0)
            Route(
                km = leg.getJSONObject("distance").getDouble("value") / 1000.0,
                minutes = Math.round(leg.getJSONObject("duration").getDouble("value") / 60.0).toInt()
            )
        } catch (e: IOException) {
            null
        } catch (e: JSONException) {
            null
        }
    }
}
