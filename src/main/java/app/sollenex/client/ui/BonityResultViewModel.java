/*
 * Turns a Patient and a BonityResult into the strings, flags and style class the result view
 * shows. Every getter derives its value from the two fields on each call, and nothing is cached.
 */
package app.sollenex.client.ui;

import app.sollenex.client.domain.BonityResult;
import app.sollenex.client.domain.Patient;

import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;

/**
 * Thin presenter model for the Bonität result screen. Holds patient data,
 * derived status presentation (headline + panel class) and formatted strings
 * — keeping date/currency formatting out of the view code.
 */
public final class BonityResultViewModel {

    /**
     * Formats dates as a two-digit day and month and a four-digit year, separated by dots.
     */
    private static final DateTimeFormatter DATE_DE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private final Patient patient;
    private final BonityResult result;

    public BonityResultViewModel(final Patient patient, final BonityResult result) {
        this.patient = Objects.requireNonNull(patient, "patient");
        this.result = Objects.requireNonNull(result, "result");
    }

    /**
     * Both status switches cover every constant without a default, so a new status stops
     * compilation until it is handled here.
     */
    public String getHeadline() {
        return switch (result.status()) {
            case GREEN  -> "Ankauf möglich";
            case YELLOW -> "Aktuell nicht entscheidbar";
            case RED    -> "Kein Ankauf";
        };
    }

    public String getPanelStyleClass() {
        return switch (result.status()) {
            case GREEN  -> "panel-green";
            case YELLOW -> "panel-yellow";
            case RED    -> "panel-red";
        };
    }

    public String getNameText() {
        return patient.firstName() + " " + patient.lastName();
    }

    public String getBirthdayText() {
        return patient.birthday() == null ? "" : patient.birthday().format(DATE_DE);
    }

    public String getStreetText() {
        return patient.street();
    }

    public String getCityText() {
        return patient.zip() + " " + patient.city();
    }

    /** German decimal format: "2.000,00 €" */
    public String getCoverageText() {
        final Long cent = result.coverageCent();
        if (cent == null) return "";
        // Divides the cents by 100 and formats with German grouping and decimal marks: 200000
        // cents becomes 2000.0 and prints as 2.000,00 €; null coverage gives an empty string.
        return String.format(Locale.GERMANY, "%,.2f €", cent / 100.0);
    }

    /**
     * Coverage and validity date appear only for GREEN results that carry the value; YELLOW and
     * RED hide them even when present.
     */
    public boolean isCoverageVisible() {
        return result.status() == BonityResult.Status.GREEN && result.coverageCent() != null;
    }

    public String getValidUntilText() {
        return result.gueltigBis() == null ? "" : result.gueltigBis().format(DATE_DE);
    }

    public boolean isValidUntilVisible() {
        return result.status() == BonityResult.Status.GREEN && result.gueltigBis() != null;
    }

    public String getBemerkungText() {
        return result.bemerkung() == null ? "" : result.bemerkung();
    }

    /**
     * A remark that is only whitespace counts as absent and keeps the comment label hidden.
     */
    public boolean isBemerkungVisible() {
        return result.bemerkung() != null && !result.bemerkung().isBlank();
    }
}
