package app.sollenex.client.rest;

import app.sollenex.client.rest.dto.VddsErrorResponse;

import java.io.IOException;

/**
 * Fehler bei der Kommunikation mit dem FARC-Hub.
 *
 * <p>Erbt von {@link IOException}. Der eigentliche Grund steht im
 * {@code code} (z. B. {@code INVALID_PERSON_DATA}) bzw. in der
 * mitgelieferten {@link VddsErrorResponse}.
 */
public final class FarcHubException extends IOException {

    /**
     * Because this extends IOException, a catch for IOException also catches hub rejections. Test
     * for this type first to tell them apart from transport errors.
     */
    private final int httpStatus;
    private final VddsErrorResponse errorBody;

    public FarcHubException(int httpStatus, String message, VddsErrorResponse errorBody) {
        super(message);
        this.httpStatus = httpStatus;
        this.errorBody = errorBody;
    }

    /** HTTP-Status der Hub-Antwort. */
    public int httpStatus() {
        return httpStatus;
    }

    /** VDDS-Fehlercode-String (z. B. {@code INVALID_PERSON_DATA}); null ohne Fehler-Body. */
    public String code() {
        // Null both when the hub sent no parseable error body and when a 201 response failed to
        // parse.
        return errorBody == null ? null : errorBody.code();
    }

    public VddsErrorResponse errorBody() {
        return errorBody;
    }
}
