/*
 * Checks StoreConfig's stored values in Robolectric's shared preferences: the defaults on a fresh
 * app, the round trip of each setter, and how a visitor login and clearing the login change the
 * user values while leaving local VIP, policy agreement and the device UUID alone. It also checks
 * that the id from setUmengId is kept outside the TABLE_NAME file.
 */
package com.fh.library

import android.content.Context
import com.fh.library.store.StoreConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreConfigTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = NetHost.init("http://127.0.0.1/")

    /**
     * Order: user id, token, login status, VIP status, local VIP, policy agreed.
     */
    private fun values() = listOf(
        StoreConfig.getUserId(app), StoreConfig.getUserToken(app), StoreConfig.getLoginStatus(app),
        StoreConfig.getVipStatus(app), StoreConfig.isLocalVip(app), StoreConfig.getPolicyAgreed(app),
    )

    @Test
    fun defaultsAndTheStableDeviceUuid() {
        // The id and token default to the string "0", and the flags to false.
        assertEquals(listOf("0", "0", false, false, false, false), values())
        assertEquals(listOf(0, 0L, true), listOf(StoreConfig.getAppStartTimes(app), StoreConfig.getFirstUseTime(app), StoreConfig.isPolicyNotify(app)))
        assertEquals("", StoreConfig.getUmengId())

        // A stored empty UUID counts as missing, so a new one is made and then returned unchanged
        // on later calls.
        app.getSharedPreferences(StoreConfig.TABLE_NAME, Context.MODE_PRIVATE).edit().putString(StoreConfig.DEVICE_UUID, "").apply()
        val uuid = StoreConfig.getOrCreateDeviceUuid(app)
        assertNotEquals("", uuid)
        assertEquals(uuid, StoreConfig.getOrCreateDeviceUuid(app))
    }

    @Test
    fun valuesAreKeptAndLoginInfoResets() {
        val uuid = StoreConfig.getOrCreateDeviceUuid(app)
        StoreConfig.saveUserId(app, "42")
        StoreConfig.saveUserToken(app, "tok")
        StoreConfig.saveLoginStatus(app, true)
        StoreConfig.saveVipStatus(app, true)
        StoreConfig.setLocalVip(app, true)
        StoreConfig.setPolicyAgreed(app, true)
        assertEquals(listOf("42", "tok", true, true, true, true), values())

        // A visitor login replaces the id and token and turns login and VIP off, but it keeps
        // local VIP and policy agreement.
        StoreConfig.setVisitorLoginInfo(app, "v1", "vtok")
        assertEquals(listOf("v1", "vtok", false, false, true, true), values())
        StoreConfig.clearLoginInfo(app)
        assertEquals(listOf("0", "0", false, false, true, true), values())
        assertEquals(uuid, StoreConfig.getOrCreateDeviceUuid(app))

        // Each call adds one to the start counter: two calls give 2.
        StoreConfig.setAppStartTimes(app)
        StoreConfig.setAppStartTimes(app)
        assertEquals(2, StoreConfig.getAppStartTimes(app))
        StoreConfig.setFirstUseTime(app)
        assertTrue(StoreConfig.getFirstUseTime(app) > 0)
        // updateFirstUseTime overwrites the time that setFirstUseTime stored.
        StoreConfig.updateFirstUseTime(app, 5L)
        assertEquals(5L, StoreConfig.getFirstUseTime(app))
        StoreConfig.setPolicyNotify(app, false)
        assertFalse(StoreConfig.isPolicyNotify(app))

        // The Umeng id lives in StoreMgr's own file, not in "initpolicy".
        StoreConfig.setUmengId("um-1")
        assertEquals("um-1", StoreConfig.getUmengId())
        assertFalse(app.getSharedPreferences(StoreConfig.TABLE_NAME, Context.MODE_PRIVATE).contains(StoreConfig.UMENG_ID))
    }
}
