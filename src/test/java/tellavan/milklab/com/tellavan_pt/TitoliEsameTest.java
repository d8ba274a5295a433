/*
 * Checks TitoliEsame, which parses a set of JSON entries, each a title with its list of exam
 * codes, and returns the entry whose codes equal a given list in any order, or null when none
 * does.
 */
package tellavan.milklab.com.tellavan_pt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TitoliEsameTest {

    private static final String LIPIDS = "{\"Primary\":\"CHOL\",\"Titolo\":\"C+G\",\"Esami\":[\"CHOL\",\"GLU\"]}";
    private static final String GLUCOSE = "{\"Primary\":\"GLU\",\"Titolo\":\"Glicose\",\"Esami\":[\"GLU\"]}";

    @Test
    public void matchesTheSameCodesInAnyOrder() {
        TitoliEsame titoli = new TitoliEsame(new LinkedHashSet<>(Arrays.asList(LIPIDS, GLUCOSE)));
        assertEquals("C+G", titoli.getTitoloByEsami(Arrays.asList("GLU", "CHOL")).Titolo);
        assertEquals("Glicose", titoli.getTitoloByEsami(Arrays.asList("GLU")).Titolo);
        // This has the same count as C+G but one code differs; the superset below matches nothing
        // either.
        assertNull(titoli.getTitoloByEsami(Arrays.asList("GLU", "TRIG")));
        assertNull(titoli.getTitoloByEsami(Arrays.asList("GLU", "CHOL", "TRIG")));
    }

    @Test
    public void aBadEntryStopsTheParseAndNoSetMatchesNothing() {
        // The LinkedHashSet keeps this order, so the bad entry comes after GLUCOSE and stops the
        // parse before LIPIDS, leaving one entry in Lista.
        TitoliEsame titoli = new TitoliEsame(new LinkedHashSet<>(Arrays.asList(GLUCOSE, "{not json", LIPIDS)));
        assertEquals(1, titoli.Lista.size());
        assertNull(titoli.getTitoloByEsami(Arrays.asList("GLU", "CHOL")));

        // A null set builds without error and matches nothing.
        assertNull(new TitoliEsame(null).getTitoloByEsami(Arrays.asList("GLU")));
    }
}
