/*
 * Runs as a JUnit test only to get a Robolectric app. It launches whatever activity the manifest
 * marks as launcher, then drives a fresh MainActivity line by line, echoing each call with "> "
 * and any non-null return with "< ". Methods are picked by reflection from the first word of a
 * line and its argument count. The main looper is advanced two seconds after every call, so posted
 * and delayed callbacks fire before the next line.
 */
package com.norlenia.iapforgoogleplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game's script side, as Unity would run it: starts the app's launcher activity, then calls
 * the billing bridge by method name with string arguments, one call a line of the calls file
 * (-Dcalls=PATH; by default game-calls.tsv beside this file): the method name, then its arguments,
 * separated by tabs. The Unity stand-in prints what the bridge answers.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScriptExample {
  /**
   * A relative path resolved against the working directory, so the default is found only when the
   * run starts from the project root.
   */
  private static final String DEFAULT_CALLS =
      "src/test/java/com/norlenia/iapforgoogleplay/game-calls.tsv";

  @Test
  public void run() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // getLaunchIntentForPackage returns null when the manifest declares no launcher activity, and
    // the next line then throws.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
        .setup();

    MainActivity bridge = new MainActivity();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", DEFAULT_CALLS)))) {
      if (line.isEmpty()) {
        continue;
      }
      // Limit -1 keeps trailing empty fields: "RequestProduct\t" gives one empty argument, where
      // the default limit would give none.
      String[] words = line.split("\t", -1);
      String[] args = Arrays.copyOfRange(words, 1, words.length);
      System.out.println("> " + String.join(" ", words));
      Object result = method(words[0], args.length).invoke(bridge, (Object[]) args);
      if (result != null) {
        System.out.println("< " + result);
      }
      // Lets the bridge's posted and delayed work run, as the game's frames would.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
  }

  /**
   * Matches on name and parameter count only, not on types, so a method whose parameters are not
   * strings fails at invoke with IllegalArgumentException.
   */
  private static Method method(String name, int argumentCount) throws NoSuchMethodException {
    for (Method method : MainActivity.class.getMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == argumentCount) {
        return method;
      }
    }
    throw new NoSuchMethodException(name + " with " + argumentCount + " string arguments");
  }
}
