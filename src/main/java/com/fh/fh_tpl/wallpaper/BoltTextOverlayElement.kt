/*
 * Holds one text element; glyphs splits the text by code point, so a surrogate pair counts as one
 * glyph for effect indices.
 */
package com.fh.fh_tpl.wallpaper

/**
 * 单个独立文字元素。
 */
data class BoltTextOverlayElement(
    val id: String,
    val text: String,
    val x: Float,
    val y: Float,
    val fontSize: Float,
    val color: Int,
    val opacity: Float,
    val bold: Boolean,
    val align: String,
    val layoutMode: String,
    /** canvas=相对完整画布；square=相对正方形裁切 */
    val coordSpace: String = "canvas",
    /** Unicode 码点列表，供扫光等动效按字母锚位 */
    val glyphs: List<String> = text.codePoints().toArray().map {
        String(Character.toChars(it))
    },
)
