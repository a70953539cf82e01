// Stand-in for JPush's JPushMessageReceiver: routes RECEIVE_MESSAGE intents (extra "type") to the callbacks.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String type = String.valueOf(intent.getStringExtra("type"));
        if (type.equals("register")) {
            onRegister(context, intent.getStringExtra("registration_id"));
        } else if (type.equals("notification_arrived") || type.equals("notification_opened")) {
            NotificationMessage m = new NotificationMessage();
            m.msgId = intent.getStringExtra("msg_id");
            m.notificationId = intent.getIntExtra("notification_id", 0);
            m.notificationTitle = intent.getStringExtra("title");
            m.notificationContent = intent.getStringExtra("content");
            m.notificationExtras = intent.getStringExtra("extras");
            if (type.equals("notification_opened")) onNotifyMessageOpened(context, m);
            else onNotifyMessageArrived(context, m);
        }
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    /**
     * No intent type leads here, so this stub never calls onCommandResult, while JPush calls it
     * with SDK command results.
     */
    public void onCommandResult(Context context, CmdMessage message) {
    }
}
