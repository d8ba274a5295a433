/*
 * Shows a non-cancelable progress dialog while a background task runs, then closes it. onCreate
 * starts LoadPromotion; AsyncTask calls onPreExecute on the UI thread, then doInBackground on a
 * worker thread, then onPostExecute back on the UI thread. The dialog is held in the activity's
 * pDialog field, so the task's two UI callbacks work on the same instance.
 */
package tellavan.milklab.com.tellavan_pt;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class Promotion extends ListActivity {

    JSONParser jsonParser = new JSONParser();
    ArrayList<HashMap<String, String>> promotionList;

    private static final String PROMOTION_URL = "";

    // Le voci JSON per risposta del server
    private static final String TAG_PROMOTIONS = "promotions";
    private static final String TAG_ID = "id";
    private static final String TAG_TITLE = "title";
    private static final String TAG_SHORT_DESC = "short_desc";

    JSONArray promotions = null;

    // Progress Dialog
    private ProgressDialog pDialog;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // avviare il caricamento delle promozioni
        new LoadPromotion().execute();
    }

    /*
     * AsyncTask che mostra il dialogo di caricamento delle promozioni
     */
	class LoadPromotion extends AsyncTask<String, String, String> {
	    /**
	     * Runs on the UI thread before doInBackground. The dialog goes into the outer pDialog
	     * field so onPostExecute can close this same instance. Because setCancelable(false) is
	     * set, the back key cannot close it, so it stays up until onPostExecute runs.
	     */
	    protected void onPreExecute() {
	        super.onPreExecute();
	        pDialog = new ProgressDialog(Promotion.this);
	        pDialog.setMessage("Carregando Promoções...");
	        pDialog.setIndeterminate(false);
	        pDialog.setCancelable(false);
	        pDialog.show();
	    }

	    protected String doInBackground(String... args) {

	        return null;

	    	}

	    /**
	     * AsyncTask always calls onPreExecute first, so pDialog is already set when this dismisses
	     * it. The null returned by doInBackground arrives here as result and is not read.
	     */
	    protected void onPostExecute(String result) {
	        pDialog.dismiss();
	    }

	    }
}
