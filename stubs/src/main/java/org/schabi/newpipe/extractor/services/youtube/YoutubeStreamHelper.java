// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.services.youtube;

import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParser;
import com.grack.nanojson.JsonParserException;
import com.grack.nanojson.JsonStringWriter;
import com.grack.nanojson.JsonWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

/**
 * Player requests as other YouTube clients make them, sent to the innertube player endpoint through
 * the downloader given to NewPipe.init; the answer is the raw player response.
 */
public final class YoutubeStreamHelper {
    private static final String PLAYER = "https://youtubei.googleapis.com/youtubei/v1/player?prettyPrint=false";

    private YoutubeStreamHelper() {}

    public static JsonObject getVisionOsPlayerResponse(ContentCountry country, Localization localization,
            String videoId, String cpn) throws IOException, ExtractionException {
        return player("VISIONOS", "0.1", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15"
                + " (KHTML, like Gecko) Version/18.0 Safari/605.1.15", country, localization, videoId, cpn, null);
    }

    public static JsonObject getIosPlayerResponse(ContentCountry country, Localization localization,
            String videoId, String cpn, PoTokenResult poToken) throws IOException, ExtractionException {
        return player("IOS", "20.03.02", "com.google.ios.youtube/20.03.02 (iPhone16,2; U; CPU iOS 18_2_1 like Mac OS X;)",
                country, localization, videoId, cpn, poToken);
    }

    private static JsonObject player(String client, String version, String userAgent, ContentCountry country,
            Localization localization, String videoId, String cpn, PoTokenResult poToken)
            throws IOException, ExtractionException {
        Downloader downloader = NewPipe.getDownloader();
        if (downloader == null) throw new ExtractionException("NewPipe.init was not called");
        // The client object carries only name, version, language and country here; the library's
        // iOS request also sends device and OS fields such as deviceMake, deviceModel, osName and
        // osVersion.
        JsonStringWriter body = JsonWriter.string().object()
                .object("context").object("client")
                .value("clientName", client).value("clientVersion", version)
                .value("hl", localization.getLanguageCode()).value("gl", country.getCountryCode())
                .end().end()
                .value("videoId", videoId).value("cpn", cpn)
                .value("contentCheckOk", true).value("racyCheckOk", true);
        if (poToken != null)
            body.object("serviceIntegrityDimensions").value("poToken", poToken.playerRequestPoToken).end();
        Map<String, List<String>> headers = Map.of("Content-Type", List.of("application/json"),
                "User-Agent", List.of(userAgent), "X-Goog-Api-Format-Version", List.of("2"));
        Response response = downloader.execute(new Request("POST", PLAYER, headers,
                body.end().done().getBytes(StandardCharsets.UTF_8)));
        if (response.responseCode() != 200)
            throw new IOException("YouTube " + client + " player request failed: HTTP " + response.responseCode());
        try {
            return JsonParser.object().from(response.responseBody());
        } catch (JsonParserException e) {
            throw new ExtractionException("YouTube " + client + " player response is not JSON", e);
        }
    }
}
