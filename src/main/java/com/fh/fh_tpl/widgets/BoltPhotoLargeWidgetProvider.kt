/*
 * Sets up the large photo wall widget through BoltDecorProvider with its id and label.
 */
package com.fh.fh_tpl.widgets

class BoltPhotoLargeWidgetProvider : BoltDecorProvider("photo_wall_large", "照片墙大")
