/*
 * Fetches lesson items as JSON from a remote service on a background thread and upserts them into
 * the local database through DBManager. The single string argument selects the range: "Refresh"
 * asks for the latest ten, "all" for numbers 1 to 10, and any other value must be a number.
 * Network, URL and JSON failures are printed and skipped.
 */
package com.org.happyenglish.service;

import android.os.AsyncTask;

import com.org.happyenglish.main.EnglishItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTask extends AsyncTask<String, Void, Boolean> {

    @Override
    protected Boolean doInBackground(String... params) {
        List<EnglishItem> newItems = new ArrayList<EnglishItem>();
        try {
            URL url;
            // Requires at least one argument.
            if (params[0].equals("Refresh")) {
                url = new URL("http://open.lessons.example/englishList?start=0&limit=10");
            } else if (params[0].equals("all")) {
                url = new URL("http://open.lessons.example/englishListByNum?start=1&end=10");
            } else {
                // For an argument of "25", start becomes 26 and the request runs up to 10000.
                int start = Integer.parseInt(params[0]) + 1;
                url = new URL("http://open.lessons.example/englishListByNum?start=" + start + "&end=10000");
            }

            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            InputStream inputStream = httpURLConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String currentString = "";
            String string = "";
            // readLine drops line breaks, so the lines are joined without separators before
            // parsing.
            while ((currentString = reader.readLine()) != null) {
                string += currentString;
            }
            JSONObject jobj = new JSONObject(string);
            // Expects an object whose "data" array holds items with id, chineseText, englishText
            // and createDate.
            JSONArray rst = jobj.getJSONArray("data");
            for (int i = 0; i < rst.length(); i++) {
                JSONObject temp = rst.getJSONObject(i);
                EnglishItem item = new EnglishItem();
                // The id becomes the period, which DBManager uses as the row _id.
                item.setPeriod(temp.getInt("id"));
                item.setChinese(temp.getString("chineseText"));
                item.setEnglish(temp.getString("englishText"));
                item.setDate(temp.getString("createDate"));
                // This 0 does not reach existing rows, because updateDatabase keeps their stored
                // favorite flag.
                item.setFavorite(0);
                newItems.add(item);
            }
            // The database is written only after every item has parsed, so a JSON error partway
            // through writes nothing.
            DBManager dbmanager = new DBManager();
            dbmanager.openDatabase();
            dbmanager.updateDatabase(newItems);
            dbmanager.closeDatabase();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // True is returned whether or not the fetch succeeded.
        return true;

    }

}
