package uk.co.cyvovel.auto.media;

import android.content.Context;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;

import java.util.Map;

/** One place for the streaming numbers: buffer durations and network timeouts. */
public final class PlayerTuning {

  /** Give up on a connection that has not opened within this. */
  public static final int CONNECT_TIMEOUT_MS = 12_000;

  /**
   * A stream that stops delivering data fails after 15 seconds of silence.
   */
  public static final int READ_TIMEOUT_MS = 15_000;

  /** Keep at least this much media buffered ahead. */
  public static final int MIN_BUFFER_MS = 30_000;

  /**
   * Loading stops once 120 seconds of media are buffered ahead.
   */
  public static final int MAX_BUFFER_MS = 120_000;

  /** Start playing as soon as we have this much buffered. */
  public static final int BUFFER_FOR_PLAYBACK_MS = 1_500;

  /** After a rebuffer, wait for more than the start threshold before resuming. */
  public static final int BUFFER_AFTER_REBUFFER_MS = 3_000;

  private PlayerTuning() {}

  /** Load control using the buffer durations above, preferring time over size thresholds. */
  public static LoadControl loadControl() {
    // Media3 rejects these durations unless both start thresholds are at most the minimum and the
    // minimum is at most the maximum.
    return new DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            MIN_BUFFER_MS, MAX_BUFFER_MS, BUFFER_FOR_PLAYBACK_MS, BUFFER_AFTER_REBUFFER_MS)
        .setPrioritizeTimeOverSizeThresholds(true)
        .build();
  }

  /**
   * A new factory is built on each call, so headers added in upstream never reach other callers.
   */
  public static DefaultHttpDataSource.Factory http() {
    return new DefaultHttpDataSource.Factory()
        .setConnectTimeoutMs(CONNECT_TIMEOUT_MS)
        .setReadTimeoutMs(READ_TIMEOUT_MS)
        // follow redirects between http and https
        .setAllowCrossProtocolRedirects(true);
  }

  /** Data source for files, content URIs and HTTP, with optional default HTTP request headers. */
  public static DataSource.Factory upstream(
      Context context, Map<String, String> podcastHeaders) {
    DefaultHttpDataSource.Factory http = http();
    // A null or empty map leaves the default request headers untouched.
    if (podcastHeaders != null && !podcastHeaders.isEmpty()) {
      http.setDefaultRequestProperties(podcastHeaders);
    }
    // File and content URIs are read locally. Network URIs go through the HTTP factory.
    return new DefaultDataSource.Factory(context, http);
  }
}
