/*
 * Sample class in a subpackage that imports MainActivity, used by the package rename tests.
 */
package com.example.app.ui

import com.example.app.MainActivity

class Screen(val activity: MainActivity)
