/*
 * Robolectric tests of the exam screens: scanning a QR text on tab 5, updating the profile on tab
 * 3, and the results list, totals and chart on tab 99. Patients and exams are set up through the
 * Lab helpers. Each test then checks what the screens show, what the server holds afterwards,
 * which dialog or toast appeared and which activity was started next. scan stands in for the
 * scanner by answering the start-for-result of the scan button with a SCAN_RESULT extra.
 */
package tellavan.milklab.com.tellavan_pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tellavan.milklab.com.tellavan_pt.Lab.alert;
import static tellavan.milklab.com.tellavan_pt.Lab.click;
import static tellavan.milklab.com.tellavan_pt.Lab.open;
import static tellavan.milklab.com.tellavan_pt.Lab.row;
import static tellavan.milklab.com.tellavan_pt.Lab.settle;
import static tellavan.milklab.com.tellavan_pt.Lab.shown;
import static tellavan.milklab.com.tellavan_pt.Lab.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExamScreensTest {

    /**
     * Sample scan text: a first line, a DATA line with the date, then exam blocks of a code line,
     * a value line (a leading * marks it out of range) and a range line, and finally an SN line
     * naming pharmacy PH02.
     */
    private static final String QR = "CLINI5 12345\n\nDATA: 2026-12-01\n\nGLU:\n* 130 mg/dL\nM/F: 70-110\n\n"
            + "CHOL:\n180 mg/dL\nM/F: < 200\n\nSN: PH02";

    private static void scan(TabActivity activity, String text) throws Exception {
        click(activity.findViewById(R.id.btCalendar));
        // The button starts the capture activity for a result; its intent is taken here and
        // answered below.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", capture.intent.getComponent().getClassName());
        // The text goes back in the SCAN_RESULT extra, and settle is called before any assert.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        settle();
    }

    /** Saves exam groups on the server as FragmentScan posts them. */
    private static void saveExams(JSONObject patient, String pharmacy, Exam... exams) throws Exception {
        // exams is sent as a JSON string made by Gson from the Exam objects, not as a nested JSON
        // array.
        Lab.post("/mobile_save_exam", new JSONObject().put("patient_id", patient.getString("id"))
                .put("pharmacy", pharmacy).put("exams", new Gson().toJson(Arrays.asList(exams))));
    }

    @Test
    public void aScanFromAnotherPharmacyAsksThenPostsTheExamsAndOpensTheirDetail() throws Exception {
        JSONObject patient = Lab.patient("PH01");
        TabActivity activity = tab(5);
        // The patient is tied to PH01 and the scan names PH02, so a question is asked and nothing
        // is posted yet.
        scan(activity, QR);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quer mudar a associação do seu professional?", shadowOf(confirm).getMessage().toString());
        assertEquals(0, Lab.list("/mobile_exams", patient.getString("id")).length());

        // Confirming posts both exams and stores the new pharmacy in the local patient data.
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        JSONArray saved = Lab.list("/mobile_exams", patient.getString("id"));
        assertEquals(2, saved.length());
        JSONObject glucose = saved.getJSONObject(0);
        assertEquals("130", glucose.getString("value"));
        assertEquals("mg/dL", glucose.getString("unit"));
        assertEquals("M/F: 70-110", glucose.getString("range"));
        assertEquals("2026-12-01", glucose.getString("date"));
        // The * before 130 gives out_of_range 1; CHOL has no * and gets 0.
        assertEquals(1, glucose.getInt("out_of_range"));
        // test comes back as JSON text holding the code, the form FragmentExamDetail and
        // FragmentExamChart parse.
        assertEquals("GLU", new JSONObject(glucose.getString("test")).getString("code"));
        assertEquals(0, saved.getJSONObject(1).getInt("out_of_range"));
        JSONObject stored = new JSONObject(RuntimeEnvironment.getApplication()
                .getSharedPreferences("TELLAVAN", 0).getString("data", "{}"));
        assertEquals("PH02", stored.getJSONObject("pharmacy").getString("code"));

        Intent profile = Lab.nextStarted();
        // Index 100 with the first exam's key asks TabActivity for that group's detail.
        assertEquals(100, profile.getIntExtra("index", -1));
        assertEquals(glucose.getString("key"), profile.getStringExtra("exam"));
        TabActivity result = Lab.start(TabActivity.class, profile);
        assertTrue(shown(result) instanceof FragmentExamDetail);
        ListView detail = result.findViewById(R.id.listExamDetail);
        assertEquals(2, detail.getCount());
        TextView value = row(detail, 0).findViewById(R.id.valueExam);
        assertEquals("130 mg/dL", value.getText().toString());
        // 130 is out of range and shows red; the CHOL row shows green.
        assertEquals(Color.RED, value.getCurrentTextColor());
        // The row's title is the title from the test JSON, Glicose for GLU.
        assertEquals("Glicose", ((TextView) row(detail, 0).findViewById(R.id.testExam)).getText().toString());
        assertEquals(Color.GREEN, ((TextView) row(detail, 1).findViewById(R.id.valueExam)).getCurrentTextColor());
    }

    @Test
    public void aTextWithoutSnShowsTheToastAndARefusedSaveShowsTheMsg() throws Exception {
        JSONObject patient = Lab.patient("PH01");
        TabActivity activity = tab(5);
        // Without the SN line the text is refused with a toast, and nothing is posted.
        scan(activity, QR.replace("SN: PH02", ""));
        assertEquals("O QRCode digitalizado não é válido.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Lab.list("/mobile_exams", patient.getString("id")).length());

        // same pharmacy, so no question; an unknown patient is refused with a msg
        Lab.store(new JSONObject(patient.toString()).put("id", "999"));
        activity = tab(5);
        // PH01 matches the stored pharmacy, so no question is asked and the server's refusal msg
        // is shown.
        scan(activity, QR.replace("PH02", "PH01"));
        assertEquals("Paciente não encontrado", alert());

        // a post that fails shows an error, and a later save that succeeds shows none
        Lab.store(patient);
        activity = tab(5);
        FragmentScan fragment = (FragmentScan) shown(activity);
        String url = fragment.EXAM_URL;
        // EXAM_URL is a plain field, so the test points it at a failing address and restores it
        // afterwards.
        fragment.EXAM_URL = "https://lab.example/offline";
        scan(activity, QR.replace("PH02", "PH01"));
        assertEquals("Erro de comunicação com o servidor", alert());
        fragment.EXAM_URL = url;
        // Dialogs are reset so that alert() sees only what the next scan shows, here nothing.
        ShadowDialog.reset();
        scan(activity, QR.replace("PH02", "PH01"));
        assertEquals(2, Lab.list("/mobile_exams", patient.getString("id")).length());
        assertNull(alert());
    }

    @Test
    public void aScanPostsOnlyItsOwnExamsOnceAndOnlyWhenTheChangeIsConfirmed() throws Exception {
        JSONObject patient = Lab.patient("PH01");
        TabActivity activity = tab(5);
        // the last exam has no range line, so it is still open when the SN line is read
        String qr = QR.replace("180 mg/dL\nM/F: < 200\n\nSN", "180 mg/dL\nSN");
        scan(activity, qr);
        // The negative button posts nothing.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(0, Lab.list("/mobile_exams", patient.getString("id")).length());

        // The same text scanned again and confirmed gives exactly two rows, so nothing from the
        // cancelled scan was kept.
        scan(activity, qr);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        JSONArray saved = Lab.list("/mobile_exams", patient.getString("id"));
        assertEquals(2, saved.length());
        // The started intent carries the key of the first saved exam.
        assertEquals(saved.getJSONObject(0).getString("key"), Lab.nextStarted().getStringExtra("exam"));
    }

    @Test
    public void theProfileUpdateStoresTheAnswerAndRefusesAnEmptyNameOrAnUnknownPatient() throws Exception {
        JSONObject patient = Lab.patient("PH01");
        TabActivity activity = tab(3);
        TextView name = activity.findViewById(R.id.txtRegisterName);
        name.setText("João");
        ((TextView) activity.findViewById(R.id.txtRegisterWeight)).setText("58");
        // The update stores the answer locally, with the name and weight changed and the patient
        // id kept.
        click(activity.findViewById(R.id.btUpdate));
        JSONObject stored = new JSONObject(RuntimeEnvironment.getApplication()
                .getSharedPreferences("TELLAVAN", 0).getString("data", "{}"));
        assertEquals("João", stored.getString("name"));
        assertEquals("58", stored.getString("weight"));
        assertEquals(patient.getString("id"), stored.getString("id"));
        assertEquals("Atualização realizada com sucesso", alert());

        // An empty name gives its own alert.
        name.setText("");
        click(activity.findViewById(R.id.btUpdate));
        assertEquals("Nome é obrigatório", alert());

        // a failed post closes the progress dialog and shows an error
        name.setText("João");
        ((FragmentProfile) shown(activity)).PROFILE_SAVE_URL = "https://lab.example/offline";
        click(activity.findViewById(R.id.btUpdate));
        assertEquals("Erro de comunicação com o servidor", alert());
        // After the failure, no progress dialog may still be showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }

        // An id the server does not know is refused with the server's message.
        Lab.store(new JSONObject(patient.toString()).put("id", "999"));
        activity = tab(3);
        click(activity.findViewById(R.id.btUpdate));
        assertEquals("Paciente não encontrado", alert());
    }

    @Test
    public void resultsListOneRowPerGroupInItsColourAndAnItemOpensItsExams() throws Exception {
        JSONObject patient = Lab.patient("PH01");
        // Two groups: g1 with GLU 130 out of range and CHOL 180, and g2 with GLU 95.
        saveExams(patient, "PH01",
                new Exam(-1, false, "130", "GLU", true, "2026-11-02", "M/F: 70-110", "g1", "mg/dL", true),
                new Exam(-1, false, "180", "CHOL", false, "2026-11-02", "M/F: < 200", "g1", "mg/dL", true));
        saveExams(patient, "PH01", new Exam(-1, false, "95", "GLU", false, "2026-12-01", "M/F: 70-110", "g2", "mg/dL", true));
        // The "SigleEsami" set in the "Clini5_PT" preferences holds JSON entries of a title and
        // its exam codes; this one lists g1's two codes.
        RuntimeEnvironment.getApplication().getSharedPreferences("Clini5_PT", 0).edit().putStringSet("SigleEsami",
                Collections.singleton("{\"Titolo\":\"C+G\",\"Esami\":[\"GLU\",\"CHOL\"]}")).commit();

        TabActivity activity = tab(99);
        ListView list = activity.findViewById(R.id.listExams);
        // Two rows, not three, because exams that share a key form one row.
        assertEquals(2, list.getCount());
        assertEquals("130 mg/dL", ((TextView) row(list, 0).findViewById(R.id.valueExam)).getText().toString());
        // g1 has an out-of-range exam and shows red; g2 has none and shows green.
        assertEquals(Color.RED, ((TextView) row(list, 0).findViewById(R.id.valueExam)).getCurrentTextColor());
        assertEquals(Color.GREEN, ((TextView) row(list, 1).findViewById(R.id.valueExam)).getCurrentTextColor());
        // the group of GLU and CHOL is titled C+G by the stored exam titles
        ImageView icon = row(list, 0).findViewById(R.id.imgExam);
        assertEquals(R.drawable.icocpg, shadowOf(icon.getDrawable()).getCreatedFromResId());

        open(list, 0);
        assertTrue(shown(activity) instanceof FragmentExamDetail);
        assertEquals(2, ((ListView) activity.findViewById(R.id.listExamDetail)).getCount());
        // made again from its arguments, as after the process was killed in the background
        activity = (TabActivity) Lab.turn();
        open((ListView) activity.findViewById(R.id.listExams), 0);
        // Back from the detail view must lead to FragmentProfile, which holds the list.
        shown(activity).getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        assertTrue(shown(activity) instanceof FragmentProfile);
    }

    @Test
    public void totalsCountEachCodeAndAnItemOpensItsChartButCodeOneDoesNot() throws Exception {
        JSONObject patient = Lab.patient("PH01");
        // Group t1 has GLU and an exam with code 1, and t2 has an older GLU, so GLU is counted
        // twice.
        saveExams(patient, "PH01",
                new Exam(-1, false, "130", "GLU", true, "2026-12-01", "M/F: 70-110", "t1", "mg/dL", true),
                new Exam(-1, false, "1", "1", false, "2026-12-01", " ", "t1", "", true));
        saveExams(patient, "PH01", new Exam(-1, false, "95", "GLU", false, "2026-10-01", "M/F: 70-110", "t2", "mg/dL", true));

        TabActivity activity = tab(99);
        click(activity.findViewById(R.id.btRecap));
        ListView list = activity.findViewById(R.id.listExams);
        assertEquals(2, list.getCount());
        // Totals are per code: GLU's row shows the count 2 in the value field and its title in the
        // date field.
        assertEquals("GLU", ((Map<?, ?>) list.getItemAtPosition(0)).get("code"));
        assertEquals("2", ((TextView) row(list, 0).findViewById(R.id.valueExam)).getText().toString());
        assertEquals("Glicose", ((TextView) row(list, 0).findViewById(R.id.dateExam)).getText().toString());

        // Row 1 is code 1; opening it leaves FragmentProfile on screen and no chart.
        open(list, 1);
        assertTrue(shown(activity) instanceof FragmentProfile);

        open(list, 0);
        assertTrue(shown(activity) instanceof FragmentExamChart);
        GraphView graph = activity.findViewById(R.id.graph);
        // The chart holds GLU's values oldest first: 95 from October, then 130 from December, and
        // no third point because the code-1 exam is not GLU.
        Iterator<? extends DataPointInterface> points = graph.getSeries().get(0)
                .getValues(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        assertEquals(95, points.next().getY(), 0);
        assertEquals(130, points.next().getY(), 0);
        assertTrue(!points.hasNext());
    }
}
