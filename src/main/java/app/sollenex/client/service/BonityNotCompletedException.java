package app.sollenex.client.service;

import app.sollenex.client.rest.dto.enums.FactoringStatus;

import java.io.IOException;

/**
 * Thrown when FarcHub has not (yet) delivered a final factoring decision —
 * the response carries no result code. The message asks the user to retry
 * the request in a few minutes; the {@link FactoringStatus} is kept for
 * callers that need the concrete state.
 */
public final class BonityNotCompletedException extends IOException {

    private final transient FactoringStatus status;

    public BonityNotCompletedException(final FactoringStatus status) {
        super(buildMessage(status));
        this.status = status;
    }

    public FactoringStatus status() { return status; }

    private static String buildMessage(final FactoringStatus status) {
        // A null status gets the REQUESTED wording, while status() still returns null.
        String statusText = switch (status == null ? FactoringStatus.REQUESTED : status) {
            case REQUESTED    -> "Die Anfrage wurde entgegengenommen.";
            case UNDER_REVIEW -> "Die Anfrage wird derzeit manuell geprüft.";
            // COMPLETED can arrive without a result code, and the message says so separately.
            case COMPLETED    -> "Die Anfrage ist abgeschlossen, es fehlt aber das Ergebnis.";
        };
        return "Die Bonitätsprüfung ist noch nicht abgeschlossen.\n\n"
                + statusText + "\n\n"
                + "Bitte starten Sie die Anfrage in einigen Minuten erneut. "
                + "Bleibt der Zustand bestehen, wenden Sie sich an den Support.";
    }
}
