package com.lanmelia.client

import android.app.Application

/** The process: hands its context to Services and starts the panel config and the prefetch. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Services.appContext = this
        Startup.begin()
    }
}
