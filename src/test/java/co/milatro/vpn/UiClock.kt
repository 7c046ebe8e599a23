package co.milatro.vpn

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper's clock in 100 ms steps, 30 s at most, and gives the app's worker threads
 * real time between steps, until [done] holds.
 */
fun runClockUntil(done: () -> Boolean) {
    repeat(300) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}
