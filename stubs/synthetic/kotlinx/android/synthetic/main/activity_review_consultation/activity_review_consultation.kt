// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions, not runnable here): the views of
// layout activity_review_consultation that ReviewConsultationActivity uses.
package kotlinx.android.synthetic.main.activity_review_consultation

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.hospital.common.R

/**
 * Lookups are uncached and throw on a missing view; real synthetics cache views and return null.
 */
val Activity.toolbarTitle: TextView get() = findViewById(R.id.toolbarTitle)!!
val Activity.toolbarBack: View get() = findViewById(R.id.toolbarBack)!!
val Activity.toolbarSubtitle: View get() = findViewById(R.id.toolbarSubtitle)!!
val Activity.audioChat: View get() = findViewById(R.id.audioChat)!!
val Activity.videoChat: View get() = findViewById(R.id.videoChat)!!
val Activity.medicalCase: View get() = findViewById(R.id.medicalCase)!!
val Activity.medicalImage: View get() = findViewById(R.id.medicalImage)!!
val Activity.tipContainer: ViewGroup get() = findViewById(R.id.tipContainer)!!
