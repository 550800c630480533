// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions, not runnable here): the views of
// layout activity_audio that AudioActivity uses.
package kotlinx.android.synthetic.main.activity_audio

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.hospital.common.R

/**
 * Each access reruns findViewById and throws when a view is absent; real synthetics cache views
 * and give null.
 */
val Activity.connectState: TextView get() = findViewById(R.id.connectState)!!
val Activity.chatTime: TextView get() = findViewById(R.id.chatTime)!!
val Activity.doctorName: TextView get() = findViewById(R.id.doctorName)!!
val Activity.doctorHeadImage: ImageView get() = findViewById(R.id.doctorHeadImage)!!
val Activity.hungUp: View get() = findViewById(R.id.hungUp)!!
val Activity.agree: View get() = findViewById(R.id.agree)!!
val Activity.handsFree: View get() = findViewById(R.id.handsFree)!!
val Activity.zoom: View get() = findViewById(R.id.zoom)!!
val Activity.medicalCase: View get() = findViewById(R.id.medicalCase)!!
val Activity.medicalImage: View get() = findViewById(R.id.medicalImage)!!
