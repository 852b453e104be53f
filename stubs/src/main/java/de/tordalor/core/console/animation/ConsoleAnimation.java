package de.tordalor.core.console.animation;

import de.tordalor.core.console.Console;
import de.tordalor.core.console.animation.questions.StringAnimationQuestion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/** Stand-in for the cloud core: questions asked one after another on the console. */
public class ConsoleAnimation {
  private final List<StringAnimationQuestion> questions = new ArrayList<>();
  private final Map<String, Object> answers = new HashMap<>();
  private Consumer<Answers> onFinish = answers -> {};

  public void addQuestion(StringAnimationQuestion question) {
    questions.add(question);
  }

  public void onFinish(Consumer<Answers> onFinish) {
    this.onFinish = onFinish;
  }

  public void ask() {
    Console.info("%s:", questions.get(answers.size()).getQuestion());
  }

  /** Returns true once every question has its answer. */
  public boolean answer(String line) {
    StringAnimationQuestion question = questions.get(answers.size());
    String value = question.answer(line);
    if (value == null) {
      Console.error("'%s' is not allowed here", line);
    } else {
      answers.put(question.getKey(), value);
    }
    if (answers.size() == questions.size()) {
      onFinish.accept(key -> Optional.ofNullable(answers.get(key)));
      return true;
    }
    ask();
    return false;
  }

  public interface Answers {
    Optional<Object> get(String key);
  }
}
