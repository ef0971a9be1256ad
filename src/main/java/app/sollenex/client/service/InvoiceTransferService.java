/*
 * Sends an invoice handover mail with file attachments through a pluggable MailGateway. send
 * checks its arguments, turns each Path into a File and hands everything to the gateway. The
 * no-argument constructor plugs in defaultGateway, which converts the files to absolute path
 * strings for EmailSender.sendAbrMail.
 */
package app.sollenex.client.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import px.email.EmailSender;

/**
 * Sends an invoice-handover e-mail with the given attachments. By default the
 * mail goes out through {@code EmailSender.sendAbrMail}; a custom
 * {@link MailGateway} can be supplied instead.
 */
public final class InvoiceTransferService {

    private final MailGateway gateway;

    public InvoiceTransferService() {
        this(InvoiceTransferService::defaultGateway);
    }

    public InvoiceTransferService(final MailGateway gateway) {
        this.gateway = Objects.requireNonNull(gateway, "gateway");
    }

    /**
     * A null subject, comment or list fails immediately; a null element inside the list fails with
     * NullPointerException during the Path-to-File mapping. An empty list is passed on to the
     * gateway as an empty list.
     */
    public void send(final String subject, final String comment, final List<Path> attachments) throws IOException {
        Objects.requireNonNull(subject, "subject");
        Objects.requireNonNull(comment, "comment");
        Objects.requireNonNull(attachments, "attachments");
        final List<File> files = attachments.stream().map(Path::toFile).toList();
        gateway.send(subject, comment, files);
    }

    private static void defaultGateway(final String subject, final String content, final List<File> attachments)
            throws IOException {
        final ArrayList<String> paths = new ArrayList<>(attachments.size());
        for (File f : attachments) {
            paths.add(f.getAbsolutePath());
        }
        // Runtime and I/O exceptions pass through unchanged, and any other checked exception is
        // wrapped in an IOException so the method fits MailGateway's signature. The
        // RuntimeException clause must stay ahead of the Exception clause, or unchecked errors
        // would be wrapped too.
        try {
            EmailSender.sendAbrMail(subject, content, paths);
        } catch (RuntimeException re) {
            throw re;
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception ex) {
            throw new IOException("Mail-Versand fehlgeschlagen", ex);
        }
    }

    @FunctionalInterface
    public interface MailGateway {
        void send(String subject, String content, List<File> attachments) throws IOException;
    }
}
