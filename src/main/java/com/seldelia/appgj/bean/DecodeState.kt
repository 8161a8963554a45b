package com.seldelia.appgj.bean

import android.graphics.Bitmap

/**
 * Outcome of one decode try: whether it found a code, its text and the bitmap it was read from.
 */
class DecodeState(val isState: Boolean, val text: String?, val bitmap: Bitmap?)
