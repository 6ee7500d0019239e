/*
 * Stand-in for Android's android.provider.ContactsContract, which a desktop class path does not
 * have: only the contacts authority, the name a "sync automatically" setting of contacts goes by.
 */
package android.provider

object ContactsContract {
    const val AUTHORITY: String = "com.android.contacts"
}
