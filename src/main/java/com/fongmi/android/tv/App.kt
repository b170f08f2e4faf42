/*
 * Stores the running Application in instance during onCreate, so reading instance before that
 * throws.
 */
package com.fongmi.android.tv

import android.app.Application

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        @JvmStatic
        lateinit var instance: App
    }
}
