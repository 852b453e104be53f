package de.tordalor.core.console.animation.questions;

/** Stand-in for the cloud core: a console question answered by any non-empty line. */
public class StringAnimationQuestion {
  private final String key;
  private final String question;

  public StringAnimationQuestion(String key, String question) {
    this.key = key;
    this.question = question;
  }

  public String getKey() {
    return key;
  }

  public String getQuestion() {
    return question;
  }

  /** The accepted answer, or null to ask again. */
  public String answer(String line) {
    return line.isEmpty() ? null : line;
  }
}
