package me.lorlato.api;

import android.content.Context;

import org.json.JSONObject;

import me.lorlato.cache.FileCache;
import me.lorlato.http.RequestManager;
import me.lorlato.installation.DeviceIds;
import me.lorlato.session.SessionClient;
import me.lorlato.session.SessionClient.SessionCallback;

/**
 * The game's door to the rewards client: one instance, made with the app's key and secret, that
 * hands session and achievement calls on to its SessionClient.
 */
public final class Kiip {
  public enum Position {
    FULLSCREEN,
    NOTIFICATION_TOP_CENTER,
    NOTIFICATION_BOTTOM_CENTER
  }

  private static Kiip instance;
  private final SessionClient client;

  private Kiip(Context context, String appKey, String secret) {
    DeviceIds.setDirectory(context.getFilesDir());
    FileCache.setInstance(new FileCache(context, "rewards"));
    RequestManager.setInstance(new RequestManager(FileCache.getInstance(), appKey, secret));
    client = new SessionClient(context, appKey, secret);
  }

  public synchronized static Kiip init(Context context, String appKey, String secret) {
    // Each call replaces the instance and resets the shared file cache and request manager. The
    // application context keeps no activity alive.
    instance = new Kiip(context.getApplicationContext(), appKey, secret);
    return instance;
  }

  /**
   * Null until init has run.
   */
  public synchronized static Kiip getInstance() {
    return instance;
  }

  /**
   * Starts a session; a reply that succeeds gives the client the session token that later calls
   * send.
   */
  public final void startSession(final SessionCallback callback) {
    // The token is stored before the caller's callback runs, so the caller can already make calls
    // that send it.
    client.startSession(new SessionCallback() {
      @Override
      public void onSuccess(JSONObject object) {
        // With null as the fallback, a reply without session_token clears the token instead of
        // keeping the old one.
        client.sessionToken = object.optString("session_token", null);
        // The activity passes null.
        if (callback != null) {
          callback.onSuccess(object);
        }
      }

      @Override
      public void onError(KiipException error) {
        if (callback != null) {
          callback.onError(error);
        }
      }
    });
  }

  public final void endSession(SessionCallback callback) {
    client.endSession(callback);
  }

  public final void unlockAchievement(String achievementId, SessionCallback callback) {
    client.unlockAchievement(achievementId, callback);
  }
}
