/*
 * Drives the app's entry flow through MainActivity, RegisterActivity, AssociateActivity,
 * MenuActivity and the profile tab against the local LabServer, with the patient kept as JSON
 * under "data" in the TELLAVAN shared preferences. Robolectric does not open an activity that
 * another one starts, so each test reads the queued intent with nextStarted, checks its class and
 * starts it by hand with Lab.start. Because nextStarted takes intents from a queue, every start
 * has to be read in order, so that a later assertNull means nothing more was started.
 */
package tellavan.milklab.com.tellavan_pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tellavan.milklab.com.tellavan_pt.Lab.alert;
import static tellavan.milklab.com.tellavan_pt.Lab.click;
import static tellavan.milklab.com.tellavan_pt.Lab.nextStarted;
import static tellavan.milklab.com.tellavan_pt.Lab.start;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartRegisterTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the same file and key that Lab.store writes, so the tests can seed, clear and
     * inspect the stored patient.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("TELLAVAN", 0);

    private static void type(RegisterActivity form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    /** Fills the form, accepts the privacy, associates the pharmacy: the form that comes back. */
    private RegisterActivity fillForm(String email, String pharmacy) throws Exception {
        // After the form is filled, the pharmacy is chosen on AssociateActivity, which finishes
        // and starts RegisterActivity again. The form returned is that new instance, so the values
        // checked on it afterwards show what survived the round trip, not the views typed into
        // here.
        RegisterActivity form = start(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        type(form, R.id.txtRegisterName, "Bruno");
        type(form, R.id.txtRegisterSurname, "Lima");
        type(form, R.id.txtRegisterEmail, email);
        type(form, R.id.txtRegisterPassword, "segredo");
        type(form, R.id.txtRegisterAge, "52");
        ((Switch) form.findViewById(R.id.cbRegisterSex)).setChecked(true);
        type(form, R.id.txtPeso, "80");
        type(form, R.id.txtAltezza, "178");
        // The privacy terms are accepted through the dialog's positive button; without this step
        // the form refuses to register, as the missing-privacy test shows.
        click(form.findViewById(R.id.btPrivacy));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));

        click(form.findViewById(R.id.btAssociati));
        Intent associate = nextStarted();
        assertEquals(AssociateActivity.class.getName(), associate.getComponent().getClassName());
        AssociateActivity activity = start(AssociateActivity.class, associate);
        ((TextView) activity.findViewById(R.id.txtPharmacyCode)).setText(pharmacy);
        click(activity.findViewById(R.id.btAssociate));
        assertTrue(activity.isFinishing());

        Intent back = nextStarted();
        assertEquals(RegisterActivity.class.getName(), back.getComponent().getClassName());
        return start(RegisterActivity.class, back);
    }

    @Test
    public void withoutAPatientMainShowsRegisterAndWithOneItGoesToTheMenu() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        click(main.findViewById(R.id.btRegister));
        assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Lab.patient registers through the server and stores the answer, so this second
        // MainActivity finds a patient, starts the menu and finishes itself.
        Lab.patient("PH01");
        main = start(MainActivity.class, new Intent(app, MainActivity.class));
        assertEquals(MenuActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void registeringWithAnAssociatedPharmacyStoresThePatientAndOpensTheTour() throws Exception {
        RegisterActivity form = fillForm("bruno@mail.example", "PH01");
        assertEquals("Bruno", ((TextView) form.findViewById(R.id.txtRegisterName)).getText().toString());
        assertEquals("178", ((TextView) form.findViewById(R.id.txtAltezza)).getText().toString());
        assertTrue(((Switch) form.findViewById(R.id.cbRegisterSex)).isChecked());
        assertEquals("PH01", ((TextView) form.findViewById(R.id.txtFarmacia)).getText().toString());

        click(form.findViewById(R.id.btPassword));
        assertEquals(InfoActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The default "{}" makes a missing entry fail with a JSONException on getString instead of
        // giving a null.
        JSONObject patient = new JSONObject(prefs.getString("data", "{}"));
        assertEquals("bruno@mail.example", patient.getString("email"));
        assertEquals("M", patient.getString("sex"));
        // The pharmacy comes back from the server as an object, named for code PH01, not as the
        // code that was typed.
        assertEquals("Farmácia Central", patient.getJSONObject("pharmacy").getString("name"));

        // the same e-mail again: the server's msg, and nothing new stored
        prefs.edit().clear().commit();
        // The same e-mail with another pharmacy makes the server refuse a duplicate. Clearing the
        // preferences first lets the contains check below show that the refused registration
        // stored nothing.
        form = fillForm("bruno@mail.example", "PH02");
        click(form.findViewById(R.id.btPassword));
        assertEquals("Email já registrado", alert());
        assertFalse(prefs.contains("data"));
        // Every start before this was read by fillForm's nextStarted calls, so null here means the
        // refused registration opened nothing.
        assertNull(nextStarted());
    }

    @Test
    public void aMissingPharmacyOrPrivacyShowsTheAlertAndPostsNothing() throws Exception {
        // Only the name, e-mail and password are set: no pharmacy is associated and the privacy is
        // never accepted, so the form shows its alert and neither stores a patient nor opens the
        // tour.
        RegisterActivity form = start(RegisterActivity.class, new Intent(app, RegisterActivity.class));
        type(form, R.id.txtRegisterName, "Bruno");
        type(form, R.id.txtRegisterEmail, "sem.farmacia@mail.example");
        type(form, R.id.txtRegisterPassword, "segredo");
        click(form.findViewById(R.id.btPassword));
        assertEquals("Nome, email, senha, farmácia e privacidade são obrigatórios", alert());
        assertNull(nextStarted());
        assertFalse(prefs.contains("data"));
    }

    @Test
    public void eachMenuButtonOpensItsTab() throws Exception {
        MenuActivity menu = start(MenuActivity.class, new Intent(app, MenuActivity.class));
        int[] buttons = {R.id.btMenuWiki, R.id.btMenuCalendar, R.id.btMenuProfile, R.id.btMenuExams,
                R.id.btMenuPromotion, R.id.btMenuScan};
        // Runs parallel to buttons: the exams button sends index 99 and scan sends 5, so both
        // arrays must keep the same order and length.
        int[] indexes = {1, 2, 3, 99, 4, 5};
        for (int i = 0; i < buttons.length; i++) {
            click(menu.findViewById(buttons[i]));
            Intent tab = nextStarted();
            assertEquals(TabActivity.class.getName(), tab.getComponent().getClassName());
            assertEquals(indexes[i], tab.getIntExtra("index", -1));
        }
    }

    @Test
    public void logoutClearsThePatientAndMainShowsRegisterAgain() throws Exception {
        Lab.patient("PH01");
        // Index 3 is the profile tab, which fills its form from the stored patient, Ana from
        // Lab.patient.
        TabActivity profile = Lab.tab(3);
        assertEquals("Ana", ((TextView) profile.findViewById(R.id.txtRegisterName)).getText().toString());
        click(profile.findViewById(R.id.btLogout));
        assertFalse(prefs.contains("data"));

        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = start(MainActivity.class, main);
        // With the patient removed, MainActivity stays open on the register button instead of
        // forwarding to the menu.
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.btRegister).isShown());
        assertNull(nextStarted());
    }
}
