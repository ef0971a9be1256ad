package app.sollenex.client.ui;

import java.net.URL;
import java.util.Objects;

import javafx.scene.Scene;

/**
 * Theme-Klasse der FarcClient-Dialoge. Haengt das Stylesheet unter
 * {@link #CSS_PATH} in eine {@link Scene} ein — die UI-Ansichten
 * rufen {@code apply(scene)} statt den Pfad selbst aufzuloesen.
 */
public final class Theme {

    /** Pfad des CSS relativ zur Classpath-Root. */
    public static final String CSS_PATH = "/farc.css";

    private Theme() {
        // Static-Util-Klasse; nicht instanzierbar.
    }

    /** Liefert die Stylesheet-URL fuer Tests und Sanity-Checks. */
    public static URL stylesheetUrl() {
        // The leading slash resolves against the classpath root, not this class's package.
        URL url = Theme.class.getResource(CSS_PATH);
        // Fails fast instead of returning a scene without styles.
        if (url == null) {
            throw new IllegalStateException("Stylesheet nicht im Classpath: " + CSS_PATH);
        }
        return url;
    }

    /**
     * Hängt das FarcClient-Stylesheet in die uebergebene {@link Scene}
     * ein. Jeder Aufruf fuegt den Eintrag erneut hinzu; gedacht fuer
     * einen Aufruf pro neu gebauter Scene.
     */
    public static void apply(Scene scene) {
        Objects.requireNonNull(scene, "scene");
        // No duplicate check. Calling this twice on one scene adds the same URL twice.
        scene.getStylesheets().add(stylesheetUrl().toExternalForm());
    }
}
