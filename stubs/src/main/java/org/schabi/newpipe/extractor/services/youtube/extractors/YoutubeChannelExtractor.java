// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.services.youtube.extractors;

import com.grack.nanojson.JsonObject;

import java.io.IOException;
import java.util.List;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.channel.ChannelExtractor;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;
import org.schabi.newpipe.extractor.services.youtube.YoutubeCatalogue;

public final class YoutubeChannelExtractor extends ChannelExtractor {
    private JsonObject channel;
    private List<ListLinkHandler> tabs;

    public YoutubeChannelExtractor(String url, String id) {
        super(url, id);
    }

    @Override
    protected void onFetchPage() throws IOException, ExtractionException {
        YoutubeCatalogue catalogue = YoutubeCatalogue.get();
        channel = catalogue.channel(getId());
        tabs = catalogue.tabs(channel);
    }

    @Override
    public String getUrl() {
        return channel == null ? super.getUrl() : YoutubeCatalogue.channelUrl(channel);
    }

    @Override
    public String getName() {
        assertPageFetched();
        return channel.getString("name");
    }

    @Override
    public List<Image> getAvatars() {
        // Answers from the id alone, with no fetched page; the library's extractor calls
        // assertPageFetched first and reads avatars from the fetched channel data.
        return YoutubeCatalogue.avatars(getId());
    }

    @Override
    public long getSubscriberCount() {
        assertPageFetched();
        return channel.getLong("subscribers");
    }

    @Override
    public List<ListLinkHandler> getTabs() {
        assertPageFetched();
        return tabs;
    }
}
