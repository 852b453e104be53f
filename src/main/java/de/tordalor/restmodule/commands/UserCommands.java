/*
 * Registers "user create" and "user delete" console commands. Each asks its questions through a
 * ConsoleAnimation and acts on the answers in its onFinish callback. Both reach the user manager
 * through the RestModule singleton, so they need the module to be enabled.
 */
package de.tordalor.restmodule.commands;

import de.tordalor.core.command.CommandMethod;
import de.tordalor.core.console.Console;
import de.tordalor.core.console.animation.ConsoleAnimation;
import de.tordalor.core.console.animation.questions.StringAnimationQuestion;
import de.tordalor.core.console.animation.questions.StringAnimationQuestionBlacklist;
import de.tordalor.core.console.animation.questions.StringAnimationQuestionWhitelist;
import de.tordalor.restmodule.RestModule;

public class UserCommands {

  @CommandMethod("user create")
  public void createUser() {
    ConsoleAnimation consoleAnimation = new ConsoleAnimation();
    // The existing user names are passed as a blacklist, so an answer that repeats one of those
    // names is refused.
    consoleAnimation.addQuestion(new StringAnimationQuestionBlacklist(
      "username",
      "Name of the new User",
      null,
      RestModule.getInstance().getUserManager().getAllUserNames()
    )
    );
    consoleAnimation.addQuestion(new StringAnimationQuestion(
      "password",
      "Password of the new User"
    )
    );

    consoleAnimation.onFinish(consoleAnswer -> {
      String username = (String) consoleAnswer.get("username").get();
      String password = (String) consoleAnswer.get("password").get();
      // Passwords must be at least 8 characters. Shorter ones are rejected here, before createUser
      // is called.
      if (password.length() < 8) {
        Console.error("[RestModule] Passwords need at least %s characters", 8);
        return;
      }

      // An empty result from createUser is reported as a username-rule error, since the password
      // length was already checked above.
      RestModule.getInstance().getUserManager()
        .createUser(username, password)
        .ifPresentOrElse(
          user -> Console.info("[RestModule] Created user '%s'", username),
          () -> Console.error("[RestModule] Usernames need 3 to 32 letters, numbers, '-' or '_'")
        );
    });

    Console.addConsoleAnimation(consoleAnimation);
  }

  @CommandMethod("user delete")
  public void deleteUser() {
    ConsoleAnimation consoleAnimation = new ConsoleAnimation();
    // Only existing user names are accepted, taken from the list as it stood when the command
    // started.
    consoleAnimation.addQuestion(new StringAnimationQuestionWhitelist(
      "username",
      "Name of the user to Delete",
      RestModule.getInstance().getUserManager().getAllUserNames()
    )
    );

    consoleAnimation.onFinish(consoleAnswer -> {
      String username = (String) consoleAnswer.get("username").get();
      // Deletes the user only if it can still be found by the time the answers come back.
      RestModule.getInstance().getUserManager().getUser(username)
        .ifPresent(user -> RestModule.getInstance().getUserManager().deleteUser(user));

      Console.info("[RestModule] Deleted user '%s'", username);

    });

    Console.addConsoleAnimation(consoleAnimation);
  }
}
