/*
 * A location listener whose callbacks do nothing; initLocationManager registers it with the
 * location service.
 */
package com.bravinor.webview

import android.location.Location
import android.location.LocationListener
import android.os.Bundle

internal class NoOpLocationListener : LocationListener {
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onLocationChanged(location: Location) {}
}
