/*
 * Turns English detail strings into localised messages. format tries, in order: two special cases,
 * whole-string matches, prefixes whose remaining text is kept, and root helper messages with or
 * without extra detail after ": ". It then tries a stage prefix plus a status word with an
 * optional HTTP suffix, and finally falls back to a generic root or unexpected message that keeps
 * the raw detail. Each string table is paired index by index with an array of string resources.
 */
package com.melvalin.droid;

import android.content.Context;

final class ErrorText {
    /**
     * STATUS and STATUS_TEXT must stay the same length and in the same order; the same holds for
     * each of the three pairs below.
     */
    private static final String[] STATUS = {
            "bad argument", "malformed input", "truncated input", "unsupported input",
            "limit exceeded", "out of memory", "crypto failure", "validation failed",
            "wrong state", "timeout", "io error", "end of stream", "retry", "not found",
            "rpc error", "storage error", "proxy authentication failed", "proxy refused connection",
            "unknown status"};
    private static final int[] STATUS_TEXT = {
            R.string.error_status_argument, R.string.error_status_malformed, R.string.error_status_truncated,
            R.string.error_status_unsupported, R.string.error_status_limit, R.string.error_status_memory,
            R.string.error_status_crypto, R.string.error_status_security, R.string.error_status_state,
            R.string.error_status_timeout, R.string.error_status_io, R.string.error_status_eof,
            R.string.error_status_retry, R.string.error_status_notfound, R.string.error_status_rpc,
            R.string.error_status_storage, R.string.error_status_proxy_auth, R.string.error_status_proxy,
            R.string.error_status_unknown};
    private static final String[] EXACT = {
            "VPN permission was revoked", "VPN permission was refused or revoked", "VPN permission was refused",
            "VPN service stopped", "root helper stopped", "the previous root helper is still cleaning up",
            "the root helper is not part of this build for this cpu",
            "root access is needed on this android and su could not be started",
            "root access was not granted in time", "interrupted while waiting for root access",
            "root access was refused or the helper could not start", "the saved WARP account is damaged",
            "cannot save the WARP account", "file is too large", "registration failed", "connection failed"};
    private static final int[] EXACT_TEXT = {
            R.string.error_vpn_revoked, R.string.error_vpn_refused_or_revoked, R.string.vpn_refused,
            R.string.error_vpn_stopped, R.string.error_root_stopped, R.string.error_root_cleanup,
            R.string.error_root_missing, R.string.error_root_su, R.string.error_root_timeout,
            R.string.error_root_interrupted, R.string.error_root_refused, R.string.error_account_damaged,
            R.string.error_account_save, R.string.error_file_large, R.string.error_registration_failed,
            R.string.connection_failed};
    /**
     * The text after one of these prefixes is appended to the translated message.
     */
    private static final String[] PREFIX = {
            "the system refused VPN settings: ", "VPN permission is missing: ",
            "VPN service is unavailable: ",
            "the app path has a character the root helper cannot take: "};
    private static final int[] PREFIX_TEXT = {
            R.string.error_vpn_settings, R.string.error_vpn_missing, R.string.error_vpn_unavailable,
            R.string.error_root_path};
    /**
     * Matched either exactly or followed by ": " and extra detail.
     */
    private static final String[] ROOT = {
            "the root helper socket path is unusable", "no socket for the root helper",
            "the root helper is not running", "the root helper did not take the request",
            "the root helper did not answer", "the root helper closed the connection",
            "the root helper answered without a tun device", "invalid routing rules",
            "the tunnel needs an ipv4 address and a dns server", "the tunnel request does not fit",
            "cannot open /dev/tun", "TUNSETIFF failed", "no control socket",
            "cannot configure the interface", "cannot safely plan the system routes",
            "cannot render a tunnel route", "cannot add a tunnel route",
            "cannot start firewall watchdog", "cannot install DNS or IPv6 firewall rules",
            "no network has a default route", "cannot read /proc/net/route", "SO_BINDTODEVICE failed"};
    private static final int[] ROOT_TEXT = {
            R.string.error_root_socket_path, R.string.error_root_socket_create, R.string.error_root_not_running,
            R.string.error_root_request, R.string.error_root_answer, R.string.error_root_closed,
            R.string.error_root_tun_missing, R.string.error_root_routes_invalid, R.string.error_root_needs_addresses,
            R.string.error_root_request_large, R.string.error_root_tun_open, R.string.error_root_tun_create,
            R.string.error_root_control_socket, R.string.error_root_iface_config, R.string.error_root_route_plan,
            R.string.error_root_route_render, R.string.error_root_route_add, R.string.error_root_watchdog,
            R.string.error_root_firewall, R.string.error_root_no_route, R.string.error_root_route_read,
            R.string.error_root_bind};

    private ErrorText() {}

    static String format(Context context, String detail) {
        // Null and empty both give an empty string, so callers can pass an absent detail directly.
        if (detail == null || detail.length() == 0) return "";
        // Checked before anything else so these exact texts get their own messages instead of
        // going through the generic stage and status path or the unexpected fallback.
        if (detail.equals("registration: timeout")) return context.getString(R.string.registration_timeout);
        if (detail.equals("DNS must be an IPv4 address routed through WARP: bad argument")) {
            return context.getString(R.string.error_dns_invalid);
        }
        for (int i = 0; i < EXACT.length; i++) {
            if (detail.equals(EXACT[i])) return context.getString(EXACT_TEXT[i]);
        }
        for (int i = 0; i < PREFIX.length; i++) {
            if (detail.startsWith(PREFIX[i])) {
                return suffix(context.getString(PREFIX_TEXT[i]), detail.substring(PREFIX[i].length()));
            }
        }
        for (int i = 0; i < ROOT.length; i++) {
            if (detail.equals(ROOT[i])) return context.getString(ROOT_TEXT[i]);
            // For example, "cannot open /dev/tun: permission denied" gives the translated tun
            // message followed by ": permission denied"; the + 2 skips the colon and the space.
            if (detail.startsWith(ROOT[i] + ": ")) {
                return suffix(context.getString(ROOT_TEXT[i]), detail.substring(ROOT[i].length() + 2));
            }
        }
        // stage stays 0 when no known stage prefix is present, and the status is then the whole
        // detail.
        int stage = 0;
        String status = detail;
        if (detail.startsWith("registration: ")) {
            stage = R.string.error_stage_registration;
            status = detail.substring("registration: ".length());
        } else if (detail.startsWith("account: ")) {
            stage = R.string.error_stage_account;
            status = detail.substring("account: ".length());
        } else if (detail.startsWith("tunnel: ")) {
            stage = R.string.error_stage_tunnel;
            status = detail.substring("tunnel: ".length());
        } else if (detail.startsWith("routing rules: ")) {
            stage = R.string.error_stage_routing;
            status = detail.substring("routing rules: ".length());
        }
        String http = "";
        // Splits a trailing HTTP code off the status, but only when the text also ends in ")".
        // "tunnel: io error (HTTP 503)" leaves status "io error" and http " (HTTP 503)". The
        // result is the tunnel stage text, ": ", the io error text, then " (HTTP 503)".
        int code = status.indexOf(" (HTTP ");
        if (code >= 0 && status.endsWith(")")) {
            http = status.substring(code);
            status = status.substring(0, code);
        }
        // Only an exact status match is translated. Anything else falls through, and the full
        // original detail, not the stripped status, is shown below.
        for (int i = 0; i < STATUS.length; i++) {
            if (status.equals(STATUS[i])) {
                String text = context.getString(STATUS_TEXT[i]) + http;
                return stage == 0 ? text : context.getString(stage) + ": " + text;
            }
        }
        // Root-related texts that matched no table get a generic root message with the raw detail
        // appended, for example "the root helper exited".
        if (detail.startsWith("the root helper") || detail.startsWith("root helper")
                || detail.startsWith("cannot open /dev/tun")
                || detail.startsWith("TUNSETIFF")
                || detail.startsWith("cannot configure the interface")
                || detail.startsWith("cannot add a tunnel route")
                || detail.startsWith("cannot install DNS")
                || detail.startsWith("no network has a default route")) {
            return suffix(context.getString(R.string.error_root_error), detail);
        }
        return suffix(context.getString(R.string.error_unexpected_error), detail);
    }

    /**
     * Appends the detail after ": " unless it is empty, so a prefix with nothing after it shows
     * just the message.
     */
    private static String suffix(String message, String detail) {
        return detail.length() == 0 ? message : message + ": " + detail;
    }
}
