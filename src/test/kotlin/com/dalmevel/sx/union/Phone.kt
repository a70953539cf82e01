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
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.ApiServer
import java.io.File
import java.time.Duration

/** Runs the app as a phone does: the API stand-in, started activities followed, the main looper run. */
object Phone {
    private val started: ApiServer by lazy { ApiServer.start() }
    /** This sandbox's API stand-in; the app's hosts point at it (another sandbox, e.g. other graphics, has its own). */
    val server: ApiServer get() = started.also { System.setProperty("sx.host", it.baseUrl()) }
    val activities = mutableListOf<Activity>()
    private val callers = mutableMapOf<Activity, Pair<Activity, Intent>>()
    private var app: App? = null

    /** Starts an activity (the launcher by default) and lets the app run. */
    fun start(intent: Intent? = null, seconds: Long = 1): Activity {
        server
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<App>()
        if (app !== this.app) activities.clear().also { callers.clear(); this.app = app }
        val launch = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        activities += Robolectric.buildActivity(cls, launch).setup().get()
        return run(seconds)
    }

    /** Runs the main looper for about [seconds] (real and simulated time), starting each activity the app starts and handing results back. */
    fun run(seconds: Long = 1): Activity {
        val end = System.currentTimeMillis() + seconds * 1000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
            for (a in activities.toList()) {
                val next = shadowOf(a).nextStartedActivity ?: continue
                val forResult = shadowOf(a).peekNextStartedActivityForResult()?.intent === next && shadowOf(a).nextStartedActivityForResult != null
                val cls = next.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() } ?: continue
                if (Activity::class.java.isAssignableFrom(cls)) {
                    val caller = activities.lastOrNull { !it.isFinishing && !it.isDestroyed }
                    val child = Robolectric.buildActivity(cls as Class<Activity>, next).setup().get()
                    activities += child
                    if (forResult && caller != null) callers[child] = caller to next
                }
            }
            callers.entries.removeIf { (child, caller) -> child.isFinishing.also { if (it) shadowOf(caller.first).receiveResult(caller.second, shadowOf(child).resultCode, shadowOf(child).resultIntent) } }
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
