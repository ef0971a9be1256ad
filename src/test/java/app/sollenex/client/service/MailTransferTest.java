package app.sollenex.client.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.sollenex.client.domain.AttachmentCollector;
import app.sollenex.client.domain.IniDocument;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import px.email.EmailSender;

/** Jobs 6 and 11 against GreenMail on the port surefire hands to px.Conf. */
class MailTransferTest {

    private IsolatedGreenMail greenMail;

    @BeforeEach
    void startGreenMail() throws Exception {
        greenMail = new IsolatedGreenMail(Integer.parseInt(System.getProperty("smtp.port")));
    }

    @AfterEach
    void stopGreenMail() throws Exception {
        greenMail.close();
    }

    @TempDir
    Path dir;

    @Test
    void invoiceIniArrivesWithItsFilesAttached() throws Exception {
        Path main = Files.writeString(dir.resolve("rechnung.pdf"), "PDF");
        Path a1 = Files.writeString(dir.resolve("anlage1.txt"), "eins");
        Path a2 = Files.writeString(dir.resolve("anlage2.txt"), "zwei");
        Path iniPath = dir.resolve("abr.ini");
        IniDocument ini = IniDocument.of(List.of("[SENDEN]", "DATEI=" + main, "ANLAGE1=" + a1, "ANLAGE2=" + a2));
        ini.write(iniPath);

        List<Path> sendList = new ArrayList<>(List.of(iniPath));
        sendList.addAll(new AttachmentCollector().collect(ini));
        new InvoiceTransferService().send("[PX-FARC-ABR][5001]", "Kommentar", sendList);

        List<MimeMessage> received = greenMail.received();
        assertEquals(1, received.size());
        assertEquals("abrechnung@portal.example", received.get(0).getAllRecipients()[0].toString());
        assertEquals("[PX-FARC-ABR][5001]", received.get(0).getSubject());
        Multipart parts = (Multipart) received.get(0).getContent();
        assertEquals("Kommentar", parts.getBodyPart(0).getContent());
        List<String> names = new ArrayList<>();
        for (int i = 1; i < parts.getCount(); i++) {
            BodyPart part = parts.getBodyPart(i);
            names.add(part.getFileName());
        }
        assertEquals(List.of("abr.ini", "rechnung.pdf", "anlage1.txt", "anlage2.txt"), names);
        assertEquals("zwei", parts.getBodyPart(4).getContent());
    }

    @Test
    void aListedFileThatDoesNotExistFailsTheSend() throws Exception {
        Path missing = dir.resolve("fehlt.pdf");
        RuntimeException ex = assertThrows(RuntimeException.class,
                () -> new InvoiceTransferService().send("s", "c", List.of(missing)));
        assertTrue(ex.getMessage().contains("existiert nicht"), ex.getMessage());
        assertTrue(greenMail.received().isEmpty());
    }

    @Test
    void logMailCarriesTheStackTrace() throws Exception {
        EmailSender.sendLogMail("# FEHLER Test", "Detail", new IllegalStateException("kaputt"));

        List<MimeMessage> received = greenMail.received();
        assertEquals(1, received.size());
        assertEquals("log@app.example", received.get(0).getAllRecipients()[0].toString());
        String body = (String) received.get(0).getContent();
        assertTrue(body.startsWith("Detail"), body);
        assertTrue(body.contains("MailTransferTest.logMailCarriesTheStackTrace"), body);
    }

    @Test
    void collectorPrefersSendenAndStopsAtTheFirstGap() {
        IniDocument both = IniDocument.of(List.of(
                "[DATEI]", "DATEIPFAD=d.pdf", "ANLAGE1=x",
                "[SENDEN]", "DATEI=s.pdf", "ANLAGE1=a", "ANLAGE3=c"));
        assertEquals(List.of(Paths.get("s.pdf"), Paths.get("a")), new AttachmentCollector().collect(both));

        IniDocument datei = IniDocument.of(List.of("[DATEI]", "DATEIPFAD=d.pdf", "ANLAGE1=x"));
        assertEquals(List.of(Paths.get("d.pdf"), Paths.get("x")), new AttachmentCollector().collect(datei));
        assertTrue(new AttachmentCollector().collect(IniDocument.of(List.of("[PATIENT]"))).isEmpty());
    }
}
