/*
 * Turns a FarcHubException into a German message for the practice. userMessage first checks the
 * hub error code, then falls back to the HTTP status range, and finally to serverDetail.
 * serverDetail takes the hub's free text, then the exception message, then a fixed text. For
 * MISSING_REQUIRED_FIELD, missingFieldsSuffix reads details.missingFields through missingFields
 * and shows each path as a bullet. Paths are mapped through FIELD_LABELS.
 */
package app.sollenex.client.rest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Übersetzt Hub-Antworten in nutzerfreundliche Fehlermeldungen für die Arztpraxis,
 * mit klarer Handlungsanweisung für die Praxis.
 */
public final class FarcHubErrorText {

    /** Anzeigenamen für die vom Hub gemeldeten Feldpfade. */
    private static final Map<String, String> FIELD_LABELS = new LinkedHashMap<>();
    static {
        // Keys are the dotted field paths the hub reports in missingFields; any path not listed
        // here is shown as-is through getOrDefault.
        FIELD_LABELS.put("patient", "Patient");
        FIELD_LABELS.put("patient.firstName", "Patient: Vorname");
        FIELD_LABELS.put("patient.lastName", "Patient: Nachname");
        FIELD_LABELS.put("patient.dateOfBirth", "Patient: Geburtsdatum");
        FIELD_LABELS.put("invoiceRecipient", "Rechnungsempfänger");
        FIELD_LABELS.put("invoiceRecipient.firstName", "Rechnungsempfänger: Vorname");
        FIELD_LABELS.put("invoiceRecipient.lastName", "Rechnungsempfänger: Nachname");
        FIELD_LABELS.put("invoiceRecipient.dateOfBirth", "Rechnungsempfänger: Geburtsdatum");
        FIELD_LABELS.put("provider.customerNumber", "Kundennummer der Praxis");
        FIELD_LABELS.put("provider.managementSystem", "Praxissoftware-Kennung");
        FIELD_LABELS.put("plannedAmount.value", "Rechnungsbetrag");
        FIELD_LABELS.put("plannedAmount.currency", "Währung");
    }

    private FarcHubErrorText() {}

    public static String userMessage(FarcHubException e) {
        String code = e.code();
        if (code != null) {
            // Codes not handled by a case reach default and fall through to the status checks
            // below, as does a null code.
            switch (code) {
                case "INVALID_PERSON_DATA":
                    return "Die Daten des Rechnungsempfängers sind unvollständig.\n\n"
                            + "Für eine Bonitätsprüfung werden Vorname, Nachname, Straße mit "
                            + "Hausnummer, PLZ, Ort und Geburtsdatum benötigt.\n\n"
                            + "Bitte ergänzen Sie die fehlenden Angaben in Ihrer Praxissoftware "
                            + "und starten Sie die Anfrage erneut. Es wurde keine kostenpflichtige "
                            + "Auskunft eingeholt.";
                case "MISSING_REQUIRED_FIELD":
                    return "In der Anfrage fehlen Pflichtangaben." + missingFieldsSuffix(e)
                            + "\n\nBitte ergänzen Sie die Angaben in Ihrer Praxissoftware und "
                            + "starten Sie die Anfrage erneut.";
                case "INVALID_ENUM_VALUE":
                // Both value errors share one text and add the server's own detail.
                case "INVALID_FIELD_VALUE":
                    return "Ein Feld der Anfrage enthält einen unzulässigen Wert.\n\n"
                            + serverDetail(e)
                            + "\n\nBitte prüfen Sie die Angaben in Ihrer Praxissoftware.";
                case "UNAUTHORIZED":
                    return "Kundennummer oder Kennwort werden vom Server nicht akzeptiert."
                            + "\n\nBitte prüfen Sie Ihre Zugangsdaten.";
                case "NOT_IMPLEMENTED":
                    return "Diese Funktion ist auf dem Server noch nicht freigeschaltet."
                            + "\n\nBitte wenden Sie sich an den Support.";
                case "INTERNAL_ERROR":
                    return "Der Server konnte die Anfrage nicht verarbeiten."
                            + "\n\nBitte versuchen Sie es in einigen Minuten erneut. Bleibt der "
                            + "Fehler bestehen, wenden Sie sich an den Support.";
                case "IDEMPOTENCY_KEY_MISSING":
                case "IDEMPOTENCY_KEY_INVALID":
                case "IDEMPOTENCY_KEY_HASH_MISMATCH":
                    // The raw code is echoed so support can identify which idempotency check
                    // failed.
                    return "Die Anfrage wurde vom Server abgelehnt (technischer Fehler: "
                            + code + ")." + "\n\nBitte wenden Sie sich an den Support.";
                default:
                    break;
            }
        }

        int status = e.httpStatus();
        // 503 without a known code gives the retry text, and 404 gives the rejection text. A 201
        // with unparsable JSON, thrown by FarcHubClient with a null body, has no code, so it ends
        // at the plain serverDetail return.
        if (status >= 500) {
            return "Der Server hat die Anfrage mit einem Fehler beantwortet (HTTP " + status
                    + ")." + "\n\nBitte versuchen Sie es in einigen Minuten erneut."
                    + "\n\n" + serverDetail(e);
        }
        if (status >= 400) {
            return "Die Anfrage wurde vom Server abgelehnt (HTTP " + status + ")."
                    + "\n\n" + serverDetail(e);
        }
        return serverDetail(e);
    }

    /** Server-Freitext, sonst die Exception-Meldung oder ein neutraler Lückentext. */
    private static String serverDetail(FarcHubException e) {
        // The hub's own message wins over the exception text, which FarcHubClient builds from
        // status, code and message.
        if (e.errorBody() != null && notBlank(e.errorBody().message())) {
            return e.errorBody().message();
        }
        return notBlank(e.getMessage()) ? e.getMessage() : "Keine nähere Angabe des Servers.";
    }

    /**
     * Lesbare Liste der vom Hub gemeldeten fehlenden Pflichtfelder
     * (Detail {@code missingFields}). Liefert einen leeren String, wenn der Hub
     * keine Feldliste mitgeschickt hat — dann bleibt nur der Freitext.
     */
    private static String missingFieldsSuffix(FarcHubException e) {
        List<String> fields = missingFields(e);
        if (fields.isEmpty()) {
            return "";
        }
        // Starting with "\n" plus "\n• " per entry leaves a blank line before the list. For
        // example, ["patient.firstName", "x"] gives "\n\n• Patient: Vorname\n• x".
        StringBuilder sb = new StringBuilder("\n");
        for (String f : fields) {
            sb.append("\n• ").append(FIELD_LABELS.getOrDefault(f, f));
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static List<String> missingFields(FarcHubException e) {
        if (e.errorBody() == null || e.errorBody().details() == null) {
            return List.of();
        }
        // Only a collection value is used; a single string or any other type yields no list. Null
        // and blank entries are dropped, and the rest are trimmed via toString.
        Object raw = e.errorBody().details().get("missingFields");
        if (raw instanceof Collection<?> c) {
            List<String> out = new ArrayList<>(c.size());
            for (Object o : c) {
                if (o != null && notBlank(o.toString())) {
                    out.add(o.toString().trim());
                }
            }
            return out;
        }
        return List.of();
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }
}
