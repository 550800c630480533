package com.hospital.common

/**
 * 医生端启动
 */
class DoctorApplication : PatientApplication(2)
