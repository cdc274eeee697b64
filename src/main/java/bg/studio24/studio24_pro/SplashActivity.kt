/*
 * Shows the splash layout, then after SPLASH_MILLIS starts MainActivity and finishes, so Back from
 * the main screen does not return here.
 */
package bg.studio24.studio24_pro

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import bg.studio24.studio24_pro.databinding.ActivitySplashBinding

class SplashActivity : Activity() {

    companion object {
        /**
         * StartTest advances the main looper by this value to reach the hand-off.
         */
        const val SPLASH_MILLIS = 1000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ActivitySplashBinding.inflate(layoutInflater).root)

        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, SPLASH_MILLIS)
    }
}
