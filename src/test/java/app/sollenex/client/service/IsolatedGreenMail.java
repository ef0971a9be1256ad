package app.sollenex.client.service;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * GreenMail in a class loader of its own: it asks for Jakarta Mail's default session without an
 * authenticator, which the client's own default session (with one) would refuse in a shared JVM.
 */
final class IsolatedGreenMail implements AutoCloseable {

    private final Object greenMail;

    IsolatedGreenMail(int port) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
        Class<?> setupType = loader.loadClass("com.icegreen.greenmail.util.ServerSetup");
        Object setups = Array.newInstance(setupType, 1);
        Array.set(setups, 0, setupType.getConstructor(int.class, String.class, String.class)
                .newInstance(port, "127.0.0.1", "smtp"));
        greenMail = loader.loadClass("com.icegreen.greenmail.util.GreenMail")
                .getConstructor(setups.getClass()).newInstance(setups);
        Class<?> configType = loader.loadClass("com.icegreen.greenmail.configuration.GreenMailConfiguration");
        Object config = configType.getMethod("aConfig").invoke(null);
        greenMail.getClass().getMethod("withConfiguration", configType)
                .invoke(greenMail, configType.getMethod("withDisabledAuthentication").invoke(config));
        // The server threads inherit this context loader, which Jakarta Mail's ServiceLoader uses.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            greenMail.getClass().getMethod("start").invoke(greenMail);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /** The received messages, parsed again with this class loader's Jakarta Mail. */
    List<MimeMessage> received() throws Exception {
        Object[] messages = (Object[]) greenMail.getClass().getMethod("getReceivedMessages").invoke(greenMail);
        List<MimeMessage> out = new ArrayList<>();
        for (Object m : messages) {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            m.getClass().getMethod("writeTo", OutputStream.class).invoke(m, raw);
            out.add(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.toByteArray())));
        }
        return out;
    }

    @Override
    public void close() throws Exception {
        greenMail.getClass().getMethod("stop").invoke(greenMail);
    }
}
