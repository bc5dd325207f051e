/*
 * Shows a clinic's branches as placemarks on a Yandex MapKit map inside a Compose screen, with a
 * bottom sheet for the selected branch and a button that centres the camera on the user. The
 * MapView is created by AndroidView and stored in state. Effects keyed on that state then add the
 * user-location layer once location permission is held, and rebuild the placemarks whenever the
 * repository's defaultClinic flow emits. Selecting a branch, by tapping it or by matching
 * branchId, sets selectedBranch and selectedPoint, which expands the sheet; hiding the sheet
 * clears both. MapKitFactory onStart and onStop bracket the time this composable stays in
 * composition.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.yandex.mapkit.Animation
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.mapview.MapView
import com.yandex.mapkit.user_location.UserLocationLayer
import com.yandex.runtime.image.ImageProvider
import kotlin.math.roundToInt
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.yandexMap.YandexIntentBuilder
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.pagePadding
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall

@SuppressLint("StateFlowValueCalledInComposition")
@Composable
public fun YandexMapPage(branchId: Int) {
    // This composable requires a ComponentActivity host: the cast throws if LocalActivity is null
    // or is another type.
    val context = LocalActivity.current as ComponentActivity

    // Stays null until AndroidView's first update call stores the view, so every effect keyed on
    // it waits for that moment.
    var mapView by remember { mutableStateOf<MapView?>(null) }
    var mapInitialized by remember { mutableStateOf(false) }

    // Set to true only by the location button, and set back to false by the camera listener when
    // that animated move finishes.
    var followUser by remember { mutableStateOf(false) }
    // Moves from the disabled icon, to the my-location icon after a follow move completes, to the
    // searching icon once the user pans away.
    var locationIcon by remember { mutableIntStateOf(R.drawable.ic_location_disabled_black_24dp) }

    var selectedPoint by remember { mutableStateOf<Point?>(null) }
    var selectedBranch by remember { mutableStateOf<BranchDataModel?>(null) }

    // Keeps the placemarks added by the last rebuild so they can be removed from mapObjects before
    // new ones are added.
    val placemarks = remember { arrayListOf<PlacemarkMapObject>() }
    // Holds a reference to each placemark's tap listener until the next rebuild replaces the list.
    val tapListeners = remember { arrayListOf<MapObjectTapListener>() }

    var userLocationLayer by remember { mutableStateOf<UserLocationLayer?>(null) }

    // Remembered once so the same instance is registered, and it reads followUser through state,
    // so it sees current values. During the button's animated move, unfinished events arrive with
    // followUser true and are ignored; the finished event swaps the icon and ends following.
    val listener = remember {
        CameraListener { _, _, _, finished ->

            if (finished)
            {
                if(followUser)
                {
                    locationIcon = R.drawable.ic_my_location_black_24dp
                    followUser = false
                }
            }else{
                // Any camera movement that is not a follow move detaches the location anchor and
                // shows the searching icon.
                if (followUser.not())
                {
                    userLocationLayer?.resetAnchor()
                    locationIcon = R.drawable.ic_location_searching_black_24dp
                }
            }
        }
    }

    // Becomes true once either location permission is held, and is never reset to false here.
    var permissionGranted by remember { mutableStateOf(false) }

    val clinicRepository = ClinicRepository.getInstance(context)

    val clinic by clinicRepository.defaultClinic.collectAsState()

    // A single granted entry is enough, so coarse location alone enables the layer.
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.values.any { it }) {
            permissionGranted = true
        }
    }

    // Launches the system request only when neither permission is held; otherwise it marks
    // permission as granted without prompting.
    fun requestLocationPermission() {
        val hasFine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val hasCoarse = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasFine && !hasCoarse) {
            requestPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        } else {
            permissionGranted = true
        }
    }

    // Keyed on Unit, so MapKit starts and the permission check runs once on entering composition;
    // leaving composition stops MapKit.
    DisposableEffect(Unit) {
        MapKitFactory.getInstance().onStart()
        requestLocationPermission()
        onDispose {
            MapKitFactory.getInstance().onStop()
        }
    }

    // Reruns when permission or the map view changes. The null check ensures the layer and camera
    // listener are created at most once, and only when both are available, whichever arrives
    // first.
    LaunchedEffect(permissionGranted, mapView) {
        try {
            if (permissionGranted && userLocationLayer == null) {
                mapView?.let {
                    userLocationLayer = MapKitFactory
                        .getInstance()
                        .createUserLocationLayer(it.mapWindow)

                    userLocationLayer?.isVisible = true

                    it.map.addCameraListener(listener)
                }
            }
        } catch (_: Exception) { }
    }

    // Starts the intent built by YandexIntentBuilder for this point. If no activity handles it, a
    // long toast says that the Yandex Maps app is not installed.
    fun openRoute(point: Point) {
        try {
            context.startActivity(YandexIntentBuilder(point).getIntentRoute())
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                context,
                "Приложение \"Яндекс.Карты\" не установлено",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // Same handling as openRoute, but with the intent from getIntentPoint.
    fun openPoint(point: Point) {
        try {
            context.startActivity(YandexIntentBuilder(point).getIntentPoint())
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                context,
                "Приложение \"Яндекс.Карты\" не установлено",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // Returns early while the view is null. Once both are set, each new clinic value first removes
    // the old placemarks, so a refresh never duplicates pins.
    LaunchedEffect(clinic, mapView) {
        val map = mapView ?: return@LaunchedEffect

        placemarks.forEach { map.map.mapObjects.remove(it) }
        placemarks.clear()
        tapListeners.clear()

        clinic?.branches?.forEach { branch ->
            // Branches without coordinates are not shown on the map
            if (branch.latitude == 0.0 && branch.longitude == 0.0) return@forEach

            // Point takes latitude first and longitude second.
            val point = Point(branch.latitude, branch.longitude)

            // Stores the tapped location rather than the branch's own coordinates, and returns
            // true so the map does not pass the tap on.
            val tapListener = MapObjectTapListener { _, pointTap ->
                selectedPoint = pointTap
                selectedBranch = branch
                true
            }

            // Every branch uses the same pin drawable, drawn at half its size.
            val placemark = map.map.mapObjects.addPlacemark(
                point,
                ImageProvider.fromResource(
                    context,
                    R.drawable.pin_for_map
                ),
                IconStyle().setScale(0.5f)
            ).apply {
                addTapListener(tapListener)
            }

            placemarks.add(placemark)
            tapListeners.add(tapListener)

            // The branch requested by branchId is preselected and the camera jumps to it at zoom
            // 15 without animation. If no branch matches, the camera stays where it was.
            if (branch.branchId == branchId) {
                map.map.move(
                    CameraPosition(point, 15f, 0f, 0f)
                )

                selectedBranch = branch
                selectedPoint = point
            }
        }
    }

    // Starts hidden and allows the hidden state. confirmValueChange always returns true, so every
    // change is accepted, and moving to Hidden clears the selection.
    val sheetState = rememberStandardBottomSheetState(
        initialValue = SheetValue.Hidden,
        confirmValueChange = {
            if (it == SheetValue.Hidden) {
                selectedBranch = null
                selectedPoint = null
            }
            true
        },
        skipHiddenState = false,
    )

    val scaffoldState = rememberBottomSheetScaffoldState(bottomSheetState = sheetState)

    // Runs each time the selection changes, so tapping another branch while the sheet is open
    // expands it again.
    LaunchedEffect(selectedBranch) {
        if (selectedBranch != null) {
            sheetState.expand()
        }
    }

    // With a peek height of zero, the collapsed sheet shows nothing until a branch is selected.
    BottomSheetScaffold(
        sheetContent = {
            selectedBranch?.let { branch ->
                Column(
                    modifier = Modifier.navigationBarsPadding().pagePadding(
                        bottom = 20.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    Text(
                        text = branch.name,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )

                    Text(formatField(branch.address))

                    Column(
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            text = "Часы работы:",
                            fontWeight = FontWeight.Bold
                        )
                        Text(formatField(branch.working_period))
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The route starts from selectedPoint, which for a tapped pin is the tap
                        // location; nothing happens while it is null.
                        PrimaryButtonSmall(
                            text = "Маршрут",
                            onClick = {
                                selectedPoint?.let {
                                    context.runOnUiThread {
                                        openRoute(it)
                                    }
                                }
                            }
                        )

                        PrimaryButtonSmall(
                            text = "Открыть в Яндекс Картах",
                            onClick = {
                                selectedPoint?.let {
                                    context.runOnUiThread {
                                        openPoint(it)
                                    }
                                }
                            }
                        )
                    }
                }
            }
        },
        scaffoldState = scaffoldState,
        sheetPeekHeight = 0.dp,
        sheetContainerColor = Color.White
    ) { innerPaddings ->

        var controlHeight by remember { mutableIntStateOf(0) }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPaddings)
        ) {
            // The factory builds the view once. Because update can run on every recomposition, the
            // mapInitialized guard makes onStart, touch capture and storing the view happen only
            // once; onRelease stops the view.
            AndroidView(
                factory = { ctx -> MapView(ctx) },
                modifier = Modifier.fillMaxSize(),
                onRelease = { it.onStop() },
                update = { view ->
                    if (!mapInitialized) {
                        view.onStart()
                        // Asks the parent views not to intercept touches, so map gestures stay
                        // with the map.
                        view.requestDisallowInterceptTouchEvent(true)
                        mapView = view
                        mapInitialized = true
                    }
                }
            )

            // Location button floats just above the bottom sheet
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .onSizeChanged { size ->
                        controlHeight = size.height
                    }
                    .offset { IntOffset(0, sheetState.requireOffset().roundToInt() - controlHeight) }
                    .padding(24.dp)
            ) {
                // The enclosing box is moved to the sheet's offset minus its own measured height.
                // For example, a sheet top at 1800 px and a box 200 px tall give y = 1600, so the
                // button rests on the sheet's edge; controlHeight is 0 until the first measure.
                FloatingActionButton(
                    onClick = {
                        if (permissionGranted) {
                            // The layer's camera target is the user's position. If the layer or
                            // its target is null, the tap does nothing. The smooth one-second move
                            // to zoom 16 sets followUser, so the camera listener swaps the icon
                            // when the move finishes.
                            userLocationLayer?.cameraPosition()?.target?.let { target ->
                                mapView?.map?.move(
                                    CameraPosition(target, 16f, 0f, 0f),
                                    Animation(Animation.Type.SMOOTH, 1f),
                                    null
                                )
                                followUser = true
                            }
                        } else {
                            // Without permission, the button asks for it again, or marks it
                            // granted if the user has since allowed it.
                            requestLocationPermission()
                        }
                    },
                    modifier = Modifier.align(Alignment.CenterEnd),
                    containerColor = Color.White,
                    contentColor = Color.Black
                ) {
                    Icon(
                        painter = painterResource(locationIcon),
                        contentDescription = null
                    )
                }
            }
        }
    }
}
