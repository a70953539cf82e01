/*
 * Decodes a location server's response body into an AmapLocationNetwork once, in the constructor;
 * getLocation then returns that result or null. The device variant picks the decoder: the WANXIANG
 * variant parses with bg.a and maps through toNetworkPb, and other variants parse with
 * ApsProtocolClient and map through toNetwork. Both mappers fill address, position, indoor,
 * control and semantics fields and encode semantics to JSON. Both also stamp the current UTC time
 * and write any returned cell data into the static ApsRequestFiller.cellInfo, where later requests
 * read it.
 */
package app.location.request;

import app.core.ServiceLocator;
import app.core.device.DeviceInfo;
import app.download.NetworkResponse;
import app.location.protocol.ApsProtocolClient;
import app.location.protocol.ApsRequestFiller;
import app.logging.Logger;

import com.amap.api.col._3sl.ag;
import com.amap.api.col._3sl.bg;
import com.amap.api.col._3sl.dg;
import com.amap.api.col._3sl.fg;
import com.amap.api.col._3sl.gg;
import com.amap.api.col._3sl.ig;
import com.amap.api.col._3sl.jd;
import com.amap.api.col._3sl.jg;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.amap.location.support.util.n;
import com.autonavi.aps.protocol.aps.common.enums.Status;
import com.autonavi.aps.protocol.aps.response.model.a.a_2;
import com.autonavi.aps.protocol.aps.response.model.vo.fields.Semantics;
import com.autonavi.aps.protocol.aps.response.model.vo.fields.b_2;
import com.autonavi.aps.protocol.aps.response.model.vo.fields.c_2;

import java.util.List;

public class LocationResponseV59 {
   /**
    * Stays null when the body is empty, when parsing throws, or when the mapper rejects the
    * response status.
    */
   private AmapLocationNetwork location;

   public LocationResponseV59(NetworkResponse networkResponse) {
      try {
         // An empty or null decoded body is only logged, not treated as an error.
         byte[] decodedBody = networkResponse.decodeBody(networkResponse.content, true);
         if (decodedBody != null && decodedBody.length > 0) {
            boolean isWanXiang = DeviceInfo.getVariant().equals("WANXIANG");
            if (isWanXiang) {
               this.location = toNetworkPb(bg.a(decodedBody));
            } else {
               this.location = toNetwork(ApsProtocolClient.getInstance().parseResponse(decodedBody));
            }

         } else {
            Logger.warn("LocationResponseV59", "response is null");
         }
      } catch (Exception e) {
         // Any exception from decoding or mapping is logged and swallowed, so the caller sees only
         // a null location.
         Logger.logErrorWithMessage("LocationResponseV59", "Failed to parse PB response", e);
      }
   }

   /**
    * A missing response, or one whose status is not SUCCESS, yields null.
    */
   private static AmapLocationNetwork toNetwork(a_2 response) {
      if (response == null || response.a() != Status.SUCCESS) {
         return null;
      } else {
         AmapLocationNetwork amapLocationNetwork = new AmapLocationNetwork();
         if (response.b() != null) {
            // The result code and its description are stored as text. When b() is null both are
            // left unset, and the warning below then fires for the missing retype.
            amapLocationNetwork.setRetype("" + response.b().d());
         }

         if (n.a(amapLocationNetwork.getRetype())) {
            Logger.warn("LocationResponseV59", "get retype is null:" + n.a(amapLocationNetwork));
         }

         if (response.b() != null) {
            amapLocationNetwork.setRdesc("" + response.b().c());
         }

         c_2 addressInfo = response.f();
         if (addressInfo != null) {
            // Each address field is copied only when n.a(...) is false for it; otherwise the
            // AmapLocationNetwork default stays in place.
            if (!n.a(addressInfo.b())) {
               amapLocationNetwork.setAdcode(addressInfo.b());
            }

            if (!n.a(addressInfo.e())) {
               amapLocationNetwork.setCitycode(addressInfo.e());
            }

            if (!n.a(addressInfo.a())) {
               amapLocationNetwork.setCountry(addressInfo.a());
            }

            if (!n.a(addressInfo.f())) {
               amapLocationNetwork.setProvince(addressInfo.f());
            }

            if (!n.a(addressInfo.c())) {
               amapLocationNetwork.setCity(addressInfo.c());
            }

            if (!n.a(addressInfo.d())) {
               amapLocationNetwork.setDistrict(addressInfo.d());
            }

            if (addressInfo.h() != null && !n.a(addressInfo.h().a())) {
               amapLocationNetwork.setRoad(addressInfo.h().a());
            }

            if (!n.a(addressInfo.k())) {
               amapLocationNetwork.setStreet(addressInfo.k());
            }

            if (!n.a(addressInfo.j())) {
               amapLocationNetwork.setNumber(addressInfo.j());
            }

            if (!n.a(addressInfo.l())) {
               amapLocationNetwork.setAoiname(addressInfo.l());
            }

            // Only the first POI name in the list is used, and an empty list leaves poiname unset.
            if (addressInfo.i() != null && addressInfo.i().size() > 0) {
               if (!n.a(((com.autonavi.aps.protocol.aps.response.model.vo.fields.a_2) response.f().i().get(0)).a())) {
                  amapLocationNetwork.setPoiname(((com.autonavi.aps.protocol.aps.response.model.vo.fields.a_2) response.f().i().get(0)).a());
               }
            }

            if (!n.a(addressInfo.g())) {
               amapLocationNetwork.setDesc(addressInfo.g());
            }
         }

         // on a failed read, fallback values are set and the result is flagged as erroneous
         if (response.g() != null && response.g().size() > 0) {
            try {
               // Accuracy, longitude and latitude all come from the first entry of g(). Each is
               // read in its own try block, so one failing read does not stop the other two.
               amapLocationNetwork.setAccuracy(((b_2) response.g().get(0)).c());
            } catch (Exception e) {
               amapLocationNetwork.setAccuracy(3891.0F);
               amapLocationNetwork.setError(true);
            }

            try {
               amapLocationNetwork.setLongitude(((b_2) response.g().get(0)).b());
            } catch (Exception e) {
               amapLocationNetwork.setLongitude(-9999999.0);
               amapLocationNetwork.setError(true);
            }

            try {
               amapLocationNetwork.setLatitude(((b_2) response.g().get(0)).a());
            } catch (Exception e) {
               amapLocationNetwork.setLatitude(-9999999.0);
               amapLocationNetwork.setError(true);
            }
         }

         if (!n.a(response.j())) {
            amapLocationNetwork.setPoiid(response.j());
         }

         if (!n.a(response.h())) {
            try {
               // Every 'F' is stripped from the floor text before parsing. For example, "3F" gives
               // 3 and "-1F" gives -1, while "B1" throws, is logged and leaves the floor unset.
               amapLocationNetwork.setFloor(Integer.parseInt(response.h().replace("F", "")));
            } catch (Exception e) {
               Logger.logError(e);
            }
         }

         if (response.d() != null) {
            // This static field is shared with ApsRequestFiller, so the next request sees the cell
            // data from the latest successful response. A null d() keeps the earlier value.
            ApsRequestFiller.cellInfo = response.d();
         }

         if (!n.a(response.i())) {
            amapLocationNetwork.setMainCell(response.i());
         }

         byte[] parkInfo = response.o();
         if (parkInfo != null) {
            amapLocationNetwork.putOptAttr("parkInfo", parkInfo);
         }

         List<Semantics> semanticsList = response.n();
         if (semanticsList != null) {
            String semanticsJson = SemanticsJsonEncoder.encodeList(semanticsList);
            if (!n.a(semanticsJson)) {
               amapLocationNetwork.setSemantics(semanticsJson);
            }
         }

         // A true e() maps to coord "0" and a false one to "1"; a true c() marks a server error as
         // 1.
         amapLocationNetwork.setCoord(response.e() ? "0" : "1");
         amapLocationNetwork.setServerError(response.c() ? 1 : 0);
         amapLocationNetwork.setScenarioConfidence(response.l());
         amapLocationNetwork.setResubtype("" + response.m());
         if (response.k() != null) {
            amapLocationNetwork.setControlType(response.k());
         }

         // The timestamp comes from the local clock at parse time, not from the response.
         amapLocationNetwork.setLocationUtcTime(ServiceLocator.getClock().getUtcTime());
         return amapLocationNetwork;
      }
   }

   private static AmapLocationNetwork toNetworkPb(bg response) {
      // Only result code 1 is accepted; any other code is logged and yields null.
      if (response.r() != 1) {
         Logger.error("LocationResponseV59", "Failed to code" + response.r());
         return null;
      } else {
         AmapLocationNetwork amapLocationNetwork = new AmapLocationNetwork();
         ag header = response.q();
         if (header != null) {
            amapLocationNetwork.setRetype(String.valueOf(header.w()));
            amapLocationNetwork.setRdesc(String.valueOf(header.u()));
            amapLocationNetwork.setResubtype(String.valueOf(header.v()));
            // This coord value is replaced further down when control info is present, so that
            // later assignment wins.
            amapLocationNetwork.setCoord(String.valueOf(header.r()));
            amapLocationNetwork.setScenarioConfidence(header.q());
            jd cellData = header.x();
            // Cell data is copied only when it is non-empty, so an empty field keeps the
            // previously shared value.
            if (cellData != null && cellData.size() != 0) {

               ApsRequestFiller.cellInfo = cellData.g();
            }

            if (!n.a(header.t())) {
               amapLocationNetwork.setMainCell(header.t());
            }
         }

         if (response.v() > 0) {
            // Only the first of the v() positions is used.
            gg position = response.b(0);
            try {
               // coordinates are sent as millionths of a degree, speed in hundredths of km/h
               amapLocationNetwork.setLongitude(position.t() / 1000000.0);
               amapLocationNetwork.setLatitude(position.s() / 1000000.0);
               amapLocationNetwork.setAccuracy(position.u());
               // Worked example: v() = 3600 gives 36 km/h, which divided by 3.6 gives 10 m/s; t()
               // = 120500000 gives a longitude of 120.5.
               amapLocationNetwork.setSpeed(position.v() / 100.0f / 3.6f);
               amapLocationNetwork.setBearing(position.r());
               amapLocationNetwork.setAltitude(position.q());
            } catch (Exception e) {
               Logger.errorWithException("LocationResponseV59", "Parse location error", e);
               // On failure, accuracy takes the same fallback value as in toNetwork. Any
               // coordinates already set before the throw keep their values.
               amapLocationNetwork.setAccuracy(3891.0f);
               amapLocationNetwork.setError(true);
            }
         }

         ig address = response.w();
         if (address != null) {
            // Unlike toNetwork, every address field is copied as returned, with no emptiness
            // check.
            amapLocationNetwork.setAdcode(address.q());
            amapLocationNetwork.setCitycode(address.s());
            amapLocationNetwork.setCountry(address.u());
            amapLocationNetwork.setProvince(address.z());
            amapLocationNetwork.setCity(address.t());
            amapLocationNetwork.setDistrict(address.w());
            amapLocationNetwork.setRoad(address.A());
            amapLocationNetwork.setStreet(address.B());
            amapLocationNetwork.setNumber(address.C());
            amapLocationNetwork.setAoiname(address.r());
            amapLocationNetwork.setDesc(address.x());
            if (address.y() > 0) {
               amapLocationNetwork.setPoiname(address.b(0).q());
            }
         }

         fg indoorInfo = response.u();
         if (indoorInfo != null) {
            if (!n.a(indoorInfo.s())) {
               amapLocationNetwork.setPoiid(indoorInfo.s());
            }

            if (!n.a(indoorInfo.r())) {
               try {
                  // The floor rule is the same as in toNetwork, but only NumberFormatException is
                  // caught here.
                  amapLocationNetwork.setFloor(Integer.parseInt(indoorInfo.r().replace("F", "")));
               } catch (NumberFormatException exception) {
                  Logger.debug("LocationResponseV59", "Invalid floor: "+exception);
               }
            }
         }

         dg controlInfo = response.s();
         if (controlInfo != null) {
            // Overrides the coord set from the header: s() true gives "0" and false gives "1".
            amapLocationNetwork.setCoord(controlInfo.s() ? "0" : "1");
            if (!n.a(controlInfo.q())) {
               amapLocationNetwork.setControlType(controlInfo.q());
            }
         }

         List<jg> list = response.x();
         if (list != null && !list.isEmpty()) {
            String semanticsJson = LocationJsonEncoder.encodeList(list);
            if (!n.a(semanticsJson)) {
               amapLocationNetwork.setSemantics(semanticsJson);
            }
         }

         jd parkData = response.t();
         if (parkData != null && parkData.size() != 0) {
            // The park bytes are stored under the same optional attribute key as in toNetwork, so
            // readers get them the same way whichever path produced the result.
            amapLocationNetwork.putOptAttr("parkInfo", response.t().g());
         }

         amapLocationNetwork.setLocationUtcTime(ServiceLocator.getClock().getUtcTime());
         // This path always reports no server error, because a bad result code has already
         // returned null above.
         amapLocationNetwork.setServerError(0);
         return amapLocationNetwork;
      }
   }

   public AmapLocationNetwork getLocation() {
      return this.location;
   }
}
