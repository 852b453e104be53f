package de.tordalor.core.console.animation.questions;

import java.util.Collection;

/** Stand-in for the cloud core: asks again for a listed answer; an empty line takes the default. */
public class StringAnimationQuestionBlacklist extends StringAnimationQuestion {
  private final String defaultAnswer;
  private final Collection<String> blacklist;

  public StringAnimationQuestionBlacklist(String key, String question, String defaultAnswer, Collection<String> blacklist) {
    super(key, question);
    this.defaultAnswer = defaultAnswer;
    this.blacklist = blacklist;
  }

  @Override
  public String answer(String line) {
    String value = line.isEmpty() ? defaultAnswer : line;
    return value == null || blacklist.contains(value) ? null : value;
  }
}
