/*
 * Application class that points the shared base at MainActivity as its main screen.
 */
package ru.jalnezo.donmed

import ru.jalnezo.simedpatientcommon.SimedApplication

open class DonmedApplication : SimedApplication() {

    override fun getMainActivityClass(): Class<*> {
        return MainActivity::class.java
    }

}
