/*
 * Checks that FrequencyBandsCreator gives a location its own bands together with the bands of the
 * locations above it in the region menu. It also checks that an empty location gives the global
 * list, an unknown one gives no bands and malformed menu input parses to nothing. StringManager
 * must have its provider before the menu text or any band list is read.
 */
package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.menu.RegionsLocationMenuParser;
import com.talnelia.ssa.lib.menu.models.RegionsLocationModel;
import com.talnelia.ssa.lib.renderers.data.FrequencyBand;
import com.talnelia.ssa.providers.StringManagerProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FrequencyBandsCreatorTest {
    private static final long DIVIDER = 1_000_000L;

    @BeforeAll
    static void initStrings() {
        // getString needs a provider, so one is set once before any test runs.
        StringManager.instance().initStringManagerProvider(new StringManagerProvider());
    }

    /**
     * Returns the first band whose title matches, or null; a linear search.
     */
    private static FrequencyBand find(ArrayList<FrequencyBand> bands, String title) {
        for (FrequencyBand band : bands) {
            if (band.title.contentEquals(title)) {
                return band;
            }
        }
        return null;
    }

    @Test
    void locationGetsItsOwnBandsAndTheBandsOfTheLocationsAboveIt() {
        ArrayList<RegionsLocationModel> locations = new RegionsLocationMenuParser()
                .parse(StringManager.instance().getString("region_menu_json"));
        // The first location three levels down the menu; its path confirms the nesting global, ITU
        // region 1, europe.
        RegionsLocationModel europe = locations.get(0).items.get(0).items.get(0);
        assertEquals("global/itu_region_1/europe", europe.getPath());

        ArrayList<FrequencyBand> bands = new FrequencyBandsCreator().initFrequencyBandsList("europe", DIVIDER);

        FrequencyBand pmr = find(bands, "PMR446");
        assertNotNull(pmr);
        // With a divider of 1 000 000 the edges come back in Hz: PMR446 runs from 446.0 to 446.2
        // MHz.
        assertEquals(446_000_000L, pmr.startFrequency);
        assertEquals(446_200_000L, pmr.stopFrequency);
        assertNotNull(find(bands, "SRD 868 MHz"));
        assertNotNull(find(bands, "ISM 2.4 GHz"));
        assertNull(find(bands, "ISM 915 MHz"));
        for (int i = 0; i < bands.size(); i++) {
            // Ids run 1, 2, 3 and so on in list order, with no gaps.
            assertEquals(i + 1, bands.get(i).id);
        }
    }

    @Test
    void emptyLocationIsGlobalAndUnknownLocationHasNoBands() {
        // An empty location gives the global list, which has the air band but no FM broadcast
        // band.
        ArrayList<FrequencyBand> global = new FrequencyBandsCreator().initFrequencyBandsList("", DIVIDER);
        assertNotNull(find(global, "Air band"));
        assertNull(find(global, "FM broadcast"));

        ArrayList<FrequencyBand> unknown = new FrequencyBandsCreator().initFrequencyBandsList("atlantis", DIVIDER);
        assertTrue(unknown.isEmpty());
        // The empty list returned for an unknown location accepts additions.
        unknown.add(new FrequencyBand());

        // Input that isn't JSON gives an empty list instead of an exception.
        assertTrue(new RegionsLocationMenuParser().parse("not json").isEmpty());
    }
}
