package app.sollenex.client.ui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Pure scene/node factory for the comment + attachments dialog.
 *
 * <p>Two entry points coexist:</p>
 * <ul>
 *   <li>the read-only {@code buildRoot/Scene(headline, attachments,
 *       onSend, onCancel)};</li>
 *   <li>the editable-attachments variant {@code ...(…, allowAddFiles, …)}
 *       and the file-picker variant {@code buildSceneWithFilePicker/…},
 *       where further files can be added and [Abrechnung senden] is
 *       disabled while the attachment list is empty.</li>
 * </ul>
 *
 * <p>By default the attachment panel is read-only. Each attachment row
 * shows the path plus its size in KB. With {@code allowAddFiles} an
 * "Abrechnungs-Datei hinzufügen…" button opens a {@link FileChooser} for
 * <b>several</b> files at once; the picked files are appended to the list.
 * There is no size gate.</p>
 *
 * <p>This is the pure scene factory, not a window: {@link #buildScene} is
 * usable and testable without a window. Showing and closing the window is
 * up to the caller; here only the two callbacks {@code onSend}/{@code
 * onCancel} fire.</p>
 */
public final class CommentDialog {

    /** Comment area rows. */
    private static final int COMMENT_AREA_ROWS = 6;

    /** Fixed dialog scene size. */
    private static final int SCENE_WIDTH = 640;
    /**
     * The height is shared by both scene variants; only the picker variants widen the scene.
     */
    private static final int SCENE_HEIGHT = 480;

    /** Wider scene for the file-picker variants so that attachment paths
     *  (deeper directories) stay legible. */
    private static final int PICKER_SCENE_WIDTH = 760;

    /**
     * Builder for the root node – convenient for tests without a scene.
     * Attachment panel stays read-only.
     *
     * @param headlineText header above the attachment list
     * @param attachments files that were actually put in the bundle
     * @param onSend      called with the comment text in the text field
     * @param onCancel    called when [Abbrechen] is hit
     */
    public Region buildRoot(final String headlineText, final List<Path> attachments,
                            final Consumer<String> onSend, final Runnable onCancel) {
        // With allowAddFiles false the rows are plain labels, no add button exists and [Abrechnung
        // senden] is never disabled.
        return buildRoot(headlineText, attachments, false, onSend, onCancel);
    }

    /**
     * Builder for the root node with optional editability of the attachment
     * panel.
     *
     * @param headlineText header above the attachment list
     * @param attachments the current attachment list – if it is an
     *                    {@link ObservableList}, precisely this list object
     *                    backs the panel and is updated in place
     * @param allowAddFiles {@code true}: an add-file button is shown and
     *                    [Abrechnung senden] is disabled while the list is
     *                    empty. {@code false}: panel read-only, rows as plain
     *                    {@link Label}s
     * @param onSend      called with the comment text in the text field
     * @param onCancel    called when [Abbrechen] is hit
     */
    public Region buildRoot(final String headlineText, final List<Path> attachments,
                            final boolean allowAddFiles,
                            final Consumer<String> onSend, final Runnable onCancel) {
        // A null onBonityIni means no Bonitäts-Ini button is created.
        return buildRoot(headlineText, attachments, allowAddFiles, null,
                onSend, onCancel);
    }

    /**
     * @param onBonityIni {@code null}: no Bonitäts-Ini button – only when
     *                    set, a button opens an ini picker and passes the
     *                    chosen file to this callback
     */
    private Region buildRoot(final String headlineText, final List<Path> attachments,
                            final boolean allowAddFiles,
                            final Consumer<Path> onBonityIni,
                            final Consumer<String> onSend, final Runnable onCancel) {
        // These checks run before any node is built, so a null argument fails before a half-built
        // dialog exists. onBonityIni is the only callback allowed to be null.
        Objects.requireNonNull(headlineText, "headlineText");
        Objects.requireNonNull(attachments, "attachments");
        Objects.requireNonNull(onSend, "onSend");
        Objects.requireNonNull(onCancel, "onCancel");

        Label headline = new Label(headlineText);
        headline.setId("headline");
        headline.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
        headline.setWrapText(true);

        Label attachmentsCaption = new Label("Folgende Dateien werden gesendet:");
        attachmentsCaption.getStyleClass().add("field-label");

        // When the caller passes an ObservableList, this same object backs the panel, the send
        // gate and the file chooser. Otherwise the dialog works on its own copy.
        ObservableList<Path> attachmentList = sharedOrCopy(attachments);
        VBox attachmentsBox = buildAttachmentsBox(attachmentList);

        Label commentCaption = new Label("Kommentar (optional):");
        commentCaption.getStyleClass().add("field-label");

        TextArea commentArea = new TextArea();
        commentArea.setId("commentArea");
        commentArea.getStyleClass().add("comment-area");
        commentArea.setPrefRowCount(COMMENT_AREA_ROWS);
        commentArea.setWrapText(true);

        // The button is only created here. Its real action is bound further down, once a window
        // exists.
        Button addFileButton = null;
        if (allowAddFiles) {
            addFileButton = new Button("Abrechnungs-Datei hinzufügen…");
            addFileButton.setId("addFileButton");
            addFileButton.getStyleClass().add("button-secondary");
        }
        Button bonityButton = null;
        if (onBonityIni != null) {
            bonityButton = new Button("Bonitäts-Ini senden");
            bonityButton.setId("bonityButton");
            bonityButton.getStyleClass().add("button-secondary");
        }
        HBox footer = buildFooter(commentArea, attachmentList, allowAddFiles,
                addFileButton, bonityButton, onSend, onCancel);

        // The child order is the vertical layout, top to bottom, with the version footer always
        // last.
        VBox root = new VBox(12,
                headline,
                attachmentsCaption,
                attachmentsBox,
                commentCaption,
                commentArea,
                footer,
                VersionFooter.build());
        root.setPadding(new Insets(16));
        root.setFillWidth(true);
        // Button actions once the window is there – see bindWhenWindowReady.
        if (addFileButton != null) {
            // addFileButton is assigned twice, so it is not effectively final. The lambdas need
            // this final local.
            Button btn = addFileButton;
            bindWhenWindowReady(root, btn, win -> btn.setOnAction(e -> openFileChooser(win, attachmentList)));
        }
        if (bonityButton != null) {
            Button btn = bonityButton;
            bindWhenWindowReady(root, btn, win -> btn.setOnAction(e -> openIniChooser(win, onBonityIni)));
        }
        return root;
    }

    /**
     * Binds the button action once the root is attached to a window –
     * {@link FileChooser} wants a {@link Window} as owner, and
     * the window does not exist until the scene has been put on a stage.
     * Until then the button has a no-op action.
     */
    private static void bindWhenWindowReady(final Region root, final Button button,
                                            final Consumer<Window> binder) {
        // A click before the scene sits in a window is a no-op instead of opening a chooser
        // without an owner.
        button.setOnAction(e -> { });
        // The listener fires only on a scene change. Removing the root from its scene (newScene
        // null) keeps the previously bound action.
        root.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) {
                return;
            }
            // This is usually null when the scene was built before being put on a stage, as with
            // buildScene, so the else branch is the normal path.
            Window win = newScene.getWindow();
            if (win != null) {
                binder.accept(win);
            } else {
                newScene.windowProperty().addListener((o, oldWin, w) -> {
                    // A null window, when the scene leaves its stage, leaves the last bound action
                    // in place.
                    if (w != null) {
                        binder.accept(w);
                    }
                });
            }
        });
    }

    /**
     * Builder for the dialog scene – fixed size (see {@link #SCENE_WIDTH}),
     * read-only attachment panel.
     */
    public Scene buildScene(final String headlineText, final List<Path> attachments,
                            final Consumer<String> onSend, final Runnable onCancel) {
        return buildScene(headlineText, attachments, false, onSend, onCancel);
    }

    /**
     * Builder for the dialog scene with optional editability of the
     * attachment panel (see the node builder variant with parameter).
     */
    public Scene buildScene(final String headlineText, final List<Path> attachments,
                            final boolean allowAddFiles,
                            final Consumer<String> onSend, final Runnable onCancel) {
        Region root = buildRoot(headlineText, attachments, allowAddFiles, onSend, onCancel);
        Scene scene = new Scene(root, SCENE_WIDTH, SCENE_HEIGHT);
        Theme.apply(scene);
        return scene;
    }

    /**
     * Builder for the dialog scene with the file picker.
     *
     * @param headlineText header above the attachment list
     * @param initialAttachments files displayed at the opening; not mutated
     * @param onSend     called on [Abrechnung senden] with the comment text
     *                   and a copy of the current selection
     * @param onCancel    called when [Abbrechen] is hit
     */
    public Scene buildSceneWithFilePicker(final String headlineText,
                                          final List<Path> initialAttachments,
                                          final BiConsumer<String, List<Path>> onSend,
                                          final Runnable onCancel) {
        return buildSceneWithFilePicker(headlineText, initialAttachments, onSend,
                null, onCancel);
    }

    /**
     * Picker-scene variant with an optional Bonitäts-Ini button (see the
     * node-builder variant with {@code onBonityIni}).
     */
    public Scene buildSceneWithFilePicker(final String headlineText,
                                          final List<Path> initialAttachments,
                                          final BiConsumer<String, List<Path>> onSend,
                                          final Consumer<Path> onBonityIni,
                                          final Runnable onCancel) {
        Region root = buildRootWithFilePicker(headlineText, initialAttachments, onSend,
                onBonityIni, onCancel);
        // This uses the same height as the other variant, but the width is PICKER_SCENE_WIDTH.
        Scene scene = new Scene(root, PICKER_SCENE_WIDTH, SCENE_HEIGHT);
        Theme.apply(scene);
        return scene;
    }

    /**
     * Picker-dialog variant as a pure node builder: panel editable, gated
     * [Abrechnung senden]. Callback delivers both the comment text and the
     * current selection.
     */
    public Region buildRootWithFilePicker(final String headlineText,
                                          final List<Path> initialAttachments,
                                          final BiConsumer<String, List<Path>> onSend,
                                          final Runnable onCancel) {
        return buildRootWithFilePicker(headlineText, initialAttachments, onSend, null, onCancel);
    }

    /**
     * @param onBonityIni {@code null}: no Bonitäts-Ini button
     */
    public Region buildRootWithFilePicker(final String headlineText,
                                          final List<Path> initialAttachments,
                                          final BiConsumer<String, List<Path>> onSend,
                                          final Consumer<Path> onBonityIni,
                                          final Runnable onCancel) {
        // This check is needed here because buildRoot only sees the non-null wrapper lambda and
        // would never reject a null onSend.
        Objects.requireNonNull(onSend, "onSend");
        // Shared list: panel and send gate listen to it,
        // [Abrechnung senden] reads the current state at click time.
        ObservableList<Path> sharedList =
                FXCollections.observableArrayList(initialAttachments);
        // The selection is copied at click time, so files added after sending do not change the
        // list the callback received.
        return buildRoot(headlineText, sharedList, true, onBonityIni,
                comment -> onSend.accept(comment, new ArrayList<>(sharedList)),
                onCancel);
    }

    /**
     * When an {@link ObservableList} is provided, the caller list acts as
     * <b>shared source and target</b> – files added in the dialog write
     * back ({@link #openFileChooser} adds in place). Other lists are
     * copied into an observable copy (mutations then do not reach the
     * caller).
     */
    private static ObservableList<Path> sharedOrCopy(final List<Path> attachments) {
        // The caller's list itself is returned, not a wrapper, so mutations here are visible to
        // the caller.
        if (attachments instanceof ObservableList<Path> observable) {
            return observable;
        }
        // This copy starts from the caller's list. Later additions never reach the caller.
        return FXCollections.observableArrayList(attachments);
    }

    /** Builds the attachment list box and keeps it in sync with the list. */
    private VBox buildAttachmentsBox(final ObservableList<Path> attachments) {
        VBox box = new VBox(4);
        box.setId("attachments");
        box.getStyleClass().add("attachment-list");
        // The rows are rendered once up front, because the listener only fires on later changes.
        renderAttachments(box, attachments);
        // Any change (add, remove, replace) rebuilds all rows. Only this box is rebuilt, so the
        // comment text is kept.
        attachments.addListener((ListChangeListener<Path>) c -> renderAttachments(box, attachments));
        return box;
    }

    /** (Re)builds the attachment rows of the given list box – only this
     *  box is touched, so the other panels (e.g. the comment field) keep
     *  their state. */
    private static void renderAttachments(final VBox box, final List<Path> attachments) {
        // The box is cleared first so a re-render does not duplicate rows.
        box.getChildren().clear();
        if (attachments.isEmpty()) {
            Label placeholder = new Label("(noch keine Datei ausgewählt)");
            placeholder.setId("attachmentsPlaceholder");
            placeholder.getStyleClass().add("field-value");
            placeholder.setStyle("-fx-font-style: italic;");
            box.getChildren().add(placeholder);
        } else {
            for (Path p : attachments) {
                // Full path plus size, so a wrong or oversized file is
                // noticed at a glance.
                Label label = new Label(formatAttachmentLine(p));
                label.getStyleClass().add("field-value");
                box.getChildren().add(label);
            }
        }
    }

    /** Path plus rounded-up size in KB; missing or unreadable file just
     *  without a size. */
    private static String formatAttachmentLine(final Path p) {
        String pathText = p.toString();
        // A missing file shows the bare path with no size, and the row is still listed.
        if (!Files.exists(p)) {
            return pathText;
        }
        try {
            long bytes = Files.size(p);
            // The size is rounded up to whole KB: 0 bytes → 0 KB, 1 byte → 1 KB, 1024 → 1 KB, 1025
            // → 2 KB.
            long kb = (bytes + 1023) / 1024;
            return pathText + "  (" + kb + " KB)";
        } catch (IOException e) {
            return pathText;
        }
    }

    /**
     * Builds the button row. The send button hands the comment text to onSend, and with
     * allowAddFiles its enabled state follows whether the attachment list is empty.
     */
    private HBox buildFooter(final TextArea commentArea,
                             final ObservableList<Path> attachments,
                             final boolean allowAddFiles,
                             final Button addFileButton,
                             final Button bonityButton,
                             final Consumer<String> onSend,
                             final Runnable onCancel) {
        Button cancel = new Button("Abbrechen");
        cancel.setId("cancelButton");
        cancel.getStyleClass().add("button-secondary");
        cancel.setOnAction(e -> onCancel.run());

        Button send = new Button("Abrechnung senden");
        send.setId("sendButton");
        send.getStyleClass().add("button-primary");
        send.setDefaultButton(true);
        send.setOnAction(e -> {
            String text = commentArea.getText();
            // A null text is mapped to "", so onSend never receives null.
            onSend.accept(text == null ? "" : text);
        });
        // With an editable panel [Abrechnung senden] requires at least one
        // attachment; otherwise the button stays enabled.
        if (allowAddFiles) {
            // The initial state must be set explicitly, because the listener only reacts to later
            // changes.
            send.setDisable(attachments.isEmpty());
            attachments.addListener((ListChangeListener<Path>)
                    c -> send.setDisable(attachments.isEmpty()));
        }

        // The growing spacer pushes cancel and send to the right edge. The optional buttons stay
        // on the left.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox footer = new HBox(8);
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setId("footer");
        // The footer order is: add button, Bonitäts-Ini button, spacer, Abbrechen, Abrechnung
        // senden.
        if (addFileButton != null) {
            footer.getChildren().add(addFileButton);
        }
        if (bonityButton != null) {
            footer.getChildren().add(bonityButton);
        }
        footer.getChildren().addAll(spacer, cancel, send);
        return footer;
    }

    /**
     * Opens the Bonitäts-Ini picker (single file, filter for *.ini plus an
     * all-files filter). The picked file is passed to the callback.
     */
    private void openIniChooser(final Window owner, final Consumer<Path> onPicked) {
        FileChooser fc = new FileChooser();
        fc.setTitle("Bonitäts-Ini auswählen");
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("INI-Dateien", "*.ini"),
                new FileChooser.ExtensionFilter("Alle Dateien", "*.*"));
        // This blocks until the chooser closes and returns null when the user cancels.
        File selected = fc.showOpenDialog(owner);
        if (selected != null) {
            // The picked ini only goes to the callback. The attachment list and the send gate are
            // not touched.
            onPicked.accept(selected.toPath());
        }
    }

    /**
     * Opens the {@link FileChooser} for several files at once. The initial
     * directory is the directory of the last attachment, if any. Picked
     * files are appended to the shared list – the panel and the send gate
     * update themselves.
     */
    private void openFileChooser(final Window owner, final ObservableList<Path> attachments) {
        FileChooser fc = new FileChooser();
        fc.setTitle("Datei auswählen");
        // Start where the last attachment lies.
        if (!attachments.isEmpty()) {
            Path last = attachments.get(attachments.size() - 1);
            // getParentFile may be null for a bare relative file name. The isDirectory check also
            // skips folders removed since, and the chooser then opens at its default location.
            File parent = last.toFile().getParentFile();
            if (parent != null && parent.isDirectory()) {
                fc.setInitialDirectory(parent);
            }
        }
        // This returns null when cancelled. Files already in the list are not filtered and would
        // be appended again.
        List<File> selected = fc.showOpenMultipleDialog(owner);
        if (selected != null && !selected.isEmpty()) {
            List<Path> additions = new ArrayList<>();
            for (File f : selected) {
                additions.add(f.toPath());
            }
            // A single addAll produces one change event, so the panel re-renders and the gate
            // updates once per pick.
            attachments.addAll(additions);
        }
    }
}
