/*
 * Handles events for one wrapped network-location target. Only event 1 is acted on: its Object[]
 * payload is unpacked into a location and a fingerprint, then filtered by location type and by a
 * minimum interval. If it passes, the event time is recorded, both values are handed to the
 * target, and the target may then be forwarded to the location service.
 */
package app.location.network;

import app.location.core.common.ServiceLocator;
import app.handler.ThreadLooper;
import app.listener.ListenerEntry;
import app.logging.Logger;

import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.amap.location.support.nl.b_2;

/**
 * 网络定位回调监听
 */
public class NetworkLocationCallback extends ListenerEntry<b_2> {

    public NetworkLocationCallback(b_2 callback, ThreadLooper looper) {
        super(callback, looper);
    }

    @Override
    public void onEvent(int what, int arg1, int arg2, Object obj) {
        switch (what) {
            case 1:
                if (obj == null) {
                    return;
                }

                // The payload must hold at least two slots, with the location at index 0 and the
                // fingerprint at index 1. Either slot may be null, and a shorter array is logged
                // and dropped.
                Object[] objs = (Object[]) obj;
                if (objs.length < 2) {
                    Logger.error("nl", "objs size:" + objs.length);
                    return;
                }

                final AmapLocationNetwork amapLocationNetwork
                        = objs[0] != null ? (AmapLocationNetwork) objs[0] : null;

                final AmapFps amapFps = objs[1] != null ? (AmapFps) objs[1] : null;

                final b_2 callback = getTarget();

                //请求级联不处理非精确定位类型
                if (callback.e() && amapLocationNetwork != null
                        && amapLocationNetwork.getLocType() != 1) {
                    return;
                }

                final long now = ServiceLocator.getClock().now();
                // When j() is false, events are throttled against the stored time. For example,
                // with d() returning 1000 and c() returning 500, an event at 1300 is ignored and
                // one at 1500 passes. When j() is true, every event passes this check.
                if (!callback.j()) {//最小时间间隔
                    if (now - callback.d() < callback.c()) {
                        return;
                    }
                }

                //定位成功,则更新时间
                callback.a(now);
                // The time is stored before the result is handed over, so the next interval check
                // measures from this accepted event.
                callback.a(amapLocationNetwork, amapFps);
                // Delivery failures are logged and swallowed, so onEvent still returns normally.
                try {
                    if (callback.j()) {
                        //主动单次、后台，则给服务层
                        ServiceLocator.getLocationService().deliver(callback);
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
                break;
        }
    }
}
