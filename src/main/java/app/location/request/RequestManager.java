/*
 * Sends location requests through a lazily chosen engine and tracks the ones still in flight so
 * they can be cancelled. The constructor copies the options into static LocateConfig fields. Each
 * submit call hands the request to the engine with three flags taken from the options and, when
 * the engine accepts it, adds it to the pending list. The listener attached to each callback drops
 * a request from that list in onPrepare, and cancelRequest and cancelAll cancel through the shared
 * network client. All access to the pending list is synchronized on lock.
 */
package app.location.request;

import app.core.ServiceLocator;
import app.core.config.ConfigManager;
import app.core.device.DeviceInfo;
import app.location.config.LocateConfig;
import app.location.protocol.ApsProtocolClient;
import app.logging.Logger;

import com.amap.location.support.util.n;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class RequestManager {
   private BaseLocationRequest engine;
   private Options options;
   /**
    * Holds requests the engine accepted that have not yet been prepared or cancelled; guarded by
    * lock.
    */
   private List<LocationRequest> pending = new LinkedList();
   private Object lock = new Object();
   private RequestCallback listener = new RequestCallback() {

      @Override
      public void onPrepare(LocationRequest request) {
         if (request != null) {
            RequestManager.this.removePending(request);
         }
      }
   };

   public RequestManager(Options o) {
      this.options = o;
      this.loadOptions(o);
   }

   /**
    * Whichever submit method runs first picks the engine, and that engine then serves both
    * methods. After this call, submitRequest also uses DefaultEngine.
    */
   public void submitRequestDefault(LocationRequest request, LocationNetworkCallback callback) {
      callback.setListener(listener);
      ApsProtocolClient.getInstance().setVersion(request.getVersion());
      if (engine == null) {
         engine = new DefaultEngine();
      }

      // With no options, loaded and opt default to false and ext defaults to true.
      boolean loaded = options == null ? false : options.isLoaded();
      boolean opt = options == null ? false : options.isOptEnabled();
      boolean ext = options == null ? true : options.isExtEnabled();
      // Only accepted requests are tracked; a rejected request is never added, so it needs no
      // removal.
      if (engine.sendRequest(request, callback, loaded, opt, ext)) {
         synchronized (lock) {
            pending.add(request);
         }
      }

   }

   /**
    * Writes mode, tag and version in that order and stops at the first empty one, leaving the
    * later LocateConfig fields unchanged. The constructor ignores the returned value.
    */
   private boolean loadOptions(Options options) {
      if (options != null) {
         LocateConfig.mode = options.getSrc();
         if (n.a(LocateConfig.mode)) {
            Logger.warn("olmgr", "src is empty");
            return false;
         }
         LocateConfig.tag = options.getLicense();
         if (n.a(LocateConfig.tag)) {
            Logger.warn("olmgr", "license is empty");
            return false;
         }
         LocateConfig.version = options.getSdkVersion();
         if (n.a(LocateConfig.version)) {
            Logger.warn("olmgr", "version is empty");
            return false;
         }
         options.getKey();
         LocateConfig.signKey = options.getSignKey();
         options.getCompat();
         JSONObject indoorConfig = ConfigManager.getInstance().getJsonObject("indoorconfig", new JSONObject());
         // Takes the ble_str value of the indoorconfig entry, or "mix" when either one is absent.
         LocateConfig.sortMode = indoorConfig.optString("ble_str", "mix");
         return true;
      } else {
         return false;
      }
   }

   private void removePending(LocationRequest request) {
      synchronized (lock) {
         pending.remove(request);
      }
   }

   public void submitRequest(LocationRequest request, LocationNetworkCallback callback) {
      callback.setListener(listener);
      ApsProtocolClient.getInstance().setVersion(request.getVersion());
      // When no engine exists yet, the WANXIANG variant gets PreviewLocationRequest and every
      // other variant gets ApsLocationRequest.
      if (engine == null && DeviceInfo.getVariant().equals("WANXIANG")) {
         engine = new PreviewLocationRequest();
      } else if (engine == null) {
         engine = new ApsLocationRequest();
      }

      boolean loaded = options == null ? false : options.isLoaded();
      boolean opt = options == null ? false : options.isOptEnabled();
      boolean ext = options == null ? true : options.isExtEnabled();
      if (engine.sendRequest(request, callback, loaded, opt, ext)) {
         synchronized (lock) {
            pending.add(request);
         }
      }

   }

   public void cancelRequest(LocationRequest request) {
      if (request != null) {
         ServiceLocator.getNetworkClient().cancelRequest(request);
         removePending(request);
      }
   }

   /**
    * Cancels every pending request while holding the lock, then empties the list. A listener call
    * that arrives meanwhile waits for the lock and then finds nothing to remove.
    */
   public void cancelAll() {
      synchronized (lock) {
         Iterator iterator = pending.iterator();

         while(iterator.hasNext()) {
            LocationRequest request = (LocationRequest)iterator.next();
            ServiceLocator.getNetworkClient().cancelRequest(request);
         }

         pending.clear();
      }
   }

}
