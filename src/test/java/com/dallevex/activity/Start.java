package com.dallevex.activity;

import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android's launcher would and prints what it shows: `mvn -q test -Dtest=Start`. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /**
   * It asserts nothing and passes whenever launch and the bridge calls don't throw.
   */
  @Test public void start() throws Exception {
    MainActivity activity = App.launch();
    System.out.println("Página: " + shadowOf(App.web(activity)).getLastLoadedUrl());
    System.out.println("Puente: window.VIOS (" + App.bridge(activity).getClass().getName() + ")");
    System.out.println("Estado: " + new JSONObject(App.bridge(activity).state()).toString(2));
  }
}
