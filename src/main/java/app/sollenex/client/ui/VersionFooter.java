package app.sollenex.client.ui;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import px.Conf;

/**
 * Fußzeile mit der Versionsangabe fuer die Dialoge.
 *
 * Die Versionsangabe steht rechts unten in einem kleinen,
 * nicht-interaktiven Label (CSS-Klasse {@code version-footer}).
 *
 * Public ueber {@link #build()} (primaere Variante) und
 * {@link #build(String)} (Test-Variante mit expliziter Version).
 *
 * Jeder Aufruf liefert eine neue {@link HBox}-Instanz
 * (kein statischer Cache).
 */
public final class VersionFooter {

    private VersionFooter() {
        // Static-Util-Klasse; nicht instanzierbar.
    }

    /**
     * Liefert die Version-Footer-Zeile mit der aktuellen
     * Programmversion. Rechts ausgerichtet, nicht interaktiv.
     *
     * @return neue {@link HBox} bei <em>jedem</em> Aufruf.
     */
    public static HBox build() {
        return build(Conf.VERSION);
    }

    /**
     * Test-Hook: liefert eine HBox mit einer expliziten Version.
     * Das Label traegt die CSS-Klasse {@code version-footer}; die
     * IDs {@code versionFooter} / {@code versionLabel} erlauben Tests,
     * die Inhalte zu finden.
     *
     * @param version  Versionswert — wird mit Prefix
     *                 {@code "v "} dargestellt.
     * @return neue {@link HBox} mit Spacer und Version-Label.
     */
    static HBox build(String version) {
        // String concatenation means a null version renders as "v null".
        Label label = new Label("v " + version);
        label.setId("versionLabel");
        label.getStyleClass().add("version-footer");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // A new HBox per call is required because a JavaFX node can have only one parent. A shared
        // instance would move between dialogs. The growing spacer pushes the label to the right.
        HBox box = new HBox(spacer, label);
        box.setId("versionFooter");
        box.setAlignment(Pos.CENTER_RIGHT);
        return box;
    }
}
