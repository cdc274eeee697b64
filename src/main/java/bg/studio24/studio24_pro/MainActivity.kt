/*
 * Hosts MainFragment in R.id.container and hands links that arrive while the activity is running
 * to the shared MainViewModel's url.
 */
package bg.studio24.studio24_pro

import android.content.Intent
import android.os.Bundle

import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity

import bg.studio24.studio24_pro.databinding.MainActivityBinding
import bg.studio24.studio24_pro.ui.main.MainFragment

class MainActivity : FragmentActivity() {

    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(MainActivityBinding.inflate(layoutInflater).root)
        // Only on a fresh start. After recreation the fragment manager restores MainFragment
        // itself, and replacing it again would build a second instance.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, MainFragment.newInstance())
                .commitNow()
        }
    }

    // A link that reaches the running app: MainFragment observes the url and loads it.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() returning this newest link instead of the launch intent.
        setIntent(intent)
        if (intent.action == Intent.ACTION_VIEW) {
            viewModel.url.value = intent.dataString
        }
    }
}
