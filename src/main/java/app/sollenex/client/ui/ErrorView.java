package app.sollenex.client.ui;

import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Error view: error headline with the complete detail text below and an
 * [OK] button that fires the close callback.
 *
 * <p>Pure scene/node factory without window or close logic – same
 * pattern as {@link CommentDialog}: {@link #buildRoot} is usable and
 * testable without a window; the caller owns the window and handles
 * closing in its callback.</p>
 */
public final class ErrorView {

    /**
     * Root node of the error dialog.
     *
     * @param headline   short error headline
     * @param detailText complete detail text
     * @param onClose    called when [OK] is hit
     */
    public Region buildRoot(final String headline,
                            final String detailText,
                            final Runnable onClose) {
        // The checks fail before any node is built. An empty detail text is accepted and simply
        // shows nothing.
        Objects.requireNonNull(headline, "headline");
        Objects.requireNonNull(detailText, "detailText");
        Objects.requireNonNull(onClose, "onClose");

        Label headlineLabel = new Label(headline);
        headlineLabel.setId("errorHeadline");
        headlineLabel.getStyleClass().add("error-headline");
        headlineLabel.setWrapText(true);

        // Wrapping lets a long detail text break across lines within the fixed 480 px width
        // instead of running off to the side.
        Label detail = new Label(detailText);
        detail.setId("errorDetail");
        detail.getStyleClass().add("field-label");
        detail.setWrapText(true);
        // A detail text taller than the room left scrolls instead of being cut off.
        ScrollPane detailScroll = new ScrollPane(detail);
        detailScroll.getStyleClass().add("error-detail-scroll");
        detailScroll.setFitToWidth(true);
        VBox.setVgrow(detailScroll, Priority.ALWAYS);

        Button ok = new Button("OK");
        ok.setId("okButton");
        ok.getStyleClass().add("button-primary");
        // As the default button, [OK] also fires on Enter unless the focused control consumes the
        // key.
        ok.setDefaultButton(true);
        ok.setOnAction(e -> onClose.run());

        HBox footer = new HBox(ok);
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setId("errorFooter");

        VBox root = new VBox(12, headlineLabel, detailScroll, footer, VersionFooter.build());
        root.setPadding(new Insets(16));
        root.setFillWidth(true);
        return root;
    }

    /** Builder for the dialog scene – fixed size 480×240. */
    public Scene buildScene(final String headline,
                            final String detailText,
                            final Runnable onClose) {
        Region root = buildRoot(headline, detailText, onClose);
        // A long wrapped detail text scrolls within the 240 px height.
        Scene scene = new Scene(root, 480, 240);
        Theme.apply(scene);
        return scene;
    }
}
