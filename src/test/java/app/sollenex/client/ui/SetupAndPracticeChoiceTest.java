package app.sollenex.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.sollenex.client.config.CredentialValidator;
import app.sollenex.client.config.PxCnfFile;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 and 2: first start writes px.cnf, several numbers give one button each. */
class SetupAndPracticeChoiceTest {

    @TempDir
    Path dir;

    @Test
    void setupDialogValidatesLiveAndSaveWritesPxCnf() throws Exception {
        Path pxCnf = dir.resolve("px.cnf");
        assertTrue(PxCnfFile.isCredentialsMissing(pxCnf));

        FxTestSupport.onFx(() -> {
            Region root = new SetupDialog().buildRoot((px, auth) -> {
                try {
                    PxCnfFile.writeCredentials(pxCnf, px, auth);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, () -> { });
            Button save = (Button) root.lookup("#saveButton");
            ((TextField) root.lookup("#pxNumbersField")).setText("999,5001");
            ((TextField) root.lookup("#authField")).setText("kurz");
            assertTrue(save.isDisabled());
            assertTrue(root.lookup("#authError").isVisible());
            ((TextField) root.lookup("#authField")).setText("geheim123");
            assertFalse(save.isDisabled());
            save.fire();
            return null;
        });

        assertEquals("999,5001\r\ngeheim123\r\nupdateUrl=\r\n",
                Files.readString(pxCnf, Charset.forName("windows-1252")));
        assertFalse(PxCnfFile.isCredentialsMissing(pxCnf));
        PxCnfFile.Content cnf = PxCnfFile.read(pxCnf);
        assertEquals("geheim123", cnf.authString());
    }

    @Test
    void commaListGivesOneButtonPerNumberAndReportsTheChosenOne() throws Exception {
        Path pxCnf = dir.resolve("px.cnf");
        Files.writeString(pxCnf, "999,5001\r\ngeheim123\r\n");
        List<String> numbers = Arrays.asList(PxCnfFile.read(pxCnf).pxNumbers().split(","));
        List<String> chosen = new ArrayList<>();

        List<String> labels = FxTestSupport.onFx(() -> {
            Region root = new MultiPxView().buildRoot(numbers, chosen::add);
            HBox row = (HBox) root.lookup("#pxButtonRow");
            ((Button) root.lookup("#pxButton-5001")).fire();
            return row.getChildren().stream().map(n -> ((Button) n).getText()).toList();
        });

        assertEquals(List.of("999", "5001"), labels);
        assertEquals(List.of("5001"), chosen);
    }

    @Test
    void credentialRules() {
        assertTrue(CredentialValidator.validatePxNumbers("MULTI").ok());
        assertTrue(CredentialValidator.validatePxNumbers("999,5001").ok());
        assertFalse(CredentialValidator.validatePxNumbers("multi").ok());
        assertFalse(CredentialValidator.validatePxNumbers("999,").ok());
        assertFalse(CredentialValidator.validatePxNumbers(" 5001").ok());
        assertFalse(CredentialValidator.validatePxNumbers(null).ok());
        assertTrue(CredentialValidator.validateAuthString("abc def").ok());
        assertFalse(CredentialValidator.validateAuthString("abcde").ok());
        assertFalse(CredentialValidator.validateAuthString("geheim123 ").ok());
    }

    @Test
    void rewritingCredentialsKeepsTheLinesAfterLineTwo() throws Exception {
        Path pxCnf = dir.resolve("px.cnf");
        Files.writeString(pxCnf, "5001\r\nalt\r\nupdateUrl=http://u/\r\ntlsStrict=false\r\n");
        PxCnfFile.writeCredentials(pxCnf, " 6001 ", "neu1234");
        assertEquals("6001\r\nneu1234\r\nupdateUrl=http://u/\r\ntlsStrict=false\r\n", Files.readString(pxCnf));
        assertEquals("http://u/", PxCnfFile.read(pxCnf).updateUrl());
        assertFalse(PxCnfFile.resolveTlsStrict(pxCnf));

        Files.writeString(pxCnf, "\r\nkennwort\r\n");
        assertTrue(PxCnfFile.isCredentialsMissing(pxCnf));
    }
}
