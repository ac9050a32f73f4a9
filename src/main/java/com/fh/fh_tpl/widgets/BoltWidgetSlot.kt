/*
 * Widget size classes; show renders WIDE at 480x240 and the others square.
 */
package com.fh.fh_tpl.widgets

enum class BoltWidgetSlot { SMALL, WIDE, LARGE }
