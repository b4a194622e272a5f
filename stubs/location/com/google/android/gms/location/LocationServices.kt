// Stand-in for Google Play services' fused location (the device here has no Play services): only the members the
// app calls, answering with the device's own newest last known location from LocationManager, or null.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(private val context: Context) {
    val lastLocation: Task<Location?>
        get() {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // The returned task is already complete, while in Play services the last-location task
            // completes later, asynchronously.
            return Tasks.forResult(manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })
        }
}
