package app.sollenex.client.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.sollenex.client.domain.BonityResult;
import app.sollenex.client.domain.BvDentToVddsConverter;
import app.sollenex.client.domain.IniBonityResultWriter;
import app.sollenex.client.domain.IniDocument;
import app.sollenex.client.domain.IniToVddsRequestMapper;
import app.sollenex.client.rest.FarcHubClient;
import app.sollenex.client.rest.FarcHubErrorText;
import app.sollenex.client.rest.FarcHubException;
import app.sollenex.client.rest.JsonMapper;
import app.sollenex.client.rest.dto.VddsFactoringRequest;
import app.sollenex.client.rest.dto.enums.InsuranceType;
import app.sollenex.client.rest.dto.enums.Salutation;
import app.sollenex.client.ui.ErrorView;
import app.sollenex.client.ui.FxTestSupport;
import app.sollenex.client.util.TlsStrategy;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import jakarta.mail.internet.MimeMessage;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.Scene;
import javafx.scene.control.Label;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import px.Truster;

/** Jobs 3 to 5 against a JDK HttpServer that plays the hub. */
class BonityCheckTest {

    private static final String OK_BODY = "{\"requestId\":\"r1\",\"status\":\"completed\",\"resultCode\":0,"
            + "\"lastUpdated\":\"2026-12-17T10:00:00Z\",\"comment\":\"ok\",\"validUntil\":\"2027-01-16\","
            + "\"coverageCents\":149050,\"extra\":1}";

    @TempDir
    Path dir;

    private HttpServer hub;
    private final List<String> requests = new ArrayList<>();
    private final List<String> headers = new ArrayList<>();

    private BonityService serviceAnswering(int status, String body) throws Exception {
        return serviceOn(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http", status, body);
    }

    private BonityService serviceOn(HttpServer server, String scheme, int status, String body) {
        hub = server;
        hub.createContext("/vdds/v1/factoring-requests", ex -> {
            requests.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            headers.add(ex.getRequestHeaders().getFirst("X-FarcHub-Kennwort") + "|"
                    + ex.getRequestHeaders().getFirst("Idempotency-Key"));
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        hub.start();
        // As Main.newBonityService builds it.
        URI base = URI.create(scheme + "://127.0.0.1:" + hub.getAddress().getPort());
        FarcHubClient client = new FarcHubClient(base,
                TlsStrategy.strictFirst(Truster.allTrustingContext(), TlsStrategy.DEFAULT_CONNECT_TIMEOUT));
        return new BonityService(client, new IniToVddsRequestMapper());
    }

    @AfterEach
    void stopHub() {
        if (hub != null) hub.stop(0);
    }

    @Test
    void vddsIniGetsItsErgebnisSection() throws Exception {
        Path iniPath = dir.resolve("vdds.ini");
        Files.writeString(iniPath, "[PRAXIS]\r\nPVS=Z9\r\n[PATIENT]\r\nFIRSTNAME=Erika\r\nLASTNAME=Muster\r\n"
                + "BIRTHDAY=19800101\r\nSTREET=Hauptstraße 42\r\nZIP=10115\r\nCITY=Berlin\r\n"
                + "[RECHNUNG]\r\nBETRAG=149050\r\n[STATUS]\r\nVERSION=1.1\r\nREADY=0\r\n", StandardCharsets.ISO_8859_1);
        IniDocument ini = IniDocument.read(iniPath);

        BonityResult result = serviceAnswering(201, OK_BODY).check(ini, "5001", "geheim123");
        new IniBonityResultWriter().writeVdds(ini, result);
        ini.write(iniPath);

        String written = Files.readString(iniPath, StandardCharsets.ISO_8859_1);
        assertTrue(written.endsWith("\r\n[ERGEBNIS]\r\nSTATUS=1\r\nWERT=0\r\nBEMERKUNG=Ausfallschutz\r\n"
                + "GUELTIGBIS=20270116\r\nDECKUNGSBETRAG=149050\r\n"), written);
        assertTrue(written.contains("VERSION=1.4\r\nANTWORT=5\r\nREADY=1\r\n"), written);
        assertTrue(headers.get(0).startsWith("geheim123|") && headers.get(0).length() == "geheim123|".length() + 64);
        JsonNode sent = JsonMapper.get().readTree(requests.get(0));
        assertEquals("5001", sent.at("/provider/customerNumber").asText());
        assertEquals("Z9", sent.at("/provider/managementSystem").asText());
        assertEquals("1980-01-01", sent.at("/invoiceRecipient/dateOfBirth").asText());
        assertEquals("Hauptstraße", sent.at("/invoiceRecipient/street").asText());
        assertEquals("42", sent.at("/invoiceRecipient/number").asText());
        assertEquals(1490.50, sent.at("/plannedAmount/value").asDouble());
    }

    @Test
    void bvDentIniIsConvertedCheckedAndRewrittenInPlace() throws Exception {
        IniDocument ini = IniDocument.of(List.of("[ANKAUFANFRAGE]", "PRAXIS=77", "EMPFAENGER_VORNAME=Max",
                "EMPFAENGER_NACHNAME=Muster", "EMPFAENGER_GEBURT=19700202", "EMPFAENGER_STRASSE=Weg",
                "EMPFAENGER_HAUSNR=3a", "EMPFAENGER_PLZ=12345", "EMPFAENGER_ORT=Ort", "BETRAG=149050",
                "STATUS=0", "DECKUNG=", "GUELTIGKEIT="));
        IniDocument forRequest = new BvDentToVddsConverter().convert(ini);

        BonityResult result = serviceAnswering(201, OK_BODY).check(forRequest, "5001", "geheim123");
        new IniBonityResultWriter().writeBvDent(ini, result);

        assertEquals("1", ini.getField("ANKAUFANFRAGE", "STATUS"));
        assertEquals("149050", ini.getField("ANKAUFANFRAGE", "DECKUNG"));
        assertEquals("20270116", ini.getField("ANKAUFANFRAGE", "GUELTIGKEIT"));
        assertEquals("positiv", ini.getField("ANKAUFANFRAGE", "MELDUNG1"));
        JsonNode sent = JsonMapper.get().readTree(requests.get(0));
        assertEquals("3a", sent.at("/patient/number").asText());
        assertEquals("1970-02-02", sent.at("/patient/dateOfBirth").asText());
    }

    @Test
    void hubRefusalsSurfaceAsTheirErrors() throws Exception {
        IniDocument ini = IniDocument.of(List.of("[PATIENT]", "FIRSTNAME=A", "[RECHNUNG]", "BETRAG=100"));

        FarcHubException unauthorized = assertThrows(FarcHubException.class,
                () -> serviceAnswering(401, "{\"code\":\"UNAUTHORIZED\",\"message\":\"nein\"}").check(ini, "5001", "x"));
        assertEquals(401, unauthorized.httpStatus());
        stopHub();

        FarcHubException missing = assertThrows(FarcHubException.class,
                () -> serviceAnswering(400, "{\"code\":\"MISSING_REQUIRED_FIELD\",\"message\":\"fehlt\","
                        + "\"details\":{\"missingFields\":[\"invoiceRecipient.lastName\",\"invoiceRecipient.dateOfBirth\","
                        + "\"invoiceRecipient.street\",\"invoiceRecipient.zip\",\"invoiceRecipient.city\"]}}")
                        .check(ini, "5001", "x"));
        assertTrue(FarcHubErrorText.userMessage(missing).contains(
                "\n• Rechnungsempfänger: Geburtsdatum\n• invoiceRecipient.street"), FarcHubErrorText.userMessage(missing));
        // The error screen shows the whole text, not a cut-off first part.
        double[] shownAndNeeded = FxTestSupport.onFx(() -> {
            Scene scene = new ErrorView().buildScene("Bonitätsprüfung fehlgeschlagen",
                    FarcHubErrorText.userMessage(missing), () -> { });
            scene.getRoot().applyCss();
            scene.getRoot().layout();
            Label detail = (Label) scene.lookup("#errorDetail");
            return new double[] {detail.getHeight(), detail.prefHeight(detail.getWidth())};
        });
        assertTrue(shownAndNeeded[0] >= shownAndNeeded[1], shownAndNeeded[0] + " < " + shownAndNeeded[1]);
        stopHub();

        BonityNotCompletedException pending = assertThrows(BonityNotCompletedException.class,
                () -> serviceAnswering(201, "{\"requestId\":\"r\",\"status\":\"under_review\"}").check(ini, "5001", "x"));
        assertTrue(pending.getMessage().contains("manuell geprüft"));
        stopHub();

        FarcHubException notJson = assertThrows(FarcHubException.class,
                () -> serviceAnswering(500, "kaputt").check(ini, "5001", "x"));
        assertNull(notJson.code());
        assertTrue(FarcHubErrorText.userMessage(notJson).startsWith("Der Server hat die Anfrage mit einem Fehler"));
    }

    @Test
    void hubWithAnUntrustedCertificateIsRefused() throws Exception {
        Path keystore = dir.resolve("hub.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keystore.toString(), "-storepass", "geheim", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore.toFile(), "geheim".toCharArray()), "geheim".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        IniDocument ini = IniDocument.of(List.of("[PATIENT]", "FIRSTNAME=A", "[RECHNUNG]", "BETRAG=100"));

        assertThrows(SSLHandshakeException.class,
                () -> serviceOn(server, "https", 201, OK_BODY).check(ini, "5001", "geheim123"));
        assertTrue(requests.isEmpty());
    }

    @Test
    void hubErrorThroughTheProgramMailsTheLogWithoutThePassword() throws Exception {
        serviceAnswering(500, "kaputt");
        Files.writeString(dir.resolve("px.cnf"), "5001\r\ngeheim123\r\nfarcHubBaseUrl=http://127.0.0.1:"
                + hub.getAddress().getPort() + "/\r\n");
        Path iniPath = Files.writeString(dir.resolve("vdds.ini"), "[PATIENT]\r\nFIRSTNAME=A\r\n[RECHNUNG]\r\nBETRAG=100\r\n");
        String port = System.getProperty("smtp.port");
        List<String> subjects = new ArrayList<>();
        try (IsolatedGreenMail mail = new IsolatedGreenMail(Integer.parseInt(port))) {
            Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "-Dsmtp.host=127.0.0.1", "-Dsmtp.port=" + port,
                    "px.Launcher", iniPath.toString()).directory(dir.toFile()).inheritIO().start();
            try {
                for (int i = 0; i < 300 && mail.received().size() < 2; i++) Thread.sleep(100);
            } finally {
                client.destroyForcibly().waitFor();
            }
            for (MimeMessage m : mail.received()) subjects.add(m.getSubject());
        }
        assertEquals(2, subjects.size(), subjects.toString());
        assertTrue(subjects.get(1).contains("][***] # FEHLER BEIM SENDEN DER AKP (HTTP 500"), subjects.get(1));
        assertFalse(subjects.toString().contains("geheim123"), subjects.toString());
    }

    @Test
    void mapperRules() {
        VddsFactoringRequest request = new IniToVddsRequestMapper().fromIni(IniDocument.of(List.of(
                "[PATIENT]", "FIRSTNAME=Pat", "SALUTATION=2", "VERSART=5", "STREET=Musterplatz A",
                "[RECHNUNGSEMPFAENGER]", "FIRSTNAME=Re", "SALUTATION=0", "VERSART=2", "STREET=Am Markt 12-14",
                "BIRTHDAY=1980-01-01", "[RECHNUNG]", "BETRAG=1490,50")), "5001");
        assertEquals(Salutation.FRAU, request.patient().salutation());
        assertEquals(InsuranceType.PENSIONER, request.patient().insuranceType());
        assertEquals("Musterplatz A", request.patient().street());
        assertNull(request.patient().number());
        assertNull(request.invoiceRecipient().salutation());
        assertNull(request.invoiceRecipient().insuranceType());
        assertNull(request.invoiceRecipient().dateOfBirth());
        assertEquals("Am Markt", request.invoiceRecipient().street());
        assertEquals("12-14", request.invoiceRecipient().number());
        assertEquals(BigDecimal.ZERO, request.plannedAmount().value());
        assertEquals("Z1", request.provider().managementSystem());

        VddsFactoringRequest patientOnly = new IniToVddsRequestMapper().fromIni(IniDocument.of(List.of(
                "[PATIENT]", "FIRSTNAME=Pat", "[RECHNUNG]", "BETRAG=5")), "5001");
        assertEquals("Pat", patientOnly.invoiceRecipient().firstName());
        assertEquals(new BigDecimal("0.05"), patientOnly.plannedAmount().value());
    }

    @Test
    void iniDocumentSetGetWriteRoundTrip() throws Exception {
        IniDocument ini = IniDocument.of(List.of("[A]", "K = v", "[B]", "X=1"));
        ini.setField("A", "K", "neu");
        ini.setField("A", "L", "äö");
        ini.setField("C", "Y", "2");
        Path file = dir.resolve("rt.ini");
        ini.write(file);

        IniDocument back = IniDocument.read(file);
        assertEquals(List.of("[A]", "K=neu", "L=äö", "[B]", "X=1", "[C]", "Y=2"), back.lines());
        assertEquals("1", back.getField("B", "X"));
        assertNull(back.getField("B", "K"));
        assertEquals((byte) 0xE4, Files.readAllBytes(file)[14]);
    }

    @Test
    void bvDentCoverageEchoesBetragOnlyWhenItIsTheCoverageWithTwoMoreDigits() {
        IniDocument plain = IniDocument.of(List.of("[ANKAUFANFRAGE]", "BETRAG=1490", "DECKUNG="));
        new IniBonityResultWriter().writeBvDent(plain, new BonityResult(BonityResult.Status.GREEN, 1490L, null, null));
        assertEquals("1490", plain.getField("ANKAUFANFRAGE", "DECKUNG"));

        IniDocument echo = IniDocument.of(List.of("[ANKAUFANFRAGE]", "BETRAG=149050", "DECKUNG="));
        new IniBonityResultWriter().writeBvDent(echo, new BonityResult(BonityResult.Status.GREEN, 1490L, null, null));
        assertEquals("149050", echo.getField("ANKAUFANFRAGE", "DECKUNG"));

        IniDocument red = IniDocument.of(List.of("[ANKAUFANFRAGE]", "BETRAG=1490", "DECKUNG="));
        new IniBonityResultWriter().writeBvDent(red, new BonityResult(BonityResult.Status.RED, 1490L, LocalDate.now(), null));
        assertEquals("0", red.getField("ANKAUFANFRAGE", "DECKUNG"));
        assertEquals("negativ", red.getField("ANKAUFANFRAGE", "MELDUNG1"));
    }
}
