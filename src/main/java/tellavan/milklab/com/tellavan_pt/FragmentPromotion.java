/*
 * Shows the signed-in user's promotions fetched from a server and opens a detail screen for the
 * one tapped. When the view is created, the user id is read from the JSON stored under "data" in
 * the "TELLAVAN" preferences. A background task then posts that id and parses the reply as a JSON
 * array. On the UI thread, each element's fields are copied into a string map that a SimpleAdapter
 * binds to the list rows. Tapping a row hands that row's map to FragmentPromotionDetail, which
 * replaces the frame layout.
 */
package tellavan.milklab.com.tellavan_pt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPromotion extends Fragment {
    private ProgressDialog pDialog;
    ListView promotionListView;
    String PROMOTION_URL = "https://lab.example/mobile_promotions";
    /**
     * Starts as an empty array, so the task returns an empty list if the first request fails
     * before a reply is parsed. A parsed reply replaces it.
     */
    public JSONArray json = new JSONArray();
    /**
     * Stays "0" when the stored profile is missing or has no "id".
     */
    String userID = "0";

    public static FragmentPromotion newInstance() {
        return new FragmentPromotion();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences prefs = getContext().getSharedPreferences(
                "TELLAVAN", Context.MODE_PRIVATE);

        // Any failure here is swallowed and userID keeps its default. For example, the fallback
        // "{}" parses, but getString("id") then throws.
        try {
            String s_data = prefs.getString("data", "{}");
            JSONObject data = new JSONObject(s_data);
            this.userID = data.getString("id");
        } catch (Exception e) {
        }
        // The task starts before the layout is returned. Its results reach the list only through
        // getView() in onPostExecute.
        new PromotionExecute().execute();
        return inflater.inflate(R.layout.fragment_promotion, container, false);
    }

    class PromotionExecute extends AsyncTask<String, String, JSONArray> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Upload de promoções...");
            pDialog.setIndeterminate(false);
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected JSONArray doInBackground(String... args) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(PROMOTION_URL);
                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("charset", "utf-8");
                conn.setDoOutput(true);

                conn.setDoInput(true);
                conn.connect();

                JSONObject data = new JSONObject();
                data.put("patient_id", userID);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(data.toString());
                wr.flush();
                wr.close();

                // getResponseCode completes the request and reads the status before the body is
                // read.
                Log.i("STATUS", String.valueOf(conn.getResponseCode()));
                Log.i("MSG", conn.getResponseMessage());

                // For an error status HttpURLConnection throws here, so the catch logs it and the
                // earlier json value is returned.
                BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);

                // Lines are joined without separators, which leaves the JSON text valid.
                json = new JSONArray(sb.toString());

            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null".
                Log.i("ERROR", String.valueOf(e.getMessage()));
            } finally {
                conn.disconnect();
            }
            // Returns the shared field, so after a failure this is whatever it held before: the
            // empty array on a first run, or the previous list.
            return json;
        }

        protected void onPostExecute(final JSONArray output) {
            // When the fragment no longer has a view, nothing is bound.
            if (getView() == null) {
                return;
            }
            pDialog.dismiss();
            try {
                promotionListView = getView().findViewById(R.id.promotionListView);
                HashMap<String, String> item;
                final List<HashMap<String, String>> aPromotions = new ArrayList<>();
                // Each element must have all seven keys, or getString throws and the adapter is
                // never set. A JSON null comes back from getString as the text "null", which the
                // detail screen checks for.
                for (int i = 0; i < output.length(); i++) {
                    JSONObject row = output.getJSONObject(i);
                    item = new HashMap<>();
                    item.put("title", row.getString("title"));
                    item.put("short_text", row.getString("short_text"));
                    item.put("description", row.getString("description"));
                    item.put("video", row.getString("video"));
                    item.put("image", row.getString("image"));
                    item.put("image_path", row.getString("image_path"));
                    item.put("from_date", row.getString("from_date"));
                    aPromotions.add(item);
                }

                // Only title and short_text appear in a row; the other keys travel in the map to
                // the detail screen.
                String[] from = {"title", "short_text"};
                int[] to = {R.id.titlePromotion, R.id.shortTextPromotion};

                SimpleAdapter promotionListAdapter = new SimpleAdapter(getContext(), aPromotions, R.layout.promotion_list_view, from, to);

                promotionListView.setAdapter(promotionListAdapter);

                promotionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Fragment newFragment;
                        // getItemAtPosition returns the same map stored in aPromotions at that
                        // position.
                        newFragment = FragmentPromotionDetail.newInstance((HashMap<String, String>) parent.getItemAtPosition(position));
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();

                        transaction.replace(R.id.frame_layout, newFragment);
                        // Adding to the back stack lets Back return to this list.
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
