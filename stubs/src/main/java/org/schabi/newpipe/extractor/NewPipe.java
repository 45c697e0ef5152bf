// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

/** Process-wide settings: the app's downloader and the preferred language and country. */
public final class NewPipe {
    private static volatile Downloader downloader;
    private static volatile Localization localization = Localization.DEFAULT;
    private static volatile ContentCountry country = ContentCountry.DEFAULT;

    private NewPipe() {}

    public static void init(Downloader d) {
        downloader = d;
    }

    public static Downloader getDownloader() { return downloader; }

    public static Localization getPreferredLocalization() { return localization; }

    public static ContentCountry getPreferredContentCountry() { return country; }
}
