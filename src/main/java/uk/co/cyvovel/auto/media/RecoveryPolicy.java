package uk.co.cyvovel.auto.media;

/**
 * Answers, for the player alone, what it should do with a track that has just stopped.
 *
 * <p>A track that failed is retried a limited number of times, after a short pause. A track that is
 * blocked is never retried: it is skipped, and after enough skips in a row playback pauses.
 */
public final class RecoveryPolicy {

  /** How many times the same track may be retried before it is skipped. */
  public static final int MAX_RETRIES = 2;

  /** How many blocked tracks in a row may be skipped before playback pauses. */
  public static final int MAX_CONSECUTIVE_SKIPS_WHEN_BLOCKED = 3;

  private RecoveryPolicy() {}

  /** What to do next. */
  public enum Action {
    /** Try the same item again, after a short pause. */
    RETRY,
    /** Move past it. */
    SKIP,
    /** Stop playback. */
    PAUSE
  }

  /**
   * @param retriesSoFar attempts already made on this item
   * @param blocked      whether the item cannot be reached at all
   * @param consecutiveSkips how many tracks in a row we have already walked past
   */
  public static Action decide(int retriesSoFar, boolean blocked, int consecutiveSkips) {
    // Blocked is checked first, so retriesSoFar is ignored for a blocked track. With a limit of 3,
    // three blocked tracks are skipped and the fourth pauses.
    if (blocked) {
      // A blocked track is never retried.
      return consecutiveSkips >= MAX_CONSECUTIVE_SKIPS_WHEN_BLOCKED ? Action.PAUSE : Action.SKIP;
    }
    // With MAX_RETRIES at 2, counts 0 and 1 retry. The third failure skips.
    if (retriesSoFar < MAX_RETRIES) {
      return Action.RETRY;
    }
    return Action.SKIP;
  }

  /** A little space before the retry: 400 ms for the first, 1200 ms after that. */
  public static int delayMs(int attempt) {
    // Any attempt other than 0, including a negative one, waits 1200 ms.
    return attempt == 0 ? 400 : 1200;
  }
}
