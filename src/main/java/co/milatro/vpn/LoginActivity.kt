/*
 * Gates the app behind an access code. If a code was saved earlier, the activity goes straight to
 * MainActivity. Otherwise it reads a code, checks it over HTTPS on a worker thread, and stores it
 * only when the server answers HTTP 200. Results from the worker are posted back with
 * runOnUiThread, and the button stays disabled while a check is running.
 */
package co.milatro.vpn

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class LoginActivity : FragmentActivity() {
    private lateinit var prefs: SharedPreferences
    private lateinit var etAccessCode: EditText
    private lateinit var btnActivate: Button
    private lateinit var tvError: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("milatro", Context.MODE_PRIVATE)

        // A stored code is taken as proof of earlier activation and is not checked again; finish
        // keeps this screen out of the back stack.
        val existingCode = prefs.getString("access_code", null)
        if (existingCode != null) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_login)
        etAccessCode = findViewById(R.id.et_access_code)
        btnActivate = findViewById(R.id.btn_activate)
        tvError = findViewById(R.id.tv_error)

        btnActivate.setOnClickListener {
            // Normalizes the input, so " ab12 " becomes "AB12" both when sent and when stored.
            val code = etAccessCode.text.toString().trim().uppercase()
            if (code.isEmpty()) {
                tvError.text = "Please enter your access code"
                return@setOnClickListener
            }
            validateCode(code)
        }
    }

    private fun validateCode(code: String) {
        // The button stays disabled until a result arrives, which stops a second tap from starting
        // another request; each failure path enables it again.
        btnActivate.isEnabled = false
        tvError.text = "Validating..."

        Thread {
            try {
                // The code is user input, so it is encoded as a single path segment
                val encodedCode = URLEncoder.encode(code, "UTF-8").replace("+", "%20")
                val url = URL("https://activation.example/get/$encodedCode/uk")
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                // Reading responseCode sends the request. Any status other than 200 is treated as
                // a rejected code.
                val responseCode = conn.responseCode
                runOnUiThread {
                    if (responseCode == 200) {
                        // apply writes in the background, and on the next launch onCreate finds
                        // this value and skips the login screen.
                        prefs.edit().putString("access_code", code).apply()
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                    } else {
                        tvError.text = "Invalid access code — please try again"
                        btnActivate.isEnabled = true
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    tvError.text = "Connection error — check your internet"
                    btnActivate.isEnabled = true
                }
            }
        }.start()
    }
}
