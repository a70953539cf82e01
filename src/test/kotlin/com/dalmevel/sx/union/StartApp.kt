package com.dalmevel.sx.union

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start (README): the app on a phone, from the manifest's launcher; prints the screen and saves a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val seconds = System.getProperty("seconds", "5").toLong()
        Phone.start(seconds = seconds)
        println("== ${Phone.top().javaClass.simpleName}")
        Phone.texts().forEach { println(it) }
        println("screenshot: " + Phone.screenshot("start").absolutePath)
    }
}
