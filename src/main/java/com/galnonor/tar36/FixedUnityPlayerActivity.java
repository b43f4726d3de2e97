/*
 * Turns Android back navigation into a synthetic BACK key press sent to the Unity window. onCreate
 * registers, through reflection, a dynamic proxy of OnBackInvokedCallback whose invocation handler
 * is this activity, and onDestroy unregisters it. Both the proxy's onBackInvoked and onBackPressed
 * go to sendBackKeyToUnity, which sends a down/up pair. The dispatchingSyntheticBack flag blocks
 * re-entry while that pair is being dispatched. Both registerReceiver overloads add
 * RECEIVER_NOT_EXPORTED on API 33 and up.
 */
package com.galnonor.tar36;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Registers a reflective OnBackInvokedDispatcher callback and turns both that callback and
 * back presses into a synthetic BACK key sent to the Unity window.
 */
public class FixedUnityPlayerActivity extends UnityPlayerActivity implements InvocationHandler {
  private static final String TAG = "Tar36Plus";
  private static final String BACK_CALLBACK_CLASS = "android.window.OnBackInvokedCallback";
  private static final String BACK_DISPATCHER_CLASS = "android.window.OnBackInvokedDispatcher";
  private static final int BACK_CALLBACK_PRIORITY_DEFAULT = 0;

  /**
   * Holds the same proxy instance that was registered, so unregistration can pass it back. Null
   * means no callback is registered.
   */
  private Object backInvokedCallback;
  /**
   * True only while sendBackKeyToUnity is dispatching. A back press raised during that window is
   * ignored instead of starting a second pair.
   */
  private boolean dispatchingSyntheticBack;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    registerBackInvokedCallback();
  }

  @Override
  protected void onDestroy() {
    unregisterBackInvokedCallback();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // super is never called here, so the default back handling does not run. The press only
    // reaches Unity as key events.
    if (!dispatchingSyntheticBack) {
      sendBackKeyToUnity();
    }
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) {
    // Every method called on the proxy arrives here, including Object methods, because this
    // activity is the proxy's handler.
    String methodName = method.getName();
    if ("onBackInvoked".equals(methodName)) {
      sendBackKeyToUnity();
      return null;
    }
    if ("toString".equals(methodName)) {
      return "FixedUnityPlayerActivityBackCallback";
    }
    if ("hashCode".equals(methodName)) {
      // Uses the identity hash rather than proxy.hashCode(), which would route back into this
      // handler.
      return System.identityHashCode(proxy);
    }
    if ("equals".equals(methodName)) {
      // True only for the very same proxy instance. For example, equals(null) compares proxy ==
      // null and gives false.
      return args != null && args.length > 0 && proxy == args[0];
    }
    return null;
  }

  @Override
  public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    // On API 33 and up, the flag keeps the receiver from taking broadcasts from other apps. Newer
    // target SDKs require an explicit export flag for context-registered receivers.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
    return super.registerReceiver(receiver, filter);
  }

  @Override
  public Intent registerReceiver(
      BroadcastReceiver receiver,
      IntentFilter filter,
      String broadcastPermission,
      Handler scheduler) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return super.registerReceiver(
          receiver,
          filter,
          broadcastPermission,
          scheduler,
          Context.RECEIVER_NOT_EXPORTED);
    }
    return super.registerReceiver(receiver, filter, broadcastPermission, scheduler);
  }

  private void registerBackInvokedCallback() {
    // Returns early below API 33, where the OnBackInvokedDispatcher types do not exist, and when a
    // callback is already registered.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || backInvokedCallback != null) {
      return;
    }

    try {
      // Looked up by name, so the class holds no compile-time reference to these API 33 types.
      Class<?> callbackType = Class.forName(BACK_CALLBACK_CLASS);
      Class<?> dispatcherType = Class.forName(BACK_DISPATCHER_CLASS);
      Object dispatcher = getClass().getMethod("getOnBackInvokedDispatcher").invoke(this);
      backInvokedCallback =
          Proxy.newProxyInstance(
              callbackType.getClassLoader(),
              new Class<?>[] {callbackType},
              this);
      dispatcherType
          .getMethod("registerOnBackInvokedCallback", int.class, callbackType)
          .invoke(dispatcher, BACK_CALLBACK_PRIORITY_DEFAULT, backInvokedCallback);
    } catch (Throwable throwable) {
      // Clears the field so that onDestroy skips unregistering a proxy that was never registered.
      // onBackPressed stays the only path to Unity.
      backInvokedCallback = null;
      Log.w(TAG, "Unable to register Android back callback", throwable);
    }
  }

  private void unregisterBackInvokedCallback() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || backInvokedCallback == null) {
      return;
    }

    try {
      Class<?> callbackType = Class.forName(BACK_CALLBACK_CLASS);
      Class<?> dispatcherType = Class.forName(BACK_DISPATCHER_CLASS);
      Object dispatcher = getClass().getMethod("getOnBackInvokedDispatcher").invoke(this);
      dispatcherType
          .getMethod("unregisterOnBackInvokedCallback", callbackType)
          .invoke(dispatcher, backInvokedCallback);
    } catch (Throwable throwable) {
      Log.w(TAG, "Unable to unregister Android back callback", throwable);
    } finally {
      // Always cleared, even when unregistration throws, so a later register call is not blocked
      // by a stale proxy.
      backInvokedCallback = null;
    }
  }

  private void sendBackKeyToUnity() {
    if (dispatchingSyntheticBack) {
      return;
    }

    dispatchingSyntheticBack = true;
    try {
      long time = SystemClock.uptimeMillis();
      // Both events share one timestamp as down time and event time, with repeat count 0, forming
      // a single complete press.
      dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
      dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    } finally {
      dispatchingSyntheticBack = false;
    }
  }
}
