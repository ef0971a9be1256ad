/*
 * Builds a practice selection screen with no window handling. buildRoot turns each string in the
 * list into one button that passes that same string to onSelect, and buildScene wraps the root in
 * a fixed 800×400 scene with the theme applied.
 */
package app.sollenex.client.ui;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Selection screen for several practices. Offers one button per practice
 * number; on click the selected number is passed to {@code onSelect}.
 */
public final class MultiPxView {

    public Region buildRoot(final List<String> pxNumbers, final Consumer<String> onSelect) {
        Objects.requireNonNull(pxNumbers, "pxNumbers");
        Objects.requireNonNull(onSelect, "onSelect");

        Label headline = new Label("Bitte Praxis wählen:");
        headline.setId("multiPxHeadline");
        headline.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

        HBox buttonRow = new HBox(20);
        buttonRow.setId("pxButtonRow");
        buttonRow.setAlignment(Pos.CENTER_LEFT);

        // Buttons appear left to right in list order; an empty list leaves only the headline and
        // version footer.
        for (String pxNr : pxNumbers) {
            Button btn = new Button(pxNr);
            btn.setId("pxButton-" + pxNr);
            btn.getStyleClass().add("button-primary");
            btn.setMinWidth(100);
            // Each lambda captures its own loop value, so every button reports exactly the number
            // it displays.
            btn.setOnAction(e -> onSelect.accept(pxNr));
            buttonRow.getChildren().add(btn);
        }

        VBox root = new VBox(12, headline, buttonRow, VersionFooter.build());
        root.setPadding(new Insets(16));
        root.setFillWidth(true);
        return root;
    }

    public Scene buildScene(final List<String> pxNumbers, final Consumer<String> onSelect) {
        Region root = buildRoot(pxNumbers, onSelect);
        Scene scene = new Scene(root, 800, 400);
        Theme.apply(scene);
        return scene;
    }
}
