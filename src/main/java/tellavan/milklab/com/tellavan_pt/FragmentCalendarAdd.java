/*
 * Form fragment that adds one exam entry to the server calendar for a fixed day. newInstance
 * stores the day in the arguments. onCreateView reads the day back, takes the patient id from the
 * stored JSON in SharedPreferences and wires the save button. A click copies the trimmed fields
 * into title and time, refuses an empty title with a dialog, and otherwise runs SaveExecute, which
 * posts in the background and pops this fragment on success. The fields title, time and msg are
 * shared by the click handler, the background step and onPostExecute.
 */
package tellavan.milklab.com.tellavan_pt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Adds an exam to the calendar on the day chosen there (yyyy-MM-dd); on success it goes back to
 * the calendar, which loads its entries again.
 */
public class FragmentCalendarAdd extends Fragment {

    String CALENDAR_SAVE_URL = "https://calendar.example/mobile_calendar_save";
    String day;
    /**
     * Stays "0" when the stored data is missing or has no id, because getString throws into the
     * empty catch; the post then goes out with that id.
     */
    String userID = "0";
    String title = "";
    String time = "";
    /**
     * Filled by doInBackground with the server's message on a refusal, then read and cleared by
     * onPostExecute; empty means there is nothing to show.
     */
    String msg = "";
    private ProgressDialog pDialog;
    TextView txtExam, txtTime;

    public static FragmentCalendarAdd newInstance(String pDay) {
        FragmentCalendarAdd fragment = new FragmentCalendarAdd();
        Bundle args = new Bundle();
        args.putString("day", pDay);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_calendar_add, container, false);
        TabActivity.goBackOnBackKey(this, v);
        // Needs the arguments set by newInstance.
        day = getArguments().getString("day");

        SharedPreferences prefs = getContext().getSharedPreferences("TELLAVAN", Context.MODE_PRIVATE);
        try {
            userID = new JSONObject(prefs.getString("data", "{}")).getString("id");
        } catch (Exception ex) {
        }

        ((TextView) v.findViewById(R.id.lbDay)).setText(day);
        txtExam = v.findViewById(R.id.txtExam);
        txtTime = v.findViewById(R.id.txtTime);
        Button btSave = v.findViewById(R.id.btSave);
        btSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                title = txtExam.getText().toString().trim();
                time = txtTime.getText().toString().trim();
                // Only the title is required. An empty time still saves, and from_date is then the
                // day followed by a single space.
                if (title.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("LabApp");
                    builder.setMessage("Nome do exame é obrigatório");
                    builder.setPositiveButton("OK", null);
                    builder.show();
                } else
                    new SaveExecute().execute();
            }
        });
        return v;
    }

    class SaveExecute extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Salvando...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Posts the entry; true when the server answers "OK", else its msg is kept
         */
        protected Boolean doInBackground(String... args) {
            try {
                JSONObject data = new JSONObject();
                data.put("patient_id", userID);
                data.put("title", title);
                // Joins day and time with a space, e.g. "2026-12-01" and "07:45" give "2026-12-01
                // 07:45".
                data.put("from_date", day + " " + time);
                JSONObject jObject = new JSONObject(JSONParser.post(CALENDAR_SAVE_URL, data));
                if (jObject.getString("status").equals("OK"))
                    return true;
                // An answer with no msg makes getString throw; the catch then leaves msg empty and
                // the result false.
                msg = jObject.getString("msg");
            } catch (Exception ex) {
                Log.e("LabCompany", ex.getMessage());
            }
            return false;
        }

        protected void onPostExecute(Boolean saved) {
            // The view is gone when the user left while the post ran; then nothing is shown.
            if (getView() == null) {
                return;
            }
            pDialog.dismiss();
            if (saved) {
                // Only a saved entry leaves the screen; a failure keeps the form with its typed
                // values.
                getFragmentManager().popBackStack();
            } else if (!msg.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("LabApp");
                builder.setMessage(msg);
                builder.setPositiveButton("OK", null);
                builder.show();
                // Cleared so that a later failure without msg does not show this message again.
                msg = "";
            }
        }
    }
}
