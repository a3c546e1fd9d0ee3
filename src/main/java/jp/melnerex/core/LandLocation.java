/*
 * Tracks how far the device is from a fixed reference point and sorts it into three bands, in,
 * near and out, by comparing the distance plus the reported accuracy with 1000 m and 3000 m radii.
 * Both the GPS listener and the network listener feed one handler. That handler filters fixes by
 * provider, works out the band, reports it to the LandLocationListener, and registers location
 * updates again with the settings for that band. Nothing is requested until start() is called.
 * stop() removes both listeners and resets the band, so a later start() registers them again.
 */
package jp.melnerex.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LandLocation {

  /**
   * Reference point in degrees used for the distance in updateLocation. The static block below can
   * replace both values.
   */
  private static double LAND_POINT_LAT = 35.63051198300061; // 緯度と経度の値を設定します.
  private static double LAND_POINT_LNG = 139.8823070526123; // 緯度と経度の値を設定します.

  static {
    // Runs once when the class loads, so the flag is read only at that point.
    if (Debug.DEBUG_LOCATION_OMOTE) {
      LAND_POINT_LAT = 35.665011;
      LAND_POINT_LNG = 139.715537;
    }
  }

  // モードと半径
  public static final int MODE_LAND_OUT = 0;
  public static final int MODE_LAND_NEAR = 1;
  public static final int MODE_LAND_IN = 2;

  private static final int LAND_R_IN = 1000; // ランド内と判定する半径(m)
  private static final int LAND_R_NEAR = 3000; // ランド付近と判定する半径(m)

  /**
   * OUT and NEAR both register with the 1000 m value, so only IN asks for updates after shorter
   * moves.
   */
  private static final int UPDATE_DISTANCE_IN = 100; // in mode の更新距離(m)
  private static final int UPDATE_DISTANCE_NEAR = 1000;   // near / out mode の更新距離(m)

  private static final int UPDATE_MIN_TIME = 10000;  // リクエストの間隔

  private Context _context;
  private LocationManager _manager = null;
  private LandLocationListener _landLocationListener = null;
  /**
   * -1 matches no mode constant, so the first start(mode) after construction or dispose() always
   * registers the listeners.
   */
  private int _mode = -1;
  /**
   * While this holds GPS, network fixes are dropped in onLocationChanged.
   */
  private String _lastUpdateProvider = LocationManager.NETWORK_PROVIDER;

  private LocationListener _listenerGps = new LocationListener() {
    public void onStatusChanged(String provider, int status, Bundle extras) {
      LandLocation.this.onStatusChanged(provider, status, extras);
    }
    public void onProviderEnabled(String provider) {
      LandLocation.this.onProviderEnabled(provider);
    }
    public void onProviderDisabled(String provider) {
      LandLocation.this.onProviderDisabled(provider);
    }
    public void onLocationChanged(Location location) {
      LandLocation.this.onLocationChanged(location);
    }
  };

  private LocationListener _listenerNet = new LocationListener() {
    public void onStatusChanged(String provider, int status, Bundle extras) {
      LandLocation.this.onStatusChanged(provider, status, extras);
    }
    public void onProviderEnabled(String provider) {
      LandLocation.this.onProviderEnabled(provider);
    }
    public void onProviderDisabled(String provider) {
      LandLocation.this.onProviderDisabled(provider);
    }
    public void onLocationChanged(Location location) {
      LandLocation.this.onLocationChanged(location);
    }
  };

  public LandLocation(Context context, LandLocationListener listener) {
    _context = context;
    _landLocationListener = listener;
  }

  /** 位置情報取得開始処理 **/
  public void start() {
    // 最初はNETWORKから取得する
    _lastUpdateProvider = LocationManager.NETWORK_PROVIDER;
    // If the mode is already OUT, start(MODE_LAND_OUT) does nothing; the OUT listeners are
    // still registered.
    start(MODE_LAND_OUT);
  }

  public void stop() {
    dispose();
  }

  private void dispose() {
    if (_manager != null) {
      _manager.removeUpdates(_listenerGps);
      _manager.removeUpdates(_listenerNet);
      _manager = null;
    }
    _mode = -1;
  }

  private void start(int mode) {
    Debug.log("gps start " + mode);

    if (mode != this._mode) {
      //一回停止
      this.dispose();

      _manager = (LocationManager)_context.getSystemService(Context.LOCATION_SERVICE);

      int distance = UPDATE_DISTANCE_IN;
      if (mode == MODE_LAND_OUT) {
        // OUT
        distance = UPDATE_DISTANCE_NEAR;
      } else if (mode == MODE_LAND_NEAR) {
        // NEAR
        distance = UPDATE_DISTANCE_NEAR;
      } else {
        // IN
        distance = UPDATE_DISTANCE_IN;
      }
      _manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_MIN_TIME, distance , _listenerGps);
      // IN mode requests GPS only, and the other modes add network updates when that provider is
      // enabled.
      if (mode != MODE_LAND_IN && _manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        _manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_MIN_TIME, distance, _listenerNet);
      }

      // モード更新
      this._mode  = mode;
    }
  }

  /**
   * A synthetic GPS fix always passes the provider filter, and its coordinates are replaced from
   * the debug preferences only when Debug.DEBUG_SETTING is also set.
   */
  public void debugUpdate() {
    if (DebugPreference.isGpsUse(_context)) {
      onLocationChanged(new Location(LocationManager.GPS_PROVIDER));
    }
  }

  private void onLocationChanged(Location location) {
    if (Debug.DEBUG_SETTING && DebugPreference.isGpsUse(_context)) {
      double lat = DebugPreference.getLatitude(_context);
      double lng = DebugPreference.getLongitude(_context);
      location.setLatitude(lat);
      location.setLongitude(lng);
      location.setAccuracy(0);
      location.setSpeed(0);
      location.setAltitude(0);
    }

    // GPS fixes always pass. A network fix passes only while no GPS fix has been accepted since
    // the last reset, which happens in start() and when the GPS provider is disabled.
    if (location.getProvider().equals(LocationManager.GPS_PROVIDER) || _lastUpdateProvider.equals(LocationManager.NETWORK_PROVIDER)){
      _lastUpdateProvider  = location.getProvider();
      updateLocation(location);
    }
  }

  private void updateLocation(Location location) {
    Debug.log("update location!");

    double latitude = location.getLatitude();
    double longitude = location.getLongitude();
    double accuracy = location.getAccuracy();
    double distance = getDistance(latitude, longitude, LAND_POINT_LAT, LAND_POINT_LNG, 0.1);
    // Accuracy widens the distance: a fix 800 m away with 300 m accuracy gives 1100, which is over
    // 1000, so the band is NEAR and isLand is false.
    double distanceAndAccuracy = distance + accuracy;
    boolean isLand = true;
    int nextMode = 0;


    if (distanceAndAccuracy <= LAND_R_IN) {
      nextMode = MODE_LAND_IN;
    } else if (distanceAndAccuracy <= LAND_R_NEAR) {
      // near mode
      nextMode = MODE_LAND_NEAR;
      isLand = false;
    } else {
      nextMode = MODE_LAND_OUT;
      isLand = false;
    }

    if (_landLocationListener != null) {
      _landLocationListener.onChangeLocation(latitude, longitude, accuracy, isLand, distance, nextMode);
    }

    // If the band changed, this call removes both listeners and registers them again with the new
    // band's settings, all from inside the location callback.
    start(nextMode);
  }

  private void onProviderDisabled(String provider) {
    if (provider.equals(LocationManager.GPS_PROVIDER)) {
      _lastUpdateProvider = LocationManager.NETWORK_PROVIDER;
    }
  }

  private void onProviderEnabled(String provider) {  }

  private void onStatusChanged(String provider, int status, Bundle extras) {  }

  /**
   * @param x
   *            小数点以下の桁数
   * @return 距離(m)
   */
  public static double getDistance(double lat0, double lng0, double lat1,
      double lng1, double x) {

    // Converts the latitudes to reduced latitudes with atan(b/a·tan φ) and takes the central angle
    // sigma by the spherical law of cosines. It then adds the flattening correction (F/8)·e and
    // scales by the equatorial radius a, which gives the result in metres.
    double a = 6378140; // equatorial radius
    double b = 6356755; // polar axis
    double e;

    double lng0m;

    double lng1m;

    double F = (a - b) / a; // flatness
    double dLat = lat0 - lat1; // difference of latitude
    double dLng = lng0 - lng1; // difference of longitude
    double u1; // reduced latitude
    double u2;
    double sigma; // angular distance on a great circle
    double up;
    double L; //[m]

    // Points within 0.00001 degrees on both axes return 0. At equal points sigma and sin(sigma)
    // are both 0, so the correction term would divide by zero.
    if (Math.abs(dLat) < 0.00001 && Math.abs(dLng) < 0.00001) {
      return 0.000;
    }

    // radian transfer
    lng0m = (lng0 * Math.PI) / 180;
    lng1m = (lng1 * Math.PI) / 180;


    /*** start measurments  ***/
    u1 = Math.atan((b / a) * Math.tan((Math.PI * lat0) / 180));
    u2 = Math.atan((b / a) * Math.tan((Math.PI * lat1) / 180));
    up = Math.acos(Math.sin(u1) * Math.sin(u2) +
        Math.cos(u1) * Math.cos(u2) * Math.cos(lng0m - lng1m));

    sigma = up;//the same as up

    e = ((Math.sin(sigma) - sigma) * Math.pow(Math.sin(u1) + Math.sin(u2), 2)) /
    Math.pow(Math.cos(sigma / 2), 2) -
    ((Math.sin(sigma) - sigma) * Math.pow(Math.sin(u1) - Math.sin(u2), 2)) /
    Math.pow(Math.sin(sigma), 2);

    L = ((a * (sigma + (F / 8) * e)));

    // 10^x を掛けて四捨五入した後、10^x で割る
    double decimall = Math.pow(10, x);
    L = Math.round((decimall * L) / 1) / decimall;

    Debug.log("X = " + sigma + ", L = " + ((F / 8) * e) + ", decimall = " + decimall + ", distance = " + L);
    return L;
  }

  /**
   * Receives each accepted fix with its raw distance (without the accuracy added), whether it
   * falls in the IN band, and the band constant.
   */
  public interface LandLocationListener {
    public void onChangeLocation(double lat, double lon, double accuracy, boolean isLand, double distanceToLand, int mode);
  }
}
