/*
 * Builds the JavaFX screen that shows a Bonität result for one patient. buildRoot creates a
 * BonityResultViewModel, and the private builders turn its texts, visibility flags and style class
 * into a grid, a status panel, a comment label and a footer, all stacked in one VBox. buildScene
 * wraps that root in a fixed-size Scene and applies Theme. No fields are kept, so every call
 * builds a fresh node tree, and closing is left to the caller's onClose.
 */
package app.sollenex.client.ui;

import app.sollenex.client.domain.BonityResult;
import app.sollenex.client.domain.Patient;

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
 * Builds the Bonität result view. {@link #buildRoot} produces the JavaFX node
 * tree without touching a Stage, {@link #buildScene} wraps it into a sized Scene.
 *
 * <p>Layout (VBox):
 * <ol>
 *   <li>title — "Bonitätsprüfung — Ergebnis"</li>
 *   <li>patient grid (label/value pairs)</li>
 *   <li>status panel (headline + coverage + valid-until) with status color class</li>
 *   <li>remark line (only if present)</li>
 *   <li>footer — "Schließen" button</li>
 *   <li>version footer</li>
 * </ol>
 *
 * <p>The {@code onClose} hook lets the caller control close semantics.
 */
public final class BonityResultView {

    /**
     * All three arguments are required; any null fails with NullPointerException before a node is
     * created.
     */
    public Region buildRoot(final Patient patient, final BonityResult result, final Runnable onClose) {
        Objects.requireNonNull(patient, "patient");
        Objects.requireNonNull(result, "result");
        Objects.requireNonNull(onClose, "onClose");

        final BonityResultViewModel vm = new BonityResultViewModel(patient, result);

        final Label title = new Label("Bonitätsprüfung — Ergebnis");
        title.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

        final GridPane patientGrid = buildPatientGrid(vm);
        final VBox statusPanel = buildStatusPanel(vm);
        final Label kommentar = buildKommentarLabel(vm);
        final HBox footer = buildFooter(onClose);

        // Children sit 12 px apart in this fixed order; the comment label is always added but
        // collapses when there is no remark.
        final VBox root = new VBox(12, title, patientGrid, statusPanel, kommentar, footer, VersionFooter.build());
        root.setPadding(new Insets(16));
        root.setFillWidth(true);
        return root;
    }

    public Scene buildScene(final Patient patient, final BonityResult result, final Runnable onClose) {
        final Region root = buildRoot(patient, result, onClose);
        // The window opens at 560 by 460 pixels, and Theme.apply receives the finished Scene.
        final Scene scene = new Scene(root, 560, 460);
        Theme.apply(scene);
        return scene;
    }

    private GridPane buildPatientGrid(final BonityResultViewModel vm) {
        final GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(6);
        grid.setId("patientGrid");

        // The label column keeps at least 120 px so labels line up, while the value column takes
        // all extra width.
        final ColumnConstraints labelCol = new ColumnConstraints();
        labelCol.setMinWidth(120);
        labelCol.setHalignment(HPos.LEFT);
        final ColumnConstraints valueCol = new ColumnConstraints();
        valueCol.setHgrow(Priority.ALWAYS);
        valueCol.setHalignment(HPos.LEFT);
        grid.getColumnConstraints().addAll(labelCol, valueCol);

        addRow(grid, 0, "Name:", vm.getNameText(), "nameValue");
        addRow(grid, 1, "Geburt:", vm.getBirthdayText(), "birthdayValue");
        addRow(grid, 2, "Adresse:", vm.getStreetText(), "streetValue");
        // The empty label in row 3 places zip and city under the street as a second address line.
        addRow(grid, 3, "", vm.getCityText(), "cityValue");
        return grid;
    }

    private static void addRow(final GridPane grid, final int row, final String label, final String value, final String valueId) {
        final Label l = new Label(label);
        l.getStyleClass().add("field-label");
        final Label v = new Label(value);
        v.getStyleClass().add("field-value");
        // The ids give each value label a fixed handle for CSS id selectors and scene lookups.
        v.setId(valueId);
        grid.add(l, 0, row);
        grid.add(v, 1, row);
    }

    private VBox buildStatusPanel(final BonityResultViewModel vm) {
        final Label headline = new Label(vm.getHeadline());
        headline.getStyleClass().add("headline");
        headline.setId("headline");

        final Label coverage = new Label("Max. Ankaufbetrag: " + vm.getCoverageText());
        coverage.getStyleClass().add("field-value");
        coverage.setId("coverage");
        // Visible and managed are set together: hiding alone would still reserve the label's
        // space, while unmanaged removes it from layout. Only GREEN results with a coverage show
        // it.
        coverage.setVisible(vm.isCoverageVisible());
        coverage.setManaged(vm.isCoverageVisible());

        final Label validUntil = new Label("Gültig bis: " + vm.getValidUntilText());
        validUntil.getStyleClass().add("field-value");
        validUntil.setId("validUntil");
        validUntil.setVisible(vm.isValidUntilVisible());
        validUntil.setManaged(vm.isValidUntilVisible());

        final VBox panel = new VBox(8, headline, coverage, validUntil);
        // Besides the shared panel class, the panel gets panel-green, panel-yellow or panel-red
        // from the view model, which is how the status color is applied.
        panel.getStyleClass().addAll("panel", vm.getPanelStyleClass());
        panel.setId("statusPanel");
        return panel;
    }

    private Label buildKommentarLabel(final BonityResultViewModel vm) {
        final Label label = new Label(vm.isBemerkungVisible() ? "Kommentar: " + vm.getBemerkungText() : "");
        label.getStyleClass().add("bemerkung");
        label.setId("bemerkung");
        label.setWrapText(true);
        // An unbounded max width lets the label stretch to the VBox width, so text wraps at the
        // window edge rather than at its preferred width.
        label.setMaxWidth(Double.MAX_VALUE);
        label.setVisible(vm.isBemerkungVisible());
        label.setManaged(vm.isBemerkungVisible());
        return label;
    }

    private HBox buildFooter(final Runnable onClose) {
        final Button close = new Button("Schließen");
        close.getStyleClass().add("button-primary");
        close.setId("closeButton");
        // The button only runs onClose; the view itself never closes or hides a window.
        close.setOnAction(e -> onClose.run());
        final HBox footer = new HBox(close);
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setId("footer");
        return footer;
    }
}
