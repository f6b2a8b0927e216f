package me.lorlato.session;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import me.lorlato.accounts.SharedAccountFinder;
import me.lorlato.api.KiipException;
import me.lorlato.installation.DeviceIds;
import me.lorlato.encoding.Base64Encoder;
import me.lorlato.http.ApiRequest;
import me.lorlato.http.Request;
import me.lorlato.http.Request.RequestListener;
import me.lorlato.storage.PersistentStorage;
import me.lorlato.storage.Storage;

import org.json.JSONObject;

/**
 * Builds and signs the reward API calls and turns JSON replies into SessionCallback results. Most
 * calls send sessionToken, so startSession should succeed first.
 */
public final class SessionClient implements RequestListener {

  /**
   * The current session token.
   */
  public String sessionToken;
  /**
   * The current device orientation (landscape or portrait), supplied by the caller.
   */
  public String orientation;
  /**
   * Storage passed to each API request.
   */
  private final Storage storage = new PersistentStorage();
  private final Context context;
  private final String appKey;
  private final String secret;
  private final SharedAccountFinder accountFinder;
  private final UdidStore udidStore;
  private final String objectId;
  private final boolean rooted;

  public SessionClient(Context context, String appKey, String secret) {
    this.context = context;
    this.appKey = appKey;
    this.secret = secret;
    this.accountFinder = new SharedAccountFinder(context);
    this.udidStore = new UdidStore(context);
    // The device id is worked out once, here, and may write a generated id to UdidStore.
    this.objectId = getDeviceId(context);
    this.rooted = RootDetector.isRooted(context);
  }

  /**
   * Starts a session, sending device, connection, locale and app details.
   * 
   * @param callback is called with the server response or the error.
   */
  public final void startSession(SessionCallback callback) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("app_key", appKey);
    params.put("connection_type", getConnectionType(context));
    params.put("object_id", objectId);
    params.put("installation_id", DeviceIds.getInstallationId());
    params.put("app_version", String.valueOf(getVersionCode()));
    params.put("sdk_version", "1.0.13-1 2012-04-06");
    // orientation is null until the caller sets it; null or empty parameters are dropped by
    // sendRequest.
    params.put("orientation", orientation);
    Locale locale = Locale.getDefault();
    params.put("locale", locale.toString());
    // Three-letter ISO codes, for example "USA" and "eng" for the en_US locale.
    params.put("country_code", locale.getISO3Country());
    params.put("language_code", locale.getISO3Language());
    params.put("is_rooted", String.valueOf(rooted));
    // Package names are joined with commas, for example "a.b,c.d".
    params.put("of_apps", TextUtils.join(",", accountFinder.getPackageNames()));
    params.put("of_last_logged_in_user", accountFinder.getLastLoggedInUser());
    sendRequest("https://api.rewards.example/1.0/session/start", params, callback);
  }

  /**
   * Ends the current session. Does nothing when there is no session token.
   * 
   * @param callback is called with the server response or the error.
   */
  public final void endSession(SessionCallback callback) {
    if (sessionToken == null) {
      return;
    }

    Map<String, String> params = new HashMap<String, String>();
    params.put("app_key", appKey);
    params.put("session_token", sessionToken);
    sendRequest("https://api.rewards.example/1.0/session/end", params, callback);
  }

  /**
   * Sends the current location for this session.
   * 
   * @param lastLocation the location to send
   * @param callback is called with the server response or the error.
   */
  public final void updateLocation(Location lastLocation, SessionCallback callback) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("app_key", appKey);
    // With no session token this parameter is dropped and the request goes out without it.
    params.put("session_token", sessionToken);
    // Concatenation gives Java's double form, for example "37.7749".
    params.put("lat", lastLocation.getLatitude() + "");
    params.put("lng", lastLocation.getLongitude() + "");
    sendRequest("https://api.rewards.example/1.0/session/location", params, callback);
  }

  /**
   * Sends extra info for this session.
   * 
   * @param info additional key/value pairs
   */
  public final void updateSessionInfo(Map<String, String> info) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("app_key", appKey);
    params.put("session_token", sessionToken);
    // Entries in info overwrite app_key and session_token if they use those keys.
    Iterator<String> iterator = info.keySet().iterator();
    while (iterator.hasNext()) {
      String key = iterator.next();
      params.put(key, info.get(key));
    }

    // No callback, so the reply and any error are ignored.
    sendRequest("https://api.rewards.example/1.0/session/info", params, null);
  }

  /**
   * Reports an unlocked achievement.
   * 
   * @param achievementId string to represent the achievement
   * @param callback is called with the server response or the error.
   * @param tags
   */
  public final void unlockAchievement(String achievementId, final SessionCallback callback, String... tags) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("app_key", appKey);
    params.put("session_token", sessionToken);
    params.put("achievement_id", achievementId);
    params.put("orientation", orientation);
    // With no tags the join is empty and the parameter is dropped.
    params.put("tags", TextUtils.join(",", tags));
    sendRequest("https://api.rewards.example/1.0/achievement/unlock", params, callback);
  }

  /**
   * Submits a score to a leaderboard.
   * 
   * @param leaderboardId string like 'easy', 'hard' ..
   * @param score integer such as 1, 2, 3 ..
   * @param callback is called with the server response or the error.
   * @param tags
   */
  public final void submitScore(String leaderboardId, int score, final SessionCallback callback,
      String... tags) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("app_key", appKey);
    params.put("session_token", sessionToken);
    params.put("leaderboard_id", leaderboardId);
    params.put("score", score + "");
    params.put("orientation", orientation);
    params.put("tags", TextUtils.join(",", tags));
    sendRequest("https://api.rewards.example/1.0/leaderboard/score", params, callback);
  }

  public final void getActivePromo(final SessionCallback callback) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("app_key", appKey);
    params.put("session_token", sessionToken);
    sendRequest("https://api.rewards.example/1.0/promo/active", params, callback);
  }

  /**
   * Notifies the server of an event for the given reward.
   * 
   * @param type such as "notification_did_show", "fullscreen_will_show" or
   *        "fullscreen_did_show"
   * @param reward the reward the event belongs to
   */
  public final void saveEvent(String type, Reward reward) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("app_key", appKey);
    params.put("session_token", sessionToken);
    params.put("type", type);
    // An id missing from the reward JSON gives an empty string, and the parameter is dropped.
    params.put("reward_id", reward.getId());

    // Notification time is sent only when positive, in seconds, for example 2.5 for 2500 ms.
    if (type.equals("notification_did_show") && reward.getNotificationTime() > 0) {
      params.put("notification_time", String.valueOf(reward.getNotificationTime()));
    } else if (type.equals("fullscreen_will_show")) {
      params.put("clicked", String.valueOf(reward.isClicked()));
    } else if (type.equals("fullscreen_did_show")) {
      // Notification time is added on fullscreen only when the user did not click through the
      // notification.
      if (!reward.isClicked() && reward.getNotificationTime() > 0) {
        params.put("notification_time", String.valueOf(reward.getNotificationTime()));
      }
      params.put("fullscreen_time", String.valueOf(reward.getFullscreenTime()));
    }
    sendRequest("https://api.rewards.example/1.0/event/save", params, null);
  }

  /**
   * Requests the notification layout for this device.
   * 
   * @param callback is called with the server response or the error.
   */
  public final void getNotificationLayout(final SessionCallback callback) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("app_key", appKey);
    params.put("object_id", objectId);
    sendRequest("https://api.rewards.example/1.0/notification/layout", params, callback);
  }

  private void sendRequest(final String endPoint, Map<String, String> params,
      SessionCallback callback) {
    // Each request is signed with the app key and secret and uses the shared storage.
    ApiRequest req = new ApiRequest(endPoint, appKey, secret, storage);
    if (params != null) {
      for (String key : params.keySet()) {
        // Null or empty keys and values are skipped, so callers can put optional fields without
        // checks.
        if (key == null || key.length() == 0 || null == params.get(key)
            || params.get(key).length() == 0) {
          continue;
        }
        req.addParam(key, params.get(key));
      }
    }
    Map<String, Object> userData = new HashMap<String, Object>();
    // The callback travels in the request's user data because one client listens to every request.
    userData.put("callback", callback);
    req.setListener(this);
    req.setExtras(userData);
    req.execute();
  }

  /**
   * Request callbacks
   */

  @Override
  public final void onStart(final Request request) {}

  @Override
  public final void onFailure(final Request request) {
    notifyError(request, request.getError());
  }

  @Override
  public final void onSuccess(final Request request) {
    JSONObject json = null;
    String body = request.getResponseText();
    try {
      json = new JSONObject(body);
    } catch (Exception e) {
      notifyError(request, new Throwable("Error parsing JSON"));
      return;
    }

    // A reply counts as success only with "success": true; "error": true gives the server message.
    if (json.optBoolean("success")) {
      SessionCallback callback = (SessionCallback) request.getExtras().get("callback");
      if (callback != null) {
        callback.onSuccess(json);
      }
    } else if (json.optBoolean("error")) {
      notifyError(request, new Throwable(json.optString("message")));
    } else {
      notifyError(request, new Throwable("Invalid server reponse"));
    }
  }

  /**
   * Errors are dropped when the request had no callback.
   */
  private static void notifyError(final Request request, final Throwable error) {
    SessionCallback callback = (SessionCallback) request.getExtras().get("callback");
    if (callback != null) {
      // Status code and message come from the request; the Throwable is kept as the cause.
      callback.onError(new KiipException(request.getStatusCode(), error.getMessage(), error));
    }
  }

  private int getVersionCode() {
    String packageName = context.getPackageName();
    // -1 is sent when the app's own package info cannot be read.
    int versionCode = -1;
    try {
      versionCode =
          context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(getClass().getSimpleName(), "Package Version not found", e);
    }
    return versionCode;
  }

  private static String getConnectionType(Context context) {
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    // "None" means no active network; a non-mobile, non-Wi-Fi type or an unlisted mobile subtype
    // gives "UNKNOWN".
    String connectionType = "None";
    if (info != null) {
      if (info.getType() == ConnectivityManager.TYPE_WIFI) {
        connectionType = "WIFI";
      } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
        switch (info.getSubtype()) {
          case TelephonyManager.NETWORK_TYPE_1xRTT:
            connectionType = "1xRTT";
            break;
          case TelephonyManager.NETWORK_TYPE_CDMA:
            connectionType = "CDMA";
            break;
          case TelephonyManager.NETWORK_TYPE_EDGE:
            connectionType = "EDGE";
            break;
          case TelephonyManager.NETWORK_TYPE_EVDO_0:
            connectionType = "EVDO_0";
            break;
          case TelephonyManager.NETWORK_TYPE_EVDO_A:
            connectionType = "EVDO_A";
            break;
          case TelephonyManager.NETWORK_TYPE_GPRS:
            connectionType = "GPRS";
            break;
          case TelephonyManager.NETWORK_TYPE_UMTS:
            connectionType = "UMTS";
            break;
          case TelephonyManager.NETWORK_TYPE_UNKNOWN:
          default:
            connectionType = "UNKNOWN";
            break;
        }
      } else {
        connectionType = "UNKNOWN";
      }
    }
    return connectionType;
  }

  /**
   * Returns the Android ID, or a stored or newly generated UDID when the Android ID is missing,
   * empty or the listed placeholder value. A generated UDID is stored for later use.
   */
  private final String getDeviceId(Context context) {
    String id =
        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    // No usable Android ID: fall back to a stored or generated UDID
    if (id == null || id.length() == 0 || id.equals("9774d56d682e549c")) {

      UdidStore.UdidReader reader = udidStore.getReader();
      String udid;
      try {
        udid = reader.getUdid();
      } finally {
        reader.close();
      }

      if (udid != null) {
        id = udid;
      } else {
        // The "emu" prefix marks a null Android ID and "gen" an empty or listed one.
        String prefix = (id == null) ? "android-emu-" : "android-gen-";
        // 16 random bytes encode to 24 Base64 characters; line breaks are removed from the encoder
        // output.
        byte[] randomBytes = new byte[16];
        new Random().nextBytes(randomBytes);
        String encoded = new String(Base64Encoder.encode(randomBytes));
        id = prefix + encoded.replace("\r\n", "");

        UdidStore.UdidWriter writer = udidStore.getWriter();
        writer.setUdid(id);
        writer.close();
      }
    }

    return id;
  }

  public static abstract class SessionCallback {
    public abstract void onSuccess(JSONObject object);

    public abstract void onError(KiipException error);
  }
}
