package app.sollenex.client.ui;

import app.sollenex.client.update.UpdateInfo;

import java.util.Objects;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Update-Dialog — Headline, Version-Diff, optionale
 * Notizen, die Footer-Aktionen "Spaeter" und "Jetzt installieren".
 *
 * Layout:
 * <ul>
 *   <li>Headline-Text {@code "Update verfuegbar"} mit
 *       CSS-Klasse {@code headline}.</li>
 *   <li>GridPane mit drei Zeilen (Aktuell / Neu / Groesse) und
 *       CSS-Klassen {@code field-label} / {@code field-value}.</li>
 *   <li>VBox mit Notizen (nur sichtbar, wenn {@link UpdateInfo#notes()}
 *       vorhanden und nicht leer ist — sonst kein leerer Block).</li>
 *   <li>Footer-HBox mit "Spaeter" (sekundaer, ruft {@code onLater})
 *       und "Jetzt installieren" (primaer, Default-Button, ruft
 *       {@code onInstallNow}).</li>
 *   <li>Version-Footer (geteiltes {@link VersionFooter}-Widget).</li>
 * </ul>
 *
 * Die Konstruktion des Roots ist ueber {@link #buildRoot} public
 * erreichbar, damit Tests ohne {@code Stage.show()} gegen
 * {@code button#installNowButton} / {@code button#laterButton} /
 * {@code label#currentVersionValue} / {@code label#newVersionValue}
 * / {@code label#sizeValue} / {@code label#notesText} zielen koennen.
 */
public final class UpdatePromptDialog {

    /**
     * Baut den UpdatePromptDialog-Root.
     *
     * @param info         die Update-Informationen.
     * @param currentVersion die aktuelle Version; wird in der
     *                     "Aktuell"-Zeile gerendert.
     * @param onInstallNow wird beim Klick auf "Jetzt installieren"
     *                     aufgerufen.
     * @param onLater      wird beim Klick auf "Spaeter" aufgerufen.
     * @return Root-Node.
     */
    public Region buildRoot(
        UpdateInfo info,
        String currentVersion,
        Runnable onInstallNow,
        Runnable onLater
    ) {
        // Nulls are rejected up front; the grid and notes box read these values directly.
        Objects.requireNonNull(info, "info");
        Objects.requireNonNull(currentVersion, "currentVersion");
        Objects.requireNonNull(onInstallNow, "onInstallNow");
        Objects.requireNonNull(onLater, "onLater");

        Label headline = new Label("Update verfügbar");
        headline.setId("updateHeadline");
        headline.getStyleClass().add("headline");
        headline.setWrapText(true);

        GridPane infoGrid = buildInfoGrid(info, currentVersion);
        VBox notesBox = buildNotesBox(info);
        HBox footer = buildFooter(onInstallNow, onLater);

        VBox root = new VBox(
            12.0,
            headline,
            infoGrid,
            notesBox,
            footer,
            VersionFooter.build()
        );
        root.setPadding(new Insets(16));
        root.setFillWidth(true);
        return root;
    }

    /** Baut eine komplette Scene mit dem Theme-Stylesheet. */
    public Scene buildScene(
        UpdateInfo info,
        String currentVersion,
        Runnable onInstallNow,
        Runnable onLater
    ) {
        Region root = buildRoot(info, currentVersion, onInstallNow, onLater);
        Scene scene = new Scene(root, 560, 360);
        Theme.apply(scene);
        return scene;
    }

    /**
     * Grid-Pane mit drei Zeilen: Aktuell / Neu / Groesse. Label-
     * Spalte mit Mindestbreite, Wert-Spalte waechst mit.
     */
    private GridPane buildInfoGrid(UpdateInfo info, String currentVersion) {
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(6);
        grid.setId("updateInfoGrid");

        ColumnConstraints labelCol = new ColumnConstraints();
        labelCol.setMinWidth(120);
        labelCol.setHalignment(HPos.LEFT);

        ColumnConstraints valueCol = new ColumnConstraints();
        valueCol.setHgrow(Priority.ALWAYS);
        valueCol.setHalignment(HPos.LEFT);

        grid.getColumnConstraints().addAll(labelCol, valueCol);

        addRow(grid, 0, "Aktuell:", currentVersion, "currentVersionValue");
        addRow(grid, 1, "Neu:", info.version(), "newVersionValue");
        // The raw byte count goes through formatSize, so the row shows Bytes, KB or MB.
        addRow(grid, 2, "Größe:", formatSize(info.sizeBytes()), "sizeValue");
        return grid;
    }

    /**
     * Only the value label gets an ID; tests look up values, not captions.
     */
    private static void addRow(GridPane grid, int row, String label, String value, String valueId) {
        Label l = new Label(label);
        l.getStyleClass().add("field-label");
        Label v = new Label(value);
        v.getStyleClass().add("field-value");
        v.setId(valueId);
        grid.add(l, 0, row);
        grid.add(v, 1, row);
    }

    /**
     * Notizen-Box. Wird bei fehlenden oder leeren Notizen
     * ausgeblendet (kein leerer Block).
     */
    private VBox buildNotesBox(UpdateInfo info) {
        Label notes = new Label();
        notes.setId("notesText");
        notes.getStyleClass().add("field-value");
        notes.setWrapText(true);
        VBox box = new VBox(4.0, notes);
        box.setId("notesBox");
        box.getStyleClass().add("attachment-list");
        // Notes must be present and non-blank; a whitespace-only note hides the box.
        if (info.notes().isPresent() && !info.notes().get().isBlank()) {
            notes.setText(info.notes().get());
            box.setVisible(true);
            box.setManaged(true);
        } else {
            // Unmanaged, so the hidden box adds neither height nor VBox spacing.
            box.setVisible(false);
            box.setManaged(false);
        }
        return box;
    }

    private HBox buildFooter(Runnable onInstallNow, Runnable onLater) {
        Button later = new Button("Später");
        later.setId("laterButton");
        later.getStyleClass().add("button-secondary");
        later.setOnAction(e -> onLater.run());

        Button installNow = new Button("Jetzt installieren");
        installNow.setId("installNowButton");
        installNow.getStyleClass().add("button-primary");
        // Enter triggers the install, not "later".
        installNow.setDefaultButton(true);
        installNow.setOnAction(e -> onInstallNow.run());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox footer = new HBox(8.0, spacer, later, installNow);
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setId("updateFooter");
        return footer;
    }

    /** Formatiert eine Byte-Groesse lesbar: Bytes, sonst gerundet
     *  in KB oder MB. */
    static String formatSize(long bytes) {
        // Thresholds are binary (1024). Examples: 1023 gives "1023 Bytes", and 1536 gives 1.5,
        // rounded to "2 KB". 1048575 rounds up to "1024 KB", and 5500000 is about 5.25, giving "5
        // MB". There is no GB step, so large sizes stay in MB, and negative values fall into the
        // Bytes branch.
        if (bytes < 1024) {
            return bytes + " Bytes";
        }
        if (bytes < 1024 * 1024) {
            double kb = bytes / 1024.0;
            // Math.round rounds half up and returns a long, so no decimal places appear.
            return Math.round(kb) + " KB";
        }
        double mb = bytes / 1024.0 / 1024.0;
        return Math.round(mb) + " MB";
    }
}
