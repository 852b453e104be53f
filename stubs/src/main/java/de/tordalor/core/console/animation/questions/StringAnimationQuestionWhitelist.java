package de.tordalor.core.console.animation.questions;

import java.util.Collection;

/** Stand-in for the cloud core: asks again for an answer that is not listed. */
public class StringAnimationQuestionWhitelist extends StringAnimationQuestion {
  private final Collection<String> whitelist;

  public StringAnimationQuestionWhitelist(String key, String question, Collection<String> whitelist) {
    super(key, question);
    this.whitelist = whitelist;
  }

  @Override
  public String answer(String line) {
    return whitelist.contains(line) ? line : null;
  }
}
