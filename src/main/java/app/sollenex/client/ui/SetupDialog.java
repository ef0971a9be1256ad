package app.sollenex.client.ui;

import app.sollenex.client.config.CredentialValidator;

import java.util.Objects;
import java.util.function.BiConsumer;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Erstkonfigurations-Dialog — Kundennummer + Schluessel + "Speichern".
 *
 * Layout:
 * <ul>
 *   <li>Headline-Text {@code "FarcClient — Erstkonfiguration"} mit
 *       CSS-Klasse {@code headline}.</li>
 *   <li>GridPane mit 2 Spalten (Label-Spalte + Wert-Spalte) und zwei
 *       Feldern (Kundennummer, Schluessel). Inline-Validierung
 *       direkt unter dem jeweiligen Feld.</li>
 *   <li>Footer-HBox mit "Abbrechen" (sekundaer) + "Speichern"
 *       (primaer, deaktiviert bis beide Felder valide sind,
 *       Default-Button).</li>
 *   <li>Version-Footer (geteiltes {@link VersionFooter}-Widget).</li>
 * </ul>
 *
 * Die Konstruktion des Roots ist ueber {@link #buildRoot} public
 * erreichbar, damit Tests ohne {@code Stage.show()} gegen
 * {@code button#saveButton} / {@code textField#pxNumbersField} /
 * {@code textField#authField} zielen koennen.
 */
public final class SetupDialog {

    /**
     * Baut den Root-Node samt Listenern auf den Buttons. Gibt einen
     * JavaFX-Node zurueck (keine Scene), damit Tests bequem gegen Labels/
     * Buttons/TextFields zielen koennen ohne {@code Stage.show()}.
     *
     * @param onSave wird beim Klick auf "Speichern" mit den aktuellen
     *               Feldwerten aufgerufen.
     * @param onCancel wird beim Klick auf "Abbrechen" aufgerufen.
     * @return Root-Node.
     */
    public Region buildRoot(BiConsumer<String, String> onSave, Runnable onCancel) {
        // Delegates with no prefill and no warning, so the key-number field starts empty and the
        // banner stays hidden.
        return buildRoot(onSave, onCancel, null, null);
    }

    /**
     * Erweiterte Variante mit optionaler Vor-Fuellung der
     * Kundennummer und optionalem Hinweis-/Fehlertext im
     * Warning-Banner ganz oben.
     *
     * Bei {@code warningMessage == null} oder leerem Text bleibt der
     * Banner ausgeblendet.
     */
    public Region buildRoot(
        BiConsumer<String, String> onSave,
        Runnable onCancel,
        String prefillPxNumbers,
        String warningMessage
    ) {
        // Both callbacks are only used inside button handlers, so a null would otherwise fail only
        // at click time.
        Objects.requireNonNull(onSave, "onSave");
        Objects.requireNonNull(onCancel, "onCancel");

        Label headline = new Label("FarcClient — Erstkonfiguration");
        headline.setId("setupHeadline");
        headline.getStyleClass().add("headline");
        headline.setWrapText(true);

        Label intro = new Label("Bitte tragen Sie Ihre Zugangsdaten ein.");
        intro.getStyleClass().add("field-label");
        intro.setWrapText(true);

        // Warning-Banner (ganz oben). Ohne Hinweistext ausgeblendet.
        Label warningBanner = new Label(warningMessage == null ? "" : warningMessage);
        warningBanner.setId("setupWarning");
        warningBanner.getStyleClass().add("field-error");
        warningBanner.setWrapText(true);
        // A message that is only whitespace also hides the banner, although the label still holds
        // that text.
        final boolean hasWarning = warningMessage != null && !warningMessage.isBlank();
        warningBanner.setVisible(hasWarning);
        // Hiding without unmanaging would still reserve the banner's height and spacing in the
        // VBox.
        warningBanner.setManaged(hasWarning);

        // Kundennummer-Feld.
        TextField pxNumbersField = new TextField();
        pxNumbersField.setId("pxNumbersField");
        Label pxNumbersHint = new Label("numerisch (5001), Komma-Liste (999,5001) oder MULTI");
        pxNumbersHint.setId("pxNumbersHint");
        pxNumbersHint.getStyleClass().add("field-hint");
        Label pxNumbersError = new Label();
        pxNumbersError.setId("pxNumbersError");
        pxNumbersError.getStyleClass().add("field-error");
        pxNumbersError.setWrapText(true);
        // Error labels start hidden and unmanaged; they appear only after a value fails
        // validation.
        pxNumbersError.setVisible(false);
        pxNumbersError.setManaged(false);

        // Schluessel-Feld.
        TextField authField = new TextField();
        authField.setId("authField");
        Label authHint = new Label("mindestens 6 Zeichen");
        authHint.setId("authHint");
        authHint.getStyleClass().add("field-hint");
        Label authError = new Label();
        authError.setId("authError");
        authError.getStyleClass().add("field-error");
        authError.setWrapText(true);
        authError.setVisible(false);
        authError.setManaged(false);

        // Felder in einem GridPane (Label-Spalte + Wert-Spalte).
        GridPane grid = new GridPane();
        grid.setId("setupGrid");
        grid.setHgap(12);
        grid.setVgap(4);
        ColumnConstraints labelCol = new ColumnConstraints();
        labelCol.setMinWidth(120);
        labelCol.setHalignment(HPos.LEFT);
        ColumnConstraints valueCol = new ColumnConstraints();
        valueCol.setHgrow(Priority.ALWAYS);
        valueCol.setHalignment(HPos.LEFT);
        valueCol.setFillWidth(true);
        grid.getColumnConstraints().addAll(labelCol, valueCol);

        Label pxLabel = new Label("Kundennummer:");
        pxLabel.getStyleClass().add("field-label");
        Label authLabel = new Label("Schluessel:");
        authLabel.getStyleClass().add("field-label");

        grid.add(pxLabel, 0, 0);
        grid.add(pxNumbersField, 1, 0);
        grid.add(pxNumbersHint, 1, 1);
        grid.add(pxNumbersError, 1, 2);
        grid.add(authLabel, 0, 3);
        grid.add(authField, 1, 3);
        grid.add(authHint, 1, 4);
        grid.add(authError, 1, 5);

        // Footer mit Aktionen.
        Button cancel = new Button("Abbrechen");
        cancel.setId("cancelButton");
        cancel.getStyleClass().add("button-secondary");
        cancel.setOnAction(e -> onCancel.run());

        Button save = new Button("Speichern");
        save.setId("saveButton");
        save.getStyleClass().add("button-primary");
        // As default button, Enter triggers save, but only while it is enabled.
        save.setDefaultButton(true);
        // Must start disabled: validation runs only on text changes, so an untouched form never
        // reaches the listeners.
        save.setDisable(true);
        // Reads the field texts at click time. Every change has already passed through the
        // listeners, so these are the validated values.
        save.setOnAction(e -> onSave.accept(pxNumbersField.getText(), authField.getText()));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // The growing spacer pushes both buttons to the right edge.
        HBox footer = new HBox(8.0, spacer, cancel, save);
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setId("setupFooter");

        // Live-Validierung bei jeder Aenderung: "Speichern" ist erst
        // aktiv, wenn beide Felder valide sind.
        // One-element arrays let both lambdas write the latest result of each field. Captured
        // locals must be effectively final.
        final boolean[] pxOk = { false };
        final boolean[] authOk = { false };

        pxNumbersField.textProperty().addListener((obs, oldV, newV) -> {
            CredentialValidator.Result r = CredentialValidator.validatePxNumbers(newV);
            pxOk[0] = r.ok();
            if (r.ok()) {
                pxNumbersError.setVisible(false);
                pxNumbersError.setManaged(false);
                // Clears the old message so a later failure never shows stale text.
                pxNumbersError.setText("");
            } else {
                pxNumbersError.setText(r.message());
                pxNumbersError.setVisible(true);
                pxNumbersError.setManaged(true);
            }
            // Recomputed from both flags so a change in either field can enable or disable save.
            save.setDisable(!pxOk[0] || !authOk[0]);
        });

        authField.textProperty().addListener((obs, oldV, newV) -> {
            CredentialValidator.Result r = CredentialValidator.validateAuthString(newV);
            authOk[0] = r.ok();
            if (r.ok()) {
                authError.setVisible(false);
                authError.setManaged(false);
                authError.setText("");
            } else {
                authError.setText(r.message());
                authError.setVisible(true);
                authError.setManaged(true);
            }
            save.setDisable(!pxOk[0] || !authOk[0]);
        });

        // Vor-Fuellung der Kundennummer; laeuft ueber den Listener und
        // wird damit sofort validiert.
        if (prefillPxNumbers != null) {
            pxNumbersField.setText(prefillPxNumbers);
        }

        VBox root = new VBox(
            12.0,
            headline,
            intro,
            warningBanner,
            grid,
            footer,
            VersionFooter.build()
        );
        root.setPadding(new Insets(16));
        root.setFillWidth(true);
        return root;
    }

    /**
     * Baut eine <em>vollstaendige</em> Scene mit dem Stylesheet
     * aus dem geteilten {@link Theme}-Util.
     */
    public Scene buildScene(BiConsumer<String, String> onSave, Runnable onCancel) {
        Region root = buildRoot(onSave, onCancel);
        // Same 640x400 geometry as the re-auth variant below.
        Scene scene = new Scene(root, 640, 400);
        Theme.apply(scene);
        return scene;
    }

    /**
     * Re-Auth-Variante: gleiche Geometrie + CSS wie
     * {@link #buildScene(BiConsumer, Runnable)}, aber mit
     * Pre-Fill des Kundennummer-Felds und optionalem
     * Hinweis-/Fehlertext im Warning-Banner ganz oben.
     */
    public Scene buildSceneForReauth(
        String prefillPxNumbers,
        String warningMessage,
        BiConsumer<String, String> onSave,
        Runnable onCancel
    ) {
        Region root = buildRoot(onSave, onCancel, prefillPxNumbers, warningMessage);
        // Shares the size and stylesheet of buildScene so both setup screens look identical.
        Scene scene = new Scene(root, 640, 400);
        Theme.apply(scene);
        return scene;
    }
}
