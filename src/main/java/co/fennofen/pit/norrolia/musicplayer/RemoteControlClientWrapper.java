/*
 * Holds an android.media.RemoteControlClient built by reflection from a media-button
 * PendingIntent, exposed only as Object so callers need no compile-time reference to that class.
 */
package co.fennofen.pit.norrolia.musicplayer;

import android.app.PendingIntent;

public class RemoteControlClientWrapper {
  private Object remoteControlClient = null;

  /**
   * Throws ClassNotFoundException when the platform lacks the class.
   */
  public static Class<?> getRemoteControlClientClass(ClassLoader classLoader) throws ClassNotFoundException {
    return classLoader.loadClass("android.media.RemoteControlClient");
  }

  // Builds the client by reflection; it stays null when the remote control API is missing
  public RemoteControlClientWrapper(PendingIntent mediaButtonIntent) {
    try {
      remoteControlClient = getRemoteControlClientClass(RemoteControlClientWrapper.class.getClassLoader())
          .getConstructor(PendingIntent.class).newInstance(mediaButtonIntent);
    } catch (Exception e) {
    }
  }

  public Object getRemoteControlClient() {
    return remoteControlClient;
  }
}
