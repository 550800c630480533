// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions, not runnable here): the views of
// layout item_tip_consultation, looked up under a View, that ReviewConsultationActivity uses.
package kotlinx.android.synthetic.main.item_tip_consultation.view

import android.view.View
import android.widget.TextView
import com.hospital.common.R

val View.consultationTip: TextView get() = findViewById(R.id.consultationTip)!!
val View.lookConsultation: View get() = findViewById(R.id.lookConsultation)!!
