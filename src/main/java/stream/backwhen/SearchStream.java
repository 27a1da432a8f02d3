/*
 * Streams a provider's JSON catalogue array over HTTP and picks rows from it without holding the
 * whole array. visit() reads each object into a reduced JSONObject and hands it, with its
 * position, to a RowVisitor that can stop the stream. scan() uses it for name-term search with an
 * offset and length. newest() uses it to keep a bounded heap ordered by NEWEST. Ranked holds a
 * row's id and a millisecond timestamp taken from date().
 */
package stream.backwhen;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class SearchStream
{
	/**
	 * For series, added is the latest of five date fields; for other rows it is only "added". A
	 * missing or unparseable date counts as 0.
	 */
	static final class Ranked
	{
		final JSONObject item;
		final int position;
		final String id;
		final long added;

		Ranked(JSONObject item,boolean series,int position)
		{
			this.item=item;
			this.position=position;
			id=item.optString(series?"series_id":"stream_id");
			long stamped=date(item.optString("added"));
			added=series?Math.max(Math.max(Math.max(Math.max(stamped,date(item.optString("last_modified")))
					,date(item.optString("updated_at")))
					,date(item.optString("last_episode_added")))
					,date(item.optString("last_episode_added_at"))):stamped;
		}
	}

	private static final int MAX_RESULTS=200;
	/**
	 * Newest first: added 5000 sorts before 3000. On a tie, undated rows keep their stream order,
	 * while dated rows order by id string and then by position.
	 */
	private static final Comparator<Ranked> NEWEST=(first,second)->
	{
		int fresh=Long.compare(second.added,first.added);
		if(fresh!=0)return fresh;
		if(first.added==0)return Integer.compare(first.position,second.position);
		int id=first.id.compareTo(second.id);
		return id==0?Integer.compare(first.position,second.position):id;
	};

	private SearchStream()
	{
	}

	static JSONArray matching(String url,String[] terms) throws Exception
	{
		return scan(url,terms,0,MAX_RESULTS);
	}

	static JSONArray page(String url,int offset,int length) throws Exception
	{
		return scan(url,new String[0],offset,length);
	}

	/*
	Keeps at most limit rows in a heap while the catalogue is streamed, so only
	the requested slice of newest rows stays in memory.
	*/
	static List<Ranked> newest(String url,boolean series,Ranked after,int limit) throws Exception
	{
		// The reversed order puts the oldest kept row at peek(), which is the one to evict.
		// Example with limit 2 and dates 1, 3, 2: after 1 and 3 are kept, 2 beats 1, so 1 is
		// polled and the result is [3, 2].
		PriorityQueue<Ranked> heap=new PriorityQueue<>(limit,Collections.reverseOrder(NEWEST));
		visit(url,(item,position)->
		{
			if(item.optString("name").trim().isEmpty())return true;
			Ranked ranked=new Ranked(item,series,position);
			// after works as a paging cursor: only rows that sort strictly after it in NEWEST
			// order are considered, so passing the last row of one page yields the next page.
			if(after!=null&&NEWEST.compare(ranked,after)<=0)return true;
			if(heap.size()<limit)heap.add(ranked);
			else if(NEWEST.compare(ranked,heap.peek())<0)
			{
				heap.poll();
				heap.add(ranked);
			}
			return true;
		});
		ArrayList<Ranked> found=new ArrayList<>(heap);
		Collections.sort(found,NEWEST);
		return found;
	}

	private static long date(String value)
	{
		if(value.isEmpty())return 0;
		try
		{
			long seconds=Long.parseLong(value);
			// Positive numbers under 1e11 are read as seconds and multiplied by 1000; larger
			// numbers are already milliseconds; negatives become 0. Example: "1700000000" becomes
			// 1700000000000.
			return seconds>0&&seconds<100_000_000_000L?seconds*1000:Math.max(0,seconds);
		}
		catch(NumberFormatException numeric){}
		if(value.length()<10)return 0;
		try
		{
			// Text of 19 or more characters is read as date and time, and text of 10 to 18
			// characters as a date only, both in UTC. parse() reads a leading match, so
			// "2021-03-04T05:06:07Z" yields 05:06:07 UTC and the trailing "Z" is ignored.
			SimpleDateFormat parser=new SimpleDateFormat(value.length()>=19?"yyyy-MM-dd HH:mm:ss":"yyyy-MM-dd",Locale.US);
			parser.setTimeZone(TimeZone.getTimeZone("UTC"));
			parser.setLenient(false);
			return parser.parse(value.replace('T',' ')).getTime();
		}
		catch(ParseException unknown)
		{
			return 0;
		}
	}

	private static JSONArray scan(String url,String[] terms,int offset,int length) throws Exception
	{
		JSONArray picked=new JSONArray();
		int[] matched={0};
		visit(url,(item,position)->
		{
			// matched counts every match, and only matches past offset are kept. With offset 10
			// and length 5, matches 11 to 15 are kept, and the next row returns false and stops
			// the stream.
			if(matches(item.optString("name"),terms)&&matched[0]++>=offset)picked.put(item);
			return picked.length()<length;
		});
		return picked;
	}

	/*
	JsonReader parses the provider array one object at a time, keeping only the
	fields accepted by keeps(), up to four cast names and the first artwork image.
	*/
	private static void visit(String url,RowVisitor visitor) throws Exception
	{
		HttpURLConnection connection=(HttpURLConnection)new URL(url).openConnection();
		// Redirects are not followed, so a 3xx answer fails the HTTP_OK check and throws.
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(12000);
		connection.setReadTimeout(25000);
		connection.setRequestProperty("Accept","application/json");
		try
		{
			if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK)throw new IOException("Catalogue unavailable");
			try(JsonReader reader=new JsonReader(new InputStreamReader(connection.getInputStream(),StandardCharsets.UTF_8)))
			{
				reader.beginArray();
				int position=0;
				while(reader.hasNext())
				{
					// The check runs before each element, so interrupting the worker thread ends a
					// long download.
					if(Thread.currentThread().isInterrupted())throw new IOException("Cancelled");
					if(reader.peek()!=JsonToken.BEGIN_OBJECT)
					{
						reader.skipValue();
						continue;
					}
					JSONObject item=new JSONObject();
					reader.beginObject();
					while(reader.hasNext())
					{
						String key=reader.nextName();
						JsonToken value=reader.peek();
						// Numbers are stored as strings through nextString(), so readers use
						// optString for ids and dates.
						if((value==JsonToken.STRING||value==JsonToken.NUMBER)&&keeps(key))item.put(key,reader.nextString());
						else if(value==JsonToken.BEGIN_ARRAY&&("cast".equals(key)||"actors".equals(key)))
						{
							JSONArray cast=new JSONArray();
							reader.beginArray();
							while(reader.hasNext())if(cast.length()<4&&reader.peek()==JsonToken.STRING)cast.put(reader.nextString());else reader.skipValue();
							reader.endArray();
							if(cast.length()>0)item.put(key,cast);
						}
						else if(value==JsonToken.BEGIN_ARRAY&&artwork(key))
						{
							reader.beginArray();
							while(reader.hasNext())if(!item.has(key)&&reader.peek()==JsonToken.STRING){String image=reader.nextString();if(!image.trim().isEmpty())item.put(key,image);}else reader.skipValue();
							reader.endArray();
						}
						else reader.skipValue();
					}
					reader.endObject();
					// position counts objects only, because non-object elements were skipped
					// before this point.
					if(!visitor.read(item,position++))break;
				}
			}
		}
		finally
		{
			connection.disconnect();
		}
	}

	private interface RowVisitor
	{
		boolean read(JSONObject item,int position);
	}

	/**
	 * The terms must already be lowercase, because only the name is lowercased. An empty term list
	 * matches any name that is not blank.
	 */
	static boolean matches(String name,String[] terms)
	{
		if(name.trim().isEmpty())return false;
		String lower=name.toLowerCase(Locale.ROOT);
		for(String term:terms)if(!lower.contains(term))return false;
		return true;
	}

	private static boolean artwork(String key)
	{
		return "backdrop_path".equals(key)||"backdrop".equals(key)
				||"fanart".equals(key)||"landscape".equals(key)||"background".equals(key);
	}

	private static boolean keeps(String key)
	{
		return "name".equals(key)||"stream_id".equals(key)||"series_id".equals(key)
				||"container_extension".equals(key)||"direct_source".equals(key)
				||"cover".equals(key)||"cover_big".equals(key)||"movie_image".equals(key)
				||"stream_icon".equals(key)||"poster".equals(key)||"tmdb_image".equals(key)
				||"plot".equals(key)||"description".equals(key)||"overview".equals(key)||"synopsis".equals(key)
				||"added".equals(key)||"last_modified".equals(key)||"updated_at".equals(key)
				||"last_episode_added".equals(key)||"last_episode_added_at".equals(key)
				||"cast".equals(key)||"actors".equals(key)||"rating".equals(key)||"rating_5based".equals(key)||"imdbRating".equals(key)||"imdb_rating".equals(key)||"rating_imdb".equals(key)||"tmdb_rating".equals(key)||"rating_tmdb".equals(key)||"vote_average".equals(key)||"rotten_tomatoes_rating".equals(key)||"rottentomatoes_rating".equals(key)||"tomatometer".equals(key)
				||"duration".equals(key)||"duration_secs".equals(key)||"category_id".equals(key)
				||artwork(key);
	}
}
