/*
 * Delegates vendor detection to OemVendor.detect and returns its result unchanged.
 */
package com.lanvilor.clock_plugin.oem

object OemVendorDetector {
  fun detect(): OemVendor = OemVendor.detect()
}
