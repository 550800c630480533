/*
 * Renders a prescription into an off-screen view, draws it to a JPEG and uploads it, then links
 * the uploaded file's URL to the prescription with the given id. invoke fills in the patient,
 * diagnosis and doctor fields and gives the medicine list to a RecyclerView. It then measures and
 * lays out the view at a fixed width and paints it onto a bitmap. The upload and link calls are
 * chained, so success runs only after both complete.
 */
package com.hospital.common.webview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.hospital.common.R
import com.hospital.common.common.AppManager
import com.hospital.common.customview.VH
import com.hospital.common.entry.MedicineDetail
import com.hospital.common.http.Api
import com.hospital.common.util.BitmapUtils
import com.hospital.common.util.ScreenUtils

import java.io.File

internal class PrescriptionImageUploader(private val handler: MyJavaScriptHandler, private val id: Int,private val success: () -> Unit)
    : (MedicineDetail) -> Unit {
    override fun invoke(medicineDetail: MedicineDetail) {
        val detailView = LayoutInflater.from(handler.activity).inflate(R.layout.layout_prescription_detail, null, false)
        val prescription = medicineDetail.data.belongs_to_prescription
        // Sex code 1 maps to the male label and 2 to the female label; any other value shows
        // unknown.
        val sex = when (prescription.sex) {
            1 -> "男"
            2 -> "女"
            else -> "未知"
        }

        detailView.findViewById<TextView>(R.id.patientInfo1).text = "姓名：" + prescription.name + "  性别：" + sex + "  年龄：" + prescription.age + "  科室：便民科室"+"  日期:"+medicineDetail.data.created_at
        detailView.findViewById<TextView>(R.id.patientInfo2).text = "是否孕妇：" + (if (prescription.is_pregnant ==1) "是" else "否")+"   床号："+prescription.hos_number
        detailView.findViewById<TextView>(R.id.diagnosis).text = prescription.illness
        detailView.findViewById<TextView>(R.id.doctorOrder).text = prescription.d_advice
        detailView.findViewById<TextView>(R.id.doctor1).text = "开方:" + prescription.belongs_to_doctor.name
        detailView.findViewById<TextView>(R.id.doctor2).text = "审核:" + prescription.belongs_to_admin.name
        val medList = detailView.findViewById<RecyclerView>(R.id.recyclerView)
        val divider = DividerItemDecoration(handler.activity, DividerItemDecoration.VERTICAL)
        divider.setDrawable(ColorDrawable(Color.parseColor("#CCCCCC")))
        medList.addItemDecoration(divider)
        medList.layoutManager = LinearLayoutManager(handler.activity)
        medList.adapter = object : RecyclerView.Adapter<VH>() {
            // Layout ids double as view types, so onCreateViewHolder can inflate viewType
            // directly; only the final row uses the total-price layout.
            override fun getItemViewType(position: Int): Int {
                return if (position == itemCount - 1) {
                    R.layout.item_medicine_total_price
                } else {
                    R.layout.item_medicine
                }
            }

            override fun onCreateViewHolder(parent : ViewGroup, viewType : Int): VH {
                return VH(LayoutInflater.from(handler.activity).inflate(viewType,parent,false))
            }

            override fun getItemCount(): Int {
                // One extra row is the column header and one is the total. With 3 medicines there
                // are 5 rows: positions 1 to 3 show medicines 0 to 2, and position 4 shows the
                // total.
                return medicineDetail.data.belongs_to_prescription.has_many_medicine.size + 2
            }

            override fun onBindViewHolder(vh : VH, position : Int) {
                // Position 0 reuses the medicine row layout but shows column titles instead of
                // data.
                if (position == 0) {
                    vh.v.findViewById<TextView>(R.id.medName).text = "药品名称"
                    vh.v.findViewById<TextView>(R.id.medSpec).text = "规格"
                    vh.v.findViewById<TextView>(R.id.medUnit).text = "单位"
                    vh.v.findViewById<TextView>(R.id.medNum).text = "数量"
                    vh.v.findViewById<TextView>(R.id.medPrice).text = "单价"
                    vh.v.findViewById<TextView>(R.id.medUsage).text = "用法"
                } else if (position == itemCount - 1) {
                    vh.v.findViewById<TextView>(R.id.medTotalPrice).text = "¥" + medicineDetail.data.pay_amount
                } else {
                    // The index is shifted by one because position 0 is the header row.
                    val med = medicineDetail.data.belongs_to_prescription.has_many_medicine[position - 1]
                    vh.v.findViewById<TextView>(R.id.medName).text = med.m_name
                    vh.v.findViewById<TextView>(R.id.medSpec).text = med.m_specs
                    vh.v.findViewById<TextView>(R.id.medUnit).text = med.m_unit
                    vh.v.findViewById<TextView>(R.id.medNum).text = med.num.toString()
                    vh.v.findViewById<TextView>(R.id.medPrice).text = "¥" + med.p_price
                    vh.v.findViewById<TextView>(R.id.medUsage).text = med.m_usage
                }
            }
        }
        // Width is fixed at 480dp converted to pixels; a height spec of 0 is UNSPECIFIED, so the
        // view takes the height its content needs.
        detailView.measure(View.MeasureSpec.makeMeasureSpec(ScreenUtils.dip2px(handler.activity, 480f), View.MeasureSpec.EXACTLY), 0)
        // Layout must run before width and height are read below, because both stay 0 until the
        // view is laid out.
        detailView.layout(0, 0, detailView.measuredWidth, detailView.measuredHeight)
        val bitmap = Bitmap.createBitmap(detailView.width, detailView.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // JPEG keeps no alpha, so filling white first gives a solid background wherever the view
        // is transparent.
        canvas.drawColor(Color.WHITE)
        detailView.draw(canvas)
        // Every render overwrites the same fixed file name in the cache directory.
        val photoFile = File(AppManager.appCacheDir + "/photo.jpg")
        BitmapUtils.saveBitmapAsJPG(bitmap,photoFile,70)
        // The link call runs only from the upload's result, using the URL that result returns.
        Api.uploadFile(9, photoFile, {
            Api.addEletricPrescription(id,it.url){
               success()
            }

        })
    }

}
