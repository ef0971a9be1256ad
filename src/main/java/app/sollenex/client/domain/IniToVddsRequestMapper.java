package app.sollenex.client.domain;

import app.sollenex.client.rest.dto.Amount;
import app.sollenex.client.rest.dto.Person;
import app.sollenex.client.rest.dto.Provider;
import app.sollenex.client.rest.dto.VddsFactoringRequest;
import app.sollenex.client.rest.dto.enums.Gender;
import app.sollenex.client.rest.dto.enums.InsuranceType;
import app.sollenex.client.rest.dto.enums.Salutation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

/**
 * Mappt eine geparste FARA-INI ({@link IniDocument}) auf eine
 * VDDS-Anfrage ({@link VddsFactoringRequest}).
 *
 * <p>Quellen:
 * <ul>
 *   <li>{@code [PRAXIS]} → {@link Provider}</li>
 *   <li>{@code [PATIENT]} → Patient-{@link Person}</li>
 *   <li>{@code [RECHNUNGSEMPFAENGER]} → separate Rechnungsempfänger-Person
 *       (wenn vorhanden, sonst gleich Patient)</li>
 *   <li>{@code [RECHNUNG].BETRAG} (Cent) → {@link Amount} (Betrag, EUR)</li>
 *   <li>{@code clientReference} → generiert aus lokalem Zeitstempel + {@code nanoTime}-Anteil</li>
 * </ul>
 *
 * <p>INI-spezifische Konversionen:
 * <ul>
 *   <li>{@code STREET=Hauptstraße 42} → {@code street=Hauptstraße},
 *       {@code houseNumber=42} (Split am letzten Leerzeichen)</li>
 *   <li>{@code BIRTHDAY=19800101} → {@code birthday=1980-01-01}</li>
 *   <li>{@code BETRAG=149050} (Cent) → {@code plannedAmount=1490.50}</li>
 *   <li>{@code SALUTATION=1/2} → {@link Salutation#HERR}/{@link Salutation#FRAU}</li>
 * </ul>
 *
 * <p>Nicht-mapbare Enum-Werte werden weggelassen (Feld bleibt {@code null}).
 */
public final class IniToVddsRequestMapper {

  private static final DateTimeFormatter BIRTHDAY_FMT = DateTimeFormatter.ofPattern("yyyyMMdd");
  private static final DateTimeFormatter REF_FMT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

  /**
   * Used when PRAXIS has no PVS value or a blank one.
   */
  private static final String DEFAULT_MANAGEMENT_SYSTEM = "Z1";

  private static final String SECTION_PRAXIS = "PRAXIS";
  private static final String SECTION_PATIENT = "PATIENT";
  private static final String SECTION_INVOICE_RECIPIENT = "RECHNUNGSEMPFAENGER";
  private static final String SECTION_INVOICE = "RECHNUNG";

  /** Erzeugt einen neuen Mapper (zustandslos). */
  public IniToVddsRequestMapper() {}

  /**
   * Mappt eine FARA-INI auf eine VDDS-Anfrage.
   *
   * @param ini geparste FARA-INI
   * @param pxNumber konfigurierte Praxisnummer
   * @return vollständige VDDS-Anfrage
   */
  public VddsFactoringRequest fromIni(IniDocument ini, String pxNumber) {
    Objects.requireNonNull(ini, "ini");
    Objects.requireNonNull(pxNumber, "pxNumber");

    Provider provider = new Provider(
        pxNumber,
        orDefault(ini.getField(SECTION_PRAXIS, "PVS"), DEFAULT_MANAGEMENT_SYSTEM));

    Person patient = personFromSection(ini, SECTION_PATIENT);
    // Without a RECHNUNGSEMPFAENGER section, the same Person instance serves both roles.
    Person invoiceRecipient = ini.hasSection(SECTION_INVOICE_RECIPIENT) ? personFromSection(ini, SECTION_INVOICE_RECIPIENT) : patient;

    Amount plannedAmount = amountFromInvoice(ini);
    String clientReference = generateClientReference();

    return new VddsFactoringRequest(provider, patient, invoiceRecipient, plannedAmount, clientReference);
  }

  // ---------- private Helfer ----------

  private Person personFromSection(IniDocument ini, String section) {
    String streetRaw = ini.getField(section, "STREET");
    String[] streetSplit = splitStreetNumber(streetRaw);
    return new Person(
        nullIfBlank(ini.getField(section, "PATID")),
        nullIfBlank(ini.getField(section, "FIRSTNAME")),
        nullIfBlank(ini.getField(section, "LASTNAME")),
        nullIfBlank(ini.getField(section, "TITLE")),
        null, // prefix
        null, // secondForename
        mapSalutation(ini.getField(section, "SALUTATION")),
        mapGender(ini.getField(section, "GENDER")),
        parseBirthday(ini.getField(section, "BIRTHDAY")),
        mapInsuranceType(ini.getField(section, "VERSART")),
        streetSplit[0], // street
        streetSplit[1], // houseNumber
        nullIfBlank(ini.getField(section, "ZIP")),
        nullIfBlank(ini.getField(section, "CITY")));
  }

  private Amount amountFromInvoice(IniDocument ini) {
    String betragCent = ini.getField(SECTION_INVOICE, "BETRAG");
    BigDecimal value;
    // A missing, blank or non-numeric amount such as "1490,50", or one beyond the long range,
    // becomes zero. Zero has scale 0, unlike the scale-2 values below.
    if (betragCent == null || betragCent.isBlank()) {
      value = BigDecimal.ZERO;
    } else {
      try {
        long cents = Long.parseLong(betragCent.trim());
        // Dividing whole cents by 100 at scale 2 is exact, so rounding never applies. 149050 gives
        // 1490.50, 5 gives 0.05 and -100 gives -1.00.
        value =
            BigDecimal.valueOf(cents)
                .divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP);
      } catch (NumberFormatException ex) {
        value = BigDecimal.ZERO;
      }
    }
    return new Amount(value, "EUR");
  }

  private String generateClientReference() {
    String ts = LocalDateTime.now().format(REF_FMT);
    // The low 20 bits of nanoTime (0xFFFFF = 1048575) become five hex digits, for example
    // "-0a3f1". Two references from the same second differ only if these bits differ.
    String suffix = String.format("%05x", (System.nanoTime() & 0xFFFFF));
    return "akp-" + ts + "-" + suffix;
  }

  private static String nullIfBlank(String value) {
    // Blank counts as absent, and present values are trimmed.
    return value == null || value.isBlank() ? null : value.trim();
  }

  private static String orDefault(String value, String fallback) {
    return value == null || value.isBlank() ? fallback : value.trim();
  }

  private static LocalDate parseBirthday(String raw) {
    if (raw == null || raw.isBlank()) return null;
    try {
      // Expects exactly yyyyMMdd, so "19800101" gives 1980-01-01. A value such as "1980-01-01" or
      // any other parse failure gives null instead of throwing.
      return LocalDate.parse(raw.trim(), BIRTHDAY_FMT);
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Only "1" and "2" map. Any other value, including "0", leaves the field null.
   */
  private static Salutation mapSalutation(String raw) {
    if (raw == null) return null;
    return switch (raw.trim()) {
      case "1" -> Salutation.HERR;
      case "2" -> Salutation.FRAU;
      default -> null;
    };
  }

  private static Gender mapGender(String raw) {
    if (raw == null) return null;
    // Case-insensitive, so "w" maps to W.
    return switch (raw.trim().toUpperCase()) {
      case "M" -> Gender.M;
      case "W" -> Gender.W;
      case "U" -> Gender.U;
      case "D" -> Gender.D;
      case "X" -> Gender.X;
      default -> null;
    };
  }

  private static InsuranceType mapInsuranceType(String raw) {
    if (raw == null) return null;
    // Unlisted codes such as "2" leave the field null.
    return switch (raw.trim().toUpperCase()) {
      case "P" -> InsuranceType.PRIVATE;
      case "1" -> InsuranceType.MEMBER;
      case "3" -> InsuranceType.FAMILY;
      case "5" -> InsuranceType.PENSIONER;
      default -> null;
    };
  }

  /**
   * Teilt {@code "Hauptstraße 42"} an der letzten Leerstelle auf.
   *
   * <p>Wenn der Teil nach dem Split nicht mit einer Ziffer beginnt
   * (z.B. {@code "Musterplatz A"}), wird der gesamte String als Straße
   * interpretiert und {@code houseNumber} bleibt {@code null}.
   */
  static String[] splitStreetNumber(String raw) {
    // "Am Markt 3a" gives ["Am Markt", "3a"]. "Hauptstraße" gives ["Hauptstraße", null]. Null or
    // blank input gives [null, null].
    if (raw == null || raw.isBlank()) return new String[] {null, null};
    String trimmed = raw.trim();
    int lastSpace = trimmed.lastIndexOf(' ');
    if (lastSpace == -1) return new String[] {trimmed, null};
    String left = trimmed.substring(0, lastSpace).trim();
    String right = trimmed.substring(lastSpace + 1).trim();
    // Only the first character must be a digit, so "12-14" and "3a" are both accepted as house
    // numbers.
    if (right.isEmpty() || !Character.isDigit(right.charAt(0))) {
      return new String[] {trimmed, null};
    }
    return new String[] {left, right};
  }

}
