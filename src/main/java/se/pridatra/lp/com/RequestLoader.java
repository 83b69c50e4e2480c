/*
 * Runs one request to the navigation server per thread: each static factory builds a query string
 * (and sometimes a binary payload), and the private constructors prefix it with "/portal1/<host>?"
 * and start the thread at once. run() adds the user credentials for user requests, opens either a
 * hand-written HTTP/1.0 socket or an HttpConnection, and checks the server's status bytes. It then
 * parses the binary body according to requestType and hands the result to the listener's onEvent,
 * or an error code to forwardEvent. Static state shared by all loaders holds the user id, code and
 * state (record 257), the message queue (record 7) and a running byte counter. HTTP redirects and
 * server-ordered user transfers restart run() on the current thread.
 */
package se.pridatra.lp.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Context;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.gps.SimulatedProvider;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.gui.ItemDetailScreen;
import se.pridatra.lp.gui.LicenseActivationForm;
import se.pridatra.lp.gui.ServicesScreen;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.map.TileData;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.Alerter;
import se.pridatra.lp.util.AddressFormatter;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.DataReader;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.MapRenderer;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.PackedRecord;
import se.pridatra.lp.util.PlaceRecord;
import se.pridatra.lp.util.ResultGroup;
import se.pridatra.lp.util.ResultItem;
import se.pridatra.lp.util.SearchResult;
import se.pridatra.lp.util.ServiceInfo;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficReport;

// Background request to the server: builds the request URL, sends it on its own thread
// and parses the binary response for the listener.
public class RequestLoader extends Thread implements ResponseListener {
  /**
   * Ten-digit user string: the first two digits are a checksum and the remaining eight the user
   * number, which is the only part sent to the server.
   */
  private static String userId;
  /**
   * Ten-character code checked by isValidUserCode: its last two digits are a checksum over the
   * first eight characters and the user number.
   */
  private static String userCode;
  /**
   * Rank of the stored code; run replaces the code only when the server's state is higher, moves
   * from 255 to 1, or is 0.
   */
  private static int userState;

  /**
   * Approximate traffic total: header bytes are counted one at a time, while parsed bodies add
   * fixed per-field estimates rather than exact stream lengths.
   */
  public static int bytesTransferred = 0;
  public static boolean connected = false;
  /**
   * Queue of Command2 messages shared by all loaders; code that changes it locks the Vector
   * itself, and every change is written back to record 7 together with messageId.
   */
  public static Vector messages = new Vector();
  /**
   * Id of the last message received; each user request sends it as "mid", and a successful
   * registration resets it to 0.
   */
  private static int messageId = 0;

  /**
   * Serialises the credential, connect and status-byte phase of every loader, so only one thread
   * at a time reads or replaces userCode there; body parsing runs outside this lock.
   */
  private static Object fileLock = new Object();
  private static Object messageLock = new Object();

  /**
   * Number of map sections asked for along a route: sent as "mcs" and used to compute the last map
   * id in createMapCompleteRequest.
   */
  private static int mapCoverage = 100;
  private static int mapMode = 1;

  /**
   * Restores the user (record 257) and queued messages (record 7), and returns true only if a user
   * code survived. A stored code that fails the checksum clears the whole user. When a user exists
   * and Settings.baseUrlKey does not match the current version and host, a version request (type
   * 14) is started; its success stores that key, so the request runs once per version.
   */
  public static boolean loadStoredState() {
    try {
      synchronized (Lightpilot.startupLock) {
        byte[] data = Lightpilot.readRecord(257);
        // A missing record, or one of zero or one byte, leaves the user unset.
        if (data != null && data.length > 1) {
          ByteArrayInputStream bais = new ByteArrayInputStream(data);
          DataInputStream dis = new DataInputStream(bais);
          userId = dis.readUTF();
          userCode = dis.readUTF();
          userState = dis.read();
          // The check reads the userId assigned just above, so the id must be read before the code
          // is validated.
          if (!isValidUserCode(userCode)) {
            userId = null;
            userCode = null;
            userState = 0;
          }
        }
      }
    } catch (Exception ex) {
      // A corrupt record only logs; the message queue is still loaded below.
      Lightpilot.logError("Loader1", ex);
    }

    try {
      byte[] data = Lightpilot.readRecord(7);
      if (data != null) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        DataReader reader = new DataReader(false);

        // Record 7 layout, matching saveMessages: int messageId, short count, then count Command2
        // records.
        messageId = dis.readInt();
        int count = dis.readShort();
        for (int i = 0; i < count; i++) {
          messages.addElement(new Command2(dis, reader));
        }
      }
    } catch (Exception ex) {
      Lightpilot.logError("Loader2", ex);
    }

    mapCoverage = 100;

    if (userCode != null) {
      // The key joins the app version and server host; case 14 in run stores this same value once
      // the server has accepted the version report.
      if (!(Lightpilot.appVersion + "portal1.navhost.example" + "portal1").equals(Settings.baseUrlKey)) {
        StringBuffer req = new StringBuffer(200);
        req.append("cmd=version&version=");
        req.append(41);
        req.append("_");
        req.append(MathUtil.encodeUrl(Lightpilot.appVersion));
        if (Lightpilot.platform != null) {
          req.append("&pm=");
          req.append(MathUtil.encodeUrl(Lightpilot.platform));
        }
        req.append("&bt=");
        req.append(0);
        if ("LOADER" != null) {
          req.append("&bs=");
          req.append(MathUtil.encodeUrl("LOADER"));
        }

        new RequestLoader(14, "User", req, null, null, null, null);
      }
      return true;
    }

    return false;
  }

  /**
   * Rounds to the nearest kilobyte: 1535 bytes gives (1535+512)/1024 = 1 kb and 1536 gives 2 kb;
   * values under 1024 are shown in bytes.
   */
  public static String formatSize() {
    if (bytesTransferred < 1024) {
      return bytesTransferred + " bytes";
    } else {
      return "" + ((bytesTransferred + 512) / 1024) + " kb";
    }
  }

  /**
   * Drops the two checksum digits, so "1200000042" gives 42; a null id or non-digit characters
   * give -1.
   */
  public static int getUserNumber() {
    try {
      return Integer.parseInt(userId.substring(2));
    } catch (Exception ex) {
      return -1;
    }
  }

  /**
   * Message fetch (type 13); run starts one whenever the first status byte is 'A', and case 13
   * merges the reply into the shared queue.
   */
  public static RequestLoader createMessageRequest() {
    StringBuffer req = new StringBuffer(200);
    req.append("cmd=message&bnr=");
    req.append(21944);
    req.append("&u=");
    req.append(41);
    return new RequestLoader(13, "User", req, null, null, null, null);
  }

  /**
   * Writes the same layout that loadStoredState reads; both callers hold the messages lock so the
   * count and the elements stay consistent. The record is written before the stream is closed,
   * which works because ByteArrayOutputStream keeps its bytes.
   */
  private static void saveMessages() throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    int count = messages.size();

    dos.writeInt(messageId);
    dos.writeShort(count);
    for (int i = 0; i < count; i++) {
      ((Command2) messages.elementAt(i)).write(dos);
    }

    Lightpilot.writeRecord(7, baos.toByteArray(), true);
    dos.close();
  }

  /**
   * Drops the oldest removeCount messages and persists the queue; removeCount must not exceed the
   * queue size, because removeElementAt(0) on an empty Vector throws outside the try.
   */
  public static void removeMessages(int removeCount) {
    synchronized (messages) {
      for (int i = 0; i < removeCount; i++) {
        messages.removeElementAt(0);
      }

      try {
        saveMessages();
      } catch (Exception ex) {
        Lightpilot.logError("deleteMessages", ex);
      }
    }
  }

  /**
   * Checks and registers a 20-character activation id: ten digits of user followed by ten
   * non-digit key characters. The user's first two digits must equal (eight-digit number XOR each
   * key char) % 99 + 1; for example, key characters that XOR to 11 with number 00000000 give 11 %
   * 99 + 1 = 12, so the user must start with "12". Any format failure returns null and starts no
   * request.
   */
  public static RequestLoader createRegisterRequest(final String id, ResponseListener delegate, boolean tempTransaction) throws IOException {
    if (id.length() != 20) {
      return null;
    }

    String user = id.substring(0, 10);
    String key = id.substring(10);
    for (int i = 0; i < 10; i++) {
      if (!Character.isDigit(user.charAt(i)) || Character.isDigit(key.charAt(i))) {
        return null;
      }
    }

    int checksum = Integer.parseInt(user.substring(0, 2));
    int userNum = Integer.parseInt(user.substring(2));

    for (int i = 0; i < 10; i++) {
      userNum ^= key.charAt(i);
    }

    if (checksum != userNum % 99 + 1) {
      return null;
    }

    // Permanent registrations store user and key in records 258 and 8; run's '?' recovery passes
    // true to re-register without rewriting them.
    if (tempTransaction == false) {
      synchronized (Lightpilot.startupLock) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        dos.writeUTF(user);
        dos.writeUTF(key);
        byte[] rec = baos.toByteArray();
        Lightpilot.writeRecord(258, rec, true);
        Lightpilot.writeRecord(8, rec, true);
        dos.close();
      }
    }

    // Favourites are renumbered only when an existing user is replaced by a different one, not on
    // first registration or re-registration.
    if (userId != null && tempTransaction == false && userId.equals(user) == false) {
      ((FavouritesScreen) Lightpilot.getScreen(2)).resetAndRenumber();
    }

    // Clearing the state lets the next server-sent code of any state replace the stored one in
    // run.
    userState = 0;
    userId = user;

    StringBuffer req = new StringBuffer();
    req.append("cmd=register3&eula=1&version=");
    req.append(41);
    req.append("_");
    req.append(MathUtil.encodeUrl(Lightpilot.appVersion));
    req.append("&lang=");
    req.append("no");
    req.append("&key=");
    req.append(key);
    req.append("&user=");
    req.append(user);
    if (Lightpilot.platform != null) {
      req.append("&pm=");
      req.append(MathUtil.encodeUrl(Lightpilot.platform));
    }
    req.append("&bt=");
    req.append(0);
    if ("LOADER" != null) {
      req.append("&bs=");
      req.append(MathUtil.encodeUrl("LOADER"));
    }
    // May be a Bluetooth address with a "BTADDR" prefix when no device id property is found.
    String imei = RequestLoader.getImei();
    if (imei != null) {
      req.append("&imei=");
      req.append(MathUtil.encodeUrl(imei));
    }

    String btId = RequestLoader.getBtAddress();
    if (btId != null) {
      req.append("&btid=");
      req.append(MathUtil.encodeUrl(btId));
    }

    if (SimulatedProvider.isHge100Connected()) {
      req.append("&hge100Connected=1");
    }

    // Sent with userRequest false because the new user has no code yet, so run must not append
    // credentials; the caller's connection settings are used.
    return new RequestLoader(12, "User", req, null, null, null, delegate, false, Settings.connectionType, Settings.useAltConnection);
  }

  /**
   * Type 27; case 27 delivers a single string.
   */
  public static RequestLoader createActivationFallbackRequest(ResponseListener delegate) {
    StringBuffer req = new StringBuffer();
    req.append("cmd=activationFallback");
    return new RequestLoader(27, "User", req, null, null, null, delegate);
  }

  /**
   * Connection check (type 20) sent without credentials over the given transport and port, so one
   * connection mode can be tested; run skips the state and code bytes for this type, and case 20
   * stores the trial days.
   */
  public static RequestLoader createComCheckRequest(ResponseListener delegate, int transportMode, boolean altPort) {
    StringBuffer req = new StringBuffer();
    req.append("cmd=comcheck2");
    req.append("&lang=");
    req.append("no");
    if (Lightpilot.platform != null) {
      req.append("&pm=");
      req.append(MathUtil.encodeUrl(Lightpilot.platform));
    }
    req.append("&bt=");
    req.append(0);
    if ("LOADER" != null) {
      req.append("&bs=");
      req.append(MathUtil.encodeUrl("LOADER"));
    }
    if (SimulatedProvider.isHge100Connected()) {
      req.append("&hge100Connected=1");
    }
    return new RequestLoader(20, "User", req, null, null, null, delegate, false, transportMode, altPort);
  }

  /**
   * Test account request (type 21) sent without credentials; like type 20 it skips the state and
   * code bytes, and the reply is one optional string.
   */
  public static RequestLoader createTestAccountRequest(ResponseListener delegate) {
    StringBuffer req = new StringBuffer();
    req.append("cmd=testaccount");
    req.append("&version=");
    req.append(41);
    req.append("_");
    req.append(MathUtil.encodeUrl(Lightpilot.appVersion));
    if (Lightpilot.platform != null) {
      req.append("&pm=");
      req.append(MathUtil.encodeUrl(Lightpilot.platform));
    }
    req.append("&bt=");
    req.append(0);
    if ("LOADER" != null) {
      req.append("&bs=");
      req.append(MathUtil.encodeUrl("LOADER"));
    }
    String imei = RequestLoader.getImei();
    if (imei != null) {
      req.append("&imei=");
      req.append(MathUtil.encodeUrl(imei));
    }
    req.append("&lang=");
    req.append("no");
    if (Settings.impuEnabled) {
      req.append("&impu=true");
    }

    if (SimulatedProvider.isHge100Connected()) {
      req.append("&hge100Connected=1");
    }

    return new RequestLoader(21, "User", req, null, null, null, delegate, false, Settings.connectionType, Settings.useAltConnection);
  }

  /**
   * Type 19; case 19 stores the returned user level and delivers a string.
   */
  public static RequestLoader createUpgradeRequest(String productKey, ResponseListener delegate) {
    StringBuffer req = new StringBuffer();
    req.append("cmd=upgrade2&key=");
    req.append(MathUtil.encodeUrl(productKey));
    return new RequestLoader(19, "User", req, null, null, null, delegate);
  }

  /**
   * Tile request (type 32): the map types are joined with underscores, so [1, 3, 4] becomes
   * "&mt=1_3_4". The zoom travels as param and is returned in every tile result so the receiver
   * knows which zoom the images belong to.
   */
  public static RequestLoader createTilesRequest(GeoPoint position, int zoom, int widthPx, int heightPx, Vector mapTypes, boolean magicBox, int speed, ResponseListener delegate) {
    StringBuffer req = new StringBuffer(200);
    req.append("cmd=tiles&if=png");
    req.append("&la=");
    req.append(position.lat);
    req.append("&lo=");
    req.append(position.lon);
    req.append("&z=");
    req.append(zoom);
    req.append("&w=");
    req.append(widthPx);
    req.append("&h=");
    req.append(heightPx);

    // Speed goes out divided by 10, as in every request here that sends a speed.
    if (magicBox) {
      req.append("&cfm=1&spd=");
      req.append(speed / 10);
    }

    req.append("&type=");
    req.append(Settings.layerId);

    if (mapTypes != null) {
      req.append("&mt=");
      for (int i = 0; i < mapTypes.size(); i++) {
        if (i != 0) {
          req.append("_");
        }
        req.append(mapTypes.elementAt(i));
      }
    }

    return new RequestLoader(32, "Map", req, null, new Integer(zoom), null, delegate);
  }

  /**
   * Route request (type 6): origin with heading, speed/10 and precision, then destinations
   * numbered la0/lo0, la1/lo1, with a street name only when the address has one. The new Route is
   * the param that case 6 fills, and the context listener then receives the route's map sections,
   * so it must be a Context.
   */
  public static RequestLoader createRouteRequest(GpsFix pos, Vector destinations, int type, Context context) {
    int count = destinations.size();
    StringBuffer req = new StringBuffer();

    req.append("cmd=route4");
    req.append("&mm=");
    req.append(mapMode);
    req.append("&fla=");

    req.append(pos.lat);
    req.append("&flo=");
    req.append(pos.lon);
    req.append("&dir=");
    req.append(pos.heading);
    req.append("&spd=");
    req.append(pos.speed / 10);
    req.append("&prcsn=");
    req.append(pos.precision);

    req.append("&rm=");
    req.append(type);
    req.append("&ndest=");
    req.append(count);

    for (int i = 0; i < count; i++) {
      Destination dest = (Destination) destinations.elementAt(i);
      GeoPoint p = dest.position;

      req.append("&la");
      req.append(i);
      req.append("=");
      req.append(p.lat);
      req.append("&lo");
      req.append(i);
      req.append("=");
      req.append(p.lon);

      Address address = dest.locationRef;
      if (address != null && address.street != null) {
        req.append("&sn");
        req.append(i);
        req.append("=");
        req.append(MathUtil.encodeUrl(address.street));
      }
    }

    req.append("&mcs=");
    req.append(mapCoverage);

    return new RequestLoader(6, "Route", req, null, new Route(destinations, type), null, context);
  }

  /**
   * Same parameters as createRouteRequest plus "nosm"; "nomm" is added only when avoid2 is
   * non-zero, and the type 7 reply is parsed exactly like a route.
   */
  public static RequestLoader createRerouteRequest(GpsFix pos, Vector destinations, int type, int avoid, int avoid2, Context context) {
    int count = destinations.size();
    StringBuffer req = new StringBuffer();

    req.append("cmd=reroute4");
    req.append("&mm=");
    req.append(mapMode);
    req.append("&fla=");

    req.append(pos.lat);
    req.append("&flo=");
    req.append(pos.lon);
    req.append("&dir=");
    req.append(pos.heading);
    req.append("&spd=");
    req.append(pos.speed / 10);
    req.append("&prcsn=");
    req.append(pos.precision);

    req.append("&rm=");
    req.append(type);
    req.append("&ndest=");
    req.append(count);

    for (int i = 0; i < count; i++) {
      Destination dest = (Destination) destinations.elementAt(i);
      GeoPoint p = dest.position;

      req.append("&la");
      req.append(i);
      req.append("=");
      req.append(p.lat);
      req.append("&lo");
      req.append(i);
      req.append("=");
      req.append(p.lon);

      Address address = dest.locationRef;
      if (address != null && address.street != null) {
        req.append("&sn");
        req.append(i);
        req.append("=");
        req.append(MathUtil.encodeUrl(address.street));
      }
    }

    req.append("&mcs=");
    req.append(mapCoverage);

    req.append("&nosm=");
    req.append(avoid);
    if (avoid2 != 0) {
      req.append("&nomm=");
      req.append(avoid2);
    }

    return new RequestLoader(7, "Route", req, null, new Route(destinations, type), null, context);
  }

  /**
   * Route info (type 8): destinations without an address are flagged "&gaN=1" instead of a street,
   * and reqId returns as element 0 of the result so the caller can match replies.
   */
  public static RequestLoader createRouteInfoRequest(GpsFix pos, Vector destinations, int type, int reqId, ResponseListener delegate) {
    int count = destinations.size();
    StringBuffer req = new StringBuffer();

    req.append("cmd=routeInfo1");

    req.append("&fla=");
    req.append(pos.lat);
    req.append("&flo=");
    req.append(pos.lon);
    req.append("&dir=");
    req.append(pos.heading);
    req.append("&spd=");
    req.append(pos.speed / 10);
    req.append("&prcsn=");
    req.append(pos.precision);

    req.append("&rm=");
    req.append(type);
    req.append("&ndest=");
    req.append(count);

    for (int i = 0; i < count; i++) {
      Destination dest = (Destination) destinations.elementAt(i);
      GeoPoint p = dest.position;

      req.append("&la");
      req.append(i);
      req.append("=");
      req.append(p.lat);
      req.append("&lo");
      req.append(i);
      req.append("=");
      req.append(p.lon);

      Address addr = dest.locationRef;
      if (addr != null) {
        if (addr.street != null) {
          req.append("&sn");
          req.append(i);
          req.append("=");
          req.append(MathUtil.encodeUrl(addr.street));
        }
      } else {
        req.append("&ga");
        req.append(i);
        req.append("=1");
      }
    }

    return new RequestLoader(8, "Route", req, null, new Integer(reqId), null, delegate);
  }

  /**
   * Requests the remaining map sections of a route: with firstMapId 40 and mapCoverage 100 the
   * range is fmid=40 to lmid=139; case 9 appends every tile as a section.
   */
  public static RequestLoader createMapCompleteRequest(int firstMapId, Context context) {
    StringBuffer req = new StringBuffer();

    req.append("cmd=mapcompl&fmid=");
    req.append(firstMapId);
    req.append("&lmid=");
    req.append(firstMapId + mapCoverage - 1);

    return new RequestLoader(9, "Route", req, null, null, null, context);
  }

  /**
   * Only traffic messages without a summary are requested, and the count comes first: messages 5
   * and 9 give "&ids=2,5,9". Other items are skipped, and case 11 casts the listener to
   * ItemDetailScreen.
   */
  public static RequestLoader createDetailsRequest(Vector items, ResponseListener delegate) {
    StringBuffer req = new StringBuffer();
    req.append("type=details");
    req.append("&ids=");

    StringBuffer ids = new StringBuffer();
    int count = 0;
    for (int i = 0; i < items.size(); i++) {
      Object o = items.elementAt(i);
      if (o instanceof TrafficMessage) {
        TrafficMessage msg = (TrafficMessage) o;

        if (msg.summary == null) {
          ids.append(",");
          ids.append(msg.messageId);
          count++;
        }
      }
    }
    req.append(count);
    req.append(ids.toString());

    return new RequestLoader(11, "Traffic", req, null, null, null, delegate);
  }

  /**
   * With bounds the area and zoom are sent; without them the report id is sent, plus "ntru" unless
   * trafficId is -1. The report itself is the param that case 10 fills.
   */
  public static RequestLoader createTrafficRequest(TrafficReport report, BoundingBox bounds, int zoom, int trafficId, ResponseListener delegate) {
    StringBuffer req = new StringBuffer();
    req.append("type=traffic5");
    if (bounds != null) {
      req.append("&mila=");
      req.append(bounds.minLat);
      req.append("&milo=");
      req.append(bounds.minLon);
      req.append("&mala=");
      req.append(bounds.maxLat);
      req.append("&malo=");
      req.append(bounds.maxLon);
      req.append("&z=");
      req.append(zoom);
    } else {
      req.append("&sp=");
      req.append(report.id);
      if (trafficId != -1) {
        req.append("&ntru=");
        req.append(trafficId);
      }
    }

    req.append("&tf=");
    req.append(report.getTypes());

    return new RequestLoader(10, "Traffic", req, null, report, null, delegate);
  }

  /**
   * The background colour is sent as lowercase hex without padding, so 0xFFFFFF becomes "ffffff";
   * the position comes back as element 1 of the weather result.
   */
  public static RequestLoader createWeatherRequest(GeoPoint position, int iconWidth, int iconHeight, int bgColor, boolean useStatic, ResponseListener delegate) {
    StringBuffer req = new StringBuffer();

    req.append("type=weather");
    req.append("&la=");
    req.append(position.lat);
    req.append("&lo=");
    req.append(position.lon);
    req.append("&pt=");
    req.append(iconWidth);
    req.append("&iw=");
    req.append(iconHeight);
    req.append("&if=png");
    req.append("&bg=");
    req.append(Integer.toHexString(bgColor));
    if (useStatic) {
      req.append("&gln=1");
    }
    if (Settings.impuEnabled) {
      req.append("&ukn=1");
    }
    if ("nor".equals("usa")) {
      req.append("&uf=1");
    }

    return new RequestLoader(31, "Traffic", req, null, position, null, delegate);
  }

  /**
   * houseNumber must not be null because equals is called on it; an empty number leaves the
   * parameter out. param is echoed back as element 1 of the lookup result.
   */
  public static RequestLoader createAddressLookupRequest(Address address, boolean onlyExactMatch, Object param, ResponseListener delegate) {
    StringBuffer req = new StringBuffer();
    req.append("cmd=adr3");
    req.append("&country=");
    req.append(MathUtil.encodeUrl(address.countryCode));
    req.append("&region=");
    req.append(MathUtil.encodeUrl(address.region));
    req.append("&city=");
    req.append(MathUtil.encodeUrl(address.city));
    req.append("&citypart=");
    req.append(MathUtil.encodeUrl(address.district));
    req.append("&postal=");
    req.append(MathUtil.encodeUrl(address.postalCode));
    req.append("&street=");
    req.append(MathUtil.encodeUrl(address.street));
    String number = address.houseNumber;
    if (!number.equals("")) {
      req.append("&number=");
      req.append(MathUtil.encodeUrl(number));
    }
    if (onlyExactMatch) {
      req.append("&forceOneHit=1");
    }

    return new RequestLoader(1, "Lookup", req, null, param, null, delegate);
  }

  /**
   * Crossing lookup (type 3); the country is optional, and the reply is a ResultGroup.
   */
  public static RequestLoader createCrossingRequest(String country, String city, String street1, String street2, ResponseListener delegate) {
    StringBuffer req = new StringBuffer();
    req.append("cmd=crossing3");
    if (country != null) {
      req.append("&country=");
      req.append(MathUtil.encodeUrl(country));
    }
    req.append("&city=");
    req.append(MathUtil.encodeUrl(city));
    req.append("&street1=");
    req.append(MathUtil.encodeUrl(street1));
    req.append("&street2=");
    req.append(MathUtil.encodeUrl(street2));
    return new RequestLoader(3, "Lookup", req, null, null, null, delegate);
  }

  /**
   * Coordinate conversion (type 2); case 2 delivers a GeoPoint built from two ints.
   */
  public static RequestLoader createCoordRequest(String x, String y, ResponseListener delegate) {
    StringBuffer req = new StringBuffer();
    req.append("cmd=coord");
    req.append("&x=");
    req.append(MathUtil.encodeUrl(x));
    req.append("&y=");
    req.append(MathUtil.encodeUrl(y));
    return new RequestLoader(2, "Lookup", req, null, null, null, delegate);
  }

  /**
   * Reverse lookup (type 22); case 22 delivers one Address.
   */
  public static RequestLoader createPositionRequest(GeoPoint pos, ResponseListener delegate) {
    StringBuffer req = new StringBuffer();
    req.append("cmd=pos");

    req.append("&la=");
    req.append(pos.lat);
    req.append("&lo=");
    req.append(pos.lon);

    return new RequestLoader(22, "Lookup", req, null, null, null, delegate);
  }

  /**
   * Type 4; case 4 delivers a single string.
   */
  public static RequestLoader createAltPositionRequest(GeoPoint pos, ResponseListener delegate) {
    StringBuffer req = new StringBuffer();
    req.append("cmd=altPos");

    req.append("&la=");
    req.append(pos.lat);
    req.append("&lo=");
    req.append(pos.lon);

    return new RequestLoader(4, "Lookup", req, null, null, null, delegate);
  }

  /**
   * Local search (type 15): source 2 searches along a route by its id, source 3 adds heading and
   * speed and requires the location to be a GpsFix, and any other source sends only the location.
   * The query is the param whose item case 15 uses to build the result group.
   */
  public static RequestLoader createLocalSearchRequest(SearchQuery query, ResponseListener delegate) {
    StringBuffer req = new StringBuffer();
    req.append("cmd=localSearch2");

    req.append("&iif=png");

    if (query.sourceId == 2) {
      req.append("&sp=");
      req.append(query.routeId);
    } else {
      GeoPoint loc = query.location;
      if (query.sourceId == 3) {
        GpsFix gpsfix = (GpsFix) loc;
        req.append("&dir=");
        req.append(gpsfix.heading);
        req.append("&spd=");
        req.append(gpsfix.speed / 10);
      }

      req.append("&la=");
      req.append(loc.lat);
      req.append("&lo=");
      req.append(loc.lon);
    }

    req.append("&cn=");
    req.append(query.category);

    String t = query.text;
    if (t != null && !"".equals(t)) {
      req.append("&bn=");
      req.append(MathUtil.encodeUrl(t));
    }

    // The label and the distance limit are sent together, only when a label is set.
    if (query.label != null) {
      req.append("&ed=");
      req.append(MathUtil.encodeUrl(query.label));
      req.append("&edi=");
      req.append(query.distanceLimit);
    }

    return new RequestLoader(15, "Lookup", req, null, query, null, delegate);
  }

  /**
   * Service call (type 30) sent with the user's credentials; the reply is seven strings.
   */
  public static RequestLoader createServiceRequest(ServiceInfo service, GpsFix pos, ResponseListener delegate) {
    StringBuffer req = new StringBuffer();
    req.append("cmd=service2");
    int direction;

    //id
    req.append("&id=" + MathUtil.encodeUrl(service.nameText));

    //data
    if (service.linkText != null) {
      req.append("&data=" + MathUtil.encodeUrl(service.linkText));
    }

    //lat
    req.append("&la=" + pos.lat);
    //lon
    req.append("&lo=" + pos.lon);
    //spd
    req.append("&spd=" + pos.speed / 10);
    //dir
    direction = pos.heading > 90 ? 450 - pos.heading : 90 - pos.heading;
    // Turns the heading into (90 - heading) mod 360: 0 gives 90, 90 gives 0, 180 gives 270 and 270
    // gives 180.
    req.append("&dir=" + direction);
    req.append("&status=" + pos.fixType);

    return new RequestLoader(30, "User", req, null, null, null, delegate);
  }

  /**
   * Trip report (type 26) posted as a binary payload: time-zone offset and current time in
   * seconds, track start, counters and end, an optional destination block, then the tracker's
   * segments. If building the payload throws, the payload stays null and the request still goes
   * out as a plain GET.
   */
  public static RequestLoader createTripReportRequest(Destination locationRef, ResponseListener delegate) {
    byte[] payload = null;
    StringBuffer req = new StringBuffer();
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      Calendar cal = Calendar.getInstance();

      TimeZone tz = cal.getTimeZone();
      long time = MathUtil.currentTimeMillis();
      // Offset for the current local time; the millisecond-of-day argument for 14:30:05.250 is
      // ((14*60+30)*60+5)*1000+250 = 52205250, and the leading 1 is the AD era.
      int millis = tz.getOffset(1, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK),
          ((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * 60 + cal.get(Calendar.SECOND)) * 1000 + cal.get(Calendar.MILLISECOND));

      dos.writeInt(millis / 1000);
      dos.writeInt((int) (time / 1000));
      dos.writeInt(Settings.trackStartLat);
      dos.writeInt(Settings.trackStartLon);
      dos.writeInt((int) (Settings.trackStartTime / 1000));
      dos.writeInt(Settings.kmCounterStart);

      dos.writeByte(Settings.tripType);
      DataReader.writeString(dos, Settings.tripComment);
      dos.writeShort(0);
      dos.writeShort(Settings.trackMaxSpeed);

      dos.writeInt(PositionTracker.getTotalDistance());

      dos.writeInt(Settings.trackStaleFixes);
      dos.writeInt(Settings.trackPoorFixes);

      dos.writeInt(Settings.trackEndPosition.lat);
      dos.writeInt(Settings.trackEndPosition.lon);
      dos.writeInt((int) (Settings.trackEndTime / 1000));

      // The boolean lets the server tell whether a destination block follows.
      boolean hasSelectedDest = locationRef != null;

      dos.writeBoolean(hasSelectedDest);
      if (hasSelectedDest) {
        Address address = locationRef.locationRef;
        GeoPoint pos = locationRef.position;

        DataReader.writeOptionalString(dos, locationRef.getName());
        dos.writeBoolean(address != null);
        if (address != null) {
          address.write(dos);
        }

        // A destination without a position is written as 0, 0 so the block length stays fixed.
        dos.writeInt(pos == null ? 0 : pos.lat);
        dos.writeInt(pos == null ? 0 : pos.lon);
      }

      Lightpilot.gpsTracker.saveSegments(dos, Settings.trackEndPosition);

      payload = baos.toByteArray();
      dos.close();
    } catch (Exception ex) {
      Lightpilot.logError("sendSynchronizationRequest", ex);
    }

    req.append("cmd=tripReport5");

    return new RequestLoader(26, "User", req, payload, null, null, delegate);
  }

  /**
   * Type 16; case 16 returns a title, a description, a list of PlaceRecords and footer and link
   * texts.
   */
  public static RequestLoader createSubscriptionInfoRequest(ResponseListener delegate) {
    StringBuffer req = new StringBuffer();
    req.append("cmd=subscriptioninfo5");
    return new RequestLoader(16, "User", req, null, null, null, delegate);
  }

  public static RequestLoader createEulaRequest(ResponseListener delegate) {
    StringBuffer req = new StringBuffer();
    req.append("cmd=eula");
    return new RequestLoader(29, "User", req, null, null, null, delegate);
  }

  /**
   * Destination details (type 23): an origin adds route type, start point, heading for a GpsFix
   * and street name. With first set, target must be a ResultItem because it is cast. The first
   * flag also goes as extra, because case 23 reads an extra item block only for first requests.
   */
  public static RequestLoader createDestDetailsRequest(Destination target, int thumbSize, GeoPoint org, int type, boolean getPhone, boolean first, boolean googleThumb, boolean googleSub, ResponseListener delegate) {
    StringBuffer req = new StringBuffer();
    GeoPoint targetPos;

    targetPos = target.position;
    req.append("cmd=destDetails5&iw=");
    req.append(thumbSize);

    if (org != null) {
      req.append("&rm=");
      req.append(type);
      req.append("&fla=");
      req.append(org.lat);
      req.append("&flo=");
      req.append(org.lon);
      if (org instanceof GpsFix) {
        GpsFix gpsfix = (GpsFix) org;
        req.append("&dir=");
        req.append(gpsfix.heading);
      }

      Address address = target.locationRef;
      if (address != null && address.street != null) {
        req.append("&sn=");
        req.append(MathUtil.encodeUrl(address.street));
      }
    }

    if (targetPos != null) {
      req.append("&la=");
      req.append(targetPos.lat);
      req.append("&lo=");
      req.append(targetPos.lon);
    }

    if (first) {
      ResultItem result = (ResultItem) target;
      if (result.kind != 0) {
        if (result.locationRef != null) {
          req.append("&country=");
          req.append(result.locationRef.countryCode);
        }
        req.append("&type=");
        req.append(result.type);
        req.append("&ywpId=");
        req.append(MathUtil.encodeUrl(result.key));
        req.append("&provider=");
        req.append(result.getLevel());
      }
    }

    // Case 23 resets kind to 0 once details arrive, so later requests for the same target stop
    // sending type and ywpId.
    if (getPhone && target.kind != 0) {
      req.append("&type=");
      req.append(target.type);
      if (target.key != null) {
        req.append("&ywpId=");
        req.append(MathUtil.encodeUrl(target.key));
      }
    }

    // An image id is sent only while the target has no image yet.
    if (target.sortRank != 0 && target.image == null) {
      req.append("&iid=");
      req.append(target.sortRank);
    }
    req.append("&borderCol=");
    // The frame colour comes from palette entry 240, sent as hex.
    req.append(Integer.toHexString(Palette.colors[240]));
    if (googleThumb) {
      req.append("&ga=1");
    }
    if (googleSub) {
      req.append("&gw=1");
    }
    return new RequestLoader(23, "Lookup", req, null, target, new Boolean(first), delegate);
  }

  /**
   * Sends the SearchResult's fields under the parameter names given in the comments; each optional
   * field is left out when null, and the page only when above 0. Case 17 reads the reply back into
   * the same object.
   */
  public static RequestLoader createYwpRequest(SearchResult target, int page, ResponseListener delegate) {
    StringBuffer req = new StringBuffer();

    //compr
    req.append("cmd=ywp5&iif=png");
    req.append("&compr=1");
    //type
    req.append("&type=");
    req.append(target.type);
    //prov
    req.append("&provider=");
    req.append(target.count);
    //country
    if (target.title != null) {
      req.append("&country=");
      req.append(MathUtil.encodeUrl(target.title));
    }
    //activity
    if (target.subtitle != null) {
      req.append("&activity=");
      req.append(MathUtil.encodeUrl(target.subtitle));
    }
    //name
    if (target.typeLabel != null) {
      req.append("&name=");
      req.append(MathUtil.encodeUrl(target.typeLabel));
    }
    //name2
    if (target.extra != null) {
      req.append("&name2=");
      req.append(MathUtil.encodeUrl(target.extra));
    }
    //city
    if (target.query != null) {
      req.append("&city=");
      req.append(MathUtil.encodeUrl(target.query));
    }
    //postalCode
    if (target.detail != null) {
      req.append("&postalCode=");
      req.append(MathUtil.encodeUrl(target.detail));
    }
    //street
    if (target.info != null) {
      req.append("&street=");
      req.append(MathUtil.encodeUrl(target.info));
    }
    //number
    if (target.note != null) {
      req.append("&number=");
      req.append(MathUtil.encodeUrl(target.note));
    }
    //la
    if (target.point != null) {
      req.append("&la=");
      req.append(target.point.lat);
      req.append("&lo=");
      req.append(target.point.lon);
    }
    //qualifier
    if (target.origin != null) {
      req.append("&qualifier=");
      req.append(MathUtil.encodeUrl(target.origin));
    }
    //page
    if (page > 0) {
      req.append("&page=");
      req.append(page);
    }
    //es
    if (target.code != null) {
      req.append("&es=");
      req.append(MathUtil.encodeUrl(target.code));
    }

    return new RequestLoader(17, "Lookup", req, null, target, null, delegate);
  }

  /**
   * Destination sync (type 5): category and country hashes go both in the URL and in the payload,
   * followed by strings, the first flag and every destination written with the current time in
   * seconds. doSearch travels as param and becomes fullRequest in case 5, which casts the listener
   * to FavouritesScreen.
   */
  public static RequestLoader createSyncRequest(boolean first, String state, boolean doSearch, Vector destinations, ResponseListener delegate) {
    StringBuffer req = new StringBuffer();
    int count = destinations.size();
    int time = (int) (System.currentTimeMillis() / 1000);

    req.append("cmd=destSync10");

    if ("LOADER" != null) {
      req.append("&bs=");
      req.append(MathUtil.encodeUrl("LOADER"));
    }

    req.append("&catH=");
    req.append(SearchCategory.count);
    req.append("&couH=");
    req.append(AddressFormatter.countryHash);

    byte[] payload = null;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      dos.writeInt(SearchCategory.count);
      dos.writeInt(AddressFormatter.countryHash);

      String mainSearch = null;
      // The default id is looked up only when there is no tracker or its last position has no fix.
      if (Lightpilot.gpsTracker == null || !Lightpilot.gpsTracker.lastPosition.hasFix()) {
        mainSearch = getDefaultId();
      }

      DataReader.writeString(dos, mainSearch);
      DataReader.writeOptionalString(dos, null);
      DataReader.writeOptionalString(dos, state);
      dos.writeBoolean(first);
      dos.writeShort(count);

      for (int i = 0; i < count; i++) {
        ((Destination) destinations.elementAt(i)).write(dos, time, false);
      }

      payload = baos.toByteArray();
      dos.close();
    } catch (Exception ex) {
      Lightpilot.logError("sendSynchronizationRequest", ex);
    }

    return new RequestLoader(5, "User", req, payload, new Boolean(doSearch), null, delegate);
  }

  /**
   * Position report (type 18): each entry is Object[]{GpsFix, Integer distance}, written as 21
   * bytes (lat, lon, age, speed/10, heading, fix type, distance). Unlike the other payload
   * builders, a failure returns null and sends nothing.
   */
  public static RequestLoader createReportPosRequest(Vector positions, ResponseListener delegate) {
    byte[] payload = null;

    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      int count = positions == null ? 0 : positions.size();
      long now = System.currentTimeMillis();
      Object[] entry;
      GpsFix pos;
      int lat;
      int lon;
      int head;
      int speed;
      int kind;
      int dist;
      int time;

      dos.writeShort(count);
      for (int i = 0; i < count; i++) {
        entry = (Object[]) positions.elementAt(i);

        pos = (GpsFix) entry[0];
        dist = ((Integer) entry[1]).intValue();

        lat = pos.lat;
        lon = pos.lon;
        // Converts the heading the same way as the service request: 120 gives -30, which wraps to
        // 330.
        head = 90 - pos.heading;
        if (head < 0) {
          head += 360;
        }
        speed = pos.speed / 10;
        kind = pos.fixType;
        // Age of the fix in seconds at the moment the payload is built.
        time = (int) ((now - pos.timestamp) / 1000);

        dos.writeInt(lat);
        dos.writeInt(lon);
        dos.writeInt(time);
        dos.writeShort(speed);
        dos.writeShort(head);
        dos.writeByte(kind);
        dos.writeInt(dist);
      }

      payload = baos.toByteArray();
    } catch (Exception ex) {
      Lightpilot.logError("sendReportPosition", ex);
      return null;
    }

    StringBuffer req = new StringBuffer();
    req.append("cmd=reportPos");

    if (Settings.pinCode != null) {
      req.append("&pin=" + MathUtil.encodeUrl(Settings.pinCode));
    }

    return new RequestLoader(18, "User", req, payload, null, null, delegate);
  }

  /**
   * Sends one destination to another user (type 24); the count 1 precedes the single record,
   * written with time 0.
   */
  public static RequestLoader createTransferSendRequest(ResponseListener delegate, Destination target, String userId) {
    StringBuffer req = new StringBuffer();

    req.append("cmd=transferDestSend2&to=");
    req.append(MathUtil.encodeUrl(userId));

    byte[] payload = null;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      dos.writeShort(1);
      target.write(dos, 0, false);

      payload = baos.toByteArray();
      dos.close();
    } catch (Exception ex) {
      Lightpilot.logError("sendTransferDestSend", ex);
    }

    return new RequestLoader(24, "User", req, payload, null, null, delegate);
  }

  public static RequestLoader createTransferGetRequest(ResponseListener delegate) {
    StringBuffer req = new StringBuffer();
    req.append("cmd=transferDestGet");
    return new RequestLoader(25, "User", req, null, null, null, delegate);
  }

  /**
   * A null localId sends an empty "data" parameter.
   */
  public static RequestLoader createServerNotificationRequest(ResponseListener delegate, String localId) {
    StringBuffer req = new StringBuffer();
    req.append("cmd=serverNotification");

    req.append("&data=");
    req.append(localId != null ? MathUtil.encodeUrl(localId) : "");

    return new RequestLoader(33, "User", req, null, null, null, delegate);
  }

  /**
   * Selects the branch of run that parses the body; the same number is passed to every listener
   * callback.
   */
  public int requestType = 0;
  /**
   * "/portal1/<host>?<query>", or the Location of a redirect after one has been followed.
   */
  private String path;
  /**
   * Request actually sent: path plus credentials and "enc=utf8", or the redirect target.
   */
  private String url;
  /**
   * When true, run appends language, message id and the user credentials.
   */
  private boolean userRequest = false;
  private byte[] payload = null;
  /**
   * Request-specific object that run fills or passes back in the result, such as the Route, the
   * TrafficReport or the zoom.
   */
  public Object param = null;
  public Object extra = null;
  /**
   * Receives results and errors; defaults to this loader, whose callbacks act only while a
   * transfer registration is pending.
   */
  private ResponseListener listener = null;
  /**
   * Set by cancel, by a failure and when run ends; isActive reports its inverse.
   */
  private boolean cancelled = false;
  private boolean shortTimeout = false;
  /**
   * 1 selects the hand-written socket protocol; any other value uses HttpConnection.
   */
  private int transport = Settings.connectionType;
  private boolean useAltPort = Settings.useAltConnection;
  /**
   * Shared between the open methods, cancel and run's finally block, so cancel can close a
   * connection that another thread is reading from.
   */
  private StreamConnection conn = null;
  private DataInputStream dis = null;
  private boolean directMode = false;
  /**
   * Redirects followed by this request; run gives up after the fifth.
   */
  private int redirectCount = 0;
  /**
   * Register request started when the server transfers the user; while set, its callbacks are
   * handled by this loader's onEvent and forwardEvent.
   */
  private RequestLoader redirectRequest = null;

  /**
   * Builds the path and starts the thread at once, so callers receive a loader that is already
   * running: host "User" with "cmd=eula" gives "/portal1/User?cmd=eula". The connection type and
   * port come from Settings.
   */
  private RequestLoader(int type, String host, StringBuffer req, byte[] data, Object param_, Object extra_, ResponseListener listener_) {
    requestType = type;
    path = "/portal1/" + host + "?" + req;
    userRequest = true;
    payload = data;
    param = param_;
    extra = extra_;
    listener = listener_ != null ? listener_ : this;
    start();
  }

  /**
   * Used where credentials must be left off or the connection mode chosen by the caller.
   */
  private RequestLoader(int type, String host, StringBuffer req, byte[] data, Object param_, Object extra_, ResponseListener listener_, boolean userRequest, int transportMode, boolean altPort) {
    requestType = type;
    path = "/portal1/" + host + "?" + req;
    payload = data;
    param = param_;
    extra = extra_;
    listener = listener_ != null ? listener_ : this;
    this.userRequest = userRequest;
    transport = transportMode;
    useAltPort = altPort;
    start();
  }

  /**
   * Error callback of the pending transfer registration: the failure is passed to the real
   * listener as a failure of this request, keeping the register's code but without data.
   */
  public void forwardEvent(RequestLoader request, int type, int code, Object data) {
    if (redirectRequest == null) {
      return;
    }

    redirectRequest = null;

    listener.forwardEvent(this, requestType, code, null);
  }

  /**
   * Success callback of the pending transfer registration (type 12): the welcome text in element 4
   * is queued as a message, then run() resends this request with the new credentials on the
   * register request's thread.
   */
  public void onEvent(RequestLoader request, int type, Object data) {
    if (redirectRequest == null || type != 12) {
      return;
    }

    redirectRequest = null;

    Object[] response = (Object[]) data;
    String welcome = (String) response[4];
    if (welcome != null) {
      messages.addElement(new Command2("Velkommen", welcome));
    }

    run();
  }

  /**
   * Marks the request cancelled, cancels a pending registration and closes the connection so a
   * blocked read fails. Cancellation is reported here with 1003, or 1000 when shortTimeout is set;
   * run's error handler then stays silent because cancelled is already true.
   */
  public void cancel() {
    cancelled = true;
    if (redirectRequest != null) {
      redirectRequest.cancel();
      redirectRequest = null;
    }
    closeConnection();
    if (listener != null) {
      listener.forwardEvent(this, requestType, shortTimeout ? 1000 : 1003, null);
    }
  }

  /**
   * Each close has its own try, so a failure closing the connection still closes the input stream;
   * conn is cleared even if close throws.
   */
  private void closeConnection() {
    try {
      if (conn != null) {
        conn.close();
      }
    } catch (Exception ex) {
      Lightpilot.logError("cancelRequest1", ex);
    }
    conn = null;

    try {
      if (dis != null) {
        dis.close();
        dis = null;
      }
    } catch (Exception ex) {
      Lightpilot.logError("cancelRequest2", ex);
    }
  }

  public void onCommand(short cmd) {
  }

  public boolean isActive() {
    return !cancelled;
  }

  /**
   * Checks the stored code against the stored user id.
   */
  public static boolean isUserValid() {
    return isValidUserCode(userCode);
  }

  /**
   * The last two digits must equal (user number XOR each of the first eight characters) % 99 + 1.
   * With user "1200000000" (number 0) and characters "ABCDEFGH", which XOR to 8, the code must end
   * in "09". A null or wrong-length code, or non-digits, give false.
   */
  private static boolean isValidUserCode(String code) {
    if (code == null || code.length() != 10) {
      return false;
    }

    try {
      int checksum = Integer.parseInt(code.substring(8, 10));
      int userNum = Integer.parseInt(userId.substring(2));

      for (int i = 0; i < 8; i++) {
        userNum ^= code.charAt(i);
      }

      return checksum == userNum % 99 + 1;
    } catch (NumberFormatException ex) {
      return false;
    }
  }

  /**
   * Writes a raw HTTP/1.0 request over a socket: GET when there is no payload, otherwise POST with
   * Content-Length followed by the payload. It then consumes the response header byte by byte,
   * checking the status code and collecting a Location header, and returns with dis positioned at
   * the first body byte.
   */
  private OutputStream openPlainStream(String baseUrl, String request) throws IOException {
    conn = (SocketConnection) Connector.open(getBaseUrl(), Connector.READ_WRITE, true);

    OutputStream os = ((OutputConnection) conn).openOutputStream();
    dis = ((InputConnection) conn).openDataInputStream();

    if (payload == null) {
      StringBuffer buf = new StringBuffer(50);
      buf.append("GET ");
      buf.append(request);
      buf.append(" HTTP/1.0\r\n");
      buf.append("Content-Type: application/octet-stream");
      buf.append("\r\n\r\n");
      os.write(buf.toString().getBytes());
    } else {
      StringBuffer buf = new StringBuffer(50);
      buf.append("POST ");
      buf.append(request);
      buf.append(" HTTP/1.0\r\n");
      buf.append("Content-Length: ");
      buf.append(payload.length);
      buf.append("\r\n");
      buf.append("Content-Type: application/octet-stream");
      buf.append("\r\n\r\n");
      os.write(buf.toString().getBytes());
      os.write(payload);
    }

    os.flush();

    int[] terminator = new int[]{13, 10, 13, 10};
    int[] locationTag = new int[]{'L', 'o', 'c', 'a', 't', 'i', 'o', 'n', ':', ' '};
    int terminatorPtr = 0;
    int locationPtr = 0;
    int phase = 0;
    int inPhase = 0;
    StringBuffer responseBuffer = new StringBuffer(5);
    StringBuffer location = new StringBuffer();
    int byteCount = 0;
    boolean appending = false;
    boolean redirect = false;

    // Skip header. Label redirect if necessary.
    while (true) {
      int ch = dis.read();
      bytesTransferred++;

      if (ch == -1) {
        throw new IOException("Header failure");
      }

      byteCount++;

      // The status is read as the three characters after the first space: for "HTTP/1.0 200 OK"
      // the space sets inPhase, then '2', '0', '0' are appended and the third one is parsed. 302
      // and 307 mark a redirect and any other non-200 code throws.
      if (inPhase != 0 && phase < 3) {
        responseBuffer.append((char) ch);
        if (phase == 2) {
          int code = Integer.parseInt(responseBuffer.toString());
          if (code != 200) {
            if (code == 307 || code == 302) {
              redirect = true;
            } else {
              throw new IOException("Http error: " + responseBuffer.toString());
            }
          }
        }
        phase++;
      }

      if (phase < 1 && (ch == ' ')) {
        inPhase = 1;
      }

      // Counts consecutive CR LF CR LF bytes; any other byte resets the count, and four in a row
      // end the header.
      if (ch == terminator[terminatorPtr]) {
        terminatorPtr++;
      } else {
        terminatorPtr = 0;
      }

      // After "Location: " every byte up to the end of the line is collected; at the line end a
      // redirect response throws with that value.
      if (appending) {
        if (ch == 13 || ch == 10) {
          if (redirect) {
            throw new RedirectException(location.toString());
          }
        } else {
          location.append((char) ch);
        }
      }

      // Matches "Location: " case-sensitively, one character at a time; a mismatch restarts the
      // match from the next byte.
      if (ch == locationTag[locationPtr]) {
        if (locationPtr == locationTag.length - 1) {
          appending = true;
        } else {
          locationPtr++;
        }
      } else {
        locationPtr = 0;
      }

      if (terminatorPtr == terminator.length) {
        break;
      }
    }

    return os;
  }

  /**
   * Attaches the HttpConnection and posts the payload if there is one, otherwise leaves the
   * default GET. getResponseCode sends the request; 302 and 307 throw RedirectException with the
   * Location header, other non-200 codes throw, and on 200 dis is opened for the body.
   */
  private OutputStream openHttpStream(HttpConnection httpConn) throws Exception, RedirectException {
    conn = httpConn;
    OutputStream os = null;
    httpConn.setRequestProperty("Content-Type", "application/octet-stream");

    if (payload != null) {
      httpConn.setRequestProperty("Content-Length", Integer.toString(payload.length));
      httpConn.setRequestMethod(HttpConnection.POST);
      os = ((OutputConnection) conn).openOutputStream();
      os.write(payload);
    }

    int result = httpConn.getResponseCode();
    Lightpilot.handleDialogEvent(0, 1);

    if (result == 307 || result == 302) {
      throw new RedirectException(httpConn.getHeaderField("Location"));
    } else if (result != HttpConnection.HTTP_OK) {
      throw new Exception("Http error:" + result);
    } else {
      dis = ((InputConnection) conn).openDataInputStream();
    }

    return os;
  }

  /**
   * Pauses 200 ms before every connection. Socket mode tags the URL with "transport=tcp_socket".
   * HTTP mode prefixes the base URL unless url already starts with a scheme, as a redirect target
   * may, tags it with "transport=tcp" and opens write access only when there is a payload. On
   * success connected is set.
   */
  private OutputStream openStream() throws Throwable {
    OutputStream os;

    try {
      Thread.sleep(200);
    } catch (Exception ex) {
    }

    if (transport == 1) {
      String request = url;
      request = request + (request.indexOf('?') == -1 ? "?" : "&");
      request = request + "transport=tcp_socket";
      os = openPlainStream(getBaseUrl(), request);
    } else {
      String task = url;
      boolean agnostic = (task.startsWith("socket://") || task.startsWith("http://") || task.startsWith("https://")) == false;

      if (agnostic) {
        task = getBaseUrl() + task;
      }

      int mode = payload == null ? Connector.READ : Connector.READ_WRITE;
      task = task + (task.indexOf('?') == -1 ? "?" : "&");
      os = openHttpStream((HttpConnection) Connector.open(task + "transport=tcp", mode, true));
    }

    connected = true;
    return os;
  }

  private String getBaseUrl() {
    String url;
    int port;

    // The system properties portal.host, portal.port and portal.altPort point the client at
    // another server (such as the stand-in in stubs/portal); unset, the portal itself is used.
    url = System.getProperty("portal.host");
    if (url == null) {
      url = "portal1.navhost.example";
    }
    String portSetting = System.getProperty(useAltPort ? "portal.altPort" : "portal.port");
    port = portSetting != null ? Integer.parseInt(portSetting.trim()) : useAltPort ? 9090 : 80;

    if (transport == 1) {
      return "socket://" + url + ":" + port;
    } else {
      return "http://" + url + (port == 80 ? "" : ":" + port);
    }
  }

  /**
   * Thread body and retry entry point: it connects, checks the status bytes, dispatches on
   * requestType to parse the body, and reports either results or exactly one error code.
   * RedirectException and a user transfer call run() again on the same thread, so every field it
   * reads (path, userRequest, listener) must already be updated before that call.
   */
  public void run() {
    OutputStream os = null;
    DataReader reader = new DataReader(true, true);
    boolean enforceReload = false;
    int byte0 = 0;
    Object response = null;

    // Runs below normal priority (Thread.NORM_PRIORITY is 5).
    setPriority(2);

    // Collects garbage first when less than 200000 bytes are free, before the response buffers are
    // allocated.
    if (Runtime.getRuntime().freeMemory() < 200000) {
      System.gc();
    }

    try {
      if (directMode) {
        url = path;
        os = openStream();
      } else {
        synchronized (fileLock) {
          // Construct USER request
          if (userRequest) {
            // The user goes as the eight-digit number followed directly by the code: user
            // "1200000000" with code "ABCDEFGH09" gives "&user=00000000ABCDEFGH09". A null userId
            // throws here and is reported as error 1000.
            StringBuffer req = new StringBuffer(path);
            req.append("&lang=");
            req.append("no");
            req.append("&mid=");
            req.append(messageId);

            req.append("&user=");
            req.append(userId.substring(2));
            req.append(userCode);

            url = req.toString();
          } else {
            url = path;
          }

          // The separator depends on whether the URL already has a query, so the parameter is
          // appended correctly to a bare redirect path.
          url += url.indexOf('?') == -1 ? "?" : "&";
          url += "enc=utf8";

          // Connect to server
          os = openStream();
          // First status byte: 0 or 'A' mean success, and end of stream is mapped to error 1000.
          byte0 = dis.read();

          if (byte0 == -1) {
            byte0 = 1000;
          }

          // Server-side errors: 'F' carries a message that becomes the error data, '?'
          // re-registers with the licence key from record 258, 'C' transfers the user to a new id,
          // '=' and 'D' are logged, and 'Z' becomes 60 when the stored code is invalid. Every case
          // except 'C' then throws, so the error handler reports byte0 as the code.
          if (byte0 != 0 && byte0 != 'A') {
            Lightpilot.logMessage("[NewLoader::run]: error: " + byte0);
            if (byte0 == 'F') {
              response = reader.readString(dis);
            } else if (byte0 == '?') {
              // Re-register with the stored licence key.
              try {
                byte[] data;
                synchronized (Lightpilot.startupLock) {
                  data = Lightpilot.readRecord(258);
                }
                if (data != null) {
                  ByteArrayInputStream bais = new ByteArrayInputStream(data);
                  DataInputStream recordDis = new DataInputStream(bais);
                  String user = recordDis.readUTF();
                  String key = recordDis.readUTF();
                  // The register request is started but not kept in redirectRequest, so its
                  // callbacks do nothing here; this request still fails with '?' and the refreshed
                  // user serves later requests.
                  createRegisterRequest(user + key, this, true);
                }
              } catch (Exception ex) {
                Lightpilot.logError("recover", ex);
              }
            } else if (byte0 == 'C') {
              String message = reader.readOptionalString(dis);
              reader.readString(dis);
              Lightpilot.logMessage("Transfer user to " + message);
              // The new id must pass the same 20-character check; if it fails, no registration
              // starts and the listener receives no callback. Otherwise the return skips the final
              // cancelled flag, and onEvent or forwardEvent finishes this request when the
              // registration completes.
              redirectRequest = createRegisterRequest(message, this, false);
              return;
            } else if (byte0 == '=') {
              Lightpilot.logError("SECURITY_USER_NOT_ACTIVE", null);
            } else if (byte0 == 'D') {
              Lightpilot.logError("SECURITY_WRONG_OR_NO_ACTIVATION", null);
            } else if (byte0 == 'Z') {
              if (!RequestLoader.isValidUserCode(userCode)) {
                byte0 = 60;
              }
            }
            throw new IOException();
          }

          // Except for the connection-check and test-account types, the server then sends a state
          // byte and an optional new code. The code is stored in record 257 only if it is valid
          // and its state outranks the stored one, and enforceReload then has the finally block
          // copy it into record 1.
          if (requestType != 20 && requestType != 21) {
            int state = dis.read();
            String code = reader.readOptionalString(dis);
            boolean add = isValidUserCode(code);

            bytesTransferred++;

            synchronized (Lightpilot.startupLock) {
              if (add && ((userState < state) || (userState == 255 && state == 1) || state == 0)) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                userCode = code;
                userState = state;

                dos.writeUTF(userId);
                dos.writeUTF(userCode);
                dos.write(userState);
                Lightpilot.writeRecord(257, baos.toByteArray(), true);
                enforceReload = true;
                dos.close();
              }
            }
          }

          // The message fetch runs on its own thread while this request goes on to read its body.
          if (byte0 == 'A') {
            createMessageRequest();
          }
        }

        // Second status byte, read outside the lock: non-zero means the request itself failed. 'I'
        // returns {null, message, list of PlaceRecords} and 'F' a message string, then the throw
        // reports the code with that data.
        byte0 = dis.read();
        if (byte0 == -1) {
          byte0 = 1000;
        }
      }

      if (byte0 != 0) {
        if (byte0 == 'I') {
          String message = reader.readString(dis);
          int errorType = dis.read();
          Vector levels = new Vector();
          Object[] result = new Object[]{null, message, levels};

          for (int i = 0; i < errorType; i++) {
            levels.addElement(new PlaceRecord(dis, reader));
          }

          response = result;
        } else if (byte0 == 'F') {
          response = reader.readString(dis);
        }

        throw new IOException();
      }

      switch (requestType) {
        // The route is delivered first, then its map sections stream into the listener cast to
        // Context.
        case 7:
        case 6:
          {
            Route currentRoute = (Route) param;
            currentRoute.load(dis, reader);
            listener.onEvent(this, requestType, currentRoute);

            readMaps(dis, false, (Context) listener);
          }
          break;

        // Each entry skips one unused byte, then reads lat, lon and an optional address; element 0
        // holds the caller's reqId, so the array has count + 1 slots.
        case 8:
          {
            int count = dis.read();
            Object[] result = new Object[count + 1];
            result[0] = param;
            for (int i = 0; i < count; i++) {
              dis.read();
              int lat = dis.readInt();
              int lon = dis.readInt();
              Address address = null;
              if (dis.readBoolean()) {
                address = new Address(dis, reader);
              }
              result[i + 1] = new Object[]{new Integer(lat), new Integer(lon), address};
            }
            listener.onEvent(this, requestType, result);
          }
          break;

        // Map completion: all tiles are appended as sections, none through addMap.
        case 9:
          readMaps(dis, true, (Context) listener);
          break;

        // Sync reply in wire order: services (replaced only when at least one entry is sent,
        // invalid ones dropped), then optional categories, address formats and a cell position,
        // then account flag, main id, limits, destinations and received transfers.
        case 5:
          {
            int length = dis.read();
            if (length > 0) {
              Vector v = new Vector();
              for (int i = 0; i < length; i++) {
                ServiceInfo service = new ServiceInfo(dis, reader);
                if (service.isValid()) {
                  v.addElement(service);
                }
              }
              ServicesScreen.setServices(v);
            }

            if (dis.readBoolean()) {
              SearchCategory.load(dis, reader);
            }

            if (dis.readBoolean()) {
              AddressFormatter.load(dis, reader);
            }

            if (dis.readBoolean()) {
              int lat = dis.readInt();
              int lon = dis.readInt();
              // The cell-based fix carries the precision sent by the server and updates the
              // tracker.
              GpsFix cellGpsFix = new GpsFix(lat, lon, -1);
              cellGpsFix.precision = dis.readShort();
              Lightpilot.gpsTracker.setCellPosition(cellGpsFix);
            }

            boolean hasAccounts = dis.readBoolean();
            String primaryMain = reader.readOptionalString(dis);

            // Count limit
            int favLimit = dis.read();
            int favCount = dis.read();
            int normalLimit = dis.read();
            int granted = dis.read();

            // Loaded destinations
            int now = (int) (System.currentTimeMillis() / 1000);
            // Exactly granted destinations follow, each stamped with the current time in seconds.
            Destination[] destinations = new Destination[granted];
            for (int i = 0; i < granted; i++) {
              destinations[i] = new Destination(dis, reader, now, 7);
            }
            // This local list shadows the static message queue; it holds the destinations received
            // from other users.
            Vector messages = readMessages(dis, reader);

            boolean fullRequest = ((Boolean) param).booleanValue();
            ((FavouritesScreen) listener).deliverData(fullRequest, hasAccounts, primaryMain, favLimit, favCount, normalLimit, destinations, messages);
            bytesTransferred += 7;
          }
          break;

        // Delivers each text separately and flags the last one; when the count is 0 the listener
        // receives no call.
        case 11:
          {
            int length = dis.read();
            for (int i = 0; i < length; i++) {
              String text;
              String textId;
              int messageId;

              messageId = dis.readInt();
              text = reader.readString(dis);
              textId = reader.readString(dis);

              ((ItemDetailScreen) listener).updateItemText(messageId, text, textId, i == length - 1);
            }
            bytesTransferred += 1 + length * 4;
          }
          break;

        case 10:
          {
            TrafficReport report = (TrafficReport) param;
            report.read(dis, reader);
            listener.onEvent(this, requestType, report);
          }
          break;

        // An image length of zero or less gives a null image; the result is {icon name, requested
        // position, image}.
        case 31:
          {
            String icon = reader.readOptionalString(dis);
            byte[] buffer = readBytes(dis, true);
            Image image = buffer == null ? null : Image.createImage(buffer, 0, buffer.length);

            Object[] data = new Object[]{icon, param, image};
            listener.onEvent(this, requestType, data);
          }
          break;

        case 15:
          {
            SearchQuery searchQuery = (SearchQuery) param;
            ResultGroup group = new ResultGroup(searchQuery.item, dis, reader);
            listener.onEvent(this, requestType, group);
          }
          break;

        // Optional blocks, each behind a flag: contact details, item data (read only for first
        // requests, so the server must not send that flag otherwise), image, name and address.
        // These are followed by thumbnail bytes and two distance and duration pairs.
        case 23:
          {
            Destination target = (Destination) param;
            boolean first = ((Boolean) extra).booleanValue();

            if (dis.readBoolean()) {
              boolean readSearchResult = dis.readBoolean();
              if (readSearchResult) {
                target.locationRef = new Address(dis, reader);
              }

              String orgnr = reader.readOptionalString(dis);
              String url = reader.readOptionalString(dis);
              int ratingCount = dis.readInt();
              String address = reader.readString(dis);

              // Only values that are present overwrite the target, and kind is reset so later
              // detail requests leave out type and ywpId.
              target.phone = orgnr == null ? target.phone : orgnr;
              target.website = url == null ? target.website : url;
              target.sortRank = ratingCount == 0 ? target.sortRank : ratingCount;
              target.address = address == null ? target.address : address;
              target.kind = 0;
              bytesTransferred += 5;
            } else if (first && dis.readBoolean()) {
              ResultItem item = (ResultItem) target;
              item.read(dis, reader, null);
            }

            if (dis.readBoolean()) {
              short iconindex = dis.readShort();
              // Stores the current time in seconds plus the offset: a time of 1000000 with 3600
              // gives 1003600, while 0 stays 0.
              target.iconIndex = iconindex == 0 ? 0 : (int) (System.currentTimeMillis() / 1000 + iconindex);
              byte[] buffer = readBytes(dis, true);
              target.image = Image.createImage(buffer, 0, buffer.length);
              bytesTransferred += 2;
            }

            if (dis.readBoolean()) {
              String name = reader.readOptionalString(dis);
              // The name is replaced only while the target still carries the placeholder name
              // compared here; the address is always replaced.
              if ("Kartposisjon".equals(target.getName())) {
                target.setName(name);
              }

              target.locationRef = new Address(dis, reader);
            }

            // -1 marks a missing distance or duration, which becomes a null text.
            byte[] g = readBytes(dis, true);
            int dist1 = dis.readInt();
            String coord1 = dist1 == -1 ? null : MathUtil.formatDistanceUnits(dist1, false);
            int len1 = dis.readInt();
            String dist1text = len1 == -1 ? null : MathUtil.formatDuration(len1, false, 1);

            int dist2 = dis.readInt();
            String coord2 = dist2 == -1 ? null : MathUtil.formatDistanceUnits(dist2, false);
            int len2 = dis.readInt();
            String dist2text = len2 == -1 ? null : MathUtil.formatDuration(len2, false, 1);

            bytesTransferred += 11;
            Object[] result = new Object[]{target, g, coord1, dist1text, coord2, dist2text};
            listener.onEvent(this, requestType, result);
          }
          break;

        // Transfer send reply: {string, optional string, string, Integer from a short}.
        case 24:
          {
            Object[] result = new Object[4];
            result[0] = reader.readString(dis);
            result[1] = reader.readOptionalString(dis);
            result[2] = reader.readString(dis);
            result[3] = new Integer(dis.readShort());
            listener.onEvent(this, requestType, result);
            bytesTransferred += 2;
          }
          break;

        // Received destinations, built the same way as in the sync reply.
        case 25:
          {
            Vector transfers = readMessages(dis, reader);
            listener.onEvent(this, requestType, transfers);
          }
          break;

        // The SearchResult sent with the request is filled in place and returned.
        case 17:
          {
            SearchResult searchResult = (SearchResult) param;
            searchResult.read(dis, reader);
            listener.onEvent(this, requestType, searchResult);
          }
          break;

        // Records that this version was reported, so loadStoredState stops sending the version
        // request.
        case 14:
          Settings.baseUrlKey = Lightpilot.appVersion + "portal1.navhost.example" + "portal1";
          Lightpilot.saveSettings();
          listener.onEvent(this, requestType, null);
          break;

        // Address lookup: {ResultGroup, caller's param}.
        case 1:
          {
            ResultGroup data = new ResultGroup(dis);
            Object[] result = new Object[]{data, param};
            listener.onEvent(this, requestType, result);
          }
          break;

        case 2:
          {
            int lat = dis.readInt();
            int lon = dis.readInt();
            listener.onEvent(this, requestType, new GeoPoint(lat, lon));
            bytesTransferred += 8;
          }
          break;

        case 3:
          listener.onEvent(this, requestType, new ResultGroup(dis));
          break;

        case 4:
          listener.onEvent(this, requestType, reader.readString(dis));
          break;

        case 22:
          listener.onEvent(this, requestType, new Address(dis, reader));
          break;

        // Registration reply of eight fields; element 0 is the user level, which is stored, and
        // element 4 is the welcome text used by onEvent. messageId is reset so the next requests
        // ask for messages from 0.
        case 12:
          {
            Object[] result = new Object[8];
            byte level = dis.readByte();
            result[0] = new Byte(level);
            result[1] = reader.readOptionalString(dis);
            result[2] = reader.readOptionalString(dis);
            result[3] = reader.readOptionalString(dis);
            result[4] = reader.readString(dis);
            result[5] = reader.readOptionalString(dis);
            result[6] = reader.readString(dis);
            Lightpilot.handleDialogEvent(50, 100);
            result[7] = reader.readString(dis);

            messageId = 0;
            Settings.baseUrlKey = Lightpilot.appVersion + "portal1.navhost.example" + "portal1";
            Settings.userLevel = level;
            Lightpilot.saveSettings();
            bytesTransferred++;

            listener.onEvent(this, requestType, result);
          }
          break;

        case 33:
          {
            String text = reader.readString(dis);
            listener.onEvent(this, requestType, text);
          }
          break;

        // Message types 1, 2, 4 and 5 are queued, type 3 is executed immediately, and other types
        // are dropped. The queue and the new messageId are saved under the lock; the type 3
        // commands run only after it is released.
        case 13:
          {
            int lastId = dis.readInt();
            int count = dis.readShort();
            Vector unhandledMessages = new Vector();

            for (int i = 0; i < count; i++) {
              unhandledMessages.addElement(new Command2(dis, reader));
            }

            Lightpilot.saveSettings();

            Vector handled = new Vector();
            synchronized (messages) {
              for (int i = 0; i < unhandledMessages.size(); i++) {
                Command2 command = (Command2) unhandledMessages.elementAt(i);
                switch (command.type) {
                  case 1:
                  case 2:
                  case 4:
                  case 5:
                    messages.addElement(command);
                    break;
                  case 3:
                    handled.addElement(command);
                    break;
                }
              }

              messageId = lastId;
              saveMessages();
            }

            for (int i = 0; i < handled.size(); i++) {
              Command2 command = (Command2) handled.elementAt(i);
              command.execute();
            }

            bytesTransferred += 4 + 2;
          }
          break;

        case 27:
          {
            String fallback = reader.readString(dis);
            listener.onEvent(this, requestType, fallback);
          }
          break;

        case 29:
          {
            String eula = reader.readString(dis);
            listener.onEvent(this, requestType, eula);
          }
          break;

        // Upgrade reply: the new user level is saved before the message string is delivered.
        case 19:
          Settings.userLevel = dis.readByte();
          Lightpilot.saveSettings();
          listener.onEvent(this, requestType, reader.readString(dis));
          bytesTransferred++;
          break;

        // The trial-day byte is stored statically for the activation form; the listener receives
        // null.
        case 20:
          LicenseActivationForm.trialDays = dis.read();
          listener.onEvent(this, requestType, null);
          ++bytesTransferred;
          break;

        case 21:
          {
            String ok = reader.readOptionalString(dis);
            listener.onEvent(this, requestType, ok);
          }
          break;

        // Trip and position reports have no body, so the listener receives only the request type.
        case 18:
        case 26:
          {
            listener.onEvent(this, requestType, null);
          }
          break;

        // Seven strings alternating optional and required fields, starting with an optional one.
        case 30:
          {
            String[] result = new String[7];
            result[0] = reader.readOptionalString(dis);
            result[1] = reader.readString(dis);
            result[2] = reader.readOptionalString(dis);
            result[3] = reader.readString(dis);
            result[4] = reader.readOptionalString(dis);
            result[5] = reader.readString(dis);
            result[6] = reader.readOptionalString(dis);
            listener.onEvent(this, requestType, result);
          }
          break;

        // The byte after the two texts gives how many PlaceRecords follow.
        case 16:
          {
            String title = reader.readString(dis);
            String description = reader.readString(dis);
            int level = dis.readByte();
            Vector subs = new Vector(level);
            for (int i = 0; i < level; i++) {
              subs.addElement(new PlaceRecord(dis, reader));
            }
            String footer = reader.readString(dis);
            String footerText = reader.readString(dis);
            String linkText = reader.readOptionalString(dis);
            String linkUrl = reader.readOptionalString(dis);
            Object[] result = new Object[]{title, description, subs, footer, footerText, linkText, linkUrl};
            bytesTransferred++;
            listener.onEvent(this, requestType, result);
          }
          break;

        // Tile reply: a header, a list of PackedRecords, then one image block per count in
        // widthPx. The same result array is reused for every block; elements 4 to 8 are cleared
        // after the first callback so only that one carries them, element 11 holds the current
        // MapRenderer, and a final null event marks the end. Callbacks stop once the request is
        // cancelled.
        case 32:
          {
            short widthPx = dis.readShort();
            int sizeTile = dis.readInt();
            byte rotInc = dis.readByte();
            boolean multipleRecords = dis.readBoolean();
            String offline = reader.readOptionalString(dis);
            byte traffic = dis.readByte();
            String timeTraffic = reader.readOptionalString(dis);
            String labels = reader.readString(dis);
            String lsi = reader.readOptionalString(dis);
            String poiLabels = reader.readOptionalString(dis);
            String rsi = reader.readOptionalString(dis);
            // extra
            Integer tileZoom = (Integer) param;
            int numberOfMessages = dis.read();

            PackedRecord[] list = new PackedRecord[numberOfMessages];
            for (int i = 0; i < numberOfMessages; i++) {
              list[i] = new PackedRecord(dis);
            }

            // Each PackedRecord is counted as 9 bytes, plus 9 for the fixed header fields.
            bytesTransferred += numberOfMessages * 9 + (2 + 4 + 3);
            try {
              Object[] result = new Object[]{new Integer(rotInc), new Boolean(multipleRecords), offline, new Integer(traffic), timeTraffic, labels, lsi, poiLabels, rsi, list, tileZoom, null};

              for (int i = 0; i < widthPx; i++) {
                int offsetx = dis.readInt();
                int offsety = dis.readInt();
                int width = dis.readInt();
                int height = dis.readInt();
                boolean bitSet = dis.readBoolean();

                byte[] buffer = readBytes(dis, false);

                result[11] = new MapRenderer(width, height, offsetx, offsety, sizeTile, bitSet, buffer);
                bytesTransferred += 4 + 4 + 4 + 4 + 1;
                if (cancelled == false) {
                  listener.onEvent(this, requestType, result);
                }
                result[4] = null;
                result[5] = null;
                result[6] = null;
                result[7] = null;
                result[8] = null;
              }
              if (cancelled == false) {
                listener.onEvent(this, requestType, null);
              }
            } catch (IllegalArgumentException ie) {
              if (ie != null) {
                throw ie;
              }
            }
          }
          break;

        // An unknown request type is reported with code -2.
        default:
          listener.forwardEvent(this, requestType, -2, null);
          break;
      }
    } catch (RedirectException ex) {
      closeConnection();

      redirectCount++;
      userRequest = false;
      path = ex.getLocation();
      if (redirectCount <= 5) {
        run();
      } else {
        Lightpilot.logMessage("[NewLoader.run]: MAXIMUM AMOUNT OF REDIRECTS FOLLOWED");
      }
    } catch (SecurityException ex) {
      cancelled = true;
      Lightpilot.logError("Loader", ex);

      listener.forwardEvent(this, requestType, 1002, null);
    } catch (Throwable ex) {
      if (cancelled == false) {
        if (shortTimeout) {
          byte0 = 1000;
        } else if (cancelled) {
          byte0 = 1003;
        }
        cancelled = true;

        Lightpilot.logError("Loader error: " + byte0 + " " + requestType, ex);
        // Failures without a server error code are reported as out of memory or as a generic error.
        if (byte0 == 0) {
          byte0 = ex instanceof OutOfMemoryError ? 2000 : 1000;
        }

        try {
          listener.forwardEvent(this, requestType, byte0, response);
        } catch (Throwable ex2) {
          Lightpilot.logError("NewLoader requestFailed", ex2);
        }

        listener = null;
      }
    } finally {
      // Each stream is closed in its own try, so one failure does not leave the others open.
      try {
        if (dis != null) {
          dis.close();
          dis = null;
        }
      } catch (Throwable ex) {
        Lightpilot.logError("Loader.finally 1", ex);
      }

      try {
        if (os != null) {
          os.close();
          os = null;
        }
      } catch (Throwable ex) {
        Lightpilot.logError("Loader.finally 2", ex);
      }

      try {
        if (conn != null) {
          conn.close();
          conn = null;
        }
      } catch (Throwable ex) {
        Lightpilot.logError("Loader.finally 3", ex);
      }

      // A 500 ms pause after each request, including failed ones.
      try {
        Thread.sleep(500);
      } catch (Exception _ex) {
      }

      // A newly accepted user code is copied from record 257 into record 1.
      if (enforceReload) {
        synchronized (Lightpilot.startupLock) {
          Lightpilot.writeRecord(1, Lightpilot.readRecord(257), true);
        }
      }
    }

    // Marks the request finished so isActive returns false.
    cancelled = true;
  }

  private Vector readMessages(DataInputStream dis, DataReader reader) throws IOException {
    int length = dis.readShort();
    Vector messages = new Vector();
    for (int i = 0; i < length; i++) {
      String ad_id = reader.readOptionalString(dis);
      String ad_name = reader.readString(dis);
      Destination target = new Destination(dis, reader, 0, 6);
      target.type = 6;
      target.category = "@@received";
      target.extraInfo = ad_id;
      target.extraText = ad_name;
      messages.addElement(target);
    }
    bytesTransferred += 2;
    return messages;
  }

  /**
   * Int length followed by that many bytes, read in chunks of at most 1024: length 2500 reads
   * 1024, 1024 and 452. A length of 0 or less returns null. Early end of stream throws
   * EOFException, and with progress set the dialog is updated after each chunk and finally set to
   * 100 of 100.
   */
  private byte[] readBytes(DataInputStream dis, boolean progress) throws IOException {
    int length = dis.readInt();
    if (length > 0) {
      byte[] chunk = new byte[Math.min(1024, length)];
      ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
      int offset = 0;
      while (offset < length) {
        int count = dis.read(chunk, 0, Math.min(chunk.length, length - offset));
        if (count < 0) {
          throw new EOFException();
        }
        out.write(chunk, 0, count);
        offset += count;
        if (progress) {
          Lightpilot.handleDialogEvent(offset, length);
        }
      }
      if (progress) {
        Lightpilot.handleDialogEvent(100, 100);
      }
      byte[] buffer = out.toByteArray();

      bytesTransferred += length + 4;
      return buffer;
    } else {
      bytesTransferred += 4;
      return null;
    }
  }

  /**
   * Polls every 500 ms until the alerter is idle, waiting on this loader's monitor so a notify
   * wakes it earlier; an interrupt or other exception ends the wait silently.
   */
  private void waitWhileBusy(Alerter alerter) {
    try {
      Thread.yield();
      while (alerter.isBusy()) {
        synchronized (this) {
          wait(500L);
        }
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Five shorts: first and last index, and three counts. When the first two counts are equal and
   * the third is 0, addMap is called with no tile and no tile data is read. Otherwise two index
   * ranges are read: with start 0, end 9 and counts 10, 3, 3, the first loop reads tiles 0 to 6
   * and the second 7 to 9. The first tile of a fresh route goes through addMap, the rest through
   * addMapSection, and reading waits for the alerter after each tile.
   */
  private void readMaps(DataInputStream dis, boolean appendMode, Context context) throws IOException {
    Alerter alerter = Lightpilot.alerter;
    short startMinor = dis.readShort();
    short endMinor = dis.readShort();
    short numberOfTilesR = dis.readShort();
    short numberOfTilesU = dis.readShort();
    short numberOfTilesD = dis.readShort();
    boolean delivered = false;

    bytesTransferred += 2 + 2 + 2 + 2 + 2;
    if (numberOfTilesR == numberOfTilesU && numberOfTilesD == 0) {
      context.addMap(null, 0, numberOfTilesR, numberOfTilesU, numberOfTilesD);
    } else {
      for (int i = (int) startMinor; i < (numberOfTilesR - numberOfTilesU) && i <= endMinor; i++) {
        if (hasMemory() == false) {
          Lightpilot.logMessage("NL ladMaps1: no mem");
          return;
        }

        TileData tile = new TileData(dis);
        if (appendMode == false && delivered == false) {
          context.addMap(tile, i, numberOfTilesR, numberOfTilesU, numberOfTilesD);
          delivered = true;

          try {
            setPriority(2);
          } catch (Throwable ex) {
            Lightpilot.logError("RouteLoader.loadMaps:", ex);
          }
        } else {
          context.addMapSection(tile, i, numberOfTilesU, numberOfTilesD);
        }
        waitWhileBusy(alerter);
      }

      for (int i = numberOfTilesR - numberOfTilesD; i <= endMinor; i++) {
        if (hasMemory() == false) {
          Lightpilot.logMessage("NL ladMaps1: no mem");
          return;
        }

        TileData tile = new TileData(dis);
        if (appendMode == false && delivered == false) {
          context.addMap(tile, i, numberOfTilesR, numberOfTilesU, numberOfTilesD);
          delivered = true;

          try {
            setPriority(2);
          } catch (Throwable ex) {
            Lightpilot.logError("RouteLoader.loadMaps:", ex);
          }
        } else {
          context.addMapSection(tile, i, numberOfTilesU, numberOfTilesD);
        }
        waitWhileBusy(alerter);
      }
    }
  }

  /**
   * Tries several device-identity system properties in a fixed order, then falls back to the
   * Bluetooth address prefixed with "BTADDR"; returns null when none is available.
   */
  public static String getImei() {
    String imei = null;
    imei = System.getProperty("com.sonyericsson." + "im" + "ei");
    if (imei == null) {
      imei = System.getProperty("com.siemens." + "I" + "MEI");
    }
    if (imei == null) {
      imei = System.getProperty("I" + "MEI");
    }
    if (imei == null) {
      imei = System.getProperty("com.nokia." + "I" + "MEI");
    }
    if (imei == null) {
      imei = System.getProperty("p" + "hone.imei");
    }
    if (imei == null) {
      imei = System.getProperty("com" + ".nokia.m" + "id." + "i" + "mei");
    }
    if (imei == null) {
      imei = System.getProperty("com" + ".sagem.m" + "obile." + "IMEI");
    }
    if (imei == null) {
      try {
        LocalDevice ld = LocalDevice.getLocalDevice();
        imei = ld.getBluetoothAddress();
        if (imei != null) {
          imei = "BTADDR" + imei;
        }
      } catch (Exception ex) {
      }
    }
    return imei;
  }

  public boolean hasMemory() {
    return true;
  }

  /**
   * Raw Bluetooth address without a prefix, or null when the Bluetooth API throws.
   */
  private static String getBtAddress() {
    try {
      LocalDevice ld = LocalDevice.getLocalDevice();
      String btAddr = ld.getBluetoothAddress();
      return btAddr;
    } catch (Exception ex) {
    }
    return null;
  }

  public static String getDefaultId() {
    return null;
  }
}
