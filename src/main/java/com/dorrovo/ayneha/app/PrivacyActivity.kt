/*
 * Shows the privacy policy screen and fills its version/date line by formatting a string resource
 * with a fixed version and the last-update text.
 */
package com.dorrovo.ayneha.app

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/** Politique de confidentialité ; la ligne version/date est renseignée à l’ouverture. */
class PrivacyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        val verDate = findViewById<TextView>(R.id.tv_version_date)
        // The format resource gets two arguments in order: the literal version, then the
        // last-update string.
        verDate.text = getString(R.string.privacy_version_format, "2.0.0", getString(R.string.privacy_last_update))
    }
}
