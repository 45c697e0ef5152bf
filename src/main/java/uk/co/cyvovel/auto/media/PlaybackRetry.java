package uk.co.cyvovel.auto.media;

import androidx.media3.common.PlaybackException;

/**
 * Decides what to tell the driver when a stream falls over.
 *
 * <p>The goal is plain speech: say what is wrong and what to do next, not surface ExoPlayer's
 * internal error codes at someone who is driving.
 */
public final class PlaybackRetry {

  private PlaybackRetry() {}

  /** Should we try the same item again, rather than straight to a message? */
  public static boolean worthRetrying(int errorCode) {
    // Only network-side failures are retried. Missing files, permissions and content errors are
    // returned as false.
    switch (errorCode) {
      case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
      case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
      case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
      case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
        return true;
      default:
        return false;
    }
  }

  /** What the driver hears. */
  public static String message(int errorCode) {
    switch (errorCode) {
      case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
      case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
      case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
      case PlaybackException.ERROR_CODE_IO_UNSPECIFIED:
        // These are the same four codes worthRetrying accepts. Keep the two lists in step.
        return "This video would not stream. Listen to the audio version instead.";
      case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
        return "That video is no longer there. Save it again in Pharoah Tube.";
      case PlaybackException.ERROR_CODE_IO_NO_PERMISSION:
        return "This app no longer has permission to open that file. Choose it again.";
      case PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED:
        return "That address is not secure, so it cannot be played.";
      case PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE:
      // A wrong content type and an out-of-range read both point the driver to the audio version.
      case PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE:
        return "That video did not arrive as video. Try the audio version instead.";
      default:
        // Every code not listed above, decoder failures included, gets this message.
        return "This video cannot be played on this device.";
    }
  }
}
