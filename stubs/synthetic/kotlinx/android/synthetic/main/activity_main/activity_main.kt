// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions, not runnable here): the views of
// layout activity_main that MainActivity uses.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.hospital.common.R

val Activity.inputText: EditText get() = findViewById(R.id.inputText)!!
val Activity.button: View get() = findViewById(R.id.button)!!
val Activity.container: View get() = findViewById(R.id.container)!!
val Activity.bottomLayout: View get() = findViewById(R.id.bottomLayout)!!
val Activity.bdWebView: BridgeWebView get() = findViewById(R.id.bdWebView)!!
val Activity.mainLayout: RelativeLayout get() = findViewById(R.id.mainLayout)!!
val Activity.loadingImage: View get() = findViewById(R.id.loadingImage)!!
