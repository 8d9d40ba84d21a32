/*
 * Reports whether location services are on, reading the system LocationManager through the
 * AndroidX compat helper rather than calling it directly.
 */
package com.zalsaren

import android.content.Context
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat

object LocationUtility {
    /**
     * Whether the phone's location services are on.
     */
    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return LocationManagerCompat.isLocationEnabled(locationManager)
    }
}
