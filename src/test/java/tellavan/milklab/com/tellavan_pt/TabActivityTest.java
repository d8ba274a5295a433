/*
 * Checks TabActivity, which picks a fragment from its "index" extra, shows it in frame_layout and
 * marks the matching bottom navigation item. The tests cover switching through the bottom bar, the
 * profile item opening MenuActivity instead of a fragment, each tab's loading task surviving a
 * recreate, and the scan tab's camera request. Lab.patient first registers and stores a patient
 * for the tabs that load data.
 */
package tellavan.milklab.com.tellavan_pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tellavan.milklab.com.tellavan_pt.Lab.click;
import static tellavan.milklab.com.tellavan_pt.Lab.nextStarted;
import static tellavan.milklab.com.tellavan_pt.Lab.shown;
import static tellavan.milklab.com.tellavan_pt.Lab.tab;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabActivityTest {

    @Test
    public void eachBottomBarItemShowsItsFragmentAndProfileOpensTheMenu() throws Exception {
        Lab.patient("PH01");
        TabActivity activity = tab(1);
        // Index 1 shows FragmentWiki with the wiki item checked.
        assertTrue(shown(activity) instanceof FragmentWiki);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        assertTrue(navigation.getMenu().findItem(R.id.action_wiki).isChecked());
        // five items, each with its label and none shifting
        assertEquals(LabelVisibilityMode.LABEL_VISIBILITY_LABELED, navigation.getLabelVisibilityMode());
        assertFalse(navigation.isItemHorizontalTranslationEnabled());

        int[] items = {R.id.action_calendar, R.id.action_promotion, R.id.action_scan, R.id.action_wiki};
        Class<?>[] fragments = {FragmentCalendar.class, FragmentPromotion.class, FragmentScan.class, FragmentWiki.class};
        for (int i = 0; i < items.length; i++) {
            // Each bottom bar item view carries its menu item's id, so findViewById reaches the
            // view to click.
            click(navigation.findViewById(items[i]));
            assertEquals(fragments[i], shown(activity).getClass());
        }

        click(navigation.findViewById(R.id.action_profile));
        assertEquals(MenuActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The profile item only starts MenuActivity, so the fragment shown before it stays in
        // place.
        assertTrue(shown(activity) instanceof FragmentWiki);
    }

    @Test
    public void aTabTurnedWhileItLoadsListsItsAnswerAfterTheTurn() throws Exception {
        Lab.patient("PH01");
        int[] tabs = {1, 2, 3, 4};
        // Runs parallel to tabs: index 3 is checked against listExams, the list that
        // FragmentProfile holds beside the profile form.
        int[] lists = {R.id.wikiListView, R.id.calendarListView, R.id.listExams, R.id.promotionListView};
        for (int i = 0; i < tabs.length; i++) {
            // turnWhileLoading holds the serial executor so that the loading task queued at setup
            // can only run after the recreate. A non-null adapter shows that its answer reached
            // the new activity, not the destroyed one.
            TabActivity activity = Lab.turnWhileLoading(tabs[i]);
            assertNotNull(((ListView) activity.findViewById(lists[i])).getAdapter());
        }
    }

    @Test
    public void scanAsksForTheCameraAndARefusalShowsTheToast() throws Exception {
        // No patient is stored here; the scan tab asks for the camera as soon as it opens.
        TabActivity activity = tab(5);
        assertTrue(shown(activity) instanceof FragmentScan);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Robolectric records the permission request without prompting, so the test delivers the
        // refusal itself, with request code 1.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("É necessário acesso à câmera para usar o serviço.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachIndexOpensItsTab() throws Exception {
        Lab.patient("PH01");
        // Index 99 selects the same FragmentProfile and profile item as index 3.
        int[] indexes = {2, 3, 99, 4};
        Class<?>[] fragments = {FragmentCalendar.class, FragmentProfile.class, FragmentProfile.class, FragmentPromotion.class};
        int[] items = {R.id.action_calendar, R.id.action_profile, R.id.action_profile, R.id.action_promotion};
        for (int i = 0; i < indexes.length; i++) {
            TabActivity activity = tab(indexes[i]);
            assertEquals(fragments[i], shown(activity).getClass());
            BottomNavigationView navigation = activity.findViewById(R.id.navigation);
            assertTrue(navigation.getMenu().findItem(items[i]).isChecked());
        }
        // 3 shows the profile form, 99 the exams
        assertEquals(View.VISIBLE, tab(3).findViewById(R.id.viewProfile).getVisibility());
        assertEquals(View.GONE, tab(99).findViewById(R.id.viewProfile).getVisibility());
    }
}
