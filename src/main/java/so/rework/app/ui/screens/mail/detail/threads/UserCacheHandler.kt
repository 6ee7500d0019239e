/*
 * Resolves an email address to a display-name address on the IO dispatcher. It checks, in order, a
 * short-lived not-found cache, a cache of found contacts, the organization members and finally the
 * customer contacts. Addresses that no source resolves are remembered as not found, so repeated
 * lookups return null early.
 */
package so.rework.app.ui.screens.mail.detail.threads

import com.ninefolders.hd3.LogTimber
import com.ninefolders.hd3.domain.repository.OrganizationRepository
import com.ninefolders.hd3.utils.TimedCache
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.model.threads.Thread
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.seconds

class UserCacheHandler(
    private val organizationRepository: OrganizationRepository,
) {
    /**
     * Holds emails that no source matched; an entry makes findUser return null until the cache
     * drops it, and the cache is set up to expire every ten minutes.
     */
    private val emptyUsers: TimedCache<String> = TimedCache.expiringEvery(10, TimeUnit.MINUTES)
    /**
     * Holds addresses found by the contact lookup, kept with no expiry.
     */
    private val cacheUsers: ConcurrentHashMap<String, Thread.Address> = ConcurrentHashMap()

    suspend fun findUser(email: String) = withContext(Dispatchers.IO) {
        val emptyValue = emptyUsers.get(email)
        val hasEmptyValue = emptyValue != null && emptyValue.isNotEmpty()

        // skip to find user if it's already empty
        if (hasEmptyValue) return@withContext null

        val cacheValue = cacheUsers[email]
        cacheValue?.let { return@withContext it }

        var result: Thread.Address? = null

        val orgUser = organizationRepository.getMember(email)

        if (orgUser != null) {
            result = Thread.Address(orgUser.displayName, email)
        }

        if (result == null) {
            try {
                val customerContactRepository = ServiceLocator.createCustomerContactManagerBridge()

                // A lookup longer than three seconds throws a timeout, which the catch below logs,
                // so the email is then recorded as not found.
                val contactUser = withTimeout(3.seconds) {
                    findContactUser(
                        customerContactRepository = customerContactRepository,
                        email = email,
                    )
                }

                if (contactUser != null) {
                    result = Thread.Address(contactUser.displayName, email)
                    cacheUsers[email] = result
                }
            } catch (e: Exception) {
                LogTimber.e("Failed to find user for %s due to '%s'", email, e.message)
            }
        }

        if (result == null) {
            emptyUsers.put(email, value = email)
        }

        result
    }
}
