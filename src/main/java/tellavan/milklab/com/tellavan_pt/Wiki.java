/*
 * A list screen whose onCreate starts the LoadWiki task. The task shows a progress dialog that the
 * user cannot cancel, runs its background step, and closes the dialog when that step finishes.
 * pDialog is the state shared between the task's UI-thread callbacks.
 */
package tellavan.milklab.com.tellavan_pt;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class Wiki extends ListActivity {

    private ProgressDialog pDialog;

    // Creating JSON Parser object
    JSONParser jsonParser = new JSONParser();

    ArrayList<HashMap<String, String>> wikiList;

    private static final String WIKI_URL = "";

    // JSON Node names
    private static final String TAG_WIKIES = "wikies";
    private static final String TAG_ID = "id";
    private static final String TAG_TITLE = "title";
    private static final String TAG_SHORT_DESC = "short_desc";

    JSONArray wikies = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The list is created before the task starts, so it exists before any background work
        // runs.
        wikiList = new ArrayList<HashMap<String, String>>();

        // Loading wiki in Background Thread
        new LoadWiki().execute();

    }

    /**
     * Background Async Task that shows a progress dialog while loading the wiki
     * */
    class LoadWiki extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread, so the dialog can be built and shown here.
            pDialog = new ProgressDialog(Wiki.this);
            pDialog.setMessage("Carregando wiki...");
            pDialog.setIndeterminate(false);
            // Not cancelable, so only onPostExecute closes the dialog.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Runs on a worker thread; its return value is passed to onPostExecute.
         */
        protected String doInBackground(String... args) {
            return null;
        }

        protected void onPostExecute(String result) {
            // Runs on the UI thread after doInBackground returns.
            pDialog.dismiss();
        }

    }
}
