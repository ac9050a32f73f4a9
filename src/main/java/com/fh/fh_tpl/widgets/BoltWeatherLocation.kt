/*
 * Serves a Flutter method channel whose "resolvePlace" call finds the device's freshest last-known
 * location and reverse-geocodes it to a city name. The result is stored as JSON under PLACE_KEY
 * and returned to Dart as a map. Resolution runs on one background thread, and every reply, along
 * with the write to storage, is posted back to the main looper. readPersisted reads the same JSON
 * shape that persist writes, so native code can reuse the last stored place.
 */
package com.fh.fh_tpl.widgets

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import org.json.JSONObject

import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.math.abs

object BoltWeatherLocation {
    const val CHANNEL = "fh_tpl/weather_location"
    /**
     * The "flutter." prefix and the "FlutterSharedPreferences" file follow the shared_preferences
     * plugin's Android storage, so the Dart side can read this entry too.
     */
    const val PLACE_KEY = "flutter.clock_v4_weather_place"

    data class Place(
        val city: String,
        val location: String,
        val updatedAtMs: Long,
    )

    /**
     * A single thread queues concurrent resolve requests and keeps the blocking geocoder work off
     * the main thread.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun attach(messenger: BinaryMessenger, context: Context) {
        /**
         * The application context is held instead of the caller's context, because it is used
         * after the async work finishes.
         */
        val appContext = context.applicationContext
        val main = Handler(Looper.getMainLooper())
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            if (call.method != "resolvePlace") {
                result.notImplemented()
                return@setMethodCallHandler
            }
            executor.execute {
                try {
                    val place = resolve(appContext)
                    // Channel results are answered on the main thread.
                    main.post {
                        // Null covers every soft failure: no permission, no fix, out-of-range
                        // coordinates or no city. Nothing is persisted in that case.
                        if (place == null) {
                            result.success(null)
                        } else {
                            persist(appContext, place)
                            result.success(
                                mapOf(
                                    "city" to place.city,
                                    "location" to place.location,
                                    "updatedAt" to place.updatedAtMs,
                                ),
                            )
                        }
                    }
                } catch (error: Exception) {
                    // Only exceptions reach Dart as an error, under the code
                    // "weather_location_failed".
                    main.post {
                        result.error("weather_location_failed", error.message, null)
                    }
                }
            }
        }
    }

    /**
     * Returns null when the entry is missing or malformed, when city or location is blank, or when
     * updatedAt is absent or not positive.
     */
    fun readPersisted(context: Context): Place? {
        val raw = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getString(PLACE_KEY, null) ?: return null
        return try {
            val json = JSONObject(raw)
            val city = json.optString("city").trim()
            val location = json.optString("location").trim()
            val updatedAt = json.optLong("updatedAt", -1L)
            if (city.isEmpty() || location.isEmpty() || updatedAt <= 0L) null
            else Place(city, location, updatedAt)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * apply() queues the write to disk in the background, while the in-memory value updates right
     * away.
     */
    fun persist(context: Context, place: Place) {
        val raw = JSONObject()
            .put("city", place.city)
            .put("location", place.location)
            .put("updatedAt", place.updatedAtMs)
            .toString()
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .edit()
            .putString(PLACE_KEY, raw)
            .apply()
    }

    @SuppressLint("MissingPermission")
    fun resolve(context: Context): Place? {
        if (!hasLocationPermission(context)) return null
        val point = lastKnownLocation(context) ?: return null
        // Non-finite or out-of-range coordinates are treated as no location, not as an error.
        if (!point.latitude.isFinite() || !point.longitude.isFinite() ||
            abs(point.latitude) > 90.0 || abs(point.longitude) > 180.0
        ) return null
        val city = reverseCity(context, point) ?: return null
        // Locale.US forces a dot decimal separator. The longitude comes first, so lon 116.397 and
        // lat 39.908 become "116.40,39.91".
        val longitude = String.format(Locale.US, "%.2f", point.longitude)
        val latitude = String.format(Locale.US, "%.2f", point.latitude)
        return Place(city, "$longitude,$latitude", System.currentTimeMillis())
    }

    private fun hasLocationPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // Either coarse or fine permission is enough.
        return fine || coarse
    }

    @SuppressLint("MissingPermission")
    private fun lastKnownLocation(context: Context): Location? {
        // Checks the network, GPS and passive providers in turn, skips any that are disabled, and
        // treats a thrown exception as no fix. The newest fix wins, and on equal times the one
        // with the smaller accuracy radius wins.
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        var best: Location? = null
        for (provider in listOf(
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        )) {
            if (!manager.isProviderEnabled(provider)) continue
            val location = try {
                manager.getLastKnownLocation(provider)
            } catch (e: Throwable) {
                null
            }
            if (location != null && (
                    best == null ||
                        location.time > best.time ||
                        location.time == best.time && location.accuracy < best.accuracy
                    )
            ) {
                best = location
            }
        }
        return best
    }

    private fun reverseCity(context: Context, location: Location): String? {
        // Without a geocoder backend no city can be named, so the whole resolve returns null.
        if (!Geocoder.isPresent()) return null
        val geocoder = Geocoder(context, Locale.CHINA)
        // On API 33 and above the listener form is used, and the calling thread waits up to 3
        // seconds. If the wait times out, results is still null and the method returns null.
        val addresses = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            var results: List<Address>? = null
            val latch = CountDownLatch(1)
            geocoder.getFromLocation(location.latitude, location.longitude, 1) { items ->
                results = items
                latch.countDown()
            }
            latch.await(3, TimeUnit.SECONDS)
            results
        } else {
            @Suppress("DEPRECATION")
            geocoder.getFromLocation(location.latitude, location.longitude, 1)
        } ?: return null
        val address = addresses.firstOrNull() ?: return null
        // The first non-blank name is used, in this order: locality, subLocality, subAdminArea,
        // adminArea.
        return listOfNotNull(address.locality, address.subLocality, address.subAdminArea, address.adminArea)
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
    }
}
