// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity (the engine is not here): an
// Activity that is Unity's current activity while it lives and takes the keys dispatched to it
// as the game would.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

public class UnityPlayerActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    UnityPlayer.currentActivity = this;
  }

  @Override
  protected void onDestroy() {
    if (UnityPlayer.currentActivity == this) {
      UnityPlayer.currentActivity = null;
    }
    super.onDestroy();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    UnityPlayer.receive(
        "key " + event.getKeyCode()
            + (event.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up"));
    // Claims every key, where Unity's activity passes most keys on to Activity's dispatch.
    return true;
  }
}
