/*
 * Declares the app's main activity, a BaseLasActivity constructed with 120.
 */
package com.fenriria.abm

import com.fenriria.core.BaseLasActivity

class MainActivity : BaseLasActivity(120)
