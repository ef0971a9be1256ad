package app.sollenex.client.update;

/**
 * Vergleich punktgetrennter Versionen Teil fuer Teil als Zahlen
 * ("0.32.10" ist neuer als "0.32.9"); ein fehlender Teil zaehlt als 0.
 */
public final class Versions {

    private Versions() {}

    public static boolean isNewer(String candidate, String current) {
        String[] a = candidate.trim().split("\\.");
        String[] b = current.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int cmp = Long.compare(part(a, i), part(b, i));
            if (cmp != 0) {
                return cmp > 0;
            }
        }
        return false;
    }

    private static long part(String[] parts, int i) {
        return i < parts.length ? Long.parseLong(parts[i]) : 0L;
    }
}
