/*
 * Flags suspicious GNSS fixes and adds extra location-source requests around them. onLocation runs
 * each fix through isBadLocation, which checks reported speeds, displacement speeds and a four-fix
 * history against GnssConfig thresholds. It then cross-checks the fix against the latest result
 * delivered to agnssListener. A bad fix adds request 2 and arms a 3-second timeout that removes
 * it, and while that window is pending every fix adds it again. The start/stop and A-GNSS methods
 * manage requests 1 and 3, and every request uses one shared GnssRequest.
 */
package app.location.gnss.support;

import app.gnss.report.LocationSource;
import app.handler.MessageHandler;
import app.handler.ThreadLooper;
import app.location.common.callback.listener.LocationListener;
import app.gnss.gpsloss.GeoUtil;
import app.logging.Logger;
import app.location.common.config.ConfigManager;
import app.location.common.device.DeviceInfo;
import app.location.common.ServiceLocator;
import gnss.report.GnssConfig;
import gnss.report.GnssDataCallback;
import gnss.report.GnssRequest;

import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.util.n;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * GNSS漂移检测
 * 
 * 功能说明：
 * - 漂移检测：根据速度变化判断定位是否可疑
 * - A-GNSS：对可疑定位发起A-GNSS请求，并将收到的结果转发给监听器
 */
public class LocationFilter {
    /** 是否保留算法漂移结果 */
    public static boolean keepAlgoDrift = false;
    /** 超时回调 */
    private Runnable timeoutRunnable;
    /** 上一次定位结果 */
    private AmapLocation lastLocation;
    /** A-GNSS定位结果 */
    private AmapLocation agnssLocation;
    /** 是否正在处理定位 */
    private boolean locationPending;
    /** 定位源管理器 */
    private LocationSource source;
    /** 定位监听器 */
    private LocationListener locationListener;
    /** 定位请求 */
    private GnssRequest request;
    /** A-GNSS数据回调 */
    private GnssDataCallback agnssListener;
    /** 消息处理器 */
    private MessageHandler handler;

    /** 是否已注册 */
    private boolean registered = false;
    
    /** 最近的定位结果列表 */
    private List<AmapLocation> recentLocations;
    /** 读写锁 */
    private ReentrantReadWriteLock lock;

    /**
     * 构造函数
     * 
     * @param source 定位源管理器
     * @param locationListener 定位监听器
     * @param thread 线程管理器
     */
    public LocationFilter(LocationSource source, LocationListener locationListener, ThreadLooper thread) {
        // When the 3-second window armed by onLocation expires, withdraw request 2 and clear the
        // pending state, so later good fixes stop re-adding it.
        this.timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (LocationFilter.this.source != null) {
                    LocationFilter.this.source.removeRequest(2);
                }
                LocationFilter.this.locationPending = false;
            }
        };
        this.request = new GnssRequest();
        this.recentLocations = new ArrayList<AmapLocation>();
        this.lock = new ReentrantReadWriteLock();
        this.agnssListener = new GnssDataCallback() {
            @Override
            public void onLocation(int msgType, AmapLocation location) {
                // Null results are dropped. Any other result is forwarded and then kept as
                // agnssLocation for isBadLocation's final cross-check, even when no listener is
                // set.
                if (location == null) {
                    return;
                } else if (LocationFilter.this.locationListener != null) {
                    LocationFilter.this.locationListener.onLocationChanged(location);
                }
                LocationFilter.this.agnssLocation = location;
                Logger.info("gnssloc", "agnss soft:" + n.a(location));
            }
        };
        this.locationListener = locationListener;
        this.source = source;
        this.request.setCallback(this.agnssListener);
        // If no handler is created, onLocation never arms the timeout or sets locationPending.
        this.handler = ServiceLocator.getInstance().createHandler(thread, null);
        // Only on device type 8 does the KeepAlgoDrift config value replace the current setting;
        // when it is true, isBadLocation flags every fix.
        if (DeviceInfo.getDeviceType() == 8) {
            keepAlgoDrift = ConfigManager.getInstance().getBoolean("KeepAlgoDrift", LocationFilter.keepAlgoDrift);
        }
    }

    /**
     * 检查车速是否稳定
     * 
     * @return 是否稳定
     */
    private boolean isSpeedStable() {
        // History is oldest first, so index 3 is the newest; fewer than four fixes never count as
        // stable.
        if (this.recentLocations.size() < 4) {
            return false;
        }
        
        this.lock.readLock().lock();
        try {
            // Each of the three segment speeds must lie within 20 km/h of their mean: 60, 70 and
            // 80 give a mean of 70 with deviations of 10, which is stable; 40, 70 and 100 deviate
            // by 30, which is not.
            double speed0 = speedBetween(recentLocations.get(3), recentLocations.get(2));
            double speed1 = speedBetween(recentLocations.get(2), recentLocations.get(1));
            double speed2 = speedBetween(recentLocations.get(1), recentLocations.get(0));
            
            double avgSpeed = (speed0 + speed1 + speed2) / 3.0;
            
            if (Math.abs(speed0 - avgSpeed) > 20.0 || Math.abs(speed1 - avgSpeed) > 20.0) {
                return false;
            }
            
            if (Math.abs(speed2 - avgSpeed) > 20.0) {
                return false;
            }
        } finally {
            this.lock.readLock().unlock();
        }
        
        return true;
    }

    /**
     * 开始监听
     */
    public void startListening() {
        if (!GnssConfig.softEnabled) {
            return;
        }
        if (!this.registered && this.source != null) {
            this.source.addRequest(1, this.request);
        }
        this.registered = true;
    }

    /**
     * 停止监听
     */
    public void stopListening() {
        if (!GnssConfig.softEnabled) {
            return;
        }
        if (this.registered && this.source != null) {
            this.source.removeRequest(1);
        }
        this.registered = false;
    }

    /**
     * 取消A-GNSS请求
     */
    public void cancelAgnssRequest() {
        if (!GnssConfig.dmaEnabled) {
            return;
        }
        this.source.removeRequest(3);
    }

    /**
     * 判断定位是否可疑
     * 
     * @param amapLocation 定位结果
     * @return 是否可疑
     */
    private boolean isBadLocation(AmapLocation amapLocation) {
        if (keepAlgoDrift) {
            return true;
        }
        
        // Both fixes must pass isLocationCorrect; otherwise there is nothing reliable to compare,
        // so the fix is accepted.
        if (!(AmapLocation.isLocationCorrect(amapLocation) && AmapLocation.isLocationCorrect(this.lastLocation))) {
            return false;
        }
        
        // Both reported speeds are scaled by 3.6, the same factor speedBetween applies, so every
        // speed check below shares one unit.
        float currentSpeed = amapLocation.getSpeed() * 3.6f;
        float lastSpeed = this.lastLocation.getSpeed() * 3.6f;
        
        // When both fixes are nearly stationary, between -1 and 10 km/h, none of the drift checks
        // apply.
        if (((-1.0f) <= currentSpeed && currentSpeed <= 10.0) && ((-1.0f) <= lastSpeed && lastSpeed <= 10.0)) {
            return false;
        }
        
        // gltThreshold is in seconds, so it is scaled to milliseconds to match the UTC times.
        if (amapLocation.getLocationUtcTime() - this.lastLocation.getLocationUtcTime() > GnssConfig.gltThreshold * 1000) {
            return true;
        }
        
        if (currentSpeed < (-1.0f)) {
            return true;
        }
        
        // Above dmsLimit, the displacement speed must stay within dmosThreshold of the mean
        // reported speed: 100 and 110 give 105, so 150 fails when dmosThreshold is 30.
        if (currentSpeed > GnssConfig.dmsLimit && Math.abs(speedBetween(amapLocation, this.lastLocation) - ((currentSpeed + lastSpeed) / 2.0)) > GnssConfig.dmosThreshold) {
            return true;
        }
        
        if (Math.abs(currentSpeed - lastSpeed) > GnssConfig.ljsLimit) {
            return true;
        }
        
        // This displacement check applies at any speed, but it only counts when the four-fix
        // history shows steady motion.
        if (Math.abs(speedBetween(amapLocation, this.lastLocation) - ((currentSpeed + lastSpeed) / 2.0)) > GnssConfig.cjsLimit && isSpeedStable()) {
            return true;
        }
        
        // The remaining checks compare against the latest A-GNSS result; without a valid one the
        // fix is accepted.
        if (!AmapLocation.isLocationCorrect(this.agnssLocation)) {
            return false;
        }
        
        // Pick the history fix closest in time to the A-GNSS result, within 2000 ms. If none
        // qualifies, 3000 stays and the check below rejects it. The current fix is not yet in the
        // history here.
        long minTimeDiff = 3000;
        AmapLocation closestLocation = amapLocation;
        
        this.lock.readLock().lock();
        try {
            for (AmapLocation loc : this.recentLocations) {
                long timeDiff = Math.abs(loc.getLocationUtcTime() - this.agnssLocation.getLocationUtcTime());
                if (timeDiff > 2000 || timeDiff >= minTimeDiff) {
                    continue;
                }
                minTimeDiff = timeDiff;
                closestLocation = loc;
            }
        } finally {
            this.lock.readLock().unlock();
        }
        
        if (minTimeDiff > 2000) {
            return false;
        }
        
        float agnssSpeed = this.agnssLocation.getSpeed() * 3.6f;
        float deltaSpeed = Math.abs(closestLocation.getSpeed() * 3.6f - agnssSpeed);
        if (deltaSpeed <= 20.0) {
            return false;
        }
        
        int satCount = this.agnssLocation.getOptAttrInt("satunms", -1);
        double speedAccuracy = this.agnssLocation.getSpeedAccuracyMetersPerSecond() * 3.6f;
        
        if (speedAccuracy < 20.0 && satCount >= GnssConfig.satCount) {
            return true;
        }
        
        // The factor is about 3.6, the same scale as speedAccuracy, so it cancels in the ratio. A
        // missing attribute yields -1 and is rejected, as is zero accuracy.
        double chipSpeedConfidence = this.agnssLocation.getOptAttrDouble("chipSpeedConfidence", -1.0) * 3.5999999046325684;
        if (chipSpeedConfidence < 0.0 || speedAccuracy == 0.0) {
            return false;
        }
        
        // For example, a confidence of 12 and an accuracy of 2 give a ratio of 6, above 4, so the
        // fix is flagged.
        return (chipSpeedConfidence / speedAccuracy > 4.0);
    }

    /**
     * 请求A-GNSS数据
     */
    public void requestAgnss() {
        if (!GnssConfig.dmaEnabled) {
            return;
        }
        this.source.addRequest(3, this.request);
    }

    /**
     * 添加最近的定位结果
     * 
     * @param amapLocation 定位结果
     */
    private void addRecentLocation(AmapLocation amapLocation) {
        this.lock.writeLock().lock();
        try {
            this.recentLocations.add(amapLocation);
            
            if (this.recentLocations.size() > 4) {
                this.recentLocations.remove(0);
            }
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * 处理定位结果
     * 
     * @param amapLocation 定位结果
     */
    public void onLocation(AmapLocation amapLocation) {
        if (!GnssConfig.driftEnabled || this.source == null) {
            return;
        }
        
        this.source.refresh();
        
        // The pending timeout is removed before posting, so only one is queued; each bad fix
        // restarts the 3-second window.
        if (isBadLocation(amapLocation)) {
            this.source.addRequest(2, this.request);
            if (this.handler != null) {
                this.handler.removeCallbacks(this.timeoutRunnable);
                this.handler.postDelayed(this.timeoutRunnable, 3000);
                this.locationPending = true;
            }
        } else if (this.locationPending) {
            this.source.addRequest(2, this.request);
        }
        
        // lastLocation and the history are updated only after the check, so isBadLocation compares
        // the new fix with the previous one.
        this.lastLocation = amapLocation;
        addRecentLocation(amapLocation);
    }

    /**
     * 计算两点之间的速度
     * 
     * @param loc1 定位结果1
     * @param loc2 定位结果2
     * @return 速度（公里/小时）
     */
    private double speedBetween(AmapLocation loc1, AmapLocation loc2) {
        // The gap is truncated to whole seconds: 1500 ms becomes 1 s and anything under 1000 ms
        // becomes 0, which returns Float.MAX_VALUE and makes every displacement deviation huge.
        long timeDiff = Math.abs((loc1.getLocationUtcTime() - loc2.getLocationUtcTime()) / 1000);
        if (timeDiff == 0) {
            return Float.MAX_VALUE;
        }
        // For 100 distance units over 5 s, this gives 100 / 5 * 3.6 = 72.
        return GeoUtil.distance(loc1.getLongitude(), loc1.getLatitude(), loc2.getLongitude(), loc2.getLatitude()) / timeDiff * 3.6;
    }
}
