/*
 * Plain view holder that exposes its view as v for bind lambdas.
 */
package com.hospital.common.customview

import android.support.v7.widget.RecyclerView
import android.view.View

class VH(val v: View) : RecyclerView.ViewHolder(v)
