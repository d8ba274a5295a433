/*
 * Scans a QR code through the ZXing integration, turns its text into a list of Exam records and
 * posts them for the signed-in user. onCreateView reads the user id and current pharmacy code from
 * the stored profile and wires the button to the scanner; onActivityResult passes the scanned text
 * to parseResult. parseResult first finds the "SN:" line for the pharmacy, then walks the lines
 * again as a state machine driven by blank lines and shared fields. In that walk it records an
 * Exam each time date, code, value and range are all set. Reaching the SN: line sends the list
 * through ExamExecute, after a confirmation if the pharmacy differs. A success stores the returned
 * patient and opens TabActivity; a failure reports through msg.
 */
package tellavan.milklab.com.tellavan_pt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentScan extends Fragment {
    private ProgressDialog pDialog;
    /**
     * Set on the background thread and shown, then cleared, in onPostExecute; empty means there is
     * nothing to report.
     */
    String msg = "";
    ViewGroup contentFrame;
    private boolean mFlash;

    /**
     * Set by the latest range line; no exam is recorded while it is true.
     */
    boolean onlyMale = false;

    String pharmacy = "";
    String code = "";
    String value = "";
    String date = "";
    String unit = "";
    String range = "";
    /**
     * Set when a value contains "*", and reset after each recorded exam.
     */
    boolean out_of_range = false;
    boolean show_datail = false;
    /**
     * One random UUID per scan, shared by every exam from it.
     */
    String key = "";
    List<Exam> aExams = new ArrayList<>();
    /**
     * Once true, the remaining lines of the scan are ignored.
     */
    boolean goToResult = false;
    String EXAM_URL = "https://lab.example/mobile_save_exam";
    String userID = "0";
    String oldPharmacy = "";

    public static FragmentScan newInstance() {
        return new FragmentScan();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_scan, container, false);
        contentFrame = v.findViewById(R.id.scanView);


        ImageButton btScan = v.findViewById(R.id.btCalendar);
        btScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                apriScanner();
            }
        });
        SharedPreferences prefs = getContext().getSharedPreferences(
                "TELLAVAN", Context.MODE_PRIVATE);
        // Failures are swallowed. If the profile has an id but no pharmacy, userID is set and
        // oldPharmacy stays "", so any scanned pharmacy differs.
        try {
            String s_data = prefs.getString("data", "{}");
            JSONObject data = new JSONObject(s_data);
            this.userID = data.getString("id");
            JSONObject jsonPharmacy = data.getJSONObject("pharmacy");
            this.oldPharmacy = jsonPharmacy.getString("code");
        } catch (Exception e) {
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void apriScanner() {
        // forSupportFragment routes the scan result back to this fragment's onActivityResult.
        IntentIntegrator.forSupportFragment(this).initiateScan();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is null when the request code is not the scanner's, and such results go to
        // super. Contents are null when the scan is cancelled.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            // handle scan result
            if (scanResult.getContents() != null) {
                String scanContent = scanResult.getContents();
                parseResult(scanContent);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void parseResult(String scanContent) {
        // Each scan gets a fresh key and list and clears the parsed text fields.
        key = UUID.randomUUID().toString();
        goToResult = false;
        aExams = new ArrayList<>();
        pharmacy = "";
        date = "";
        code = "";
        value = "";
        range = "";
        // Splits on the platform line separator, which is "\n" on Android.
        String[] separated = scanContent.split(System.getProperty("line.separator"));
        for (String line : separated) {
            if (line.startsWith("SN:")) {
                // Keeps the text after "SN: ", so "SN: AB1" gives "AB1". A later SN: line
                // overwrites an earlier one.
                pharmacy = line.replace("SN: ", "");
            }
        }
        if (pharmacy.equals("")) {
            Toast toast = Toast.makeText(getActivity(), "O QRCode digitalizado não é válido.", Toast.LENGTH_SHORT);
            toast.show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {

                }
            }, 2000);
        } else {
            // Blank lines switch between waiting for the date, the exam code and its value
            boolean waitDate = false;
            boolean waitCode = false;
            boolean waitValue = false;
            for (String line : separated) {
                String txt = line.trim();
                // Lines after the SN: line are skipped.
                if (!goToResult) {
                    // The first non-blank line after a blank line that armed waitDate becomes the
                    // date, minus "DATA: ".
                    if (waitDate) {
                        if (!txt.equals("")) {
                            date = txt.replace("DATA: ", "");
                            waitDate = false;
                        }
                    }
                    // Range lines build one string, with each F: line on a new line. For example,
                    // "M: 1-2" then "F: 3-4" gives "M: 1-2\n F: 3-4" with onlyMale false, because
                    // the last line was not M:.
                    if (txt.startsWith("M: ")
                            || txt.startsWith("F: ")
                            || txt.startsWith("M/F: ")) {
                        if (txt.startsWith("F: ")) {
                            range += "\n " + txt;
                        } else {
                            range += txt;
                        }
                        onlyMale = false;
                        if (txt.startsWith("M: ")) {
                            onlyMale = true;
                        }
                    }

                    // A lone space marks "no range" so the non-empty range check below can pass.
                    // This step runs before waitValue is cleared, so it affects only the lines
                    // after the value line.
                    if (!waitDate && !waitCode && !waitValue && range.equals("")) {
                        range = " ";
                    }

                    // Runs before the code check, so the line that sets the code is never also
                    // read as its value.
                    if (waitValue) {
                        if (!txt.equals("")) {
                            // Clears range so that range lines following the value fill it. If a
                            // blank line follows instead, range becomes " " and the exam is
                            // recorded.
                            range = "";
                            value = txt;
                            if (value.indexOf("*") >= 0) {
                                out_of_range = true;
                            }
                            value = value.replace("* ", "");
                            value = value.replace("  ", "");
                            // For example, "* 12 mg/dL" sets out_of_range, loses "* ", and splits
                            // into value "12" and unit "mg/dL". Three tokens, as in "12 a b", give
                            // unit "a b".
                            if (value.indexOf(" ") > 0) {

                                // For REDOX, only the digits of the raw line are kept, as in "12
                                // mV" to "12", and unit and range are cleared.
                                if (code.equals("REDOX")) {
                                    value = txt.replaceAll("[^0-9]+", "");
                                }

                                String[] aValue = value.split(" ");
                                value = aValue[0];
                                value = value.replace(" ", "");
                                if (!code.equals("REDOX")) {
                                    if (aValue.length > 2) {
                                        unit = aValue[1] + " " + aValue[2];
                                    } else {
                                        unit = aValue[1];
                                    }
                                } else {
                                    range = "";
                                    unit = "";
                                }
                            } else {
                                unit = "";
                            }
                            waitValue = false;
                        }
                    }

                    if (waitCode) {
                        if (!txt.equals("")) {
                            // Colons are removed, so "GLU:" gives "GLU", and the next non-blank
                            // line is awaited as its value.
                            code = txt.replace(":", "");
                            waitCode = false;
                            waitValue = true;
                        }
                    }

                    // A blank line arms the next wait: the date while none is set, otherwise the
                    // code while none is pending.
                    if (txt.equals("")) {
                        if (date.equals("")) {
                            waitDate = true;
                        }
                        if (!date.equals("") && code.equals("")) {
                            waitCode = true;
                        }
                        if (!code.equals("")) {
                        }
                    }
                    // All fields must be set and the last range line must not be M:. The date
                    // persists, so every exam in the scan shares it.
                    if (!date.equals("")
                            && !code.equals("")
                            && !value.equals("")
                            && !pharmacy.equals("")
                            && !range.equals("")
                            && !onlyMale) {

                        Exam e = new Exam(-1, false, value, code, out_of_range, date, range, key, unit, true);
                        aExams.add(e);

                        // Clearing code lets the blank-line check below arm waitCode in this same
                        // iteration.
                        code = "";
                        value = "";
                        range = "";
                        out_of_range = false;
                        waitDate = false;
                        waitCode = false;
                        waitValue = false;
                    }
                    if (txt.startsWith("SN:")) {
                        goToResult = true;
                        // Choosing "Não" closes the dialog without sending the exams.
                        if (!this.oldPharmacy.equals(this.pharmacy)) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle("LabApp")
                                    .setMessage("Quer mudar a associação do seu professional?")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            new ExamExecute().execute();
                                        }
                                    })
                                    .setNegativeButton("Não", null);
                            alertDialog.show();
                        } else {
                            new ExamExecute().execute();
                        }
                    }
                    // Repeats the blank-line step after an exam may have been recorded, so the
                    // next code is awaited right away.
                    if (txt.equals("")) {
                        if (date.equals("")) {
                            waitDate = true;
                        }
                        if (!date.equals("") && code.equals("")) {
                            waitCode = true;
                        }
                        if (!code.equals("")) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    public void toggleFlash(View view) {
        mFlash = !mFlash;
    }

    class ExamExecute extends AsyncTask<String, String, String> {

        /**
         * Runs on a background thread and reports back only through msg and the started activity.
         */
        protected String doInBackground(String... args) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(EXAM_URL);
                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.connect();
                Gson gson = new Gson();
                JSONObject data = new JSONObject();
                data.put("patient_id", userID);
                data.put("pharmacy", pharmacy);
                // Gson serializes the exam list to a JSON string, which is stored as a string
                // value rather than a nested array.
                data.put("exams", gson.toJson(aExams));

                // Send POST output.
                DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
                printout.writeBytes(data.toString());
                printout.flush();
                printout.close();

                BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);

                JSONObject json = new JSONObject(sb.toString());

                try {
                    if (json.getString("status").equals("OK")) {
                        // The "patient" value replaces the stored profile, so later reads of "id"
                        // and "pharmacy" see the server's version.
                        SharedPreferences prefs = getActivity().getSharedPreferences("TELLAVAN", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("data", json.getString("patient"));
                        edit.commit();

                        Intent Tab = new Intent(getActivity(), TabActivity.class);

                        Bundle b = new Bundle();
                        b.putInt("index", 100);
                        // putExtras merges both bundles into the same intent extras.
                        Tab.putExtras(b);

                        Bundle dExam = new Bundle();
                        // With no exams recorded this throws, and the outer catch sets the
                        // communication error message.
                        dExam.putString("exam", aExams.get(0).key); //usando o key
                        Tab.putExtras(dExam);

                        startActivity(Tab);
                    } else {
                        // On a non-OK status the server's message is shown.
                        msg = json.getString("msg");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                // Any failure, including a non-JSON reply or an error status, ends with this
                // generic message.
                Log.e("Acme", e.getMessage());
                msg = "Erro de comunicação com o servidor";
            } finally {
                // conn is null if the URL or the connection could not be created.
                if (conn != null) conn.disconnect();
            }
            // The result is unused; onPostExecute relies on msg instead.
            return null;
        }

        protected void onPostExecute(String result) {
            if (getView() == null) {
                return;
            }
            if (!msg.equals("")) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                alertDialog.setTitle("LabApp");
                alertDialog.setMessage(msg);
                alertDialog.setPositiveButton("OK", null);
                alertDialog.show();
                // Cleared after showing, so a later success shows no stale alert.
                msg = "";
            }
        }
    }
}
