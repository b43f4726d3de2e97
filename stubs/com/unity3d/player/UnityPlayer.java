// Stand-in for Unity's com.unity3d.player.UnityPlayer (the engine is not here): only the members
// the project reaches. Each message the game would receive is printed and kept in order.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
  public static Activity currentActivity;

  /** What reached the game, one line each: messages and the keys dispatched to the activity. */
  public static final List<String> received = new ArrayList<>();

  /**
   * Only records and prints the message; Unity calls the named method on the GameObject.
   */
  public static void UnitySendMessage(String gameObject, String method, String message) {
    receive(gameObject + "." + method + " " + message);
  }

  static void receive(String line) {
    received.add(line);
    System.out.println("[Unity] " + line);
  }
}
