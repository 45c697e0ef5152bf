// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.kiosk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/** The kiosks a service offers, by id. */
public final class KioskList {
    private final Map<String, Supplier<KioskExtractor<?>>> kiosks = new LinkedHashMap<>();

    public void addKioskEntry(String id, Supplier<KioskExtractor<?>> factory) {
        kiosks.put(id, factory);
    }

    public Set<String> getAvailableKiosks() {
        return Collections.unmodifiableSet(kiosks.keySet());
    }

    /** A fresh extractor of the kiosk; the page, when given, is read with getPage. */
    public KioskExtractor<?> getExtractorById(String id, Page nextPage) throws ExtractionException {
        Supplier<KioskExtractor<?>> factory = kiosks.get(id);
        if (factory == null) throw new ExtractionException("No kiosk found with the id: " + id);
        return factory.get();
    }
}
