/*
 * Runs startup setup for the whole app process and supplies Coil's single shared image loader.
 */
package ru.eldeto.app

import android.app.Application
import android.content.Context
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import ru.eldeto.app.audio.AudioController
import ru.eldeto.app.core.Session

class LibApp : Application(), SingletonImageLoader.Factory {
    override fun onCreate() { super.onCreate(); Session.appContext = applicationContext; AudioController.init(this) }

    /**
     * Coil calls this to build its singleton loader. Registering the OkHttp fetcher for Uri lets
     * the loader download network images.
     */
    override fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .components { add(OkHttpNetworkFetcherFactory(), Uri::class) }
            .build()
}
