/*
 * Builds one local store and one API client per onCreate and hands both to the Compose root. The
 * dark-theme choice is read from the store, held in Compose state, and written back on every
 * change.
 */
package com.fenlalor.courier

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.fenlalor.courier.data.CourierApiClient
import com.fenlalor.courier.data.CourierLocalStore
import com.fenlalor.courier.ui.FenlalorCourierTheme
import com.fenlalor.courier.ui.CourierAppRoot

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val store = CourierLocalStore(applicationContext)
        val apiClient = CourierApiClient()
        setContent {
            // remember keeps the flag only across recompositions; when the activity is recreated,
            // the value is read from the store again.
            var isDarkTheme by remember { mutableStateOf(store.isDarkTheme()) }
            FenlalorCourierTheme(isDark = isDarkTheme) {
                CourierAppRoot(
                    store = store,
                    apiClient = apiClient,
                    isDarkTheme = isDarkTheme,
                    onThemeChange = {
                        isDarkTheme = it
                        store.setDarkTheme(it)
                    }
                )
            }
        }
    }
}
