package app.sollenex.client.ui;

import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Warte-Anzeige — Spinner + Status-Text.
 *
 * Layout: vertikaler Stack mit dem {@link ProgressIndicator}-Spinner
 * oben und dem Statustext darunter, beide mittig ausgerichtet.
 *
 * Die Konstruktion des Roots ist ueber {@link #buildRoot(String)} public
 * erreichbar, damit Tests ohne {@code Stage.show()} gegen
 * {@code progressIndicator#spinner} und {@code label#statusLabel}
 * zielen koennen.
 */
public final class WaitView {

    /**
     * Baut den Warte-Dialog-Root mit dem gegebenen Statustext.
     *
     * @param statusText beschreibender Statustext.
     * @return Root-Node (Layout: Spinner oben, Label darunter, mittig).
     */
    public Region buildRoot(String statusText) {
        // Null text is rejected before any node is built.
        Objects.requireNonNull(statusText, "statusText");

        // A ProgressIndicator without progress value is indeterminate, so it spins until the scene
        // is replaced.
        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setId("spinner");
        // Fixed 64x64 preferred size keeps the spinner from stretching with the window.
        spinner.setPrefSize(64.0, 64.0);

        Label status = new Label(statusText);
        status.setId("statusLabel");
        status.getStyleClass().add("field-label");
        status.setWrapText(true);

        VBox root = new VBox(16.0, spinner, status);
        // Centers the spinner and the label both vertically and horizontally.
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(16));
        root.setFillWidth(true);
        return root;
    }

    /**
     * Baut eine <em>vollstaendige</em> Scene mit dem Stylesheet aus
     * dem {@link Theme}-Util.
     */
    public Scene buildScene(String statusText) {
        Region root = buildRoot(statusText);
        // Fixed 400x240 window size, smaller than the other dialogs.
        Scene scene = new Scene(root, 400, 240);
        Theme.apply(scene);
        return scene;
    }
}
