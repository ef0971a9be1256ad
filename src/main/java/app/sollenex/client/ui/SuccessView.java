package app.sollenex.client.ui;

import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Erfolgs-Dialog: Symbol, Erfolgs-Headline + Detail-Text und
 * OK-Button.
 *
 * Die Konstruktion des Roots ist ueber {@link #buildRoot}
 * public erreichbar, damit Tests ohne {@code Stage.show()}
 * gegen {@code label#successHeadline} bzw. {@code label#successDetail}
 * bzw. {@code button#okButton} zielen koennen.
 */
public final class SuccessView {

    /**
     * Baut den Success-Dialog mit der gegebenen {@code headline} und
     * dem {@code detailText}; ruft beim Klick auf {@code OK}
     * {@code onClose}.
     *
     * @param headline Hauptueberschrift.
     * @param detailText zweiter Satz mit Details.
     * @param onClose Callback fuer den OK-Button.
     * @return Root-Node.
     */
    public Region buildRoot(String headline, String detailText, Runnable onClose) {
        // All three arguments are rejected when null, before any node is built.
        Objects.requireNonNull(headline, "headline");
        Objects.requireNonNull(detailText, "detailText");
        Objects.requireNonNull(onClose, "onClose");

        Label icon = new Label("✔");
        icon.setId("successIcon");
        icon.getStyleClass().add("success-icon");

        Label headlineLabel = new Label(headline);
        headlineLabel.setId("successHeadline");
        headlineLabel.getStyleClass().add("success-headline");
        headlineLabel.setWrapText(true);

        Label detail = new Label(detailText);
        detail.setId("successDetail");
        detail.getStyleClass().add("success-detail");
        detail.setWrapText(true);

        Button ok = new Button("OK");
        ok.setId("okButton");
        ok.getStyleClass().add("button-primary");
        // Enter triggers OK and runs onClose.
        ok.setDefaultButton(true);
        ok.setOnAction(e -> onClose.run());

        HBox footer = new HBox(ok);
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setId("successFooter");

        VBox panel = new VBox(8.0, icon, headlineLabel, detail);
        panel.setId("successPanel");
        panel.getStyleClass().addAll("panel", "panel-success");
        panel.setAlignment(Pos.CENTER_LEFT);

        // The button sits outside the styled panel, so the panel classes frame only the icon and
        // texts.
        VBox root = new VBox(16.0, panel, footer, VersionFooter.build());
        root.setPadding(new Insets(16));
        root.setFillWidth(true);
        return root;
    }

    /** Baut eine komplette Scene mit dem Theme-Stylesheet. */
    public Scene buildScene(String headline, String detailText, Runnable onClose) {
        Region root = buildRoot(headline, detailText, onClose);
        // Fixed 520x280 window size for the success dialog.
        Scene scene = new Scene(root, 520, 280);
        Theme.apply(scene);
        return scene;
    }
}
