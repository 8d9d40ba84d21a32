/*
 * Shared SDK constants: two durations in milliseconds and the Android O API level.
 */
package com.zalsaren.spirobanksmartsdk

object SdkConstants {
    const val TIMESTEP_VC_MS = 100
    const val MIN_ANDROID_SDK_FOR_HANDLER_THREAD = android.os.Build.VERSION_CODES.O
    const val MAX_MILLISECONDS_BETWEEN_ECG_PACKETS: Long = 1000
}
