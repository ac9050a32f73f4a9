/*
 * Loads each widget's window polygons from a bundled JSON asset and returns them by widget id.
 * read parses the map that the asset holds from id to window arrays, keeping up to two windows per
 * id, and readWindow turns each window into normalized points or null. The first successful parse
 * is cached. A failed parse leaves the cache null, so the next call tries again.
 */
package com.fh.fh_tpl.widgets

import android.content.Context
import android.graphics.PointF
import org.json.JSONArray
import org.json.JSONObject

internal object BoltPhotoDecorWindows {
    private const val ASSET = "flutter_assets/assets/images/photo_decor_v1/windows.json"
    private const val MAX_WINDOWS = 2

    private var cached: Map<String, List<List<PointF>?>>? = null

    /**
     * Synchronized so that concurrent first calls parse the asset once. An unknown id or an
     * unreadable asset yields an empty list.
     */
    @Synchronized
    fun forWidget(
        context: Context,
        widgetId: String,
    ): List<List<PointF>?> {
        val all = cached ?: read(context).also { cached = it }
        return all?.get(widgetId).orEmpty()
    }

    private fun read(context: Context): Map<String, List<List<PointF>?>>? = try {
        val text = context.assets.open(ASSET).bufferedReader().use { it.readText() }
        val root = JSONObject(text)
        buildMap {
            val keys = root.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val windows = root.optJSONArray(key)
                val parsed = ArrayList<List<PointF>?>(
                    minOf(MAX_WINDOWS, windows?.length() ?: 0),
                )
                // Windows beyond the second are dropped: an id with five windows keeps entries 0
                // and 1. An invalid window still takes its slot as null.
                val count = minOf(MAX_WINDOWS, windows?.length() ?: 0)
                for (index in 0 until count) {
                    parsed.add(readWindow(windows?.optJSONArray(index)))
                }
                put(key, parsed)
            }
        }
    } catch (_: Exception) {
        null
    }

    // A window is a polygon of at least three vertices, each in normalized 0..1 coordinates.
    private fun readWindow(vertices: JSONArray?): List<PointF>? {
        if (vertices == null || vertices.length() < 3) return null
        val points = ArrayList<PointF>(vertices.length())
        for (index in 0 until vertices.length()) {
            val vertex = vertices.optJSONArray(index) ?: return null
            val x = vertex.optDouble(0)
            val y = vertex.optDouble(1)
            // A missing coordinate comes back as NaN from optDouble and fails the range check, so
            // one bad vertex rejects the whole window.
            if (x !in 0.0..1.0 || y !in 0.0..1.0) return null
            points.add(PointF(x.toFloat(), y.toFloat()))
        }
        return points
    }
}
