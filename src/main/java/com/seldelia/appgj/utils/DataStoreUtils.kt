/*
 * Holds one preferences DataStore backed by the file seldelia_datastore, and create must assign it
 * before anything reads dataStore.
 */
package com.seldelia.appgj.utils

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile

object DataStoreUtils {
    lateinit var dataStore: DataStore<Preferences>

    /**
     * Each call builds a new DataStore on the same file and replaces the stored one. Reading
     * dataStore before the first call throws UninitializedPropertyAccessException.
     */
    fun <T> create(context: Context): DataStore<Preferences> {
        dataStore = PreferenceDataStoreFactory.create { context.preferencesDataStoreFile("seldelia_datastore") }
        return dataStore
    }
}
