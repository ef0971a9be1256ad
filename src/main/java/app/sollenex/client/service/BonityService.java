/*
 * Turns an INI document into a factoring request, sends it through FarcHubClient and converts the
 * answer into a BonityResult. In check the mapper builds the request, a hash of the invoice
 * recipient becomes the idempotency key, and the client posts it together with kennwort. A missing
 * result code ends in BonityNotCompletedException; otherwise mapStatus picks the status and
 * coverage, validity date and comment are copied over. The two collaborators are fixed at
 * construction and no other state is kept.
 */
package app.sollenex.client.service;

import app.sollenex.client.diag.DebugLog;
import app.sollenex.client.domain.BonityResult;
import app.sollenex.client.domain.IniDocument;
import app.sollenex.client.domain.IniToVddsRequestMapper;
import app.sollenex.client.rest.FarcHubClient;
import app.sollenex.client.rest.dto.VddsFactoringRequest;
import app.sollenex.client.rest.dto.VddsFactoringResponse;
import app.sollenex.client.util.IdempotencyKeyHasher;

import java.io.IOException;
import java.util.Objects;

/**
 * Runs a single factoring request against FarcHub: maps the INI document to a
 * VDDS request, posts it with an idempotency key derived from the invoice
 * recipient and the given {@code kennwort}, and maps the result code to a
 * {@link BonityResult}. Without a result code a
 * {@link BonityNotCompletedException} is thrown.
 */
public final class BonityService {

    private final FarcHubClient farcHubClient;
    private final IniToVddsRequestMapper requestMapper;

    public BonityService(final FarcHubClient farcHubClient, final IniToVddsRequestMapper requestMapper) {
        this.farcHubClient = Objects.requireNonNull(farcHubClient, "farcHubClient");
        this.requestMapper = Objects.requireNonNull(requestMapper, "requestMapper");
    }

    /**
     * Each null argument fails with a NullPointerException naming it, before any mapping or
     * network call happens.
     */
    public BonityResult check(final IniDocument ini, final String pxNr, final String kennwort)
            throws IOException, InterruptedException {
        Objects.requireNonNull(ini, "ini");
        Objects.requireNonNull(pxNr, "pxNr");
        Objects.requireNonNull(kennwort, "kennwort");

        final VddsFactoringRequest request = requestMapper.fromIni(ini, pxNr);
        // The key is computed from the invoice recipient alone; pxNr and kennwort do not enter it.
        final String idempotencyKey = IdempotencyKeyHasher.hash(request.invoiceRecipient());
        DebugLog.log("[BONITY-SVC] customer=" + request.provider().customerNumber()
                + " mgmt=" + request.provider().managementSystem()
                + " idempotencyKey=" + idempotencyKey
                + " clientReference=" + request.clientReference());

        final VddsFactoringResponse response = farcHubClient.postFactoringRequest(request, idempotencyKey, kennwort);
        DebugLog.log("[BONITY-SVC] resultCode=" + response.resultCode()
                + " requestId=" + response.requestId()
                + " status=" + response.status());
        // This null check has to run before mapStatus, whose own null guard would otherwise turn a
        // pending request into an IllegalArgumentException.
        if (response.resultCode() == null) {
            // No decision yet — the caller should retry later.
            throw new BonityNotCompletedException(response.status());
        }
        return new BonityResult(mapStatus(response.resultCode()),
                response.coverageCents(), response.validUntil(), response.comment());
    }

    /**
     * Translates the numeric code: 0 gives GREEN, 1 gives RED and 2 gives YELLOW, so the numbers
     * do not follow the GREEN-YELLOW-RED order. Null or any other value throws
     * IllegalArgumentException; the null guard only matters to callers other than check, which
     * filters null earlier.
     */
    static BonityResult.Status mapStatus(final Integer resultCode) {
        if (resultCode == null) {
            throw new IllegalArgumentException("FarcHub-Antwort enthält keinen resultCode");
        }
        return switch (resultCode) {
            case 0 -> BonityResult.Status.GREEN;
            case 1 -> BonityResult.Status.RED;
            case 2 -> BonityResult.Status.YELLOW;
            default -> throw new IllegalArgumentException("Unbekannter FarcHub resultCode: " + resultCode);
        };
    }
}
