// Stand-in for the NewPipe extractor (org.schabi.newpipe.extractor), served from a local catalogue.
package org.schabi.newpipe.extractor.exceptions;

/** The site wants the client to sign in to prove it is not a bot. */
public class SignInConfirmNotBotException extends ContentNotAvailableException {
    public SignInConfirmNotBotException(String message) {
        super(message);
    }
}
