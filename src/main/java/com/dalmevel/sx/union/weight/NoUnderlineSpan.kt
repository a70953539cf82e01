/*
 * Stops a span's text from being underlined by clearing the paint's underline flag.
 */
package com.dalmevel.sx.union.weight

import android.text.TextPaint
import android.text.style.UnderlineSpan

class NoUnderlineSpan : UnderlineSpan() {
    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
    }
}
