package com.raltaro.android.core.network

/** 本设备的配对已被 Mac 撤销。 */
class DeviceRevokedException : Exception("该设备已被 Mac 撤销配对")
