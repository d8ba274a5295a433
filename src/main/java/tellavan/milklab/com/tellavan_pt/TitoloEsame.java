/*
 * Holds one exam-title record filled by Gson, whose JSON keys match these field names.
 */
package tellavan.milklab.com.tellavan_pt;

import java.util.List;

public class TitoloEsame {
    public String Primary;
    public String Titolo;
    public List<String> Esami;
}
