/*
 * Walks the nine-step tour of InfoActivity with its next and back buttons, checking each step by
 * the drawable resource in imgStep, by the title texts and by which button is hidden at each end,
 * then checks that the skip button starts MenuActivity. Each Lab.click lets the app's background
 * work finish, so every assertion after it sees the settled screen.
 */
package tellavan.milklab.com.tellavan_pt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tellavan.milklab.com.tellavan_pt.Lab.click;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    /**
     * Compares by resource id rather than by pixels: the Robolectric shadow of the drawable keeps
     * the id it was created from, so the result can be matched against the R.drawable constants.
     */
    private static int image(InfoActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.imgStep)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void nextAndBackWalkTheNineStepsAndSkipOpensTheMenu() throws Exception {
        InfoActivity activity = Lab.start(InfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class));
        View back = activity.findViewById(R.id.btIndietro);
        View next = activity.findViewById(R.id.btAvanti);
        TextView title = activity.findViewById(R.id.txtTesto1);
        assertEquals("Bem-vindo!", title.getText().toString());
        assertEquals(R.drawable.step1, image(activity));
        assertEquals(View.INVISIBLE, back.getVisibility());

        // Eight clicks on next, one per entry, move from step1 to step9, so the entries must stay
        // in step order.
        int[] steps = {R.drawable.step2, R.drawable.step3, R.drawable.step4, R.drawable.step5,
                R.drawable.step6, R.drawable.step7, R.drawable.step8, R.drawable.step9};
        for (int step : steps) {
            click(next);
            assertEquals(step, image(activity));
        }
        // At step9 next is hidden, just as back is hidden at step1.
        assertEquals(View.INVISIBLE, next.getVisibility());
        assertEquals("Serviços e dias promocionais em andamento",
                ((TextView) activity.findViewById(R.id.txtTesto2)).getText().toString());

        click(back);
        assertEquals(R.drawable.step8, image(activity));
        assertEquals(View.VISIBLE, next.getVisibility());
        // Seven more back clicks take step8 down to step1 (8 - 7 = 1).
        for (int i = 0; i < 7; i++) {
            click(back);
        }
        assertEquals(R.drawable.step1, image(activity));
        assertEquals("Bem-vindo!", title.getText().toString());
        assertEquals(View.INVISIBLE, back.getVisibility());

        click(activity.findViewById(R.id.btSalta));
        assertEquals(MenuActivity.class.getName(), Lab.nextStarted().getComponent().getClassName());
    }
}
