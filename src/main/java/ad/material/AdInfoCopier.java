/*
 * Copies ad details from an ATAdInfo into a GalraTixRecord through the one static method copy.
 * Each getter call sits in its own try block that catches Throwable, so a failure on one field
 * keeps the assignments already made, and the later fields are still tried. String values
 * overwrite the record only when they are non-null. Firm id, ad source ad type, placement type and
 * ecpm are stored exactly as returned. rawJson is added to rather than replaced.
 */
package ad.material;

import com.anythink.core.api.ATAdInfo;
import com.talrebex.galratix.GalraTixRecord;

import java.util.Map;

/**
 * Best-effort copier that fills an {@link GalraTixRecord} from an ATAdInfo.
 */
public abstract class AdInfoCopier {

    public static void copy(ATAdInfo info, GalraTixRecord record) {
        // If either argument is null, the method returns and the record is left unchanged.
        if (info == null || record == null) return;
        try { String n = info.getNetworkName(); if (n != null) record.networkName = n; } catch (Throwable ignored) {}
        try { record.networkFirmId = info.getNetworkFirmId(); } catch (Throwable ignored) {}
        // getTopOnAdFormat is asked only when getFormat returns null. If getFormat throws, the
        // fallback is skipped, because both calls share this one try block.
        try {
            String f = info.getFormat();
            if (f == null) f = info.getTopOnAdFormat();
            if (f != null) record.adFormat = f;
        } catch (Throwable ignored) {}
        try { record.adSourceAdType = info.getAdSourceAdType(); } catch (Throwable ignored) {}
        try { record.placementType = info.getPlacementType(); } catch (Throwable ignored) {}
        try { record.ecpm = info.getEcpm(); } catch (Throwable ignored) {}
        try { String pid = info.getNetworkPlacementId(); if (pid != null) record.networkPlacementId = pid; } catch (Throwable ignored) {}
        try { String sid = info.getShowId(); if (sid != null) record.showId = sid; } catch (Throwable ignored) {}
        try {
            Map<String, Object> ext = info.getExtInfoMap();
            if (ext != null && !ext.isEmpty()) {
                // The first text sets rawJson. Later text is appended after "|ext=", so rawJson
                // "a" becomes "a|ext=" followed by the map's text.
                if (record.rawJson == null) record.rawJson = ext.toString();
                else record.rawJson = record.rawJson + "|ext=" + ext;
            }
        } catch (Throwable ignored) {}
        // The info text is appended after any ext text. Calling copy again on the same record
        // appends both again, so rawJson grows with each call.
        try {
            String s = info.toString();
            if (s != null && !s.isEmpty()) {
                if (record.rawJson == null) record.rawJson = s;
                else record.rawJson = record.rawJson + "|info=" + s;
            }
        } catch (Throwable ignored) {}
    }
}
