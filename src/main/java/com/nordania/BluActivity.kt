/*
 * Hosts the BluWebView screen. On create it inflates the layout, sets up the toolbar with an up
 * button and initializes the BraviNor SDK for the UAT environment. It then registers itself as the
 * web view's listener and context parent and opens the linkage from the intent extras. Back
 * presses, permission results and activity results are forwarded to the web view, and the SDK is
 * torn down in onDestroy. Every listener callback is left empty.
 */
package com.nordania

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.bravinor.BraviNor
import com.bravinor.log.BluLogType
import com.bravinor.webview.BluWebView
import com.nordania.databinding.ActivityBluBinding

class BluActivity: AppCompatActivity(), BluWebView.IBluWebViewListener {

  private lateinit var binding: ActivityBluBinding

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    binding = ActivityBluBinding.inflate(layoutInflater)
    setContentView(binding.root)

    setSupportActionBar(binding.toolbar)
    supportActionBar?.let {
      it.title = "Acme x blu"
      it.setDisplayHomeAsUpEnabled(true)
      it.setDisplayShowHomeEnabled(true)
    }

    // Initialization runs before the web view gets its listener and before linkage opens, and
    // BraviNor.destroy in onDestroy undoes it.
    BraviNor.initialize(
      this,
      BraviNor.ENV_UAT,
      "YOUR_BLU_APP_ID"
    )

    binding.bluView.setWebViewListener(this)
    binding.bluView.setContextParent(this)

    // Without extras no linkage opens. getString returns null for an absent key, and toString
    // turns that into the text "null", so a missing key is passed as that string.
    intent.extras?.let {
      openLinkage(
        it.getString("companyCode").toString(),
        it.getString("userName").toString(),
        it.getString("deviceId").toString(),
        it.getString("challenge").toString(),
        it.getString("challengeId").toString(),
        it.getString("email").toString(),
        it.getString("lang").toString()
      )
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // Only the toolbar's up arrow is handled here, and it finishes the activity.
    return if(item.itemId == android.R.id.home) {
      finish()
      true
    } else {
      super.onOptionsItemSelected(item)
    }
  }

  override fun onBackPressed() {
    // The web view consumes the press only when it reports it can handle it; otherwise the default
    // back behaviour runs.
    if(binding.bluView.hasHandleBackPress()) {
      binding.bluView.onBackPressed()
    } else {
      super.onBackPressed()
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // The web view sees every permission result after the activity's own handling.
    binding.bluView.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // The contact picker's and the gallery's answers go back to the web view the same way.
    binding.bluView.handleActivityResult(requestCode, resultCode, data)
  }

  override fun onDestroy() {
    // Teardown runs before super.onDestroy and pairs with initialize in onCreate.
    BraviNor.destroy()
    super.onDestroy()
  }

  override fun onClose() {
  }

  override fun onLinkageFailed() {
  }

  override fun onPaymentCompleted() {
  }

  override fun onQrisCompleted() {
  }

  override fun bluIsNeedReloadPartialView() {
  }

  override fun bluIsNeedLinkage() {
  }

  override fun bluGenerateSignatureFailed() {
  }

  override fun bluLog(type: BluLogType, message: String?, error: Throwable?) {
  }

  override fun bluWebViewLoading(progress: Int) {
  }

  override fun bluWebViewDidStartNavigation() {
  }

  override fun bluWebViewDidFinishNavigation() {
  }

  override fun bluFailedLoadWebView(error: Throwable?) {
  }

  fun openLinkage (
    companyCode: String,
    userName: String,
    deviceId: String,
    challenge: String,
    challengeId: String,
    email: String,
    lang: String,

    ) {
    // Arguments pass through by name, with userName going to the web view's username parameter.
    binding.bluView.openBluLinkage(
      companyCode = companyCode,
      username = userName,
      deviceId = deviceId,
      challenge = challenge,
      challengeId = challengeId,
      email = email,
      lang = lang
    )
  }
}
