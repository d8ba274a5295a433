/*
 * Fetches a JSON array of wiki entries over HTTP in a background task started each time the view
 * is created, turns each entry into a map of strings, and lists them, narrowed to entries whose
 * "type" equals the type field when that field is non-empty. The task writes into the fragment's
 * json, arrayList and wikiListView fields, and onPostExecute must fill arrayList and wikiListView
 * before it calls filterWiki, which reads both. Tapping a row replaces the frame_layout container
 * with a detail fragment for that row's map and adds the change to the back stack.
 */
package tellavan.milklab.com.tellavan_pt;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentWiki extends Fragment {


    /**
     * Created in onPreExecute; it is dismissed after a successful parse in doInBackground or in
     * onPostExecute.
     */
    private ProgressDialog pDialog;
    ListView wikiListView;
    String WIKI_URL = "http://wiki.example/mobile_wikies";
    /**
     * Holds the last parsed response. If a request fails, doInBackground returns whatever this
     * held before, which on the first run is an empty array, so the list gets no rows.
     */
    public JSONArray json = new JSONArray();
    /**
     * Empty means no filtering; any other value keeps only entries whose "type" string is exactly
     * equal to it.
     */
    String type = "";
    private ArrayList<HashMap<String, String>> arrayList;
    private ArrayList<HashMap<String, String>> arrayListFiltered;

    public static FragmentWiki newInstance() {
        FragmentWiki fragment = new FragmentWiki();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_wiki, container, false);
        // onCreateView runs again when the fragment returns from the back stack, so each return
        // starts a fresh request.
        new WikiExecute().execute();
        return v;
    }

    public void filterWiki(){
        arrayListFiltered = new ArrayList<HashMap<String, String>>();

        if(type.equals("")){
            // With no filter, the filtered list is the same list object as arrayList, not a copy.
            arrayListFiltered = arrayList;
        }else{
            for (int i = 0; i < arrayList.size(); i++){
                if (arrayList.get(i).get("type").equals(type)) {
                    arrayListFiltered.add(arrayList.get(i));
                }
            }
        }

        // Keys and view ids pair by position: "title" fills titleWiki and "short_text" fills
        // shortTextWiki in each wiki_list_view row.
        SimpleAdapter adapter = new SimpleAdapter(getContext(), arrayListFiltered,
                R.layout.wiki_list_view,
                new String[] {"title","short_text"
                },
                new int[] {
                        R.id.titleWiki,
                        R.id.shortTextWiki
                });

        // updating listview
        wikiListView.setAdapter(adapter);

        wikiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // The adapter returns the map at that row of arrayListFiltered, so the detail
                // screen receives all six keys copied from the JSON entry.
                FragmentWikiDetail newFragment = FragmentWikiDetail.newInstance((HashMap<String, String>) parent.getItemAtPosition(position));

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.frame_layout, newFragment);
                // Adding to the back stack lets the back key return to this list.
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    /**
     * onPreExecute shows the dialog on the UI thread, doInBackground does the request off it, and
     * onPostExecute builds the list back on the UI thread; the String arguments are ignored.
     */
    class WikiExecute extends AsyncTask<String, String, JSONArray> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Carregando wiki...");
            pDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot dismiss the dialog while loading.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected JSONArray doInBackground(String... args) {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(WIKI_URL);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept","application/json");
                urlConnection.setRequestProperty("charset", "utf-8");

                urlConnection.setDoOutput( true );
                urlConnection.setDoInput( true );

                urlConnection.connect();

                // An empty JSONObject serialises to "{}", so the POST body is just that.
                JSONObject jsonParam = new JSONObject();

                DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
                os.writeBytes(jsonParam.toString());

                os.flush();
                os.close();

                Log.i("STATUS", String.valueOf(urlConnection.getResponseCode()));
                Log.i("MSG" , urlConnection.getResponseMessage());

                // HttpURLConnection throws an IOException here for error statuses, which ends in
                // the catch below without touching json.
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                StringBuilder total = new StringBuilder();
                String line;
                // readLine drops line breaks, so lines are joined with nothing between them; JSON
                // treats those breaks as whitespace outside strings.
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
                // The response must be a top-level JSON array; an object or invalid text throws
                // JSONException and leaves json unchanged.
                json = new JSONArray(total.toString());

                // the dialog is only dismissed here when the request succeeded
                try{
                    pDialog.dismiss();
                }catch(Exception e){
                    e.printStackTrace();
                }

            } catch (Exception e) {
                Log.i("ERROR", e.getMessage());

            } finally {
                // Releases the connection whether the request succeeded or failed.
                urlConnection.disconnect();
            }
            return json;
        }


        @Override
        protected void onPostExecute(JSONArray result) {
            // The view is null when it was destroyed while the request ran, and there is then no
            // list to fill.
            if (getView() == null) {
                return;
            }
            // Covers the failure path, where the dismissal in doInBackground never ran.
            pDialog.dismiss();
            try {
                wikiListView = getView().findViewById(R.id.wikiListView);
                arrayList = new ArrayList<>();
                // Each element must have all six keys: getString throws on a missing one, which
                // aborts the loop, skips filterWiki and leaves no list shown.
                for (int i = 0; i < result.length(); i++) {
                    JSONObject c = result.getJSONObject(i);

                    // creating new HashMap
                    HashMap<String, String> map = new HashMap<String, String>();

                    map.put("title", c.getString("title"));
                    map.put("short_text", c.getString("short_text"));
                    map.put("description", c.getString("description"));
                    map.put("video", c.getString("video"));
                    map.put("image", c.getString("image"));
                    map.put("type", c.getString("type"));

                    // adding HashList to ArrayList
                    arrayList.add(map);
                }

                // filterWiki depends on arrayList and wikiListView having just been set above.
                filterWiki();



            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }
}
