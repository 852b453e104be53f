package de.tordalor.core.console;

import de.tordalor.core.console.animation.ConsoleAnimation;

/** Stand-in for the cloud core: the cloud console, printing to standard output. */
public final class Console {
  private static ConsoleAnimation animation;

  private Console() {}

  public static void info(String format, Object... args) {
    System.out.println(String.format(format, args));
  }

  public static void error(String format, Object... args) {
    System.out.println("[ERROR] " + String.format(format, args));
  }

  public static synchronized void addConsoleAnimation(ConsoleAnimation consoleAnimation) {
    animation = consoleAnimation;
    animation.ask();
  }

  /** Gives a console line to the pending question, if there is one. */
  public static synchronized boolean answer(String line) {
    if (animation == null) {
      return false;
    }
    ConsoleAnimation current = animation;
    if (current.answer(line) && animation == current) {
      animation = null;
    }
    return true;
  }
}
