package me.lorlato.session;

import me.lorlato.api.Kiip;
import me.lorlato.api.Resource;

import org.json.JSONObject;

/**
 * Wraps one reward JSON object plus display state: shown times, click flag and a loaded resource.
 */
public final class Reward {
  private String identifier;
  private final JSONObject json;
  private Resource resource;
  private double notificationTime;
  private double fullscreenTime;
  private boolean clicked = false;
  private RewardListener listener;

  public Reward(JSONObject json) {
    this.json = json;
  }

  /**
   * Setting the identifier is treated as the reward being shown, so the listener's onShown runs
   * here.
   */
  public final void setIdentifier(String id) {
    identifier = id;
    if (listener != null) {
      listener.onShown();
    }
  }

  public final void notifyHidden() {
    if (listener != null) {
      listener.onHidden();
    }
  }

  /**
   * Keeps how much time is spent on the notification, in seconds.
   * 
   * @param notificationTimeMillis Time in millis.
   */
  public final void setNotificationTime(final long notificationTimeMillis) {
    // Kept in seconds, for example 2500 ms becomes 2.5.
    this.notificationTime = notificationTimeMillis / 1000.0;
  }

  public final double getNotificationTime() {
    return notificationTime;
  }

  /**
   * Keeps how much time is spent on the full screen, in seconds.
   * 
   * @param fullscreenTimeMillis Time in millis.
   */
  public final void setFullscreenTime(final long fullscreenTimeMillis) {
    this.fullscreenTime = fullscreenTimeMillis / 1000.0;
  }

  public final double getFullscreenTime() {
    return fullscreenTime;
  }

  /**
   * If the reward is clicked, set the clicked value to true
   * 
   * @param clicked
   */
  public final void setClicked(boolean clicked) {
    this.clicked = clicked;
  }

  public final boolean isClicked() {
    return clicked;
  }

  public final void setListener(RewardListener listener) {
    this.listener = listener;
  }

  /**
   * Get the title of the Reward
   * 
   * @return a String instance containing the title of the reward
   */
  public final String getTitle() {
    return json.optString("title");
  }

  /**
   * Get the message of the Reward
   * 
   * @return a String instance containing the message of the reward
   */
  public final String getMessage() {
    return json.optString("message");
  }

  /**
   * Get the position of the Reward
   * 
   * @return A {@link Kiip.Position} instance containing the position of the
   *         reward
   */
  public final Kiip.Position getPosition() {
    String pos = json.optString("position");
    // Missing or unknown positions fall back to top-centre notification.
    Kiip.Position position = Kiip.Position.NOTIFICATION_TOP_CENTER;

    if ("fullscreen".equals(pos)) {
      position = Kiip.Position.FULLSCREEN;
    } else if ("notification_top".equals(pos)) {
      position = Kiip.Position.NOTIFICATION_TOP_CENTER;
    } else if ("notification_bottom".equals(pos)) {
      position = Kiip.Position.NOTIFICATION_BOTTOM_CENTER;
    }

    return position;
  }

  /**
   * Get the reward identifier
   * 
   * @return A {@link String} instance containing the identifier of the reward
   */
  public final String getIdentifier() {
    return identifier;
  }

  /**
   * Get the title of the reward dialog
   * 
   * @return A {@link String} instance containing the title of the reward dialog
   */
  public final String getDialogTitle() {
    // Returns null, not an empty string, when there is no dialog title.
    return json.optString("dialog_title", null);
  }

  /**
   * Get the id of the reward
   * 
   * @return A {@link String} instance containing the id of the reward
   */
  public final String getId() {
    return json.optString("id");
  }

  /**
   * Get the url of the reward
   * 
   * @return A {@link String} instance containing the url of the reward
   */
  public final String getUrl() {
    return json.optString("url");
  }

  /**
   * Get the resource of the reward
   * 
   * @return A {@link Resource} instance containing the resource of the reward
   */
  public final Resource getResource() {
    return resource;
  }

  /**
   * Set the resource of the reward
   */
  public final void setResource(Resource resource) {
    this.resource = resource;
  }

  /**
   * Get the notification delay time
   * 
   * @return the notification delay in millis
   */
  public final int getNotificationDelayMillis() {
    // The JSON value is in seconds; 0 or missing gives the 10 second default, for example 3 gives
    // 3000 ms.
    int delay = json.optInt("notification_time");
    if (delay != 0) {
      return delay * 1000;
    }
    return 10 * 1000;
  }

  public interface RewardListener {
    public void onShown();
    public void onHidden();
  }
}
