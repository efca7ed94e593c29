/*
 * Holds the enrollment outcome: the ready config, the key pair, and the device details.
 */
package net.torlavia.agent

data class EnrollResult(
    val configText: String,
    val privateKeyB64: String,
    val publicKeyB64: String,
    val deviceName: String,
    val address: String,
)
