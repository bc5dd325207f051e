/*
 * Keeps a salted PIN hash and an inactivity lock timer in default shared preferences, as a
 * process-wide singleton. Activity time lives in the volatile lastActive field and reaches
 * preferences only through saveLastActive or lockScreen. Every updateLastActive restarts a
 * one-shot CountDownTimer that sends the package-scoped lock broadcast when the timeout passes
 * without interaction. shouldLockScreen compares elapsed time against the stored timeout, and
 * removePin clears the PIN data and sends a reset broadcast.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.CountDownTimer
import android.preference.PreferenceManager
import android.util.Base64
import java.security.SecureRandom

/**
 * The context passed to the first getInstance call is captured by the broadcast lambdas for the
 * lifetime of the instance.
 */
class PinLockManager private constructor(context: Context) {
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private var lockTimer: OneShotLockTimer? = null
    private val PASSWORD_PREFERENCE_KEY = "PASSCODE"
    private val PASSWORD_ALGORITHM_PREFERENCE_KEY = "ALGORITHM"
    private val LAST_ACTIVE_MILLIS_PREFERENCE_KEY = "LAST_ACTIVE_MILLIS"
    private val TIMEOUT_MILLIS_PREFERENCE_KEY = "TIMEOUT_MILLIS_PREFERENCE_KEY"
    private val ONLY_BACKGROUND_TIMEOUT_PREFERENCE_KEY = "ONLY_BACKGROUND_TIMEOUT_PREFERENCE_KEY"
    private val PASSWORD_SALT_PREFERENCE_KEY = "PASSWORD_SALT_PREFERENCE_KEY"
    /**
     * Used as salt bytes only when SecureRandom cannot be created.
     */
    private val DEFAULT_PASSWORD_SALT = "7xn7@c$"
    /**
     * Ten-second inactivity timeout, used until setTimeout stores another value.
     */
    private val DEFAULT_TIMEOUT = 10_000L
    /**
     * Salt size in random bytes before Base64. 256 bytes become 342 characters without padding.
     */
    private val SALT_LENGTH = 256


    /**
     * Loaded from preferences at construction. Volatile so a write on one thread is seen by reads
     * on another. Zero forces shouldLockScreen to return true while a PIN exists.
     */
    @Volatile
    private var lastActive: Long = prefs.getLong(LAST_ACTIVE_MILLIS_PREFERENCE_KEY, 0)

    companion object {
        const val LOCK_SCREEN_BROADCAST = "ru.jalnezo.LOCK_SCREEN"
        const val PIN_RESET_BROADCAST = "ru.jalnezo.PIN_RESET"

        @Volatile
        private var instance: PinLockManager? = null

        // Double-checked locking: the volatile field and the second null check inside synchronized
        // let only one instance be created.
        fun getInstance(context: Context): PinLockManager {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) instance = PinLockManager(context)
                }
            }
            return instance!!
        }
    }

    /**
     * setPackage limits delivery to receivers in this app's package.
     */
    private val sendLockBroadcast = {
        val broadcastIntent = Intent(LOCK_SCREEN_BROADCAST)
        broadcastIntent.setPackage(context.packageName)
        context.sendBroadcast(broadcastIntent)
    }

    private val sendPinResetBroadcast = {
        val broadcastIntent = Intent(PIN_RESET_BROADCAST)
        broadcastIntent.setPackage(context.packageName)
        context.sendBroadcast(broadcastIntent)
    }

    /**
     * Starts the lock countdown without touching lastActive.
     */
    fun enable() {
        restartLockTimer()
    }

    fun shouldLockScreen(): Boolean {
        if (!isPinExists()) {
            return false
        }
        val currentTime = System.currentTimeMillis()
        // Example: with timeout 10000 and last activity 12000 ms ago, 12000 > 10000, so the screen
        // locks. At exactly 10000 ms it does not.
        return lastActive <= 0 || (currentTime - lastActive) > getTimeout()
    }

    /**
     * The new value applies to the next timer started, because a running timer keeps the duration
     * it was built with.
     */
    fun setTimeout(timeout: Long) {
        val editor: SharedPreferences.Editor = prefs.edit()
        editor.putLong(TIMEOUT_MILLIS_PREFERENCE_KEY, timeout)
        editor.apply()
    }

    fun getTimeout(): Long {
        return prefs.getLong(TIMEOUT_MILLIS_PREFERENCE_KEY, DEFAULT_TIMEOUT)
    }

    fun isPinExists(): Boolean {
        val correctPassword = prefs.getString(PASSWORD_PREFERENCE_KEY, null);
        return !(correctPassword == null || correctPassword.isEmpty())
    }


    /**
     * Clears the stored lastActive but not the in-memory field or the running timer.
     */
    fun removePin() {
        val editor: SharedPreferences.Editor = prefs.edit();
        editor.remove(PASSWORD_PREFERENCE_KEY);
        editor.remove(PASSWORD_SALT_PREFERENCE_KEY);
        editor.remove(PASSWORD_ALGORITHM_PREFERENCE_KEY)
        editor.remove(LAST_ACTIVE_MILLIS_PREFERENCE_KEY)
        editor.apply();
        sendPinResetBroadcast()
    }

    fun verifyPin(pin: String): Boolean {
        val salt = prefs.getString(PASSWORD_SALT_PREFERENCE_KEY, "");
        val correctHash = prefs.getString(PASSWORD_PREFERENCE_KEY, "");
        val algorithm =
            Algorithm.getAlgorithm(prefs.getString(PASSWORD_ALGORITHM_PREFERENCE_KEY, ""))
        // Hashes salt+PIN+salt with the stored algorithm, where a missing algorithm code falls
        // back to SHA1. The comparison ignores case.
        val inputHash = Encryptor.getSHA(salt + pin + salt, algorithm);
        return correctHash.equals(inputHash,true);
    }

    /**
     * Stores SHA-256 with a fresh salt and returns true. apply writes asynchronously, so a write
     * failure is not reported here.
     */
    fun setPin(pin: String): Boolean {
        val salt = generateSalt();
        val hash = Encryptor.getSHA(salt + pin + salt, Algorithm.SHA256);
        val editor: SharedPreferences.Editor = prefs.edit();
        editor.putString(PASSWORD_PREFERENCE_KEY, hash);
        editor.putString(PASSWORD_ALGORITHM_PREFERENCE_KEY, Algorithm.SHA256.value)
        editor.putString(PASSWORD_SALT_PREFERENCE_KEY, salt);

        editor.apply();
        return true;
    }


    /**
     * Persists the in-memory lastActive so a new process can restore it through the field
     * initializer.
     */
    fun saveLastActive() {
        val editor: SharedPreferences.Editor = prefs.edit()
        editor.putLong(LAST_ACTIVE_MILLIS_PREFERENCE_KEY, lastActive)
        editor.apply()
    }

    /**
     * Restarting the timer moves the lock broadcast a full timeout into the future.
     */
    fun updateLastActive() {
        lastActive = System.currentTimeMillis()
        restartLockTimer()

    }

    /**
     * Zeroes lastActive in preferences and memory, so shouldLockScreen returns true until
     * updateLastActive runs again.
     */
    fun lockScreen() {
        val editor: SharedPreferences.Editor = prefs.edit();
        editor.putLong(LAST_ACTIVE_MILLIS_PREFERENCE_KEY, 0);
        editor.apply();
        lastActive = 0;
        sendLockBroadcast();
    }

    /**
     * Once the timeout has passed, interaction no longer refreshes lastActive. The screen stays
     * locked until updateLastActive is called directly.
     */
    fun onUserInteraction() {
        if (!shouldLockScreen()) {
            updateLastActive()
        }
    }

    /**
     * Cancelling first keeps at most one timer pending.
     */
    private fun restartLockTimer() {
        lockTimer?.cancel()
        lockTimer = OneShotLockTimer()
        (lockTimer as OneShotLockTimer).start()
    }

    // Fires once after the timeout; the tick interval is longer than the timeout so no ticks occur.
    inner class OneShotLockTimer : CountDownTimer(getTimeout(), getTimeout() + 1000) {
        override fun onTick(millisUntilFinished: Long) {

        }

        /**
         * Sends the lock broadcast without zeroing lastActive. The elapsed-time check in
         * shouldLockScreen still reports a lock once the timeout has passed.
         */
        override fun onFinish() {
            sendLockBroadcast()
        }

    }

    private fun generateSalt(): String {
        var bytes = ByteArray(SALT_LENGTH)
        try {
            // If SHA1PRNG is unavailable, the fixed default salt bytes are used instead.
            val generator: SecureRandom = SecureRandom.getInstance("SHA1PRNG")
            generator.nextBytes(bytes)
        } catch (e: Exception) {
            bytes = DEFAULT_PASSWORD_SALT.toByteArray();
        }
        // The flags omit padding and line breaks, so the stored salt is one unbroken string.
        return Base64.encodeToString(bytes, Base64.NO_PADDING or Base64.NO_WRAP)
    }

}
