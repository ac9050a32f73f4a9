package com.fh.fh_tpl.widgets

/** 花环相框 */
class BoltWreathWidgetProvider : BoltDecorProvider("wreath", "花环相框")
