/*
 * Holds voice-derived estimates for one recording: age, male, female, child and adult scores, plus
 * nested group, emotion and language breakdowns, all final and set once. Every type here is
 * Parcelable. writeToParcel writes the fields in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order. Biometry nests Group and Emotion as
 * parcelables and the language scores as a typed array, so any change to one class's fields must
 * be made in both its write and read methods.
 */
package ru.yandex.speechkit;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Биометрия определённая по аудиоданным
 */
public class Biometry implements Parcelable {

  private final float age;
  private final float maleScore;
  private final float femaleScore;
  private final float childScore;
  private final float adultScore;
  private final Group group;
  private final Emotion emotion;
  private final LanguageScore[] languageScores;

  /**
   * Keeps the caller's array reference as it is; only getLanguageScores makes a copy.
   */
  public Biometry(float age,
                  float maleScore,
                  float femaleScore,
                  float childScore,
                  float adultScore,
                  Group group,
                  Emotion emotion,
                  LanguageScore[] languageScores) {
    this.age = age;
    this.maleScore = maleScore;
    this.femaleScore = femaleScore;
    this.childScore = childScore;
    this.adultScore = adultScore;
    this.group = group;
    this.emotion = emotion;
    this.languageScores = languageScores;
  }

  /**
   * Reads the five floats, then group, emotion and language scores, in exactly the order
   * writeToParcel writes them; a mismatch would shift every later value.
   */
  public Biometry(Parcel in) {
    age = in.readFloat();
    maleScore = in.readFloat();
    femaleScore = in.readFloat();
    childScore = in.readFloat();
    adultScore = in.readFloat();
    // Nested parcelables are read with this class's loader so the Parcel can resolve the Group and
    // Emotion CREATORs; a null written for either reads back as null.
    group = in.readParcelable(getClass().getClassLoader());
    emotion = in.readParcelable(getClass().getClassLoader());
    // The raw Creator makes createTypedArray's result an Object[] at compile time, so
    // Arrays.copyOf with LanguageScore[].class produces a typed array of the same length.
    Object[] arr = in.createTypedArray(LanguageScore.CREATOR);
    //noinspection unchecked
    languageScores = Arrays.copyOf(arr, arr.length, LanguageScore[].class);
  }

  /**
   * Parcel uses this raw Creator to rebuild instances; newArray supplies correctly typed arrays.
   */
  public static final Creator CREATOR = new Creator() {
    @Override
    public Biometry createFromParcel(Parcel in) {
      return new Biometry(in);
    }

    @Override
    public Biometry[] newArray(int size) {
      return new Biometry[size];
    }
  };

  public float getAdultScore() {
    return adultScore;
  }

  public float getAge() {
    return age;
  }

  public float getChildScore() {
    return childScore;
  }

  public Emotion getEmotion() {
    return emotion;
  }

  public float getFemaleScore() {
    return femaleScore;
  }

  public Group getGroup() {
    return group;
  }

  /**
   * Returns a fresh copy on each call, so callers can reorder or overwrite the result without
   * changing this object; the LanguageScore elements are shared.
   */
  public LanguageScore[] getLanguageScores() {
    return Arrays.copyOf(languageScores, languageScores.length);
  }

  public float getMaleScore() {
    return maleScore;
  }

  /**
   * Zero declares that the parcelled contents hold no file descriptors.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This order must match the Parcel constructor: age, male, female, child and adult, then
    // group, emotion and the language array.
    dest.writeFloat(getAge());
    dest.writeFloat(getMaleScore());
    dest.writeFloat(getFemaleScore());
    dest.writeFloat(getChildScore());
    dest.writeFloat(getAdultScore());
    // writeParcelable stores the class name before the object, which lets readParcelable pick the
    // matching CREATOR; flag 0 marks an ordinary write.
    dest.writeParcelable(group, 0);
    dest.writeParcelable(emotion, 0);
    // writeTypedArray writes the length and then each element without class names, which is why
    // the reader must name LanguageScore.CREATOR explicitly.
    dest.writeTypedArray(languageScores, 0);
  }

  /**
   * Вероятность принадлежности записанного звука к одной из групп.
   */
  public static class Group implements Parcelable {
    /**
     * Seven scores, one per age-and-gender bucket, parcelled as plain floats in declaration order.
     */
    private final float childScore;
    private final float youngMaleScore;
    private final float youngFemaleScore;
    private final float adultMaleScore;
    private final float adultFemaleScore;
    private final float seniorMaleScore;
    private final float seniorFemaleScore;

    public Group(float childScore,
                 float youngMaleScore,
                 float youngFemaleScore,
                 float adultMaleScore,
                 float adultFemaleScore,
                 float seniorMaleScore,
                 float seniorFemaleScore) {
      this.childScore = childScore;
      this.youngMaleScore = youngMaleScore;
      this.youngFemaleScore = youngFemaleScore;
      this.adultMaleScore = adultMaleScore;
      this.adultFemaleScore = adultFemaleScore;
      this.seniorMaleScore = seniorMaleScore;
      this.seniorFemaleScore = seniorFemaleScore;
    }

    /**
     * Reads seven floats in the order writeToParcel writes them: child, young male, young female,
     * adult male, adult female, senior male, senior female.
     */
    public Group(Parcel in) {
      childScore = in.readFloat();
      youngMaleScore = in.readFloat();
      youngFemaleScore = in.readFloat();
      adultMaleScore = in.readFloat();
      adultFemaleScore = in.readFloat();
      seniorMaleScore = in.readFloat();
      seniorFemaleScore = in.readFloat();
    }

    /**
     * readParcelable finds this through the class name that writeParcelable stores, so it must
     * stay a public static field named CREATOR.
     */
    public static final Creator CREATOR = new Creator() {
      @Override
      public Group createFromParcel(Parcel in) {
        return new Group(in);
      }

      @Override
      public Group[] newArray(int size) {
        return new Group[size];
      }
    };

    public float getAdultFemaleScore() {
      return adultFemaleScore;
    }

    public float getAdultMaleScore() {
      return adultMaleScore;
    }

    public float getChildScore() {
      return childScore;
    }

    public float getSeniorFemaleScore() {
      return seniorFemaleScore;
    }

    public float getSeniorMaleScore() {
      return seniorMaleScore;
    }

    public float getYoungFemaleScore() {
      return youngFemaleScore;
    }

    public float getYoungMaleScore() {
      return youngMaleScore;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public String toString() {
      return "Group{" +
              "childScore=" + childScore +
              ", youngMaleScore=" + youngMaleScore +
              ", youngFemaleScore=" + youngFemaleScore +
              ", adultMaleScore=" + adultMaleScore +
              ", adultFemaleScore=" + adultFemaleScore +
              ", seniorMaleScore=" + seniorMaleScore +
              ", seniorFemaleScore=" + seniorFemaleScore +
              '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeFloat(childScore);
      dest.writeFloat(youngMaleScore);
      dest.writeFloat(youngFemaleScore);
      dest.writeFloat(adultMaleScore);
      dest.writeFloat(adultFemaleScore);
      dest.writeFloat(seniorMaleScore);
      dest.writeFloat(seniorFemaleScore);
    }
  }

  /**
   * Вероятность принадлежности записанного звука к одной из эмоций.
   */
  public static class Emotion implements Parcelable {
    /**
     * Five emotion scores, parcelled as plain floats in field order.
     */
    private final float angerScore;
    private final float dissappScore;
    private final float joyScore;
    private final float neutralScore;
    private final float pleasureScore;

    public Emotion(float angerScore,
                   float dissappScore,
                   float joyScore,
                   float neutralScore,
                   float pleasureScore) {
      this.angerScore = angerScore;
      this.dissappScore = dissappScore;
      this.joyScore = joyScore;
      this.neutralScore = neutralScore;
      this.pleasureScore = pleasureScore;
    }

    /**
     * The order is anger, dissapp, joy, neutral, pleasure, as in writeToParcel; a new score must
     * go in the same spot in both.
     */
    public Emotion(Parcel in) {
      angerScore = in.readFloat();
      dissappScore = in.readFloat();
      joyScore = in.readFloat();
      neutralScore = in.readFloat();
      pleasureScore = in.readFloat();
    }

    /**
     * Follows the same CREATOR contract as Group and is located by name when a Biometry is read
     * back.
     */
    public static final Creator CREATOR = new Creator() {
      @Override
      public Emotion createFromParcel(Parcel in) {
        return new Emotion(in);
      }

      @Override
      public Emotion[] newArray(int size) {
        return new Emotion[size];
      }
    };

    public float getAngerScore() {
      return angerScore;
    }

    public float getDissappScore() {
      return dissappScore;
    }

    public float getJoyScore() {
      return joyScore;
    }

    public float getNeutralScore() {
      return neutralScore;
    }

    public float getPleasureScore() {
      return pleasureScore;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public String toString() {
      return "Emotion{" +
              "angerScore=" + angerScore +
              ", dissappScore=" + dissappScore +
              ", joyScore=" + joyScore +
              ", neutralScore=" + neutralScore +
              ", pleasureScore=" + pleasureScore +
              '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeFloat(angerScore);
      dest.writeFloat(dissappScore);
      dest.writeFloat(joyScore);
      dest.writeFloat(neutralScore);
      dest.writeFloat(pleasureScore);
    }
  }

  /**
   * Вероятность принадлежности записанного звука к одному из языков.
   */
  public static class LanguageScore implements Parcelable {
    /**
     * A language label with its score; the label is written as a string, so a null label survives
     * a round trip.
     */
    private final String language;
    private final float score;

    public LanguageScore(String language, float score) {
      this.language = language;
      this.score = score;
    }

    /**
     * Reads the string before the float, matching writeToParcel.
     */
    public LanguageScore(Parcel in) {
      language = in.readString();
      score = in.readFloat();
    }

    /**
     * The Biometry Parcel constructor passes this directly to createTypedArray, since typed arrays
     * carry no class names.
     */
    public static final Creator CREATOR = new Creator() {
      @Override
      public LanguageScore createFromParcel(Parcel in) {
        return new LanguageScore(in);
      }

      @Override
      public LanguageScore[] newArray(int size) {
        return new LanguageScore[size];
      }
    };

    public String getLanguage() {
      return language;
    }

    public float getScore() {
      return score;
    }

    @Override
    public String toString() {
      return "LanguageScore{" +
              "language='" + language + '\'' +
              ", score=" + score +
              '}';
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(getLanguage());
      dest.writeFloat(getScore());
    }
  }

  @Override
  public String toString() {
    // Arrays.toString prints the language scores one by one; a plain array would print only its
    // type and identity hash.
    return "Biometry{" +
            "age=" + age +
            ", maleScore=" + maleScore +
            ", femaleScore=" + femaleScore +
            ", childScore=" + childScore +
            ", adultScore=" + adultScore +
            ", group=" + group +
            ", emotion=" + emotion +
            ", languageScores=" + Arrays.toString(languageScores) +
            '}';
  }
}
