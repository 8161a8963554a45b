package com.seldelia.appgj.utils

import android.content.Context

import androidx.datastore.DataStore
import androidx.datastore.preferences.createDataStore
import androidx.datastore.preferences.Preferences

object DataStoreUtils {
    /**
     * Reading this before create throws. Each create call replaces the stored instance.
     */
    lateinit var dataStore: DataStore<Preferences>

    fun <T> create(context: Context): DataStore<Preferences> {
        dataStore = context.createDataStore("seldelia_datastore")
        return dataStore
    }
}
