/*
 * Wraps one AMap location client as a process-wide singleton that makes high-accuracy, one-shot
 * location requests. initLocation must run first, because startLocation returns early while no
 * client exists. Each result stops the client and goes to the registered LocationCallback; if no
 * callback is set, the result is dropped. destroyLocation releases the client, after which
 * initLocation is needed again, while the callback stays registered.
 */
package com.dalmevel.sx.union.common

import android.content.Context
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.dalmevel.sx.union.listener.LocationCallback

object LocationHelper : AMapLocationListener {
    private var locationClient: AMapLocationClient? = null
    private var locationOption: AMapLocationClientOption? = null
    private var callback: LocationCallback? = null
    fun initLocation(ctx: Context) {
        locationClient = AMapLocationClient(ctx)
        locationOption = AMapLocationClientOption()
        locationOption?.apply {
            locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            isOnceLocation = true  // 单次定位
            isOnceLocationLatest = true
        }
        locationClient?.setLocationListener(this)
        locationClient?.setLocationOption(locationOption)
    }
    fun startLocation() {
        locationClient?:return
        locationClient?.startLocation()
    }
    /**
     * Only errorCode 0 counts as success; a null location and any non-zero error code both end in
     * onLocationFailed.
     */
    override fun onLocationChanged(location: AMapLocation?) {
        if (location != null) {
            // 收到定位结果后停止定位
            locationClient?.stopLocation()
            if (location.errorCode == 0) {
                // 定位成功回调信息
                callback?.onLocationReceived(location)
            } else {
                // 定位失败时，可通过 errorCode 判断错误原因
                 callback?.onLocationFailed()
            }
        }else{
            callback?.onLocationFailed()
        }
    }
    fun destroyLocation() {
        // 销毁定位客户端
        locationClient?.onDestroy()
        locationClient = null
        locationOption = null
    }
    fun setLocationCallback(listener: LocationCallback) {
        this.callback = listener
    }
}
