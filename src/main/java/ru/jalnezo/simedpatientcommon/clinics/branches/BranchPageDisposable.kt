/*
 * Compose DisposableEffect result that calls onStop on the shared MapKit instance when disposed.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import androidx.compose.runtime.DisposableEffectResult
import com.yandex.mapkit.MapKitFactory

class BranchPageDisposable: DisposableEffectResult {
    override fun dispose() {
        MapKitFactory.getInstance().onStop()
    }
}
