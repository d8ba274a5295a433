/*
 * Holds one exam result as a serializable record. The fields id and send are private with no
 * accessors, so only the constructor sets them; the rest are public.
 */
package tellavan.milklab.com.tellavan_pt;

public class Exam implements java.io.Serializable {
    private int id;
    private boolean send;
    public String value;
    public String test;
    public boolean out_of_range;
    public String date;
    public String range;
    public String key;
    public String unit;
    public boolean primary;

    /**
     * Leaves every field at its default: zero, false or null.
     */
    public Exam() {
    }

    public Exam(int id, boolean _send, String _value, String _test, boolean _out_of_range, String _date, String _range, String _key, String _unit, boolean _primary) {
        this.id = id;
        send = _send;
        value = _value;
        test = _test;
        out_of_range = _out_of_range;
        date = _date;
        range = _range;
        key = _key;
        unit = _unit;
        primary = _primary;
    }
}
