/*
 * Registers a remote control client with an AudioManager through a method looked up by reflection
 * when the class loads. The static block sets the shared registerMethod and registerSupported, and
 * registerRemoteControl does nothing unless the flag is set and drops any exception from the call.
 */
package co.fennofen.pit.norrolia.musicplayer;

import android.media.AudioManager;

import java.lang.reflect.Method;

public class RemoteControlRegistrar {
  private static boolean registerSupported = false;
  private static Method registerMethod = null;
  
  public static void registerRemoteControl(AudioManager audMan, RemoteControlClientWrapper rcc) {
    if (!registerSupported) return;
    try {
      registerMethod.invoke(audMan, rcc.getRemoteControlClient());
    } catch (Exception e) {
    } 
  }

  // Looks up the remote control API by reflection; registration stays disabled when it is missing
  static {
    try {
      Class<AudioManager> cAM = AudioManager.class;
      Class<?> cRC = RemoteControlClientWrapper.getRemoteControlClientClass(RemoteControlRegistrar.class.getClassLoader());
      registerMethod = cAM.getMethod("registerRemoteControlClient", cRC);
      // The result is unused; this lookup only has to succeed, so registration is enabled only
      // when both methods exist.
      AudioManager.class.getMethod("unregisterRemoteControlClient", cRC);
      registerSupported = true;
    } catch (ClassNotFoundException e) {
    } catch (NoSuchMethodException e) {
    } catch (IllegalArgumentException e) {
    } catch (SecurityException e) {
    } 

  }

}
