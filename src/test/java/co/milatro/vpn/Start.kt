package co.milatro.vpn

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start on this machine, where Robolectric is its host: opens the launcher activity that
 * the manifest names, runs the clock, opens each activity that the app starts and prints each
 * screen's visible texts, until a screen waits for input. The README's start command runs it;
 * `mvn test` does not pick it up.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            // The texts are kept as last seen, since a screen may fade out before the next opens.
            var shown = emptyList<String>()
            runClockUntil {
                visibleTexts(activity.window.decorView).takeIf { it.isNotEmpty() }?.let { shown = it }
                shadowOf(activity).peekNextStartedActivity() != null
            }
            println("== ${type.simpleName} ==")
            shown.forEach { println("  $it") }
            intent = shadowOf(activity).nextStartedActivity
        }
    }

    private fun visibleTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE || view.alpha == 0f -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.ifEmpty { view.hint?.let { "[$it]" } ?: "" }.toString()).filter { it.isNotEmpty() }
        else -> emptyList()
    }
}
