/*
 * Binds the shared slot provider to the WIDE widget slot.
 */
package com.fh.fh_tpl.widgets

class BoltStyledWideWidgetProvider : BoltStyledSlotProvider(BoltWidgetSlot.WIDE)
