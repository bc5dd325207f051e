/*
 * Main activity that builds its Compose UI behind a PIN lock and passes the branch identifier read
 * from resources in as the clinic id.
 */
package ru.jalnezo.donmed

import androidx.activity.compose.setContent
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.pinlock.PinLock
import ru.jalnezo.simedpatientcommon.start.MainIntentAndListener
import ru.jalnezo.simedpatientcommon.start.MainScreen

class MainActivity : MainIntentAndListener() {

    override fun initUI() {
        // Read once, before composition starts; in AUTO work mode this value is 0.
        val branchId = DataPathDefault.branchIdLoadFromXml(applicationContext)
        setContent {
            PinLock {
                MainScreen(
                    clinicId = branchId,
                    drawerContent = { },
                )
            }
        }
    }
}
