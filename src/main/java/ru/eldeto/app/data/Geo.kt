// The device's city for NearbyAuthorsShelf: the last known location of any enabled provider, named by the
// platform Geocoder. The permission is asked for elsewhere (Settings), never here. Under Robolectric both are
// stand-ins: a test grants ACCESS_COARSE_LOCATION, sets a last known location (ShadowLocationManager) and gives
// the Geocoder an address through a shadow of its own (Robolectric's has none to give); without them, no city.
package ru.eldeto.app.data

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Geo {
    fun hasPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** "City, Region" where the device was last seen, or null when no location or address is known. */
    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    suspend fun resolveCity(ctx: Context): String? = withContext(Dispatchers.IO) {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val loc = lm.getProviders(true).firstNotNullOfOrNull { lm.getLastKnownLocation(it) } ?: return@withContext null
        val a = runCatching { Geocoder(ctx).getFromLocation(loc.latitude, loc.longitude, 1) }.getOrNull()?.firstOrNull()
        a?.locality?.let { listOfNotNull(it, a.adminArea).joinToString(", ") }
    }
}
