/*
 * Stores exam records in a SQLite table named exams inside the TellavanDB database, through a
 * nested SQLiteOpenHelper that creates the table on first open. open() must run before addExam,
 * removeExam, getExams or updateExam, because db stays null until then; close() releases the
 * helper. Rows are addressed by their autoincrement id, and the only change made after insertion
 * is marking a row as sent.
 */
package tellavan.milklab.com.tellavan_pt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ExamDB {
    static final String KEY_ID = "id";
    static final String KEY_SEND = "send";
    static final String KEY_VALUE = "value";
    static final String KEY_TEST = "test";
    static final String KEY_OUT_OF_RANGE = "out_of_range";
    static final String KEY_DATE = "date";
    static final String KEY_RANGE = "range";
    static final String KEY_KEY = "key";
    static final String KEY_UNIT = "unit";
    /**
     * The quotes make primary usable as a column name, since PRIMARY is an SQL keyword; the same
     * quoted string goes into the CREATE statement and serves as a ContentValues key.
     */
    static final String KEY_PRIMARY = "\"primary\"";

    static final String TAG = "ExamDB";

    static final String DATABASE_NOME = "TellavanDB";
    static final String DATABASE_TABELLA = "exams";
    /**
     * Raising this number makes the helper call onUpgrade, which drops and recreates the table.
     */
    static final int DATABASE_VERSIONE = 1;

    /**
     * SQLite stores the boolean columns as integers, so a Cursor from getExams yields 0 or 1 for
     * send, out_of_range and primary.
     */
    static final String DATABASE_CREAZIONE = "CREATE TABLE " + DATABASE_TABELLA + " (" + KEY_ID + " integer primary key autoincrement, " +
            KEY_SEND +" boolean, " +
            KEY_VALUE + " text, " +
            KEY_TEST + " text, " +
            KEY_OUT_OF_RANGE + " boolean, " +
            KEY_DATE + " text, " +
            KEY_RANGE + " text, " +
            KEY_KEY + " text, " +
            KEY_UNIT + " text, " +
            KEY_PRIMARY + " boolean);";
    final Context context;

    DatabaseHelper DBHelper;
    SQLiteDatabase db;

    public ExamDB(Context ctx)
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, ExamDB.DATABASE_NOME, null, ExamDB.DATABASE_VERSIONE);
        }
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // A failure is printed and thrown on, so the helper does not record the version and
            // onCreate runs again on the next open.
            try {
                db.execSQL(ExamDB.DATABASE_CREAZIONE);
            } catch (SQLException e) {
                e.printStackTrace();
                throw e;
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w(DatabaseHelper.class.getName(),"Aggiornamento database dalla versione " + oldVersion + " alla " + newVersion + ". I dati esistenti verranno eliminati.");
            // Drops every stored row before recreating the table, so any version change loses all
            // saved exams.
            db.execSQL("DROP TABLE IF EXISTS " + ExamDB.DATABASE_TABELLA);
            onCreate(db);
        }
    }

    public ExamDB open() throws SQLException
    {
        // On the first call the helper creates or upgrades the database through onCreate or
        // onUpgrade.
        db = DBHelper.getWritableDatabase();
        return this;
    }

    public void close()
    {
        DBHelper.close();
    }

    public long addExam(boolean _send, String _value, String _test, boolean _out_of_range, String _date, String _range, String _key, String _unit, boolean _primary)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_SEND, _send);
        values.put(KEY_VALUE, _value);
        values.put(KEY_TEST, _test);
        values.put(KEY_OUT_OF_RANGE, _out_of_range);
        values.put(KEY_DATE, _date);
        values.put(KEY_RANGE, _range);
        values.put(KEY_KEY, _key);
        values.put(KEY_UNIT, _unit);
        values.put(KEY_PRIMARY, _primary);

        // Returns the new row id, or -1 if the insert fails.
        return db.insert(DATABASE_TABELLA, null, values);
    }

    public boolean removeExam(long rowIndex) {
        // The id column is the primary key, so at most one row matches; true means that row
        // existed and was deleted.
        return db.delete(DATABASE_TABELLA, KEY_ID + "=" + rowIndex, null) > 0;
    }

    public Cursor getExams() {

        // Returns every row and column in no set order; the caller reads and closes the cursor.
        return db.query(DATABASE_TABELLA, new String[] {KEY_ID, KEY_SEND, KEY_VALUE, KEY_TEST, KEY_OUT_OF_RANGE, KEY_DATE, KEY_RANGE, KEY_KEY, KEY_UNIT, KEY_PRIMARY}, null, null, null, null, null);
    }

    /**
     * Only sets send to true for the given id; false means no row had that id.
     */
    public boolean updateExam(long rowIndex) {
        ContentValues args = new ContentValues();
        args.put(KEY_SEND, true);
        return db.update(DATABASE_TABELLA, args, KEY_ID + "=" + rowIndex, null) > 0;
    }
}
