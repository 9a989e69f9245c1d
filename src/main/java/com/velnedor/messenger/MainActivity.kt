/*
 * Activity that shows QunMessengerApp as its Compose UI once created.
 */
package com.velnedor.messenger

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The base onCreate runs first, as Android requires.
        super.onCreate(savedInstanceState)
        setContent {
            QunMessengerApp()
        }
    }
}
