/*
 * Keeps the enrollment result in encrypted preferences and reads it back key by key. Every call
 * goes through prefs(), so each read or write rebuilds the master key and encrypted file handle.
 * saveEnrollment writes all five keys in one edit. isEnrolled and clear work on the same file, and
 * clear removes every key at once.
 */
package net.torlavia.agent

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Encrypted on-device storage for the enrollment result: the WireGuard config,
 * our keys/address, and the server URL. The config contains the private key, so it
 * must never sit in plain SharedPreferences — EncryptedSharedPreferences wraps it
 * with an AES master key held in the Android Keystore (hardware-backed where
 * available).
 */
object Storage {
    private const val FILE = "gsnet_secure"

    /**
     * Nothing is cached here: the Keystore-backed master key and the EncryptedSharedPreferences
     * instance are built again on every accessor call.
     */
    private fun prefs(ctx: Context): SharedPreferences {
        val master = MasterKey.Builder(ctx.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            ctx.applicationContext,
            FILE,
            master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun saveEnrollment(ctx: Context, r: EnrollResult, server: String) {
        // apply() updates the in-memory values right away and writes to disk in the background, so
        // reads made right after this call already see the new values.
        prefs(ctx).edit()
            .putString("config", r.configText)
            .putString("pubkey", r.publicKeyB64)
            .putString("name", r.deviceName)
            .putString("address", r.address)
            .putString("server", server)
            .apply()
    }

    fun configText(ctx: Context): String? = prefs(ctx).getString("config", null)
    fun deviceName(ctx: Context): String? = prefs(ctx).getString("name", null)
    fun address(ctx: Context): String? = prefs(ctx).getString("address", null)
    fun publicKey(ctx: Context): String? = prefs(ctx).getString("pubkey", null)
    fun server(ctx: Context): String? = prefs(ctx).getString("server", null)

    /**
     * Enrollment is judged only by the stored config; the other keys are never checked.
     */
    fun isEnrolled(ctx: Context): Boolean = configText(ctx) != null

    fun clear(ctx: Context) = prefs(ctx).edit().clear().apply()
}
