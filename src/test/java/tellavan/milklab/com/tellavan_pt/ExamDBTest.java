/*
 * Checks ExamDB's round trip on the local database. Two exams are added, one is marked sent, and
 * both are read back through getExams with their columns. Then the marked exam is removed, and a
 * second remove or update of the same id reports false.
 */
package tellavan.milklab.com.tellavan_pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExamDBTest {

    @Test
    public void addsListsMarksSentAndRemovesExams() {
        ExamDB db = new ExamDB(RuntimeEnvironment.getApplication()).open();
        // The two rows differ in the fourth and last arguments, so each flag column checked below
        // tells them apart.
        long glucose = db.addExam(false, "130", "GLU", true, "2026-12-01", "M/F: 70-110", "k1", "mg/dL", true);
        long cholesterol = db.addExam(false, "180", "CHOL", false, "2026-12-01", "M/F: < 200", "k1", "mg/dL", false);

        // Only glucose is marked sent, so KEY_SEND reads 1 for it and 0 for cholesterol.
        assertTrue(db.updateExam(glucose));
        try (Cursor cursor = db.getExams()) {
            assertEquals(2, cursor.getCount());
            while (cursor.moveToNext()) {
                // Rows are matched by id, so the test does not depend on the order getExams
                // returns.
                boolean isGlucose = cursor.getLong(cursor.getColumnIndex(ExamDB.KEY_ID)) == glucose;
                assertEquals(isGlucose ? "GLU" : "CHOL", cursor.getString(cursor.getColumnIndex(ExamDB.KEY_TEST)));
                assertEquals(isGlucose ? 1 : 0, cursor.getInt(cursor.getColumnIndex(ExamDB.KEY_SEND)));
                assertEquals(isGlucose ? 1 : 0, cursor.getInt(cursor.getColumnIndex(ExamDB.KEY_OUT_OF_RANGE)));
                assertEquals("mg/dL", cursor.getString(cursor.getColumnIndex(ExamDB.KEY_UNIT)));
                // The last addExam argument reads back as the "primary" column.
                assertEquals(isGlucose ? 1 : 0, cursor.getInt(cursor.getColumnIndex("primary")));
            }
        }

        assertTrue(db.removeExam(glucose));
        // Removing or updating an id that is gone returns false instead of throwing.
        assertFalse(db.removeExam(glucose));
        assertFalse(db.updateExam(glucose));
        try (Cursor cursor = db.getExams()) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(cholesterol, cursor.getLong(cursor.getColumnIndex(ExamDB.KEY_ID)));
        }
        db.close();
    }
}
