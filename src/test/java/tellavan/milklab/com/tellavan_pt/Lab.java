package tellavan.milklab.com.tellavan_pt;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import labserver.LabServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: the stand-in server, the app's background tasks, its screens. */
final class Lab {
    private static int patients;
    private static ActivityController<? extends Activity> last;

    /** Lets the app's AsyncTasks finish and their onPostExecute run, and those they start. */
    static void settle() throws Exception {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View view) throws Exception {
        assertTrue(view.performClick());
        settle();
    }

    /** The row that the list's adapter makes for position. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the row at position, as a user does, and lets what it starts finish. */
    static void open(ListView list, int position) throws Exception {
        list.performItemClick(row(list, position), position, position);
        settle();
    }

    /** Posts to the stand-in as the app does, through the run's routing of *.example. */
    static String post(String path, JSONObject body) throws Exception {
        LabServer.start();
        HttpURLConnection connection = (HttpURLConnection) new URL("https://lab.example" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(UTF_8));
        return new String(connection.getInputStream().readAllBytes(), UTF_8);
    }

    static JSONArray list(String path, String patientId) throws Exception {
        return new JSONArray(post(path, new JSONObject().put("patient_id", patientId)));
    }

    /** Registers a new patient with the server and stores it as RegisterActivity does. */
    static JSONObject patient(String pharmacy) throws Exception {
        JSONObject form = new JSONObject().put("name", "Ana").put("surname", "Souza")
                .put("email", "ana" + (++patients) + "@mail.example").put("password", "segredo")
                .put("age", "40").put("sex", "F").put("weight", "60").put("height", "165")
                .put("pharmacy", pharmacy);
        JSONObject patient = new JSONObject(post("/mobile_patient", form)).getJSONObject("data");
        store(patient);
        return patient;
    }

    static void store(JSONObject patient) {
        RuntimeEnvironment.getApplication().getSharedPreferences("TELLAVAN", 0).edit()
                .putString("data", patient.toString()).commit();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        LabServer.start();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        last = controller;
        settle();
        return controller.get();
    }

    /** Turns the phone: the last started activity is made again from its saved state. */
    static Activity turn() throws Exception {
        last.recreate();
        settle();
        return last.get();
    }

    /** Opens the tab and turns the phone while its loading task still waits, then lets the task end. */
    static TabActivity turnWhileLoading(int index) throws Exception {
        LabServer.start();
        CountDownLatch held = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        last = Robolectric.buildActivity(TabActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                TabActivity.class).putExtra("index", index)).setup();
        last.recreate();
        held.countDown();
        settle();
        return (TabActivity) last.get();
    }

    static TabActivity tab(int index) throws Exception {
        return start(TabActivity.class, new Intent(RuntimeEnvironment.getApplication(), TabActivity.class)
                .putExtra("index", index));
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /** The message of the last alert shown, leaving out the progress dialogs. */
    static String alert() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i) instanceof AlertDialog && !(dialogs.get(i) instanceof ProgressDialog)) {
                return shadowOf((AlertDialog) dialogs.get(i)).getMessage().toString();
            }
        }
        return null;
    }
}
