/*
 * Sets up the small photo wall widget through BoltDecorProvider with its id and label.
 */
package com.fh.fh_tpl.widgets

class BoltPhotoSmallWidgetProvider : BoltDecorProvider("photo_wall_small", "照片墙")
