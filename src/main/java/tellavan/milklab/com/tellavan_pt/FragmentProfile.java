/*
 * Shows a patient's profile form and their exam results on one screen. It fills editable fields
 * from the patient JSON stored in shared preferences, posts edits to a server, and loads exam
 * results into a list. Two AsyncTask inner classes do the network work and share the fragment's
 * fields (userID, the profile strings, msg, pDialog, showTotal, json, keyExams): click handlers
 * set those fields before calling execute, and onPostExecute reads them afterwards. Static fields
 * set by newInstance decide whether the screen opens on the exam view and which exam key to open
 * automatically once the list loads. Tapping a row replaces the frame_layout container with a
 * detail or chart fragment.
 */
package tellavan.milklab.com.tellavan_pt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds both the profile form and the exam list; which container is visible is set by showTest
 * when the view is built and by the buttons afterwards.
 */
public class FragmentProfile extends Fragment {


    /**
     * Maps each exam key to every Exam received with that key, in server order; it is rebuilt on
     * each grouped load and read by the row adapter and click handlers to find all results behind
     * a row.
     */
    HashMap<String, List<Exam>> keyExams = new HashMap<String, List<Exam>>();
    /**
     * The list last handed to a detail fragment; it is reassigned on each tap or auto-open.
     */
    List<Exam> aExams = new ArrayList<Exam>();

    /**
     * Form fields whose text is copied into the string fields below when Update is tapped.
     */
    TextView txtRegisterName, txtRegisterSurname, txtRegisterAge, txtRegisterWeight, txtRegisterHeight;
    Switch chkSex;

     /**
      * Patient id parsed from stored login data; it stays "0" if parsing fails, and is sent as id
      * on update and as patient_id on exam requests.
      */
     String userID = "0";
    /**
     * Shared by both tasks; each onPreExecute replaces it with a new dialog, so later dismiss
     * calls reach the most recently shown one.
     */
    private ProgressDialog pDialog;
    /**
     * Set by UpdateExecute's background step, then shown and cleared in onPostExecute; empty means
     * no dialog.
     */
    String msg = "";
    /**
     * Each of these endpoints is called with POST and a JSON body.
     */
    String PROFILE_SAVE_URL = "https://lab.example/mobile_patient_update";
    String EXAM_URL = "https://lab.example/mobile_exams";
    String EXAM_URL_TOTAL = "https://lab.example/mobile_exams_total";

    /**
     * Last exam array parsed; it is kept between loads, so a failed request returns the previous
     * array, or an empty one at first.
     */
    private JSONArray json = new JSONArray();

    /**
     * Static, so values set by newInstance before the fragment is created are seen by every
     * instance of the class.
     */
    static boolean showTest;
    static String exam = "";
    /**
     * One-shot flag: armed when an exam key is passed in and cleared by the first grouped load
     * that checks it, so the detail view opens automatically at most once.
     */
    static boolean examRead = false;
    static String date = "";
    /**
     * Built in onCreate from the stored set of exam codes and used by the grouped list to pick
     * icons.
     */
    static TitoliEsame titoli;

    ListView examsListView;

    String name = "";
    String surname = "";
    String age = "";
    String sex = "";
    String weight = "";
    String height = "";

    /**
     * Chooses the endpoint and the list layout: false gives grouped per-key results, true gives
     * per-code totals; button handlers set it before each ExamExecute.
     */
    boolean showTotal = false;

    public FragmentProfile() {
    }

    /**
     * Leaves the static fields as any earlier call to the three-argument factory set them.
     */
    public static FragmentProfile newInstance()
    {
        FragmentProfile fragment = new FragmentProfile();
        return fragment;
    }

    /**
     * The arguments go into static fields rather than a Bundle, so they apply to whichever
     * FragmentProfile next builds its view.
     */
    public static FragmentProfile newInstance(boolean pShowTest, String pExam, String pDate)
    {
        FragmentProfile fragment = new FragmentProfile();

        showTest = pShowTest;
        exam = pExam;
        date = pDate;
        // Arms the automatic opening of the detail view for exam after the next grouped load.
        if (exam != "")
          examRead = true;

        return  fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Reads the exam code set from a separate preferences file; when the set is missing, the
        // null default is passed to TitoliEsame as is.
        SharedPreferences sharedPref  = getActivity().getSharedPreferences("Clini5_PT", Context.MODE_PRIVATE);
        Set<String> st = sharedPref.getStringSet("SigleEsami", null);
        titoli = new TitoliEsame(st);

        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View vProfile = inflater.inflate(R.layout.fragment_profile, container, false);

        txtRegisterName = vProfile.findViewById(R.id.txtRegisterName);
        txtRegisterSurname = vProfile.findViewById(R.id.txtRegisterSurname);
        txtRegisterAge = vProfile.findViewById(R.id.txtRegisterAge);
        chkSex = vProfile.findViewById(R.id.chkSex);
        // The switch's off and on labels correspond to sex "F" and "M", matching how the update
        // handler maps the checked state.
        chkSex.setTextOff("Mulher");
        chkSex.setTextOn("Homem");

        txtRegisterWeight = vProfile.findViewById(R.id.txtRegisterWeight);
        txtRegisterHeight = vProfile.findViewById(R.id.txtRegisterHeight);

        // Patient JSON is stored under "data" in this file, written at login and again by
        // UpdateExecute after a successful save.
        SharedPreferences sharedPreferences =
                getContext().getSharedPreferences("TELLAVAN", Activity.MODE_PRIVATE);

        try
        {
            // A missing "data" entry yields "{}", on which getString("id") throws; the empty catch
            // then leaves the form blank and userID at "0". A missing key partway through stops
            // filling at that point, leaving later fields as they are.
            JSONObject jObject = new JSONObject(sharedPreferences.getString("data", "{}"));
            userID = jObject.getString("id");
            txtRegisterName.setText(jObject.getString("name"));
            txtRegisterSurname.setText(jObject.getString("surname"));
            txtRegisterAge.setText(jObject.getString("age"));
            // Only "M" checks the switch; any other value shows it unchecked.
            chkSex.setChecked(jObject.getString("sex").equals("M"));
            txtRegisterWeight.setText(jObject.getString("weight"));
            txtRegisterHeight.setText(jObject.getString("height"));

        } catch (Exception ex) { }

        final Button btRecap = vProfile.findViewById(R.id.btRecap);
        final Button btWiki = vProfile.findViewById(R.id.btWiki);
        final Button btCalendar = vProfile.findViewById(R.id.btCalendar);
        final Button btLogout = vProfile.findViewById(R.id.btLogout);
        final Button btUpdate = vProfile.findViewById(R.id.btUpdate);

        // Copies the form into fields that UpdateExecute reads on its background thread; only the
        // name is required, and the other fields are sent as typed, even if empty.
        btUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                name = txtRegisterName.getText().toString();
                surname = txtRegisterSurname.getText().toString();
                age = txtRegisterAge.getText().toString();
                sex  = (chkSex.isChecked()) ? "M" : "F";
                weight = txtRegisterWeight.getText().toString();
                height = txtRegisterHeight.getText().toString();

                if (name.equals(""))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("LabApp");
                    builder.setMessage("Nome é obrigatório");
                    builder.setPositiveButton("OK", null);
                    builder.show();
                }
                else
                    new UpdateExecute().execute();
            }
        });
        // viewProfile holds the form and viewTest the exam list; every branch below shows exactly
        // one of them.
        final ConstraintLayout cLayout = vProfile.findViewById(R.id.viewProfile);
        final ConstraintLayout cTest = vProfile.findViewById(R.id.viewTest);

        // Both buttons are hidden first, and the showTest branch below then sets the final state;
        // Calendar ends visible in both branches.
        btRecap.setVisibility(View.GONE);
        btCalendar.setVisibility(View.GONE);

        // Opening straight on the exam list hides Logout and shows Recap for switching to totals.
        if(showTest)
        {
            cLayout.setVisibility(View.GONE);
            cTest.setVisibility(View.VISIBLE);
            btRecap.setVisibility(View.VISIBLE);
            btCalendar.setVisibility(View.VISIBLE);
            btLogout.setVisibility(View.GONE);
        }
        else
        {
            cLayout.setVisibility(View.VISIBLE);
            cTest.setVisibility(View.GONE);
            btRecap.setVisibility(View.GONE);
            btCalendar.setVisibility(View.VISIBLE);
            btLogout.setVisibility(View.VISIBLE);
        }

        // Switches to the exam list in grouped mode and reloads it from the server.
        btWiki.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                cLayout.setVisibility(View.GONE);
                cTest.setVisibility(View.VISIBLE);
                btCalendar.setVisibility(View.VISIBLE);
                btRecap.setVisibility(View.VISIBLE);
                btLogout.setVisibility(View.GONE);
                showTotal = false;
                new ExamExecute().execute();
            }
        });


        // Switches to totals mode and reloads; the visibility of the other buttons is left
        // unchanged.
        btRecap.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
               cLayout.setVisibility(View.GONE);
               cTest.setVisibility(View.VISIBLE);
               showTotal = true;
               new ExamExecute().execute();
            }
        });

        // Starts TabActivity with "index" 2 in its extras.
        btCalendar.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent =  new Intent(FragmentProfile.this.getActivity(), TabActivity.class);
                Bundle bundle =  new Bundle();
                bundle.putInt("index", 2);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Removes only the "data" key, so the next onCreateView finds no profile and leaves userID
        // at "0"; then starts MainActivity.
        btLogout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                SharedPreferences sharedPreferences =
                        getContext().getSharedPreferences("TELLAVAN", Activity.MODE_PRIVATE);
                SharedPreferences.Editor tmpEditor = sharedPreferences.edit();

                tmpEditor.remove("data");
                tmpEditor.apply();

                Intent intent =  new Intent(FragmentProfile.this.getActivity(), MainActivity.class);
                startActivity(intent);
            }
        });

       // Loads exams each time the view is created, in whichever mode showTotal holds; a new
       // fragment starts with false, so it shows grouped results.
       new ExamExecute().execute();

       return vProfile;
    }


    /**
     * Saves the edited profile; the name and other strings must be set by the Update handler
     * before execute.
     */
    class UpdateExecute extends AsyncTask<String, String, String>
    {
        /**
         * Before starting background thread
         * Show Progress Dialog
         * */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Not cancelable, so the user cannot act on the screen until a dismiss call runs.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Atualização em andamento...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Sends the edited profile to the server
         * */

        protected String doInBackground(String... args)
        {
            HttpURLConnection urlConnection = null;
            try
            {
                URL url = new URL(PROFILE_SAVE_URL);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type","application/json");
                urlConnection.setRequestProperty("Accept","application/json");
                urlConnection.setRequestProperty("charset","utf-8");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.connect();

                // Body is a JSON object with id and the six profile strings, written as UTF-8
                // bytes.
                JSONObject data = new JSONObject();
                data.put("id", userID);
                data.put("name", name);
                data.put("surname", surname);
                data.put("age", age);
                data.put("sex", sex);
                data.put("weight", weight);
                data.put("height", height);

                OutputStream osr = urlConnection.getOutputStream();
                DataOutputStream os = new DataOutputStream(osr);
                os.write(data.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                // HttpURLConnection throws an IOException here for error status codes, which lands
                // in the outer catch with the communication error message.
                InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                StringBuilder sb = new StringBuilder();
                String inputLine = null;
                while ((inputLine = br.readLine()) != null)
                {
                    sb.append(inputLine);
                }

                // Expects an object with "status"; when it is "OK", the "patient" value replaces
                // the stored data so the next onCreateView shows the server's copy.
                JSONObject jObject = new JSONObject(sb.toString());
                pDialog.dismiss();

                try
                {
                    if (jObject.getString("status").equals("OK"))
                    {
                        SharedPreferences sharedPreferences =
                                getActivity().getSharedPreferences("TELLAVAN", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor tmpEditor = sharedPreferences.edit();

                        // Android's getString turns a nested object into its JSON text, which is
                        // the form onCreateView parses back.
                        tmpEditor.putString("data", jObject.getString("patient"));
                        tmpEditor.commit();

                        msg = "Atualização realizada com sucesso";
                    }
                    else
                    {
                        // The server's message is shown as sent; if "msg" is absent the inner
                        // catch leaves msg empty and no dialog appears.
                        msg = jObject.getString("msg");
                    }
                } catch(JSONException ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                Log.e("LabCompany", ex.getMessage());
                // Covers any network, HTTP or parse failure before the status check, including a
                // response that is not a JSON object.
                msg = "Erro de comunicação com o servidor";
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
            return null;
        }

        /**
         * After completing background task
         * **/
        protected void onPostExecute(String file_url)
        {
            // Skips all UI work once the fragment's view has been destroyed.
            if (getView() == null)
                return;
            pDialog.dismiss();
            if (!msg.equals(""))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("LabApp");
                builder.setMessage(msg);
                builder.setPositiveButton("OK", null);
                builder.show();
                // Cleared so a later run with no message does not repeat this one.
                msg = "";
            }
        }
    }


    /**
     * Loads either the patient's exam results or per-code totals depending on showTotal, then
     * builds the list adapter and row tap handlers on the UI thread.
     */
    class ExamExecute extends AsyncTask<String, String, JSONArray>
    {
        /**
         * Before starting background thread
         * Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Carregando exames...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Loads the patient's exams (or their totals) from the server
         * */
        protected JSONArray doInBackground(String[] params)
        {
            HttpURLConnection urlConnection = null;
            try
            {
                // The endpoint is chosen from showTotal when the background step runs, not when
                // execute was called.
                String urlExams = EXAM_URL;
                if (showTotal)
                   urlExams = EXAM_URL_TOTAL;

                URL url = new URL(urlExams);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.connect();

                JSONObject data = new JSONObject();
                // The only request field is the patient id.
                data.put("patient_id", userID);

                DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
                os.writeBytes(data.toString());
                os.flush();
                os.close();

                Log.i("STATUS", String.valueOf(urlConnection.getResponseCode()));
                Log.i("MSG", urlConnection.getResponseMessage());
                InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                StringBuilder sb = new StringBuilder();
                String inputLine = null;
                while ((inputLine = br.readLine()) != null)
                    sb.append(inputLine);

                // Expects a top-level array; if parsing fails, json keeps its previous value.
                json = new JSONArray(sb.toString());
                try {
                    pDialog.dismiss();
               } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                Log.i("ERROR", ex.getMessage());
            } finally {
                urlConnection.disconnect();
            }
            return json;
        }

        /**
         * After completing background task
         * **/
        protected void onPostExecute(JSONArray json)
        {
            if (getView() == null)
                return;
            pDialog.dismiss();

            try
            {
               // The list lives in viewTest; it is looked up again on each load because the view
               // can be recreated.
               examsListView = getView().findViewById(R.id.listExams);

               // Totals mode: each element needs title, code and total; a missing key throws
               // JSONException, caught at the end, which skips the adapter setup.
               if (showTotal)
               {
                   ArrayList<HashMap<String, String>> examItems = new ArrayList<HashMap<String, String>>();
                   for (int x = 0; x < json.length(); x++)
                   {
                       JSONObject o = json.getJSONObject(x);

                       HashMap<String, String> hashMap = new HashMap();
                       hashMap.put("title", o.getString("title"));
                       hashMap.put("code", o.getString("code"));
                       hashMap.put("total", o.getString("total"));
                       examItems.add(hashMap);
                   }

                   final String[] from = new String[] {"title", "total"};
                   // Shows title in the dateExam view and total in the valueExam view of
                   // exam_list_view.
                   final int[] to = new int[] { R.id.dateExam, R.id.valueExam };

                   SimpleAdapter adapter = new SimpleAdapter(getContext(), examItems, R.layout.exam_list_view, from, to)
                   {
                       @Override
                       public View getView(int position, View convertView, ViewGroup parent)
                       {
                           View view = super.getView(position, convertView, parent);
                           ImageView image = view.findViewById(R.id.imgExam);

                           Resources res = getResources();
                           String mDrawableName = "ico";
                           try
                           {
                               // icon drawable is "ico" + exam code, without slashes
                               HashMap<String, String> data = examItems.get(position);
                               // The icon name is "ico" plus the lowercase code with slashes
                               // removed; for example code "A/B" gives "icoa/b" and then "icoab".
                               mDrawableName += data.get("code").toLowerCase();
                               mDrawableName = mDrawableName.replace("/","");
                               // Resource names cannot contain '+', so the name produced for code
                               // "C+G" is mapped to "icocpg".
                               if (mDrawableName.equals("icoc+g")) mDrawableName = "icocpg";

                               // getIdentifier returns 0 when no such drawable exists, and
                               // setImageResource(0) leaves the image empty rather than failing.
                               int resID = res.getIdentifier(mDrawableName, "drawable", getContext().getPackageName());
                               image.setImageResource(resID);
                           }
                           catch (Exception e)
                           {
                           }
                           return view;
                       }
                   };

                   examsListView.setAdapter(adapter);
                   examsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                   {
                       @Override
                       public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                       {
                           try
                           {
                               HashMap<String, String> data = (HashMap<String, String>) parent.getItemAtPosition(position);

                               String chartCode = data.get("code");
                               // Rows with code "1" do nothing when tapped; any other code opens
                               // its chart.
                               if (!chartCode.equals("1"))
                               {
                                   // The chart replaces the current content and is added to the
                                   // back stack, so Back returns to this list.
                                   FragmentExamChart cExamChart = FragmentExamChart.newInstance(data.get("code"), userID);
                                   FragmentTransaction fTrans = getFragmentManager().beginTransaction();
                                   fTrans.replace(R.id.frame_layout, cExamChart);
                                   fTrans.addToBackStack(null);
                                   fTrans.commit();
                               }
                           } catch (Exception e) {}
                       }
                   });
               }
               else
               {
                   ArrayList<HashMap<String, String>> examItems = new ArrayList<HashMap<String, String>>();

                   // Grouped mode: a fresh map per load. Only the first element for each key adds
                   // a row, so the list has one row per distinct key, showing that first element's
                   // date and value, while keyExams keeps every element. For example, keys k1, k2,
                   // k1 give two rows, with k1 mapped to two exams.
                   keyExams = new HashMap<String, List<Exam>>();
                   for (int x = 0; x < json.length(); x++)
                   {
                       JSONObject o = json.getJSONObject(x);

                       HashMap<String, String> hashMap = new HashMap();
                       hashMap.put("date", o.getString("date"));
                       // The displayed value joins value and unit with a space; for example "5.2"
                       // and "mg" become "5.2 mg".
                       hashMap.put("value", o.getString("value") + " " + o.getString("unit"));
                       hashMap.put("test", o.getString("test"));
                       // Integer flags become "false" for 0 and "true" for any other value,
                       // because SimpleAdapter rows hold strings.
                       hashMap.put("out_of_range", (o.getInt("out_of_range") == 0) ? "false" : "true");
                       hashMap.put("primary", (o.getInt("primary") == 0) ? "false" : "true");
                       hashMap.put("range", o.getString("range"));
                       hashMap.put("key", o.getString("key"));
                       hashMap.put("unit", o.getString("unit"));

                       // The same data packed as an Exam for the detail fragment; test is kept as
                       // raw JSON text and parsed later for its code.
                       Exam aExam = new Exam(-1,false, o.getString("value"), o.getString("test"), (o.getInt("out_of_range") == 0) ? false : true, o.getString("date"),  o.getString("range"), o.getString("key"),  o.getString("unit"), (o.getInt("primary") == 0) ? false : true);

                       if(keyExams.containsKey(o.getString("key")))
                       {
                           keyExams.get(o.getString("key")).add(aExam);
                       }
                       else
                       {
                           List<Exam> aElement = new ArrayList<Exam>();
                           aElement.add(aExam);
                           keyExams.put(o.getString("key"), aElement);
                           examItems.add(hashMap);
                       }
                   }

                   final String[] from = new String[] {"date", "value"};
                   final int[] to = new int[] { R.id.dateExam, R.id.valueExam };

                   SimpleAdapter adapter = new SimpleAdapter(getContext(), examItems, R.layout.exam_list_view, from, to)
                   {
                       @Override
                       public View getView(int position, View convertView, ViewGroup parent) {
                           View view = super.getView(position, convertView, parent);
                           TextView value = view.findViewById(R.id.valueExam);
                           ImageView image = view.findViewById(R.id.imgExam);

                           Resources res = getResources();
                           String mDrawableName = "ico";
                           try
                           {
                               // Collects the code of every exam under this row's key; each test
                               // string must be a JSON object with "code", or the icon is skipped.
                               HashMap<String, String> data = examItems.get(position);
                               List<Exam> aExams = keyExams.get(data.get("key"));

                               List<String> arrayExams = new ArrayList<String>();
                               for(Exam test : aExams)
                               {
                                 JSONObject oT = new JSONObject(test.test);
                                 arrayExams.add(oT.getString("code"));
                               }

                               // When titoli gives the title "C+G" for this set of codes, the icon
                               // becomes "icocpg" whatever the row's own code is.
                               TitoloEsame titoloEsame = titoli.getTitoloByEsami(arrayExams);

                               JSONObject oT = new JSONObject(data.get("test"));
                               mDrawableName += oT.getString("code").toLowerCase();

                               if (titoloEsame != null)
                                 if (titoloEsame.Titolo.equals("C+G"))
                                   mDrawableName = "icocpg";

                               // Slashes are removed after the title override, so the override
                               // name passes through unchanged.
                               mDrawableName = mDrawableName.replace("/","");
                               int resID = res.getIdentifier(mDrawableName, "drawable", getContext().getPackageName());
                               image.setImageResource(resID);
                           }
                           catch (Exception e)
                           {
                           }

                           // Placed outside the icon try, so the value turns red when out of range
                           // and green otherwise, even if the icon lookup failed.
                           if (Boolean.valueOf(examItems.get(position).get("out_of_range")))
                              value.setTextColor(Color.RED);
                           else
                              value.setTextColor(Color.GREEN);

                           return view;
                       }
                   };

                   examsListView.setAdapter(adapter);

                   examsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                   {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            try
                            {
                                // Opens FragmentExamDetail with every exam that shares the tapped
                                // row's key, on the back stack.
                                aExams = new ArrayList<Exam>();
                                HashMap<String, String> data = (HashMap<String, String>) parent.getItemAtPosition(position);
                                String key = data.get("key");

                                aExams = keyExams.get(key);
                                FragmentExamDetail cExamDetail = FragmentExamDetail.newInstance(aExams);

                                FragmentTransaction fTrans = getFragmentManager().beginTransaction();
                                fTrans.replace(R.id.frame_layout, cExamDetail);
                                fTrans.addToBackStack(null);
                                fTrans.commit();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                   });

                   // After the load, compares each row's key with exam trimmed and lowercased; the
                   // first match opens the detail view just as a tap would. Keys are compared as
                   // the server sent them, so only lowercase keys can match.
                   if (examRead)
                   {
                       // Cleared before the search, so an unmatched or failing search is not
                       // retried on later loads.
                       examRead = false;
                       try
                       {
                           aExams = new ArrayList<Exam>();
                           for (int count = 0; count < examsListView.getCount(); count++) {
                               HashMap<String, String> data = (HashMap<String, String>) examsListView.getItemAtPosition(count);
                               // A row whose test text is not valid JSON throws here and ends the
                               // search.
                               JSONObject oT = new JSONObject(data.get("test"));
                               String key = data.get("key");
                               if (key.equals(exam.trim().toLowerCase()))
                               {
                                   aExams = keyExams.get(key);
                                   FragmentExamDetail cExamDetail = FragmentExamDetail.newInstance(aExams);

                                   FragmentTransaction fTrans = getFragmentManager().beginTransaction();
                                   fTrans.replace(R.id.frame_layout, cExamDetail);
                                   fTrans.addToBackStack(null);
                                   fTrans.commit();
                                   break;
                               }
                           }
                       }
                       catch (Exception e) {}
                   }
              }
         } catch (JSONException e) {
             // A JSON error in either mode ends the setup; if it happens before setAdapter, the
             // list keeps its previous adapter.
             e.printStackTrace();
         }
      }
   }
}
