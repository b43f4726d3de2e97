/*
 * Robolectric tests that build FixedUnityPlayerActivity through its lifecycle and check what it
 * hands to UnityPlayer, whose static fields currentActivity and received the tests read as the
 * Unity side's view. They check several things: the app's own manifest, resources and theme apply,
 * and the activity registers itself on the window's back dispatcher until it is destroyed. A back
 * press and the back callback must each send Unity exactly one back-key down/up pair, even when
 * reached again during dispatch. Receivers registered through the activity must get
 * RECEIVER_NOT_EXPORTED.
 */
package com.galnonor.tar36;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.window.OnBackInvokedCallback;
import android.window.WindowOnBackInvokedDispatcher;

import com.galnonor.animalcarwash.resources.R;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FixedUnityPlayerActivityTest {
  /**
   * With KEYCODE_BACK being 4, this is "key 4 down" then "key 4 up", the form in which the tests
   * expect received to record one back press.
   */
  private static final List<String> ONE_BACK_PAIR =
      Arrays.asList("key " + KeyEvent.KEYCODE_BACK + " down", "key " + KeyEvent.KEYCODE_BACK + " up");

  @Before
  public void setUp() {
    // received is static, so without this clear, entries left by an earlier test in the same run
    // could show up in this test's assertions.
    UnityPlayer.received.clear();
    // The manifest's android:enableOnBackInvokedCallback, which Robolectric's package parser
    // leaves unread.
    RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
  }

  private static WindowOnBackInvokedDispatcher windowDispatcher(Activity activity) {
    // Reaches the dispatcher through the ViewRootImpl, which exists only once the decor view is
    // attached, so callers pass an activity that setup() has made visible.
    return activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
  }

  @Test
  public void startRunsWithTheAppsManifestAndRegistersTheBackCallbackUntilDestroyed() {
    FixedUnityPlayerActivity activity =
        Robolectric.buildActivity(FixedUnityPlayerActivity.class).setup().pause().stop().get();
    assertEquals("com.galnonor.animalcarwash", activity.getPackageName());
    assertEquals("animalcarwash", activity.getString(R.string.app_name));
    assertEquals(R.style.CustomUnityThemeSelector, activity.getThemeResId());
    assertSame(activity, UnityPlayer.currentActivity);

    WindowOnBackInvokedDispatcher dispatcher = windowDispatcher(activity);
    OnBackInvokedCallback callback = dispatcher.getTopCallback();
    // getInvocationHandler throws unless the callback is a java.lang.reflect.Proxy, so this checks
    // both that the registered callback is a proxy and that its handler is the activity itself.
    assertSame(activity, Proxy.getInvocationHandler(callback));

    // Destroyed while its window is still attached, so what onDestroy leaves registered shows.
    ReflectionHelpers.callInstanceMethod(activity, "performDestroy");
    assertNull(UnityPlayer.currentActivity);
    // The top callback must now be something else, which shows that destroying the activity
    // unregistered its proxy.
    assertNotSame(callback, dispatcher.getTopCallback());
  }

  @Test
  public void backPressAndBackCallbackEachSendUnityOneBackKeyPair() {
    FixedUnityPlayerActivity activity =
        Robolectric.buildActivity(FixedUnityPlayerActivity.class).setup().get();
    activity.onBackPressed();
    assertEquals(ONE_BACK_PAIR, UnityPlayer.received);

    UnityPlayer.received.clear();
    // Invokes the registered callback directly, the route a back gesture takes when the app
    // enables OnBackInvokedCallback; it must send the same single pair.
    windowDispatcher(activity).getTopCallback().onBackInvoked();
    assertEquals(ONE_BACK_PAIR, UnityPlayer.received);
  }

  /** A window whose key handling leads back into a back press and the back callback. */
  public static class ReentrantBackActivity extends FixedUnityPlayerActivity {
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
      // Every key event re-enters both back routes before the normal dispatch, so any path from
      // sending a back pair back into key dispatch would show here as extra pairs in received.
      onBackPressed();
      windowDispatcher(this).getTopCallback().onBackInvoked();
      return super.dispatchKeyEvent(event);
    }
  }

  @Test
  public void backReachedAgainWhileDispatchingSendsNoSecondPair() {
    Robolectric.buildActivity(ReentrantBackActivity.class).setup().get().onBackPressed();
    assertEquals(ONE_BACK_PAIR, UnityPlayer.received);
  }

  @Test
  public void receiversRegisteredThroughTheActivityAreNotExported() {
    FixedUnityPlayerActivity activity =
        Robolectric.buildActivity(FixedUnityPlayerActivity.class).setup().get();
    BroadcastReceiver receiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {}
        };
    activity.registerReceiver(receiver, new IntentFilter("tar36.first"));
    // Neither call passes flags, yet both registrations are expected to carry
    // RECEIVER_NOT_EXPORTED; the same receiver under two filters counts as two entries.
    activity.registerReceiver(receiver, new IntentFilter("tar36.second"), null, null);

    List<ShadowApplication.Wrapper> receivers =
        shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers();
    assertEquals(2, receivers.size());
    for (ShadowApplication.Wrapper wrapper : receivers) {
      assertEquals(Context.RECEIVER_NOT_EXPORTED, wrapper.flags);
    }
  }
}
