package ru.yandex.speechkit;

/**
 * online модель распознавания речи.
 */
public final class OnlineModel {

  /**
   * Общая модель.
   */
  @Deprecated
  public static final OnlineModel GENERAL = new OnlineModel("general");

  /**
   * Для обычного текста с переменным доменом.
   */
  @Deprecated
  public static final OnlineModel FREEFORM = new OnlineModel("freeform");

  /**
   * Для запросов к поисковой системе.
   */
  public static final OnlineModel QUERIES = new OnlineModel("queries");

  /**
   * Для запросов, связанных с картами.
   */
  public static final OnlineModel MAPS = new OnlineModel("maps");

  /**
   * Для запросов, связанных с музыкой.
   */
  public static final OnlineModel MUSIC = new OnlineModel("music");

  /**
   * Для имён.
   */
  public static final OnlineModel NAMES = new OnlineModel("names");

  /**
   * Для запросов о заметках.
   */
  public static final OnlineModel NOTES = new OnlineModel("notes");

  /**
   * Для чисел.
   */
  public static final OnlineModel NUMBERS = new OnlineModel("numbers");

  /**
   * Для онлайн покупок.
   */
  public static final OnlineModel BUYING = new OnlineModel("buying");

  /**
   * Для запросов, связанных с датами.
   */
  public static final OnlineModel DATES = new OnlineModel("dates");

  /**
   * Для навыков Диалогов.
   */
  public static final OnlineModel DIALOG = new OnlineModel("dialog-general");

  /**
   * The name is the model identifier the recognizer uses. For example, DIALOG carries
   * "dialog-general" and not "dialog".
   */
  private final String name;

  /**
   * The constructor is public, so any name can be used besides the predefined models. There is no
   * equals override, so instances are compared by identity.
   */
  public OnlineModel(String name ) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return "OnlineModel{name='"+name+"'}";
  }

}
