/*
 * Holds one build profile's settings (mode, flavor, ids, version, links, keys, launcher icon) and
 * converts it to and from a positional list. toList writes the nineteen fields in constructor
 * order, and fromList reads them back by the same indexes, so both must change together.
 */
package com.fh.fh_tpl

data class BuildProfilePlugin (
    val buildMode: String,
    val flavor: String,
    val appId: String,
    val versionName: String,
    val versionCode: Long,
    val channel: String,
    val appName: String,
    val userAgreementUrl: String,
    val privacyPolicyUrl: String,
    val privacyCollectionUrl: String,
    val privacyShareUrl: String,
    val childrenPrivacyUrl: String,
    val vipServiceUrl: String,
    val umengAppKey: String,
    val wxAppId: String,
    val wxAppSecret: String,
    val tencentAppId: String,
    val tencentAppSecret: String,
    val icLauncher: String,
) {
    /**
     * Index 4 holds versionCode as a Long, and every other index holds a String.
     */
    fun toList(): List<Any?> {
        return listOf(
            buildMode,
            flavor,
            appId,
            versionName,
            versionCode,
            channel,
            appName,
            userAgreementUrl,
            privacyPolicyUrl,
            privacyCollectionUrl,
            privacyShareUrl,
            childrenPrivacyUrl,
            vipServiceUrl,
            umengAppKey,
            wxAppId,
            wxAppSecret,
            tencentAppId,
            tencentAppSecret,
            icLauncher
        )
    }
    companion object {
        /**
         * Index 4 accepts Int or Long, so 7 as an Int becomes 7L. A list shorter than nineteen
         * entries, a null entry or a wrongly typed entry throws instead of yielding a profile.
         */
        fun fromList(list: List<Any?>): BuildProfilePlugin {
            return BuildProfilePlugin(
                list[0] as String,
                list[1] as String,
                list[2] as String,
                list[3] as String,
                if (list[4] is Int) (list[4] as Int).toLong() else list[4] as Long,
                list[5] as String,
                list[6] as String,
                list[7] as String,
                list[8] as String,
                list[9] as String,
                list[10] as String,
                list[11] as String,
                list[12] as String,
                list[13] as String,
                list[14] as String,
                list[15] as String,
                list[16] as String,
                list[17] as String,
                list[18] as String
            )
        }
    }
}
