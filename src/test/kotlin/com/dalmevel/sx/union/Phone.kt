package com.dalmevel.sx.union

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import server.ApiServer
import java.io.File
import java.time.Duration

/** Runs the app as a phone does: the API stand-in, started activities followed, the main looper run. */
object Phone {
    private var serverOf: Pair<App, ApiServer>? = null
    /** This test's API stand-in (a new one for each test's app); the app's hosts point at it. */
    val server: ApiServer get() {
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<App>()
        if (serverOf?.first !== app) serverOf = app to ApiServer.start().also { serverOf?.second?.stop() }
        return serverOf!!.second.also { System.setProperty("sx.host", it.baseUrl()) }
    }
    val activities = mutableListOf<Activity>()
    private val controllers = HashMap<Activity, ActivityController<out Activity>>()
    private val stopped = HashSet<Activity>()
    private val background = HashSet<Activity>()
    private val callers = mutableMapOf<Activity, Pair<Activity, Intent>>()
    /** Every activity intent the app started, in order (also those no activity here handles, such as the installer's). */
    val started = mutableListOf<Intent>()
    private var app: App? = null

    /** Starts an activity (the launcher by default) and lets the app run. */
    fun start(intent: Intent? = null, seconds: Long = 1): Activity {
        server
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<App>()
        if (app !== this.app) activities.clear().also { controllers.clear(); stopped.clear(); background.clear(); callers.clear(); started.clear(); this.app = app }
        val launch = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val cls = app.packageManager.getActivityInfo(launch.component!!, 0).targetActivity ?: launch.component!!.className
        open(Class.forName(cls) as Class<Activity>, launch)
        return run(seconds)
    }

    /** Opens an activity over the one shown, which pauses and stops as on a phone. */
    private fun open(cls: Class<Activity>, intent: Intent): Activity {
        val below = activities.lastOrNull { !it.isFinishing && !it.isDestroyed && it !in stopped }
        below?.let { controllers[it]?.pause() }
        val c = Robolectric.buildActivity(cls, intent).setup()
        below?.let { controllers[it]?.stop(); stopped += it }
        controllers[c.get()] = c
        activities += c.get()
        return c.get()
    }

    /** Runs the main looper for about [seconds] (real and simulated time), starting each activity the app starts and handing results back. */
    fun run(seconds: Long = 1): Activity {
        val end = System.currentTimeMillis() + seconds * 1000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
            for (a in activities.toList()) {
                val next = shadowOf(a).nextStartedActivity?.also { started += it } ?: continue
                val cls = next.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() } ?: continue
                if (Activity::class.java.isAssignableFrom(cls)) {
                    val caller = activities.lastOrNull { !it.isFinishing && !it.isDestroyed } ?: a
                    val forResult = shadowOf(a).peekNextStartedActivityForResult()?.intent === next
                    val child = open(cls as Class<Activity>, next)
                    if (forResult) callers[child] = caller to shadowOf(a).nextStartedActivityForResult.intent
                }
            }
            callers.entries.removeIf { (child, caller) -> child.isFinishing.also { if (it) shadowOf(caller.first).receiveResult(caller.second, shadowOf(child).resultCode, shadowOf(child).resultIntent) } }
            // A finished activity is destroyed and the one below it comes back to the front.
            for (a in activities.filter { it.isFinishing && !it.isDestroyed }) controllers[a]?.run { if (a !in stopped) pause().stop(); destroy() }
            activities.lastOrNull { !it.isFinishing && !it.isDestroyed }?.takeIf { it !in background && stopped.remove(it) }?.let { controllers[it]?.restart()?.resume() }
        } while (System.currentTimeMillis() < end)
        return top()
    }

    /** Runs until [check] holds, for at most [seconds]. */
    fun until(seconds: Long = 10, check: () -> Boolean): Activity {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("the app did not get there in ${seconds}s: ${texts()}")
            run(0)
        }
        return top()
    }

    /** Takes [a] off the screen as the system does: paused, stopped and, unless it stays in the background, destroyed. */
    fun close(a: Activity, destroy: Boolean = true) {
        if (!a.isDestroyed) controllers[a]?.run { if (a !in stopped) pause().stop(); if (destroy) destroy() else { stopped += a; background += a } }
    }

    /** Each test's rule: when the test ends its activities close, so no window of theirs is laid out while the next test starts. */
    val closesTheApp = object : ExternalResource() {
        override fun after() = activities.forEach { close(it) }
    }

    fun top(): Activity = activities.last { !it.isFinishing && !it.isDestroyed }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The visible texts of the screen shown: the top activity, then a dialog over it. */
    fun texts(): List<String> = listOfNotNull(top().window.decorView, dialog()?.window?.decorView).flatMap { textsOf(it) }

    private fun textsOf(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun click(id: Int) = clickOn(dialog()?.findViewById(id) ?: top().findViewById(id))

    fun clickOn(view: View) {
        view.performClick()
        run(0)
    }

    /** Draws the screen shown (the activity, a dialog centred over it) into a PNG. */
    fun screenshot(name: String): File {
        val root = top().window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        dialog()?.window?.decorView?.let { d ->
            if (d.width == 0) d.layout(0, 0, root.width * 9 / 10, d.measuredHeight.takeIf { it > 0 } ?: (root.height / 2))
            canvas.save()
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            canvas.drawARGB(0, 0, 0, 0)
            d.draw(canvas)
            canvas.restore()
        }
        val file = File("target/screenshots/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
