/*
 * Names, as fixed string keys, the data-collection features the app leaves switched off.
 */
package uk.co.cyvovel.auto.privacy;

import java.util.List;

public final class PrivacyPosture {
    private PrivacyPosture() {}
    public static List<String> disabledByDesign() {
        return List.of("advertising_id_collection", "third_party_analytics",
                "background_location_tracking", "session_replay", "marketing_pixels");
    }
}
