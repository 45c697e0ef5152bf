// Stand-in for androidx.media3.session.SessionResult: the answer to a custom command (media3 1.4.1 codes).
package androidx.media3.session;

public final class SessionResult {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ERROR_PERMISSION_DENIED = -4;
    public static final int RESULT_ERROR_NOT_SUPPORTED = -6;
    public static final int RESULT_ERROR_SESSION_DISCONNECTED = -100;

    public final int resultCode;

    public SessionResult(int resultCode) { this.resultCode = resultCode; }
}
