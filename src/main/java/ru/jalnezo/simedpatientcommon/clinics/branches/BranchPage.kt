/*
 * Shows the details page for one clinic branch: it finds the branch by id in the default clinic
 * held by ClinicRepository, then shows optional promotions and a DMS banner, a record button, the
 * branch's name, contacts, hours and description, and a static Yandex map pinned at the branch
 * coordinates. All ViewModels are obtained with the hosting activity as owner, so other
 * composables that ask for them with the same owner get the same instances and see the state set
 * here. MapKit is started when the page enters composition and stopped when it leaves it. The map
 * view also has its own start and stop, tied to the AndroidView. Navigation is done only through
 * the callback parameters.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.InputListener
import com.yandex.mapkit.map.Map
import com.yandex.mapkit.mapview.MapView
import com.yandex.runtime.image.ImageProvider
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionViewModel
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionsList
import ru.jalnezo.simedpatientcommon.clinics.service.GoBackButton
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.mainScreen.banners.BannerType
import ru.jalnezo.simedpatientcommon.mainScreen.banners.BannersViewModel
import ru.jalnezo.simedpatientcommon.mainScreen.banners.DMSBanner
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton
import ru.jalnezo.simedpatientcommon.ui.pagePadding

/**
 * Builds the branch page. isInTab switches between two layouts: in a tab it may show promotions
 * and the DMS banner and ends with a spacer, otherwise it ends with a divider and a back button.
 */
@Composable
fun BranchPage(
    branchId: Int = 0,
    hasPromotions: Boolean,
    isInTab: Boolean,
    extraInfo: @Composable (() -> Unit)?,       // extra info. Shows under address
    mapFooter: @Composable (() -> Unit)?,       // extra footer for map

    onShowPromotion: () -> Unit,

    navigateToRecord: (Int) -> Unit,
    navigateToServicePage: (Int) -> Unit,
    navigateToWorkersPage: (Int) -> Unit,
    navigateToMapPage: (Int) -> Unit,
    navigateToEditDMS: () -> Unit,

    navigateBack: () -> Unit
) {
    // The cast throws if the composition is not hosted by a ComponentActivity, because every
    // ViewModel below needs it as owner.
    val activity = LocalActivity.current as ComponentActivity
    val userDataModel: UserDataViewModel = viewModel(viewModelStoreOwner = activity)
    val receptionRecordModel: ReceptionRecordViewModel =
        viewModel(viewModelStoreOwner = activity)
    val selectUserModel: SelectUserViewModel =
        viewModel(viewModelStoreOwner = activity)
    val promotionModel:PromotionViewModel = viewModel(viewModelStoreOwner = activity)
    val bannersModel: BannersViewModel = viewModel(viewModelStoreOwner = activity)

    val context: Context = activity
    val repo = ClinicRepository.getInstance(context)
    val clinic by repo.defaultClinic.collectAsState()
    val isLoading by repo.isLoading.collectAsState()

    val tempMainUser by userDataModel.mainUser.collectAsState()

    val showDmsBanner by bannersModel.showDMSBanner.collectAsState()



    // remember has no key here, so the flag is read once and kept for as long as this composition
    // lives.
    val isMainScreen = remember { DataPathDefault.useMainScreen(context) }

    // Recomputed only when the clinic emission changes; null when there is no clinic yet or no
    // branch has this branchId.
    val branch = remember(clinic) {
        clinic?.branches?.firstOrNull { it.branchId == branchId }
    }
    
    // Remembered without keys, so the same listener object is passed to addInputListener on every
    // recomposition, and it keeps the navigateToMapPage and branchId captured at first
    // composition.
    val mapInputListener = remember {
        object : InputListener {
            override fun onMapTap(map: Map, point: Point) {
                navigateToMapPage(branchId)
            }

            /**
             * Long taps are ignored; only a plain tap opens the map page.
             */
            override fun onMapLongTap(map: Map, point: Point) {

            }
        }
    }

    // Guards the map's update block so the camera move and placemark happen once; without it every
    // update call would add another placemark on top of the old one.
    var isMapCentered by remember { mutableStateOf(false) }

    // Only in tab mode, and rerun whenever the main user changes; a null user leaves the banner
    // visibility untouched.
    if (isInTab){
        LaunchedEffect(tempMainUser) {
            tempMainUser?.let {
                bannersModel.updateBannerVisibility(it)
            }
        }
    }

    // Runs once on first composition; MapKit is stopped again when the page leaves.
    DisposableEffect(Unit) {
        MapKitFactory.getInstance().onStart()

        onDispose { MapKitFactory.getInstance().onStop() }
    }


    // The outer column scrolls and carries the gray background, the inner column is the white
    // card, and the back button sits outside the card below it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.colorBackgroundGray))
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier
                .background(Color.White),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            //promotions
            if (hasPromotions && isInTab && !isMainScreen) {

                // Promotions appear only when hasPromotions and isInTab are both true and the app
                // is not in main-screen mode.
                PromotionsList {
                    onShowPromotion()
                }
            }
            //DMS banner
            AnimatedVisibility(visible = showDmsBanner && isInTab && !isMainScreen) {
                Column(
                    modifier = Modifier
                        .padding(start = 10.dp, end = 10.dp, top = 20.dp)
                ) {
                    // The first callback makes the main user current and opens DMS editing, and
                    // does nothing while the main user is null; the second passes its argument to
                    // hideBanner with the DMS type.
                    DMSBanner(
                        {
                            tempMainUser?.let {
                                userDataModel.setCurrentUser(it.PatientId)
                                navigateToEditDMS()
                            }
                        }, {
                            bannersModel.hideBanner(BannerType.DMS, it)
                        }
                    )
                }
            }

            //Record to reception
            DoRecordButton {
                // Clears any selected promotion, so a record started from this page carries none.
                promotionModel.setSelectedPromotion(null)

                // The record setup runs inside the showSelectUser callback. Order: init() first,
                // then this branch set as the predefined value, then navigation to the record
                // screen.
                selectUserModel.showSelectUser {
                    receptionRecordModel.init()
                    val predefinedValues = ReceptionRecordViewModel.PredefinedValues().apply {
                        this.branchId = branchId
                    }
                    receptionRecordModel.predefinedValues = predefinedValues

                    navigateToRecord(branchId)
                }
            }



            HorizontalDivider(thickness = Dp.Hairline, color = colorResource(id = R.color.colorLine))
            // With no matching branch, for example while the clinic is still null, only the "Нет
            // данных" placeholder is shown and no map is created.
            if (branch != null) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .pagePadding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp)
                ) {
                    Text(
                        text = branch.name,
                        modifier = Modifier.padding(top = 5.dp),
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Bold
                    )

                    //Workers and services buttons
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        SecondaryButton(
                            text = "Врачи",
                            modifier = Modifier.weight(1f),

                            iconId = TopLevelDestination.WORKERS.iconId
                        ) {
                            navigateToWorkersPage(branchId)
                        }

                        // The gap between the two buttons uses the same dimension as the page's
                        // horizontal padding.
                        Spacer(Modifier.width(dimensionResource(R.dimen.page_horizontal_padding)))

                        SecondaryButton(
                            text = "Услуги",
                            modifier = Modifier.weight(1f),
                            iconId = TopLevelDestination.SERVICES.iconId
                        ) {
                            navigateToServicePage(branchId)

                        }

                    }

                    Row(
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(text = "Адрес:", fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(5.dp))
                        Text(formatField(branch.address))
                    }

                    InfoItem("Телефоны:") {
                        // Phones and email go through LinkifyText with at most five lines each.
                        LinkifyText(formatField(branch.phone), maxLines = 5)
                    }

                    InfoItem("Email:") {
                        LinkifyText(formatField(branch.email), maxLines = 5)
                    }


                    InfoItem("Часы работы:") {
                        Text(formatField(branch.working_period))
                    }

                    InfoItem("О клинике:") {
                        Text(formatField(branch.description))

                    }

                    extraInfo?.let { it() }

                    // factory runs once to create and start the MapView; all gestures are turned
                    // off so the map is a fixed preview whose taps reach mapInputListener.
                    // onRelease stops the view. update runs after creation and again when state it
                    // reads changes.
                    AndroidView(
                        factory = { context ->
                            val mapView = MapView(context)
                            mapView.onStart()

                            val map = mapView.map

                            //отключаем жесты
                            map.isScrollGesturesEnabled = false
                            map.isZoomGesturesEnabled = false
                            map.isRotateGesturesEnabled = false
                            map.isTiltGesturesEnabled = false
                            map.addInputListener(mapInputListener)

                            mapView
                        },
                        modifier = Modifier.height(200.dp),
                        onRelease = { it.onStop() },
                        update = { mapView ->
                            if (!isMapCentered) {
                                // Set before the coordinate check, so a branch with missing
                                // coordinates is not retried on later updates.
                                isMapCentered = true
                                // A zero on either axis counts as no coordinates: latitude 55.7
                                // with longitude 0.0 gives neither a camera move nor a pin, and
                                // the map keeps its default view.
                                if (branch.latitude != 0.toDouble() && branch.longitude != 0.toDouble()) {
                                    // CameraPosition takes target, zoom, azimuth and tilt, so this
                                    // is zoom 15 looking north with no tilt.
                                    mapView.map.move(
                                        CameraPosition(
                                            Point(branch.latitude, branch.longitude),
                                            15.0f,
                                            0.0f,
                                            0.0f
                                        )
                                    )
                                    // The pin is built from the app's drawable, using the activity
                                    // as context.
                                    val imageProvider = ImageProvider.fromResource(
                                        activity,
                                        R.drawable.pin_for_map
                                    )
                                    mapView.map.mapObjects.addPlacemark(
                                        Point(branch.latitude, branch.longitude),
                                        imageProvider,
                                        IconStyle().apply {
                                            // Draws the pin at 45% of its drawable size.
                                            scale = 0.45f
                                        }
                                    )
                                }
                            }
                        }
                        )
                    // The optional footer is placed directly under the map, still inside the
                    // branch column.
                    mapFooter?.let { it() }
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        ,
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Нет данных")
                }
            }


            // The extra bottom gap is only added in tab mode; outside a tab the divider and back
            // button follow instead.
            if (isInTab) {
                Spacer(Modifier.height(10.dp))
            }

        }
        // Outside a tab the page has its own way back; a tab page does not show this button.
        if (!isInTab) {

            HorizontalDivider()
            GoBackButton{
                navigateBack()
            }
        }

    }


}


/**
 * Puts a bold title above its content in a column, for the labelled blocks of the branch details.
 */
@Composable
private fun InfoItem(title: String, content: @Composable () -> Unit) {
    Column(

    ) {
        Text(text = title, fontWeight = FontWeight.Bold)
        content()
    }
}
