/*
 * Wraps CountDownTimer so callers supply tick and finish handlers as lambdas. Both setters should
 * run before the timer starts, because each handler is a lateinit property that the timer
 * callbacks read.
 */
package com.dalmevel.sx.union.weight

import android.os.CountDownTimer

class TimeCount(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    private lateinit var finish: (() -> Unit)
    private lateinit var onTick: ((l: Long) -> Unit)

    override fun onFinish() {
        finish()
    }

    override fun onTick(millisUntilFinished: Long) {
        // explicit invoke so the listener property is called, not this method
        onTick.invoke(millisUntilFinished)
    }

    fun setFinishListener(listener: (() -> Unit)) {
        this.finish = listener
    }

    fun setTickListener(listener: ((l: Long) -> Unit)) {
        this.onTick = listener
    }
}
