/*
 * Turns a series' episode data into season folder rows for the catalogue screen. open() fetches
 * get_series_info inside catalogLoad's loader. group() buckets the episodes into seasons sorted by
 * number. folders() makes one row per non-empty season, whose action shows that season's episode
 * rows. seasonMetadata() fills each folder's preview with a cover, backdrop and plot, falling back
 * from season to series info to the original list entry. Each episode's media is tagged with a key
 * scoped by library and series id.
 */
package stream.backwhen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SeriesSeasons
{
	static void open(ProviderCategories categories,RetroProviderSession session,JSONObject series,Runnable back)
	{
		String name=series.optString("name","Series");
		categories.catalogLoad(name,back,()->{
			String id=series.getString("series_id");
			JSONObject detail=new JSONObject(session.request("get_series_info","series_id",id));
			return folders(categories,session.libraryScope()+":"+id,name,back,group(detail.opt("episodes")),detail,series);
		});
	}

	private static List<ProviderCategories.Row> folders(ProviderCategories categories,String scope,String series,Runnable back,Map<String,JSONArray> seasons,JSONObject detail,JSONObject fallback)
	{
		List<ProviderCategories.Row> rows=new ArrayList<>();
		// The lambda captures rows before any folder is added; by the time it runs the list is
		// full, so going back from a season shows every folder.
		Runnable returnToFolders=()->{categories.catalogPage(series,back);categories.catalogRows(rows);};
		for(var season:seasons.entrySet())
		{
			String number=season.getKey();
			String title=number.isEmpty()?"Other episodes":"Season "+number;
			List<ProviderCategories.Row> episodes=new ArrayList<>();
			categories.addEpisodes(episodes,number.isEmpty()?"?":number,season.getValue());
			// A season that yields no episode rows gets no folder.
			if(episodes.isEmpty())continue;
			for(ProviderCategories.Row episode:episodes)
			{
				episode.episodeKey=episodeKey(scope,number,episode.title,episode.media);
				putEpisodeKey(episode.media,episode.episodeKey);
			}
			ProviderCategories.Row folder=new ProviderCategories.Row(title,()->{categories.catalogPage(series+" · "+title,returnToFolders);categories.catalogRows(episodes);});
			folder.series=true;
			folder.media=seasonMetadata(detail,fallback,number,episodes.size());
			rows.add(folder);
		}
		return rows;
	}

	private static JSONObject seasonMetadata(JSONObject detail,JSONObject fallback,String number,int episodes)
	{
		JSONObject series=detail.optJSONObject("info");
		Object seasons=detail.opt("seasons");
		if(seasons==null&&series!=null)seasons=series.opt("seasons");
		JSONObject selected=null;
		// An array of seasons is matched on season_number, or on season when that is absent. An
		// object of seasons is looked up by the season number as key. An empty number selects
		// nothing.
		if(!number.isEmpty()&&seasons instanceof JSONArray values)
			for(int index=0;index<values.length();index++)
			{
				JSONObject candidate=values.optJSONObject(index);
				if(candidate!=null&&number.equals(candidate.optString("season_number",candidate.optString("season"))))
				{
					selected=candidate;
					break;
				}
			}
		else if(!number.isEmpty()&&seasons instanceof JSONObject values)selected=values.optJSONObject(number);
		JSONObject metadata=new JSONObject();
		try
		{
			metadata.put("preview_season",true);
			String image=artwork(selected);
			if(image.isEmpty())image=artwork(series);
			metadata.put("cover",image.isEmpty()?artwork(fallback):image);
			String backdrop=GuideCatalogue.backdrop(selected);
			// The series backdrop is borrowed only when the season has neither a backdrop nor
			// artwork of its own, so a season's own cover is not paired with the series backdrop.
			if(backdrop.isEmpty()&&artwork(selected).isEmpty())
			{
				backdrop=GuideCatalogue.backdrop(series);
				if(backdrop.isEmpty())backdrop=GuideCatalogue.backdrop(fallback);
			}
			metadata.put("backdrop",backdrop);
			String status=episodes+(episodes==1?" episode":" episodes");
			String plot=TitlePreview.plot(selected);
			if(plot.isEmpty())
			{
				String seriesPlot=TitlePreview.plot(series);
				if(seriesPlot.isEmpty())seriesPlot=TitlePreview.plot(fallback);
				// With 1 episode and series plot "X", the plot becomes "1 episode\n\nSeries
				// overview\nX"; with no plot anywhere it is just "1 episode".
				plot=seriesPlot.isEmpty()?status:status+"\n\nSeries overview\n"+seriesPlot;
			}
			metadata.put("plot",plot);
		}
		catch(JSONException impossible)
		{
			throw new IllegalStateException(impossible);
		}
		return metadata;
	}

	private static String artwork(JSONObject object)
	{
		if(object==null)return "";
		String image=TitlePreview.art(object);
		if(image.isEmpty())image=object.optString("cover_tmdb");
		if(image.isEmpty())image=object.optString("poster_path");
		// Paths beginning with a single "/" give an empty result, while "//host/a" and absolute
		// URLs are kept.
		return image.startsWith("/")&&!image.startsWith("//")?"":image;
	}

	private static String episodeKey(String scope,String season,String title,JSONObject media)
	{
		String id=media.optString("id").trim();
		// Example: scope "lib:42", season "1", an empty id and title "Pilot" give
		// "lib:42:1:title:Pilot". An id of "null" or "0" falls back to the title the same way.
		return scope+":"+season+":"+(id.isEmpty()||"null".equalsIgnoreCase(id)||"0".equals(id)?"title:"+title:id);
	}

	private static void putEpisodeKey(JSONObject media,String key)
	{
		try{media.put("backwhen_episode_key",key);}catch(JSONException impossible){throw new IllegalStateException(impossible);}
	}

	/**
	 * A JSONObject is read as season key to episode array. An array of arrays is numbered from 1
	 * by index. Plain episode objects in an array fall back to season "".
	 */
	static Map<String,JSONArray> group(Object episodes)
	{
		Map<String,JSONArray> seasons=new TreeMap<>(SEASON_ORDER);
		if(episodes instanceof JSONObject values)
		for(Iterator<String> iterator=values.keys();iterator.hasNext();)
		{
			String number=iterator.next();
			addArray(seasons,number,values.optJSONArray(number));
		}
		else if(episodes instanceof JSONArray values)
		for(int index=0;index<values.length();index++)
		{
			JSONArray season=values.optJSONArray(index);
			if(season!=null)addArray(seasons,String.valueOf(index+1),season);
			else addEpisode(seasons,"",values.optJSONObject(index));
		}
		return seasons;
	}

	private static void addArray(Map<String,JSONArray> seasons,String fallback,JSONArray episodes)
	{
		if(episodes==null)return;
		for(int index=0;index<episodes.length();index++)
			addEpisode(seasons,fallback,episodes.optJSONObject(index));
	}

	private static void addEpisode(Map<String,JSONArray> seasons,String fallback,JSONObject episode)
	{
		if(episode==null)return;
		String number=episode.optString("season","").trim();
		// The episode's own season field takes precedence; the fallback applies only when the
		// field is missing, blank or "null".
		if(number.isEmpty()||"null".equalsIgnoreCase(number))number=fallback.trim();
		int parsed=number(number);
		// Numeric seasons are normalised, so "01" and "1" share one bucket.
		if(parsed!=Integer.MAX_VALUE)number=String.valueOf(parsed);
		JSONArray values=seasons.get(number);
		if(values==null)
		{
			values=new JSONArray();
			seasons.put(number,values);
		}
		values.put(episode);
	}

	private static int number(String value)
	{
		// Integer.MAX_VALUE is the value for non-numeric text, including "", so those seasons sort
		// after the numbered ones.
		try{return Integer.parseInt(value);}catch(NumberFormatException invalid){return Integer.MAX_VALUE;}
	}

	private static final Comparator<String> SEASON_ORDER=(first,second)->
	{
		int difference=Integer.compare(number(first),number(second));
		// The string tie-break keeps distinct non-numeric keys apart in the TreeMap; for example,
		// "" sorts before "Specials" instead of merging with it.
		return difference!=0?difference:first.compareTo(second);
	};
}
