/*
 * Runs a splash sequence in which the logo fades in with a slight overshoot, the tagline is typed
 * one character at a time, and then the whole content fades out and LoginActivity replaces this
 * screen. Each stage starts from the end action of the stage before it or from a delayed post on
 * one main-thread handler. onDestroy cancels both view animations and clears every pending post,
 * so no stage runs after destruction.
 */
package co.milatro.vpn

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity

class SplashActivity : FragmentActivity() {

    private lateinit var splashLogo: ImageView
    private lateinit var splashTagline: TextView

    private val tagline = "SECURE · CONNECT · EVOLVE"
    private var charIndex = 0
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        splashLogo    = findViewById(R.id.splash_logo)
        splashTagline = findViewById(R.id.splash_tagline)

        startLogoAnimation()
    }

    override fun onDestroy() {
        splashLogo.animate().cancel()
        findViewById<View>(android.R.id.content).animate().cancel()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun startLogoAnimation() {
        splashLogo.animate()
            .alpha(1f)
            .scaleX(1.05f)
            .scaleY(1.05f)
            .setDuration(800)
            .setStartDelay(200)
            .withEndAction {
                splashLogo.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(300)
                    .start()
                handler.postDelayed({
                    // The tagline is made fully opaque only when typing begins, starting from an
                    // empty string.
                    splashTagline.alpha = 1f
                    typeTagline()
                }, 400)
            }
            .start()
    }

    private fun typeTagline() {
        // Using <= makes the last step show the whole text: 25 characters give 26 steps, from
        // empty to full, about 1.56 s at 60 ms each, before the 800 ms pause.
        if (charIndex <= tagline.length) {
            splashTagline.text = tagline.substring(0, charIndex)
            charIndex++
            handler.postDelayed({ typeTagline() }, 60)
        } else {
            handler.postDelayed({ goToNext() }, 800)
        }
    }

    private fun goToNext() {
        findViewById<View>(android.R.id.content)
            .animate()
            .alpha(0f)
            .setDuration(500)
            .withEndAction {
                startActivity(Intent(this, LoginActivity::class.java))
                // Calling finish removes the splash screen from the back stack, so pressing back
                // from the login screen does not return here.
                finish()
            }
            .start()
    }
}
