/*
 * JavaFX entry point for a desktop client that decides at startup whether to show an
 * update-success notice, a first-time credentials setup, a picker among several px numbers, or to
 * go straight to a transfer. A transfer reads an INI file passed as the first program argument and
 * routes it by its sections: to a Boni check against a remote service (BonityService), which
 * writes the result back into the same INI, to an invoice send with a comment dialog, or to a SOLO
 * send. Without an INI argument, a file picker is shown instead. Every step replaces the scene of
 * the one primary Stage. Network work runs on plain worker threads that hand their results back
 * through Platform.runLater. Failures are mailed via EmailSender.sendLogMail and end in an
 * ErrorView.
 */
package px;

import app.sollenex.client.config.PxCnfFile;
import app.sollenex.client.diag.DebugLog;
import app.sollenex.client.domain.AttachmentCollector;
import app.sollenex.client.domain.BonityResult;
import app.sollenex.client.domain.BvDentToVddsConverter;
import app.sollenex.client.domain.IniBonityResultWriter;
import app.sollenex.client.domain.IniDocument;
import app.sollenex.client.domain.IniToVddsRequestMapper;
import app.sollenex.client.domain.Patient;
import app.sollenex.client.rest.FarcHubClient;
import app.sollenex.client.rest.FarcHubConfig;
import app.sollenex.client.rest.FarcHubErrorText;
import app.sollenex.client.rest.FarcHubException;
import app.sollenex.client.service.BonityService;
import app.sollenex.client.service.InvoiceTransferService;
import app.sollenex.client.ui.BonityResultView;
import app.sollenex.client.ui.CommentDialog;
import app.sollenex.client.ui.ErrorView;
import app.sollenex.client.ui.MultiPxView;
import app.sollenex.client.ui.SetupDialog;
import app.sollenex.client.ui.SuccessView;
import app.sollenex.client.ui.UpdatePromptDialog;
import app.sollenex.client.ui.WaitView;
import app.sollenex.client.update.UpdateClient;
import app.sollenex.client.update.UpdateConfig;
import app.sollenex.client.update.UpdateInfo;
import app.sollenex.client.update.UpdateService;
import app.sollenex.client.util.TlsStrategy;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import px.email.EmailSender;

public class Main extends Application {
    /**
     * Minute-precision timestamp placed in every mail subject built by buildAbrSubject.
     */
    private static final DateTimeFormatter SUBJECT_TS = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");
    /**
     * Compact eight-digit birthday format, so "19800215" parses to 15 February 1980, while
     * "1980-02-15" fails and leaves the birthday null in extractPatient.
     */
    private static final DateTimeFormatter BIRTHDAY_FMT = DateTimeFormatter.ofPattern("yyyyMMdd");

    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Second raw program argument, set in continueStart; newBonityService compares it only with
     * "localhost", and any other value, or none, uses the configured base URL.
     */
    private String host = null;

    /**
     * Shared helpers used by every route; handleBoni also uses the converter and result writer
     * from its worker thread.
     */
    private final BvDentToVddsConverter bvDentConverter = new BvDentToVddsConverter();
    private final IniBonityResultWriter resultWriter = new IniBonityResultWriter();
    private final AttachmentCollector attachmentCollector = new AttachmentCollector();
    private final IniToVddsRequestMapper iniToVddsMapper = new IniToVddsRequestMapper();
    private final InvoiceTransferService invoiceTransferService = new InvoiceTransferService();

    /**
     * The view instances are reused whenever a step repeats, for example when an error screen
     * leads back to the SOLO picker or a failed Boni request returns to the setup dialog.
     */
    private final BonityResultView bonityResultView = new BonityResultView();
    private final CommentDialog commentDialog = new CommentDialog();
    private final MultiPxView multiPxView = new MultiPxView();
    private final WaitView waitView = new WaitView();
    private final ErrorView errorView = new ErrorView();
    private final SuccessView successView = new SuccessView();
    private final SetupDialog setupDialog = new SetupDialog();
    private final UpdatePromptDialog updatePromptDialog = new UpdatePromptDialog();
    /**
     * Built when Main is instantiated, so newTlsStrategy reads the TLS setting from px.cnf once
     * for all update traffic; newBonityService, by contrast, builds a fresh strategy for each Boni
     * request.
     */
    private final UpdateService updateService = new UpdateService(new UpdateClient(newTlsStrategy()));

    @Override
    public void start(Stage primaryStage) {
        try {
            DebugLog.log("[MAIN] FarcClient start, log=" + DebugLog.logPath());
            DebugLog.log("[MAIN] args=" + getParameters().getRaw() + " jpackage.app-path=" + System.getProperty("jpackage.app-path"));

            // requireNonNull turns a missing icon resource into an exception, which the catch
            // below shows as a startup error instead of letting a null stream through.
            primaryStage.getIcons().add(new Image(Objects.requireNonNull(getClass().getResourceAsStream("icon.png"))));
            // Keeps the window above the calling program while the user answers dialogs.
            primaryStage.setAlwaysOnTop(true);

            // If this fails, installVerifyingSsl shows its own error and rethrows, and the catch
            // below then mails again and replaces that scene with the startup error.
            installVerifyingSsl(primaryStage);

            // Nach einem erfolgreichen Auto-Update zeigt FarcClient einen freundlichen
            // Erfolgs-Dialog statt mit dem FileChooser weiterzumachen.
            Path marker = DebugLog.logDirectory().resolve("update-success.marker");
            // The marker is checked before the credentials, so the success notice appears even if
            // px.cnf lacks credentials; the run then ends without any transfer.
            if (Files.exists(marker)) {
                showUpdateSuccess(marker, primaryStage);
                return;
            }

            // Missing credentials stop startup here; the setup dialog's save callback resumes
            // through continueStart.
            Path pxCnf = resolvePxCnfPath();
            if (PxCnfFile.isCredentialsMissing(pxCnf)) {
                showSetupDialog(pxCnf, primaryStage);
                return;
            }
            continueStart(primaryStage);
        } catch (Exception e) {
            EmailSender.sendLogMail(" # FEHLER Start PX CLIENT", e.getMessage(), e);
            primaryStage.setScene(errorView.buildScene("Start fehlgeschlagen", String.valueOf(e.getMessage()), primaryStage::close));
            primaryStage.show();
            e.printStackTrace();
        }
    }

    private void showUpdateSuccess(Path marker, Stage primaryStage) {
        DebugLog.log("[MAIN] Update-Marker gefunden — zeige SuccessView");
        // The marker is deleted first, so the notice appears only once; a failed delete is only
        // logged, and the notice would then show again on the next start.
        try { Files.deleteIfExists(marker); } catch (IOException ex) { DebugLog.log("[MAIN] Konnte Update-Marker nicht loeschen: " + ex); }
        primaryStage.setTitle(" - Update erfolgreich");
        primaryStage.setScene(successView.buildScene(
                "Update erfolgreich",
                "FarcClient wurde erfolgreich auf Version " + Conf.VERSION + " aktualisiert.",
                primaryStage::close));
        primaryStage.show();
    }

    private void continueStart(Stage primaryStage) throws Exception {
        Path cnfPath = resolvePxCnfPath();
        DebugLog.log("[MAIN] px.cnf path=" + cnfPath + " exists=" + Files.exists(cnfPath));

        // Re-Check nach moeglicher Setup-Eintragung
        if (PxCnfFile.isCredentialsMissing(cnfPath)) {
            showSetupDialog(cnfPath, primaryStage);
            return;
        }

        Path iniArgPath = null;
        // The first raw argument is the INI path and the optional second one is the host; extra
        // arguments are ignored.
        if (!getParameters().getRaw().isEmpty()) {
            iniArgPath = Paths.get(getParameters().getRaw().get(0));
            if (getParameters().getRaw().size() > 1) host = getParameters().getRaw().get(1);
        }

        PxCnfFile.Content cnf = PxCnfFile.read(cnfPath);
        // The configured px numbers are a comma-separated list, for example "123,456" yields two
        // entries and leads to the picker, while "123" yields one and transfers at once.
        List<String> pxNumbers = Arrays.asList(cnf.pxNumbers().split(","));

        if (pxNumbers.size() > 1) {
            // The lambda needs an effectively final copy, because iniArgPath is reassigned above.
            Path finalIniArgPath = iniArgPath;
            primaryStage.setScene(multiPxView.buildScene(pxNumbers, selected -> doTransfer(selected, cnf.authString(), finalIniArgPath, primaryStage)));
            primaryStage.show();
        } else {
            // With a single entry, the raw configured string is passed on unchanged as the px
            // number.
            doTransfer(cnf.pxNumbers(), cnf.authString(), iniArgPath, primaryStage);
        }
    }

    private void showSetupDialog(Path pxCnfPath, Stage primaryStage) {
        DebugLog.log("[MAIN] px.cnf-Credentials fehlen -> SetupDialog");
        primaryStage.setTitle(" - Erstkonfiguration");
        primaryStage.setScene(setupDialog.buildScene(
                (pxNumbers, auth) -> {
                    try {
                        PxCnfFile.writeCredentials(pxCnfPath, pxNumbers, auth);
                        DebugLog.log("[MAIN] px.cnf gespeichert -> continueStart");
                        continueStart(primaryStage);
                    } catch (Exception ex) {
                        EmailSender.sendLogMail(" # FEHLER Setup-Speichern", ex.getMessage(), ex);
                        primaryStage.setScene(errorView.buildScene(
                                "Speichern fehlgeschlagen",
                                "Konfiguration konnte nicht in " + pxCnfPath + " geschrieben werden: " + ex.getMessage(),
                                primaryStage::close));
                        ex.printStackTrace();
                    }
                },
                primaryStage::close));
        primaryStage.show();
    }

    private void doTransfer(String pxNr, String auth, Path iniFilePath, Stage primaryStage) {
        try {
            // A null or unreadable INI path falls back to the SOLO file picker rather than
            // failing.
            if (iniFilePath != null && Files.isReadable(iniFilePath)) {
                doIni(iniFilePath, pxNr, auth, primaryStage);
            } else {
                handleSoloPicker(pxNr, auth, primaryStage);
            }
        } catch (Exception e) {
            EmailSender.sendLogMail(" # FEHLER Transfer PX CLIENT", e.getMessage(), e);
            showError(primaryStage, "Transfer fehlgeschlagen", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Startet FarcClient ohne INI-Eingangsargument. Zeigt direkt einen
     * Dateiauswahl-Dialog — der Nutzer waehlt eine oder mehrere Dateien und
     * schickt sie als SOLO-Abrechnung ab.
     */
    private void handleSoloPicker(String pxNr, String auth, Stage primaryStage) {
        DebugLog.log("[MAIN] route=SOLO-PICKER (kein INI-Argument)");
        primaryStage.setTitle(" - SOLO - Datei senden");
        // The subject, and thus its timestamp, is fixed when the picker appears, not when the user
        // sends.
        String subject = buildAbrSubject(pxNr, auth, true);
        primaryStage.setScene(commentDialog.buildSceneWithFilePicker(
                "Datei senden",
                List.of(),
                (comment, files) -> sendSoloPickerSelection(primaryStage, subject, comment, files, pxNr),
                iniPath -> handleSoloBonityIni(iniPath, pxNr, auth, primaryStage),
                primaryStage::close));
        primaryStage.show();
    }

    /**
     * Bonitaetsanfrage-Button im SOLO-Picker: prueft, ob die gewaehlte INI eine
     * bekannte Struktur hat, und leitet sie in diesem Fall an {@code doIni} weiter.
     * Andernfalls wird eine Fehlermeldung gezeigt, die zum Picker zurueckfuehrt.
     */
    private void handleSoloBonityIni(Path iniPath, String pxNr, String auth, Stage primaryStage) {
        DebugLog.log("[MAIN] SOLO-Bonitaets-Button, Datei=" + iniPath);
        try {
            // A thrown exception here, including one raised by doIni, is mailed and shown with a
            // way back to the picker, so the user is not left on a dead end.
            switch (classifySoloIni(iniPath)) {
                case UNREADABLE ->
                        showSoloPickerError(primaryStage, pxNr, auth,
                                "Datei nicht lesbar",
                                "Die Datei konnte nicht gelesen werden.");
                case UNKNOWN_SECTION ->
                        showSoloPickerError(primaryStage, pxNr, auth,
                                "Keine Bonitätsanfrage",
                                "Die Datei " + iniPath.getFileName() + " enthält keine Bonitätsanfrage.\n\n"
                                        + "Erwartet wird eine INI mit den Angaben zum Patienten bzw. "
                                        + "zum Rechnungsempfänger.");
                // doIni reads the file a second time and, since hasKnownSection already matched,
                // takes one of its first three routes rather than the SOLO fallback.
                case ROUTE -> doIni(iniPath, pxNr, auth, primaryStage);
            }
        } catch (Exception ex) {
            EmailSender.sendLogMail(" # FEHLER SOLO-Bonitaets-Ini", String.valueOf(iniPath), ex);
            showSoloPickerError(primaryStage, pxNr, auth,
                    "Bonitätsprüfung fehlgeschlagen", String.valueOf(ex.getMessage()));
            ex.printStackTrace();
        }
    }

    /** Klassifizierung der vom SOLO-Bonitaets-Button gewaehlten INI. */
    enum SoloIniOutcome {
        UNREADABLE,
        UNKNOWN_SECTION,
        ROUTE
    }

    /**
     * Package-visible so it can be called without a stage; an IOException while parsing is treated
     * like a file that cannot be read.
     */
    SoloIniOutcome classifySoloIni(Path iniPath) {
        if (iniPath == null || !Files.isReadable(iniPath)) {
            return SoloIniOutcome.UNREADABLE;
        }
        try {
            IniDocument ini = IniDocument.read(iniPath);
            return hasKnownSection(ini)
                    ? SoloIniOutcome.ROUTE
                    : SoloIniOutcome.UNKNOWN_SECTION;
        } catch (IOException ex) {
            DebugLog.log("[MAIN] SOLO-Bonitaets-Button: INI nicht lesbar: " + ex);
            return SoloIniOutcome.UNREADABLE;
        }
    }

    /**
     * Liegt eine der unterstuetzten INI-Strukturen vor? Geprueft werden BvDent,
     * {@code RECHNUNGSEMPFAENGER}, {@code PATIENT} und Abrechnung.
     */
    boolean hasKnownSection(IniDocument ini) {
        // The same four checks that doIni uses to choose a route, so ROUTE here means doIni will
        // not fall through to SOLO.
        return bvDentConverter.isBvDent(ini)
                || ini.hasSection("RECHNUNGSEMPFAENGER")
                || ini.hasSection("PATIENT")
                || attachmentCollector.isAbr(ini);
    }

    private void showSoloPickerError(Stage primaryStage, String pxNr, String auth,
                                     String headline, String detail) {
        // The error view's action reopens the picker instead of closing, so the user can choose
        // another file.
        primaryStage.setScene(errorView.buildScene(headline, detail,
                () -> handleSoloPicker(pxNr, auth, primaryStage)));
        primaryStage.show();
    }

    private void sendSoloPickerSelection(Stage primaryStage, String subject,
                                         String comment, List<Path> picked,
                                         String pxNr) {
        // Null and an empty list are treated alike; nothing is sent.
        if (picked == null || picked.isEmpty()) {
            showError(primaryStage, "Keine Datei ausgewählt",
                    "Bitte fügen Sie mindestens eine Datei hinzu.");
            return;
        }
        for (Path p : picked) {
            try {
                // Integer division rounds down to whole MiB, so a file of 10,485,759 bytes counts
                // as 9 and passes, while 10,485,760 bytes counts as 10 and is rejected; the first
                // file that is too large or unreadable aborts the whole send.
                long sizeMb = Files.size(p) / (1024 * 1024);
                if (sizeMb >= 10) {
                    showError(primaryStage, "Datei zu groß",
                            "Die Datei " + p.getFileName() + " überschreitet das Limit von 10 MB.");
                    return;
                }
            } catch (IOException ex) {
                showError(primaryStage, "Datei nicht lesbar",
                        "Die Datei " + p.getFileName() + " konnte nicht gelesen werden: " + ex.getMessage());
                return;
            }
        }
        // The mail body starts with the first picked path, then a blank line, then the comment.
        String bodyHeader = picked.get(0).toString();
        doSendAbr(subject, bodyHeader + "\r\n\r\n" + comment, picked,
                pxNr, true, primaryStage);
    }

    private void doIni(Path iniPath, String pxNr, String auth, Stage primaryStage) throws Exception {
        // Every incoming INI is mailed as a log entry before routing, whatever route follows.
        IniDocument ini = IniDocument.read(iniPath);
        logIncoming(ini, iniPath, pxNr);

        DebugLog.log("[MAIN] doIni iniPath=" + iniPath + " pxNr=" + pxNr
                + " sections=ANKAUFANFRAGE:" + ini.hasSection("ANKAUFANFRAGE")
                + ",RECHNUNGSEMPFAENGER:" + ini.hasSection("RECHNUNGSEMPFAENGER")
                + ",PATIENT:" + ini.hasSection("PATIENT")
                + ",SENDEN:" + ini.hasSection("SENDEN")
                + ",DATEI:" + ini.hasSection("DATEI"));

        // Order matters: a file matching several checks takes the first match, so a BvDent file is
        // never treated as VDDS, and SOLO is only the fallback when nothing else matches.
        if (bvDentConverter.isBvDent(ini)) {
            DebugLog.log("[MAIN] route=BvDent-Boni");
            handleBoni(ini, iniPath, pxNr, auth, primaryStage, true);
        } else if (ini.hasSection("RECHNUNGSEMPFAENGER") || ini.hasSection("PATIENT")) {
            DebugLog.log("[MAIN] route=VDDS-Boni");
            handleBoni(ini, iniPath, pxNr, auth, primaryStage, false);
        } else if (attachmentCollector.isAbr(ini)) {
            DebugLog.log("[MAIN] route=ABR");
            handleAbr(ini, iniPath, pxNr, auth, primaryStage);
        } else {
            DebugLog.log("[MAIN] route=SOLO");
            handleSolo(iniPath, pxNr, auth, primaryStage);
        }
    }

    private void handleBoni(IniDocument ini,
                            Path iniPath,
                            String pxNr,
                            String auth,
                            Stage primaryStage,
                            boolean bvDent) {
        // The wait scene is shown on the FX thread before the worker starts, so the user sees
        // progress while the request runs.
        primaryStage.setScene(waitView.buildScene("Bonität wird geprüft…"));
        primaryStage.setTitle(" - Ankaufprüfung: " + iniPath);
        primaryStage.show();

        new Thread(() -> {
            try {
                // For BvDent, the request is made from a converted copy, but the result is written
                // into the original document so the file keeps its own layout.
                IniDocument forRequest = bvDent ? bvDentConverter.convert(ini) : ini;
                BonityResult result = newBonityService().check(forRequest, pxNr, auth);

                // The result is written into the INI and saved to its original path before the
                // result view appears, so the calling program can read it even if the user closes
                // the window.
                if (bvDent) {
                    resultWriter.writeBvDent(ini, result);
                } else {
                    resultWriter.writeVdds(ini, result);
                }
                ini.write(iniPath);

                // The patient shown is taken from the document used for the request, which for
                // BvDent is the converted one.
                Patient patient = extractPatient(forRequest);
                Platform.runLater(() -> primaryStage.setScene(
                        bonityResultView.buildScene(patient, result, primaryStage::close)));

            } catch (FarcHubException ex) {
                // A 401 comes from the check before any result is written, so the re-auth retry
                // can reuse the unchanged document.
                if (ex.httpStatus() == 401) {
                    DebugLog.log("[BONI] 401 vom FarcHub — zeige Setup-Reauth-Dialog");
                    Platform.runLater(() -> showReauthDialog(ini, iniPath, pxNr, primaryStage, bvDent));
                    return;
                }
                DebugLog.log("[BONI] FarcHub-Fehler HTTP " + ex.httpStatus() + " code=" + ex.code()
                        + " message=" + ex.getMessage());
                // "***" replaces the credential string in error subjects, so error mails carry no
                // auth value.
                EmailSender.sendLogMail(
                        buildAbrSubject(pxNr, "***", false) + " # FEHLER BEIM SENDEN DER AKP (HTTP " + ex.httpStatus() + " " + ex.code() + ")",
                        "", ex);
                Platform.runLater(() -> primaryStage.setScene(errorView.buildScene(
                        "Bonitätsprüfung fehlgeschlagen",
                        FarcHubErrorText.userMessage(ex),
                        primaryStage::close)));
                ex.printStackTrace();
            } catch (Exception ex) {
                EmailSender.sendLogMail(
                        buildAbrSubject(pxNr, "***", false) + " # FEHLER BEIM SENDEN DER AKP",
                        "", ex);
                Platform.runLater(() -> primaryStage.setScene(errorView.buildScene(
                        "Bonitätsprüfung fehlgeschlagen",
                        String.valueOf(ex.getMessage()),
                        primaryStage::close)));
                ex.printStackTrace();
            }
        }).start();
    }

    /**
     * Zeigt den SetupDialog als Re-Auth-Variante, wenn FarcHub mit 401 antwortet.
     * Nach erfolgreichem Speichern der neuen Zugangsdaten wird der Boni-Request
     * nochmal abgesetzt.
     */
    private void showReauthDialog(IniDocument ini, Path iniPath, String pxNr,
                                  Stage primaryStage, boolean bvDent) {
        // The stage is already showing here, so only its scene and title change.
        Path pxCnf = resolvePxCnfPath();
        primaryStage.setTitle(" - Kennwort ungültig");
        primaryStage.setScene(setupDialog.buildSceneForReauth(
                pxNr,
                "Kennwort ist abgelaufen oder ungültig — bitte neu eingeben.",
                (newPxNumbers, newAuth) -> {
                    try {
                        PxCnfFile.writeCredentials(pxCnf, newPxNumbers, newAuth);
                        DebugLog.log("[MAIN] px.cnf nach Reauth gespeichert -> Boni-Retry");
                        // The retry uses the newly entered px value and credential string, not the
                        // ones from the failed call.
                        handleBoni(ini, iniPath, newPxNumbers, newAuth, primaryStage, bvDent);
                    } catch (Exception ex) {
                        primaryStage.setScene(errorView.buildScene(
                                "Speichern fehlgeschlagen",
                                "Konfiguration konnte nicht in " + pxCnf + " geschrieben werden: " + ex.getMessage(),
                                primaryStage::close));
                        ex.printStackTrace();
                    }
                },
                primaryStage::close));
    }

    private void handleAbr(IniDocument ini,
                           Path iniPath,
                           String pxNr,
                           String auth,
                           Stage primaryStage) {
        String effectivePxNr = pxNr;
        boolean multi = false;
        // In MULTI mode the px number comes from the INI, taken from SENDEN if that section exists
        // and otherwise from DATEI; if the field is missing, "MULTI" itself stays the px number.
        if ("MULTI".equals(pxNr)) {
            multi = true;
            String fromIni = ini.hasSection("SENDEN")
                    ? ini.getField("SENDEN", "PXID")
                    : ini.getField("DATEI", "PXID");
            if (fromIni != null) effectivePxNr = fromIni;
        }

        // The INI itself is always the first attachment, followed by the files that the collector
        // finds for it.
        List<Path> attachments = attachmentCollector.collect(ini);
        List<Path> sendList = new ArrayList<>();
        sendList.add(iniPath);
        sendList.addAll(attachments);

        // READY-Flag setzen
        try {
            // The READY flag is switched from "0" to "1" and saved before the comment dialog
            // opens; a failure only produces a warning mail and does not stop the send.
            if ("0".equals(ini.getField("STATUS", "READY"))) {
                ini.setField("STATUS", "READY", "1");
                ini.write(iniPath);
            }
        } catch (Exception ex) {
            EmailSender.sendLogMail(
                    buildAbrSubject(effectivePxNr, "***", false) + " # WARNUNG READY-Flag konnte nicht geschrieben werden",
                    iniPath.toString(), ex);
        }

        // The body header names the first collected attachment, or the INI file itself when there
        // are none.
        String mainName = attachments.isEmpty()
                ? iniPath.getFileName().toString()
                : attachments.get(0).getFileName().toString();
        String headline = (multi ? "Multimode " : "") + "Abrechnung senden — " + iniPath.getFileName();
        String subject = buildAbrSubject(effectivePxNr, auth, false);

        primaryStage.setTitle((multi ? "Multimode" : "") + " - Abrechnungsdatei: " + iniPath);
        showCommentDialogAndSend(primaryStage, headline, sendList, subject, mainName, effectivePxNr, false);
    }

    private void handleSolo(Path iniPath, String pxNr, String auth, Stage primaryStage) {
        // SOLO sends only the INI file itself, with its full path as the body header.
        List<Path> sendList = List.of(iniPath);
        String headline = "SOLO — " + iniPath.getFileName();
        String subject = buildAbrSubject(pxNr, auth, true);

        primaryStage.setTitle(" - SOLO - Abrechnungsdatei: " + iniPath);
        showCommentDialogAndSend(primaryStage, headline, sendList, subject, iniPath.toString(), pxNr, true);
    }

    private void showCommentDialogAndSend(Stage primaryStage,
                                          String headline,
                                          List<Path> sendList,
                                          String subject,
                                          String bodyHeader,
                                          String pxNr,
                                          boolean solo) {
        // Sending starts only when the comment dialog's confirm callback runs; cancel closes the
        // stage.
        primaryStage.setScene(commentDialog.buildScene(headline, sendList,
                comment -> doSendAbr(subject, bodyHeader + "\r\n\r\n" + comment, sendList, pxNr, solo, primaryStage),
                primaryStage::close));
        primaryStage.show();
    }

    private void doSendAbr(String subject,
                           String body,
                           List<Path> attachments,
                           String pxNr,
                           boolean solo,
                           Stage primaryStage) {
        // The wait scene is set before the worker starts; doSendAbr is always called from FX
        // callbacks, so this scene change runs on the FX thread.
        primaryStage.setScene(waitView.buildScene("Datei wird gesendet…"));
        new Thread(() -> {
            try {
                invoiceTransferService.send(subject, body, attachments);
                // Acknowledging success does not close the window directly but first runs the
                // update check.
                Platform.runLater(() -> primaryStage.setScene(successView.buildScene(
                        "Versand erfolgreich",
                        "Die Datei wurde erfolgreich gesendet. Sie können das Fenster jetzt schließen.",
                        () -> checkForUpdateAfterAck(primaryStage))));
            } catch (Exception ex) {
                // The error subject is rebuilt with a new timestamp and "***" in place of the
                // credential string.
                EmailSender.sendLogMail(buildAbrSubject(pxNr, "***", solo) + " # FEHLER BEIM SENDEN", "", ex);
                Platform.runLater(() -> primaryStage.setScene(errorView.buildScene(
                        "Versand fehlgeschlagen",
                        String.valueOf(ex.getMessage()),
                        primaryStage::close)));
                ex.printStackTrace();
            }
        }).start();
    }

    /**
     * Nach dem erfolgreichen Versand: Update-Check.
     *
     * <ul>
     *   <li>Kein {@code updateUrl} konfiguriert → Fenster schliessen.</li>
     *   <li>Update verfuegbar → {@link UpdatePromptDialog} anzeigen. User kann
     *       sofort updaten oder ablehnen — bei Ablehnung schliesst das Fenster
     *       einfach.</li>
     *   <li>Kein Update / Fehler → Fenster schliessen.</li>
     * </ul>
     */
    private void checkForUpdateAfterAck(Stage primaryStage) {
        primaryStage.setScene(waitView.buildScene("Auf Update prüfen…"));
        new Thread(() -> {
            try {
                // px.cnf is read again at this point, so a changed update URL takes effect without
                // restarting.
                Optional<URI> maybeUrl = UpdateConfig.resolveUpdateUrl(resolvePxCnfPath());
                if (maybeUrl.isEmpty()) {
                    DebugLog.log("[UPDATE] Update-Check übersprungen (kein updateUrl konfiguriert)");
                    Platform.runLater(primaryStage::close);
                    return;
                }
                // An empty result, meaning no newer version than Conf.VERSION, closes the window
                // just like a missing URL or an exception.
                Optional<UpdateInfo> info = updateService.checkForUpdate(maybeUrl.get(), Conf.VERSION);
                if (info.isEmpty()) {
                    Platform.runLater(primaryStage::close);
                    return;
                }
                UpdateInfo update = info.get();
                // The prompt's accept action starts the install; declining closes the stage.
                Platform.runLater(() -> primaryStage.setScene(updatePromptDialog.buildScene(
                        update, Conf.VERSION,
                        () -> startUpdateInstall(update, primaryStage),
                        primaryStage::close)));
            } catch (Exception ex) {
                DebugLog.log("[UPDATE] Update-Check fehlgeschlagen: " + ex);
                Platform.runLater(primaryStage::close);
            }
        }, "farc-update-check").start();
    }

    private void startUpdateInstall(UpdateInfo update, Stage primaryStage) {
        primaryStage.setScene(waitView.buildScene("Update wird heruntergeladen…"));
        new Thread(() -> {
            try {
                // Progress is logged at the start, at the end, and whenever the byte count falls
                // within the first 64 KiB after a MiB boundary, for example 1,050,000 bytes gives
                // a remainder of 1,424 and is logged, while 1,200,000 gives 151,424 and is not.
                Path zip = updateService.downloadAndVerify(update, (done, total) -> {
                    if (done == 0 || done.equals(total) || (done % (1024 * 1024)) < 65536) {
                        DebugLog.log("[UPDATE] download " + done + "/" + total);
                    }
                });
                // The exit is scheduled only after the updater has launched without throwing; a
                // download, verification or launch failure leaves the app running and shows an
                // error.
                updateService.launchUpdater(zip);
                // Nach erfolgreichem Launcher-Start darf FarcClient selbst beenden,
                // damit der Updater es ersetzen kann.
                Platform.runLater(Platform::exit);
            } catch (Exception ex) {
                DebugLog.log("[UPDATE] Install fehlgeschlagen: " + ex);
                ex.printStackTrace();
                Platform.runLater(() -> primaryStage.setScene(errorView.buildScene(
                        "Update fehlgeschlagen",
                        String.valueOf(ex.getMessage()),
                        primaryStage::close)));
            }
        }, "farc-update-install").start();
    }

    private void logIncoming(IniDocument ini, Path iniPath, String pxNr) {
        // The log label differs from the routing in doIni: ANKAUFANFRAGE alone marks the mail as
        // BONI, even though doIni routes such a file elsewhere.
        boolean isBoni = ini.hasSection("RECHNUNGSEMPFAENGER")
                || ini.hasSection("PATIENT")
                || ini.hasSection("ANKAUFANFRAGE");
        String typ = isBoni ? "[BONI]" : "[ABR]";
        String body = iniPath + "\n"
                + "---------------------------------------------------\n"
                + (iniPath.toString().toLowerCase().endsWith(".zip") ? "ZipDatei" : String.join("\n", ini.lines()));
        EmailSender.sendLogMail("[FARC-CLIENT][" + Conf.VERSION + "]" + typ + " PX: " + pxNr, body, null);
    }

    private BonityService newBonityService() {
        URI baseUri;
        // Only the exact value "localhost" selects the local plain-HTTP endpoint; otherwise a
        // missing configured URL throws, which handleBoni reports as a failed check.
        if ("localhost".equals(host)) {
            baseUri = URI.create("http://localhost:5000");
        } else {
            // FarcHub-Endpoint aus der Konfiguration; "localhost" als zweites
            // Programmargument hat Vorrang.
            baseUri = FarcHubConfig.resolveBaseUrl(resolvePxCnfPath())
                    .orElseThrow(() -> new IllegalStateException(
                            "FarcHub-Base-URL ist nicht konfiguriert — bitte 'farcHubBaseUrl=...' in px.cnf eintragen "
                            + "oder Conf.FARCHUB_BASE_URL_DEFAULT setzen."));
        }
        FarcHubClient client = new FarcHubClient(baseUri, newTlsStrategy());
        return new BonityService(client, iniToVddsMapper);
    }

    /**
     * Baut die {@link TlsStrategy} fuer die HTTP-Verbindungen des Clients. Ist in
     * px.cnf der strikte TLS-Modus gesetzt (Default), wird strikt verbunden, ohne
     * Rueckfall auf den permissiven Kontext; nur mit {@code tlsStrict=false} wird
     * immer der permissive (All-Trusting) Kontext verwendet.
     */
    private static TlsStrategy newTlsStrategy() {
        // When resolveTlsStrict returns true, TlsStrategy.strictFirst is built with the
        // all-trusting context; otherwise TlsStrategy.fixed uses that context directly. Both use
        // the default connect timeout.
        SSLContext permissive = Truster.allTrustingContext();
        return PxCnfFile.resolveTlsStrict(resolvePxCnfPath())
                ? TlsStrategy.strictFirst(permissive, TlsStrategy.DEFAULT_CONNECT_TIMEOUT)
                : TlsStrategy.fixed(permissive, TlsStrategy.DEFAULT_CONNECT_TIMEOUT);
    }

    private Patient extractPatient(IniDocument ini) {
        String section;
        // RECHNUNGSEMPFAENGER takes precedence over PATIENT when both exist.
        if (ini.hasSection("RECHNUNGSEMPFAENGER")) section = "RECHNUNGSEMPFAENGER";
        else if (ini.hasSection("PATIENT")) section = "PATIENT";
        else section = null;
        // Without either section the view gets a patient with empty strings and no birthday
        // instead of null.
        if (section == null) return new Patient("", "", null, "", "", "");

        LocalDate birthday = null;
        String raw = ini.getField(section, "BIRTHDAY");
        if (raw != null && !raw.isBlank()) {
            try {
                // The value is trimmed first, so " 19800215 " parses; any other layout leaves the
                // birthday null.
                birthday = LocalDate.parse(raw.trim(), BIRTHDAY_FMT);
            } catch (DateTimeParseException ignored) {
                // ungueltig -> null
            }
        }
        return new Patient(
                orEmpty(ini.getField(section, "FIRSTNAME")),
                orEmpty(ini.getField(section, "LASTNAME")),
                birthday,
                orEmpty(ini.getField(section, "STREET")),
                orEmpty(ini.getField(section, "ZIP")),
                orEmpty(ini.getField(section, "CITY")));
    }

    private String buildAbrSubject(String pxNr, String auth, boolean solo) {
        // The result has the form [PX-FARC-ABR][px][yyyy.MM.dd HH:mm][SOLO][auth], and the SOLO
        // tag appears only when solo is true.
        return "[PX-FARC-ABR]"
                + "[" + pxNr + "]"
                + "[" + LocalDateTime.now().format(SUBJECT_TS) + "]"
                + (solo ? "[SOLO]" : "")
                + "[" + auth + "]";
    }

    private void installVerifyingSsl(Stage primaryStage) {
        try {
            // With null key and trust managers, the context falls back to the JSSE defaults; it
            // becomes the default factory for HttpsURLConnection across the whole JVM.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            EmailSender.sendLogMail(" # FEHLER SSL PX CLIENT", e.getMessage(), e);
            showError(primaryStage, "SSL-Initialisierung fehlgeschlagen", String.valueOf(e.getMessage()));
            // The rethrow ends start at this point, so no marker, setup or transfer step follows a
            // failed SSL setup.
            throw new RuntimeException(e);
        }
    }

    private void showError(Stage primaryStage, String headline, String detail) {
        primaryStage.setScene(errorView.buildScene(headline, detail, primaryStage::close));
        primaryStage.show();
    }

    private static Path resolvePxCnfPath() {
        // When a jpackage launcher sets this property, px.cnf is read from the app folder next to
        // the executable's folder, for example "<dir>/app/px.cnf" for an executable in "<dir>";
        // otherwise it is resolved against the working directory.
        String exePath = System.getProperty("jpackage.app-path");
        if (exePath != null) {
            return Paths.get(exePath).getParent().resolve("app").resolve("px.cnf");
        }
        return Paths.get("px.cnf");
    }

    private static String orEmpty(String v) {
        return v == null ? "" : v;
    }
}
