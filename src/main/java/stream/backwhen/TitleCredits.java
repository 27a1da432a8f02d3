/*
 * Builds a short credits text from up to three JSON sections of title metadata: a star line of
 * IMDb, TMDB and Rotten Tomatoes scores, falling back to a five-point provider rating when none
 * pass, and then a cast line of at most four names. Each value is taken from direct keys first,
 * then from a "Ratings" array of Source/Value objects. The result is "" when nothing usable is
 * found, and only the cast line when no rating survives the range check.
 */
package stream.backwhen;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class TitleCredits {
  static String from(JSONObject media, JSONObject info, JSONObject movie) {
    // Search order is info, movie, media, and the first usable value wins.
    JSONObject[] sources={info, movie, media};
    List<String> ratings=new ArrayList<>();
    add(ratings, "IMDb", score(sources, "Internet Movie Database", "imdb_rating", "rating_imdb", "imdbRating"), "/10");
    add(ratings, "TMDB", score(sources, "TMDB", "tmdb_rating", "rating_tmdb"), "/10");
    add(ratings,"Rotten Tomatoes",score(sources,"Rotten Tomatoes","rotten_tomatoes_rating","rottentomatoes_rating","tomatometer"),"%");
    // The five-point rating is consulted only when none of the three named scores passed add's
    // checks.
    if (ratings.isEmpty()) add(ratings,"Provider rating",find(sources,"rating_5based"),"/5");
    // Without any rating there is no star line, so the result is just "Cast: …" or an empty
    // string.
    String actors=cast(sources); if (ratings.isEmpty()) return actors.isEmpty()?"":"Cast: "+actors;
    String credits="★ "+TextUtils.join("  ·  ",ratings);
    // A typical result is "★ IMDb 7.8/10  ·  Rotten Tomatoes 91%" followed by a newline and "Cast:
    // A, B".
    if (!actors.isEmpty()) credits+="\n"+"Cast: "+actors; return credits;
  }
  /**
   * The number before the first "/" or "%" must lie above 0 and at most the scale's maximum: "7.8"
   * on /10 becomes "IMDb 7.8/10", "91%" is kept as written, and "0", "12" on /10, or any text that
   * fails to parse is dropped silently.
   */
  private static void add(List<String>ratings,String source,String value,String scale){ if(value.isEmpty()) return; String number=value.split("[/%]",2)[0].trim();
    try{double v=Double.parseDouble(number); int max="%".equals(scale)?100:"/5".equals(scale)?5:10; if(v>0&&v<=max) ratings.add(source+" "+(value.contains("/")||value.contains("%")?value:value+scale));}catch(NumberFormatException ignored){}}

  private static String cast(JSONObject[] sources) {
    // Within each section "cast" is tried before "actors"; the first key that yields at least one
    // name wins, so later sections are only read when earlier ones give nothing.
    for (JSONObject section : sources) if (section!=null) for (String key : new String[]{"cast","actors"}) {
      Object raw = section.opt(key); if (raw instanceof String) {
        // A string value is split on commas or semicolons, placeholder entries "N/A" and "null"
        // are skipped, and collection stops at four names.
        List<String> names = new ArrayList<>(); for (String name : ((String)raw).trim().split("\\s*[,;]\\s*")) { if (!name.isEmpty()&&!name.equalsIgnoreCase("N/A")&&!name.equalsIgnoreCase("null")) names.add(name); if (names.size()==4) break; }
        if (!names.isEmpty()) return TextUtils.join(", ",names);
      }
      if (raw instanceof JSONArray) {
        JSONArray people=(JSONArray)raw; List<String> names=new ArrayList<>();
        // Array items may be plain strings or objects with a "name" field; blank items and "null"
        // are skipped.
        for (int person=0; person<people.length()&&names.size()<4; person++) { JSONObject member=people.optJSONObject(person); String name=member==null?people.optString(person):member.optString("name"); if(!name.trim().isEmpty()&&!name.equalsIgnoreCase("null"))names.add(name.trim()); }
        if (!names.isEmpty()) return TextUtils.join(", ",names);
      }
    }
    return "";
  }

  private static String score(JSONObject[] sources, String provider, String... keys) {
    String direct = find(sources, keys); if (!direct.isEmpty()) return direct;
    // The fallback scans each section's "Ratings" array for a case-insensitive Source match and
    // returns its Value; an empty Value is later dropped by add.
    for (JSONObject section : sources) if (section!=null) { JSONArray ratings = section.optJSONArray("Ratings"); if (ratings!=null) for (int i=0;i<ratings.length();i++) { JSONObject rating=ratings.optJSONObject(i); if(rating!=null && provider.equalsIgnoreCase(rating.optString("Source"))) return rating.optString("Value"); } }
    return "";
  }

  private static String find(JSONObject[] sources, String... keys) {
    for (JSONObject section : sources) if (section!=null) for (String key : keys) {
      // Section order comes before key order, so an earlier section's later key beats a later
      // section's first key; "null" and "N/A" count as missing.
      String value = section.optString(key).trim(); if (!value.isEmpty()&&!value.equalsIgnoreCase("null")&&!value.equalsIgnoreCase("N/A")) return value;
    }
    return "";
  }
}
