package ru.yandex.speechkit;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Музыкальный трэк.
 */
public class Track {

  private final String id;
  private final String title;
  private final URL url;
  private final List<Artist> artists;
  private final JSONObject jsonPayload;

  /**
   * Empty id or payload strings become null. An unparsable URL also becomes null, while invalid
   * JSON throws JSONException. Null arguments throw.
   */
  public Track(String title, String id, String url, Artist[] artists, String jsonPayload) throws JSONException {
    this.id = id.isEmpty() ? null : id;

    this.title = title;
    this.jsonPayload = jsonPayload.isEmpty() ? null : new JSONObject(jsonPayload);
    // The artists are copied into a new list, so changes to the caller's array do not affect this
    // track.
    this.artists = new ArrayList<Artist>(Arrays.asList(artists));
    URL parsedUrl;
    try {
      parsedUrl = new URL(url);
    } catch (MalformedURLException e) {
      parsedUrl = null;
    }
    this.url = parsedUrl;
  }

  /**
   * Авторы трэка.
   *
   * @return список исполнителей трэка
   */
  public List<Artist> getArtists() {
    return artists;
  }

  /**
   * Идентификатор трэка.
   *
   * @return идентификатор. Равен null если "id" == "".
   */
  public String getId() {
    return id;
  }

  /**
   * JSON-данные трэка.
   *
   * @return данные или null, если переданная строка пустая
   */
  public JSONObject getJsonPayload() {
    return jsonPayload;
  }

  /**
   * Название трэка.
   *
   * @return название трэка
   */
  public String getTitle() {
    return title;
  }

  /**
   * Урл трэка
   *
   * @return URL или null, если строка не является корректным URL
   */
  public URL getUrl() {
    return url;
  }

  @Override
  public String toString() {
    // The label says "Music", not "Track".
    return "Music{" +
            "id='" + id +
            "'title='" + title +
            "'url='" + url +
            "'artists='" + artists +
            "'jsonPayload='" + jsonPayload +
            "'}";
  }

  /**
   * Автор трэка.
   */
  public static class Artist {

    private final String id;
    private final String name;

    public Artist(String id, String name) {
      this.id = id;
      this.name = name;
    }

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    @Override
    public String toString() {
      return "Artist{" +
              "id='" + id +
              "'name='" + name +
              "'}";
    }
  }
}
