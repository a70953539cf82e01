/*
 * Keeps an in-memory, size-bounded list of past GPS and network fixes. The list is loaded from a
 * per-device file on construction and written back every 60 seconds while changes are pending. The
 * add methods evict the oldest entries as needed and set a dirty flag, which the periodic save
 * task clears after writing. getHistoryLocations filters the list by fingerprint size, entry age
 * and block state. stop() saves once, cancels the timer and empties the list, after which the save
 * task no longer reschedules itself.
 */
package app.location.network.history;

import app.location.core.common.ServiceLocator;
import app.block.BlockState;
import app.location.core.common.device.DeviceInfo;
import app.handler.MessageHandler;
import app.logging.Logger;
import app.location.core.network.NetworkLocationConfig;

import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.cell.AmapCell;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.amap.location.support.bean.protocal.HistoryLocation;
import com.amap.location.support.bean.wifi.AmapWifi;
import com.amap.location.support.util.b_2;
import com.amap.location.support.util.l;
import com.amap.location.support.util.n;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * 历史网络定位缓存
 */
public class HistoryLocationCache {

    /**
     * Stays null if building the path throws; the error is only logged.
     */
    private File historyFile;
    private LinkedList<HistoryLocation> history = new LinkedList<>();
    /**
     * Set by stop(); once true, the save task neither writes nor reposts itself.
     */
    private boolean stopped = false;

    public HistoryLocationCache(MessageHandler handler) {
        this.handler = handler;
        try {
            historyFile = new File(b_2.b(), "hisloc_" + DeviceInfo.getIdentifier());
        } catch (Throwable e) {
            Logger.logError(e);
        }
        // Runs before the first save is scheduled, so the restored entries become the starting
        // list.
        restoreFromFile();
        if (this.handler != null) {
            // Field initializers run before the constructor body, so saveTask already exists here
            // although it is declared further down.
            this.handler.removeTask(saveTask);
            this.handler.postDelayed(saveTask, 60000L);
        }
    }

    /**
     * 定时保存历史定位到文件
     */
    private Runnable saveTask = new Runnable() {
        @Override
        public void run() {
            if (!stopped) {
                // Writing only when dirty avoids rewriting an unchanged file, and the repost below
                // keeps the 60-second cycle going.
                if (dirty) {
                    saveToFile();
                    dirty = false;
                }
                if (handler != null) {
                    handler.postDelayed(this, 60000L);
                }
            }
        }
    };

    /**
     * 恢复历史定位
     */
    private void restoreFromFile() {
        List<String> etxts = b_2.b(historyFile);
        final StringBuilder sb = new StringBuilder("restore from：\n");
        String plainTxt;
        // Lines for which l.d returns null are skipped, and lines that do not parse are dropped,
        // so the usable entries are still restored.
        for (String etxt : etxts) {
            plainTxt = l.d(etxt);
            if (plainTxt == null) {
                continue;
            }
            sb.append(plainTxt);
            sb.append("\n");
            HistoryLocation loc = HistoryLocation.makeLocationByText(plainTxt);
            if (loc != null) {
                history.add(loc);
            }
        }
        Logger.info("nlhisloc", sb.toString());
    }

    /**
     * 保存历史定位到文件
     */
    private void saveToFile() {
        final StringBuilder sb = new StringBuilder();
        for (HistoryLocation loc : history) {
            // One line per entry, the same layout restoreFromFile reads back line by line.
            sb.append(l.e(loc.toString()) + "\n");
        }

        String content = sb.toString();
        if (!n.a(content)) {
            b_2.a(content, historyFile, false);
        }
    }

    private boolean dirty;
    private MessageHandler handler;

    /**
     * 停止定时保存并清空历史定位
     */
    public void stop() {
        // Running the task directly writes pending changes before stopped is set; the repost it
        // makes is then removed.
        saveTask.run();
        if (handler != null) {
            handler.removeTask(saveTask);
        }
        history.clear();
        stopped = true;
    }

    /**
     * Cancelling first and then running the task forces an immediate save if dirty, and restarts
     * the 60-second timer from now.
     */
    public void flush() {
        if (handler != null) {
            handler.removeTask(saveTask);
        }
        saveTask.run();
    }

    /**
     * 接收来自GPS的定位，然后判断是否进行存储
     */
    public void addGpsLocation(AmapLocation location) {
        HistoryLocation hisloc = HistoryLocation.makeLocationByGpsLocation(location);
        if (hisloc == null) {
            return;
        }
        HistoryLocation lastGpsLocation = null;
        HistoryLocation firstGpsLocation = null;
        int gpsCount = 0;
        // A single pass finds the oldest and newest GPS entries (locType 1) and counts them.
        for (HistoryLocation loc : history) {
            if (loc.locType == 1) {
                if (firstGpsLocation == null) {
                    firstGpsLocation = loc;
                }
                ++gpsCount;
                lastGpsLocation = loc;
            }
        }
        //最新一个gps定位是否有效
        if (lastGpsLocation != null) {
            //时间和距离过近，不进行保存
            if (hisloc.time - lastGpsLocation.time < NetworkLocationConfig.minGpsIntervalSeconds * 1000L
                    && hisloc.distanceTo(lastGpsLocation) < NetworkLocationConfig.minGpsDistance) {
                // Both conditions must hold to drop the fix. For example, with
                // minGpsIntervalSeconds 30 and minGpsDistance 50, a fix 10 s and 20 units from the
                // last GPS entry is dropped, while one 10 s but 80 units away is kept.
                return;
            }
        }

        //历史gps定位数量限制
        if (gpsCount >= NetworkLocationConfig.maxGpsCount) {
            // At the GPS cap the oldest GPS entry goes, even if network entries are older. The
            // total cap below may then remove one more entry from the front.
            history.remove(firstGpsLocation);
        }

        //历史定位数量限制
        if (history.size() >= NetworkLocationConfig.maxHistorySize) {
            history.removeFirst();
        }

        history.add(hisloc);
        dirty = true;
    }

    /**
     * 进行定位指纹校验，基站或wifi数量过多时该定位指纹不可用
     * @param fps 当前定位指纹
     * @return true代表该定位指纹可以用于获取历史定位，否则不可用
     */
    private boolean isFpsEligible(AmapFps fps) {
        if (fps == null) {
            return false;
        }
        // A set counts distinct cells by key, so repeated cells count once.
        final HashSet<String> set = new HashSet<>();
        for (AmapCell cell : fps.cells) {
            if (cell == null || !cell.valid()) {
                continue;
            }
            set.add(cell.getKeyWithDifferentApi());
        }
        //扫描到过多的基站
        if (set.size() >= NetworkLocationConfig.maxCellCount) {
            set.clear();
            return false;
        }
        set.clear();
        if (fps.mainWifi != null) {
            // Concatenating with an empty string gives each MAC a string key.
            set.add(fps.mainWifi.mac + "");
        }
        if (fps.wifis != null) {
            for (AmapWifi wifi : fps.wifis) {
                if (wifi == null) {
                    continue;
                }
                set.add(wifi.mac + "");
            }
        }
        //扫描到过多的wifi
        if (set.size() >= NetworkLocationConfig.maxWifiCount) {
            set.clear();
            // Reaching the limit, not only exceeding it, rejects the fingerprint: with
            // maxWifiCount 30, exactly 30 distinct MACs fails.
            return false;
        }
        set.clear();
        return true;
    }

    /**
     * 接收网络定位，判断是否进行缓存
     */
    public void addNetworkLocation(AmapLocationNetwork location) {
        HistoryLocation loc = HistoryLocation.makeLocationByNetworkLocation(location);
        if (loc == null) {
            return;
        }
        // Network fixes are stored only once the list already has an entry, such as a GPS fix or a
        // restored line.
        if (history.size() <= 0) { //为空，不进行判断
            return;
        }
        //基站定位与最新一条相同，则不写入
        HistoryLocation last;
        // For locType 2 only the newest entry is compared, by lon, lat and radius, so the same fix
        // can be stored again once something else has been added. Other types are skipped if an
        // equal entry is anywhere in the list.
        if (loc.locType == 2) {
            last = history.getLast();
            if (last.lon != loc.lon || last.lat != loc.lat || last.radius != loc.radius) {

                if (history.size() >= NetworkLocationConfig.maxHistorySize) {
                    history.removeFirst();
                }

                history.add(loc);
                dirty = true;
            }
        } else {
            if (history.contains(loc)) {
                return;
            }
            //先删除一条历史记录
            if (history.size() >= NetworkLocationConfig.maxHistorySize) {
                history.removeFirst();
            }

            //再写入最新的一条
            history.add(loc);
            dirty = true;
        }
    }

    /**
     * 获得历史定位，如果当前的定位指纹不可用，则返回null
     * @param fps 当前定位指纹
     * @return 返回可用的历史定位
     */
    public List<HistoryLocation> getHistoryLocations(AmapFps fps) {
        // Returns null rather than an empty list for a null or ineligible fingerprint, so callers
        // must tell the two results apart.
        if (!isFpsEligible(fps)) {
            return null;
        }
        final long now = ServiceLocator.getClock().currentTime();
        // GPS entries are included only when BlockState reports 2.
        final boolean skipGps = BlockState.getBlockStatus() != 2;
        final ArrayList<HistoryLocation> ret = new ArrayList<>();
        for (HistoryLocation loc : history) {
            //skip gps
            if (skipGps && loc.locType == 1) {
                continue;
            }
            //检测超时
            if (now - loc.time < NetworkLocationConfig.expireSeconds * 1000L) {
                // Entries younger than expireSeconds are kept: with 3600, an entry 3599 s old is
                // returned and one 3600 s old is not.
                ret.add(loc);
            }
        }
        return ret;
    }
}
