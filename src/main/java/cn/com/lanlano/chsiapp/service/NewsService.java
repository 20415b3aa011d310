/*
 * Fetches news lists through NetService.fetchObjects and maps each JSON object to a News item.
 * getTopNews loads the top list, and getNewsByPage pages through the ordinary list by time. Both
 * convert the server's yyyyMMddHHmmss displayOn into yyyy-MM-dd  HH:mm:ss, with two spaces before
 * the time. getNewsByPage expects its time argument in that same two-space form, so a displayDate
 * taken from a returned News can be passed back to request the next page. An empty list means
 * nothing was fetched; null means an object failed to parse.
 */
package cn.com.lanlano.chsiapp.service;

import android.content.Context;
import android.util.Log;

import cn.com.lanlano.chsiapp.R;
import cn.com.lanlano.chsiapp.model.News;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class NewsService extends NetService{
    /**
     * Every item is marked unread and top. One missing key or unparsable date discards the whole
     * list and returns null.
     */
    public static List<News> getTopNews(Context context) {
        String urlString = context.getString(R.string.chsiGetTopNews);
        Log.d(" GetNewsService", "[getJsonObjectsByUrl] , url == " + urlString);
        JSONObject[] jsonObjects = fetchObjects(urlString);
        List<News> newses = new ArrayList<News>();
        if(jsonObjects != null && jsonObjects.length > 0){
            try {
                for (JSONObject jObj : jsonObjects) {
                    News news = new News();
                    news.setTitle(jObj.getString("title"));
                    news.setUrl(jObj.getString("url"));
                    news.setImgSrc(jObj.getString("imgSrc"));
                    news.setStatus("unread");
                    news.setId(jObj.getString("id"));
                    news.setTop(true);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
                    String displayOn = jObj.getString("displayOn");
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
                    // displayOn must parse as yyyyMMddHHmmss. The output keeps two spaces between
                    // the date and the time, which is the form getNewsByPage parses back.
                    news.setDisplayDate(sdf2.format(sdf.parse(displayOn)));
                    newses.add(news);
                }
            } catch (Exception e) {
                e.printStackTrace();
                newses = null;
            }
        }
        return newses;
    }

    /**
     * A direction of 0 or -1 sends ope=new; any other value sends ope=old. Each request asks for a
     * page of 10.
     */
    public static List<News> getNewsByPage(Context context, String dbnewstime, int direction, int newsNumber){
        String url0 = context.getString(R.string.chsiNewsCategory);
        String ope = "";
        if(direction == 0 || direction == -1){
            ope = "new";
        } else {
            ope = "old";
        }
        Log.d(" GetNewsService", "[getNewsByPage] , indexAdd == " + direction);
        // Without a saved time, the request starts at the current time and is forced to ope=old,
        // whatever direction was passed.
        if(dbnewstime.isEmpty()){
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            dbnewstime = simpleDateFormat.format(new Date(System.currentTimeMillis()));
            ope = "old";
        } else {
            // The pattern has two spaces between the date and the time, matching what this class
            // writes into displayDate; input in any other form fails to parse.
            SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Locale.CHINA);
            String dbnewstimecp = "";
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                dbnewstimecp = sdf.format(sdf0.parse(dbnewstime));
                Log.d(" GetNewsService", "[getNewsByPage] , date == " + dbnewstimecp);

            } catch (ParseException e) {
                // On a parse failure dbnewstimecp stays empty, so the request is sent with an
                // empty on value.
                e.printStackTrace();
            }
            dbnewstime = dbnewstimecp;
        }

        url0 = url0+"?on="+dbnewstime+"&ope="+ope+"&size=10";
        Log.d(" GetNewsService", "[getJsonObjectsByUrl] , url == " + url0);
        JSONObject[] jsonObjects = fetchObjects(url0);
        List<News> newses = new ArrayList<News>();
        if(jsonObjects != null && jsonObjects.length > 0){
            try {
                for (JSONObject jObj : jsonObjects) {
                    News news = new News();
                    news.setTitle(jObj.getString("title"));
                    news.setUrl(jObj.getString("url"));
                    news.setImgSrc(jObj.getString("imgSrc"));
                    news.setStatus("unread");
                    news.setId(jObj.getString("id"));
                    // Items from this paged list are never marked top.
                    news.setTop(false);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
                    String displayOn = jObj.getString("displayOn");
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
                    news.setDisplayDate(sdf2.format(sdf.parse(displayOn)));
                    newses.add(news);
                }
            } catch (Exception e) {
                e.printStackTrace();
                newses = null;
            }
        }
        return newses;
    }
}
