package com.selnetro.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnetro.android.R;
import com.selnetro.android.adapters.AlbumAdapter;
import com.selnetro.android.util.AppUtils;
import com.selnetro.android.util.JsonDownloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The online music service's albums; a tap lists the album's songs in ListSongsActivity.
 */
public class OnlineAlbumActivity extends AppCompatActivity {
    private static final String albumsUrl = "http://www.music-service.example/music_classify?country="
            + Locale.getDefault().getCountry() + "&lang=" + Locale.getDefault().getLanguage();

    ArrayList<HashMap<String, String>> albums = new ArrayList<>();
    private ListView albumList;
    private ProgressDialog progressDialog;

    private class LoadAlbumsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(OnlineAlbumActivity.this, R.style.AppCompatAlertDialogStyle);
            progressDialog.setMessage(getString(R.string.please_wait) + "...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return new JsonDownloader().download(albumsUrl);
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            super.onPostExecute(jsonStr);
            if (jsonStr == null) {
                Toast.makeText(getApplicationContext(),
                        "Couldn't get json from server. Check LogCat for possible errors!", Toast.LENGTH_LONG).show();
            } else {
                try {
                    JSONArray albumsJsonArray = new JSONObject(jsonStr).getJSONArray("albums");
                    for (int i = 0; i < albumsJsonArray.length(); i++) {
                        JSONObject itemObject = albumsJsonArray.getJSONObject(i);
                        HashMap<String, String> albumMap = new HashMap<>();
                        albumMap.put("id", itemObject.getString("id"));
                        albumMap.put("name", itemObject.getString("name"));
                        albumMap.put("preview", itemObject.getString("preview"));
                        albums.add(albumMap);
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Json parsing error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            albumList.setAdapter(new AlbumAdapter(OnlineAlbumActivity.this, albums));
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_album);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        AppUtils.applyRobotoToView(this, toolbarTitle);
        toolbarTitle.setText(getString(R.string.online_music).toUpperCase());
        albumList = findViewById(R.id.list_album);
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(OnlineAlbumActivity.this, ListSongsActivity.class);
                intent.putExtra("id", albums.get(position).get("id"));
                startActivity(intent);
            }
        });
        new LoadAlbumsTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
