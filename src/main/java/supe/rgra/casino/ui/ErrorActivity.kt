/*
 * Shows an error image and text passed in through intent extras. Back, toolbar navigation and the
 * retry button all lead to backPress, which relaunches SplashActivity when the "isFromSplash"
 * extra is true and MainActivity otherwise. It then finishes every activity in this task affinity.
 */
package supe.rgra.casino.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import supe.rgra.casino.databinding.ActivityErrorBinding

class ErrorActivity : AppCompatActivity() {

    private lateinit var binding: ActivityErrorBinding
    private val onBackPressedCallback: OnBackPressedCallback =
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                backPress()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityErrorBinding.inflate(layoutInflater)
        setContentView(binding.root)

        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        binding.toolbar.setNavigationOnClickListener {
            // onBackPressed goes through the back dispatcher, so this reaches the enabled callback
            // and thus backPress rather than a plain finish.
            onBackPressed()
        }

        binding.retryBtn.setOnClickListener {
            onBackPressed()
        }

        val bundle = intent?.extras
        bundle?.let {
            binding.img.setImageResource(bundle.getInt("image"))
            binding.text.text = bundle.getString("text")
        }
    }

    private fun backPress(){
        if(intent?.extras?.getBoolean("isFromSplash") == true) {
            startActivity(Intent(this@ErrorActivity, SplashActivity::class.java))
        } else {
            startActivity(Intent(this@ErrorActivity, MainActivity::class.java))
        }
        finishAffinity()
    }
}
