/*
 * Hashes text with SHA-1 or SHA-256 and returns the digest as lowercase hex. Blank input yields an
 * empty string, and null means no digest could be obtained.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import java.security.MessageDigest

object Encryptor {
    fun getSHA(text: String, algorithm: Algorithm): String? {
        if (text.isBlank()) {
            // Blank text, including whitespace-only text, returns an empty string without hashing.
            return ""
        }
        val md = getShaDigest(algorithm) ?: return null
        val textBytes = text.toByteArray()
        md.update(textBytes, 0, textBytes.size)
        // Lowercase hex gives 40 characters for SHA-1 and 64 for SHA-256.
        return md.digest().toHexString()
    }
    private fun getShaDigest(algorithm: Algorithm):MessageDigest?{

        var md: MessageDigest? = null
        when (algorithm){
            Algorithm.SHA1 -> {
                try {

                    md = MessageDigest.getInstance("SHA-1")
                } catch (ignored: Exception) {
                }
            }
            Algorithm.SHA256 -> {
                try {
                    md = MessageDigest.getInstance("SHA-256")
                } catch (ignored: Exception) {
                    // If SHA-256 is unavailable it falls back to SHA-1, so the result may not
                    // match the requested algorithm.
                    try {

                        md = MessageDigest.getInstance("SHA-1")
                    } catch (ignored: Exception) {
                    }
                }
            }
        }
        // Null only when neither digest could be created.
        return  md
    }

}
