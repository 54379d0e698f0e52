/*
 * Creates the Config singleton first, then passes the arguments on to the JavaFX application's
 * main.
 */
package io.cydatro.launcherv1;

import io.cydatro.launcherv1.configuration.Config;

import java.io.IOException;

public class EntryPoint {
  public static void main(String[] args) throws IOException {
    // Initialize Config before anything else
    Config.getInstance();
    CydaTroLauncherApplication.main(args);
  }
}
