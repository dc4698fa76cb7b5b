/*
 * Sample activity whose onCreate builder call marks where AddPlugin inserts plugin code.
 */
package com.example.app

import android.os.Bundle

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MatrixMobile(this).start()
    }

    override fun onResume() {
        super.onResume()
    }
}
