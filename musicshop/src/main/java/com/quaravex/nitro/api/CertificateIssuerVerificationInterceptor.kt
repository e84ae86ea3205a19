package com.quaravex.nitro.api

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import java.security.cert.X509Certificate

import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Interceptor that verifies the issuer of the certificate in the SSL connection.
 *
 * @property hostIssuerLookup A collection of [HostIssuerPair]s that is used to look up the trusted
 * certificate issuers for a given hostname.
 *
 * @see CertificateIssuerVerificationInterceptor.Builder
 */
class CertificateIssuerVerificationInterceptor private constructor(
    private val hostIssuerLookup: Set<HostIssuerPair>
) : Interceptor {

    /** Finds a [HostIssuerPair] for a host, if one exists. */
    private fun findMatchingCertificateIssuer(host: String): HostIssuerPair? {
        // Pairs are checked in the order they were added, since toSet keeps insertion order, so
        // the first matching pattern decides the trusted issuer.
        return hostIssuerLookup.find { it.matches(host) }
    }

    @Throws(SSLPeerUnverifiedException::class)
    private fun validateCertificateIssuer(request: Request, response: Response) {
        val host = request.url().host()

        // If no issuer is provided for this host, skip the verification.
        val certificateIssuer = findMatchingCertificateIssuer(host) ?: return

        // A response without a handshake, such as plain HTTP, is returned without any issuer
        // check.
        val handshake = response.handshake() ?: return
        handshake
            .peerCertificates()
            ?.filterIsInstance<X509Certificate>()
            ?.forEach { cert ->
                val xprincipal = cert.issuerX500Principal
                // Every X509 certificate the peer sent must pass, not only the leaf. With
                // trustedIssuer "Example CA", an issuer name "O=Example CA,C=US" is accepted.
                if (!certificateIssuer.isIssuerTrusted(xprincipal.name)) {
                    throw SSLPeerUnverifiedException("""SSL Peer certificate for host=$host is not trusted.""")
                }
            }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // The check runs after the exchange, so SSLPeerUnverifiedException reaches the caller
        // after the response has been received.
        val response = chain.proceed(chain.request())
        val request = chain.request()
        try {
            validateCertificateIssuer(request, response)
        } catch (e: SSLPeerUnverifiedException) {
            response.close()
            throw e
        }
        return response
    }

    /**
     * Used for passing around information about host patterns and how [X509Certificate]s issued
     * for hosts that match those patterns are trusted.
     *
     * @property pattern A [String] pattern that is used for matching a host name. Supports
     * wildcards in the form of `**.example.com` and `*.example.com`. `**` and `*` are only
     * allowed as the first pattern element in the host pattern, [Builder.add] throws if it
     * contains wildcards in any other pattern elements.
     *
     * @property trustedIssuer The organization name of the trusted issuer. An issuer is trusted
     * when its X500 name is `O=` followed by this value, alone or before further `,` attributes.
     */
    data class HostIssuerPair(val pattern: String, val trustedIssuer: String) {

        /** Verifies that the certificate issuer matches with this instance. */
        fun isIssuerTrusted(issuerInfo: String): Boolean =
            issuerInfo == "O=$trustedIssuer" || issuerInfo.startsWith("O=$trustedIssuer,")

        /** Matches a hostname with this instance's pattern. */
        fun matches(hostname: String): Boolean {
            return when {
                pattern.startsWith("**.") -> {
                    // With "**.", any number of labels may precede the suffix
                    val range = (hostname.length - (pattern.length - 3))
                    // Example: pattern "**.example.com" gives the suffix "example.com" (11 chars).
                    // For "a.b.example.com" (15 chars), range is 4 and hostname[3] is '.', so it
                    // matches. Bare "example.com" matches through range == 0. A shorter host gives
                    // a negative offset, so regionMatches fails before hostname is indexed.
                    hostname.regionMatches(hostname.length - (pattern.length - 3), pattern, 3, pattern.length - 3) &&
                        (range == 0 || hostname[range - 1] == '.')
                }
                pattern.startsWith("*.") -> {
                    // With "*.", exactly one label precedes the suffix, i.e., the prefix must have no dots
                    val range = (hostname.length - (pattern.length - 1))
                    // Example: "*.example.com" gives the suffix ".example.com" (12 chars).
                    // "a.example.com" gives range 1 with no dot before it, so it matches.
                    // "a.b.example.com" gives range 3, and a dot at index 1 rejects it.
                    hostname.regionMatches(hostname.length - (pattern.length - 1), pattern, 1, pattern.length - 1) &&
                        hostname.lastIndexOf('.', range - 1) == -1
                }
                else -> hostname == pattern
            }
        }
    }

    /** Builder for a [CertificateIssuerVerificationInterceptor]. */
    class Builder {
        private val pairs = mutableListOf<HostIssuerPair>()

        fun add(pattern: String, trustedIssuer: String): Builder = apply {
            pairs += CertificateIssuerVerificationInterceptor.newPair(pattern, trustedIssuer)
        }

        /**
         * Duplicate pairs collapse into one, and the first-added order is kept.
         */
        fun build() = CertificateIssuerVerificationInterceptor(pairs.toSet())
    }

    companion object {

        /**
         * Creates a [HostIssuerPair] after checking that wildcards only appear as the first
         * pattern element.
         */
        internal fun newPair(pattern: String, trustedIssuer: String) : HostIssuerPair {
            // Accepts "*.x.com", "**.x.com" and patterns with no '*'. Rejects "x.*.com", a bare
            // "*" and "***.x.com".
            if (!(((pattern.startsWith("*.") && pattern.indexOf("*", 1) == -1) ||
                    (pattern.startsWith("**.") && pattern.indexOf("*", 2) == -1) ||
                    pattern.indexOf("*", 0) == -1))) {
                throw IllegalArgumentException("Unexpected pattern: $pattern")
            }
            return HostIssuerPair(pattern, trustedIssuer)
        }
    }
}
