/*
 * Receives JPush callbacks. A tapped notification opens PushMiddleActivity with its extras, and a
 * new registration id is saved under "push_register_key" and passed to App. Arriving notifications
 * and command results get no handling of their own.
 */
package com.dalmevel.sx.union.jpush

import android.content.Context
import android.content.Intent

import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

import com.custom.baselib.codec.KeyValueStore
import com.custom.baselib.codec.LogUtils
import com.dalmevel.sx.union.App

class JPushReceiver: JPushMessageReceiver() {

    override fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {
      openPushActivity(context,message)
    }

    override fun onNotifyMessageArrived(context: Context?, message: NotificationMessage?) {

    }
    private fun openPushActivity(context: Context, message: NotificationMessage){
        val mIntent = Intent(context, PushMiddleActivity::class.java)

        // The context here is not an Activity, so NEW_TASK is required to start the activity.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // PushMiddleActivity reads this "push_extra" value only when the intent has no data URI
        // and no "JMessageExtra" extra.
        mIntent.putExtra("push_extra",message.notificationExtras)
        context.startActivity(mIntent)
    }
    override fun onCommandResult(context: Context?, message: CmdMessage?) {
            super.onCommandResult(context, message)
    }
    override fun onRegister(context: Context?, registrationId: String?) {
        // A null id is ignored, so the stored key is not overwritten.
        if (registrationId != null) {
            LogUtils.logObject("onRegister:$registrationId")
            KeyValueStore.putString("push_register_key", registrationId)
            App.getInstance().updateRegisterKey(registrationId)
        }
    }

}
