/*
 * Turns a set of JSON strings into TitoloEsame objects and looks up the one whose exam list
 * matches a given list, whatever the order.
 */
package tellavan.milklab.com.tellavan_pt;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TitoliEsame {
    public List<TitoloEsame> Lista;
    public TitoliEsame(Set<String> esami) {
        try {
            Lista=new ArrayList<TitoloEsame>();

            // The list follows the set's iteration order, which decides which entry is returned
            // when several match.
            List<String> items = new ArrayList<String>(esami);
            Gson gson = new GsonBuilder().create();
            for (int i = 0; i < items.size(); i++) {
                TitoloEsame titoloEsame = gson.fromJson(items.get(i), TitoloEsame.class);
                Lista.add(titoloEsame);
            }
        } catch (Exception e) {
            Log.d("error fetching values",e.getMessage());
        }

    }
    public TitoloEsame getTitoloByEsami(List<String> esami)
    {
        for (int i=0;i<Lista.size();i++)
        {
            // A match needs equal sizes and containment. For example, stored [A, B] matches the
            // query [B, A]. When nothing matches, the result is null.
            if(Lista.get(i).Esami.size()==esami.size())
            {
                if(Lista.get(i).Esami.containsAll(esami))
                {
                    return Lista.get(i);
                }
            }
        }
        return null;
    }
}
