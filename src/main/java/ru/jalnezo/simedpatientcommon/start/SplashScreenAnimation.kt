/*
 * Plays a splash sequence: a logo slides in to the centre, then shrinks and moves left while a
 * text image grows in beside it, and finally a status line fades in at the bottom.
 * MeasureLogoImages supplies the two image sizes in pixels, either by measuring the drawables or
 * from dimension resources, depending on a string resource. SplashScreenAnimation stores those
 * sizes in state, and that state keys the animatables and the main animation effect. Every
 * position is worked out from containerSize, which the root Box reports when it is laid out, and
 * onAnimationComplete runs after the sequence and a pause.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Shows a small spinner next to a status message, with both coloured by colorTextSecondary;
 * isLoadingData chooses between the data-loading text and the sign-in text.
 */
@Composable
fun SplashScreenInfoText(isLoadingData: Boolean, modifier: Modifier = Modifier) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(10.dp),
            strokeWidth = 1.dp,
            color = colorResource(R.color.colorTextSecondary),
            trackColor = Color.Transparent,
        )
        Text(
            text = if (isLoadingData) "Идет загрузка данных ..." else "Производится вход в систему ...",
            color = colorResource(R.color.colorTextSecondary),
        )
    }
}

/**
 * Reports the logo and text sizes in pixels through onSizeMeasured. When the string resource
 * equals "0", it subcomposes both drawables and measures them with unbounded Constraints() to get
 * their intrinsic sizes, but places nothing in a 0x0 layout; otherwise it reads the sizes from
 * dimension resources.
 */
@Composable
fun MeasureLogoImages(onSizeMeasured: (IntSize, IntSize) -> Unit) {
    val context = LocalContext.current
    val mode = stringResource(R.string.use_splash_screen_image_scale)
    val useInterpolator = mode == "0"
    SubcomposeLayout { _ ->
        val sizes = subcompose("logos") {
            Image(painterResource(R.drawable.splash_logo), contentDescription = null)
            Image(painterResource(R.drawable.splash_text), contentDescription = null)
        }
            .map { it.measure(Constraints()) }
            .map { IntSize(it.width, it.height) }

        // This runs on each measure pass, so the callback can fire more than once; it writes equal
        // IntSize values into state, which does not trigger a recomposition.
        if (useInterpolator) {
            // Index 0 is splash_logo and index 1 is splash_text, following the order in which they
            // are emitted in the subcompose block.
            onSizeMeasured(sizes[0], sizes[1])
        }

        layout(0, 0) {}
    }
    // Keyed on Unit, so the resource-based sizes are reported once each time this enters
    // composition.
    LaunchedEffect(Unit) {
        if (!useInterpolator) {
            val sizeApp = IntSize(
                context.resources.getDimension(R.dimen.splash_screen_icon_width).roundToInt(),
                context.resources.getDimension(R.dimen.splash_screen_icon_height).roundToInt()
            )
            val sizeText = IntSize(
                context.resources.getDimension(R.dimen.splash_screen_text_width).roundToInt(),
                context.resources.getDimension(R.dimen.splash_screen_text_height).roundToInt()
            )

            onSizeMeasured(sizeApp, sizeText)
        }
    }
}


@Composable
fun SplashScreenAnimation(isLoadingData: Boolean, onAnimationComplete: () -> Unit) {
    val density = LocalDensity.current
    val context = LocalContext.current
    val mode = stringResource(R.string.use_splash_screen_image_scale)
    val useInterpolator = mode == "0"

    // Начальные размеры контейнера
    var containerSize by remember { mutableStateOf(IntSize(0, 0)) }

    // Размеры View
    var iconImageSize: IntSize? by remember { mutableStateOf(null) }
    var textImageSize: IntSize? by remember { mutableStateOf(null) }
    // Holds the width of the final logo-and-text pair. For example, an icon width of 200, a text
    // width of 500 and padding of 20 give 0.7*200+500+20 = 660, where 0.7 is the icon's final
    // scale; the height is the larger of the two heights.
    var imagesSize by remember { mutableStateOf(IntSize(0, 0)) }
    var isInfoTextVisible by remember { mutableStateOf(false) }

    // Writing these states recomposes, which recreates the size-keyed animatables and starts
    // LaunchedEffect(measuredIconSize).
    MeasureLogoImages { appSize, textSize ->
        iconImageSize = appSize
        textImageSize = textSize
        imagesSize = IntSize(
            width = (0.7 * appSize.width + textSize.width + context.resources.getInteger(R.integer.splash_screen_image_padding)).roundToInt(),
            height = max(appSize.height, textSize.height)
        )
    }

    // These local vals allow smart casts from IntSize? below, which the delegated vars do not
    // allow.
    val measuredIconSize = iconImageSize
    val measuredTextSize = textImageSize

    // Анимации
    val translationXApp = remember(measuredIconSize) {
        // The icon starts shifted left by its own width, and it stays at 0 until a size is known.
        Animatable(measuredIconSize?.let { -it.width.toFloat() } ?: 0f)
    }
    val scaleXYApp = remember { Animatable(1f) }
    val translationXText = remember(measuredTextSize) {
        // The text's start point is set again from the measured Box just before the text grows
        // in.
        Animatable(with(density) { ((containerSize.width - (measuredTextSize?.width?:0)) /2f).toDp().value })
    }
    // At scale 0 the text is invisible until it grows in.
    val scaleXYText = remember { Animatable(0f) }


    // Анимация
    LaunchedEffect(measuredIconSize) {
        // Nothing animates until the icon size has been reported.
        if (measuredIconSize == null) return@LaunchedEffect
        // The icon springs to horizontal centre: a container 1080 px wide with a 200 px icon gives
        // (1080-200)/2 = 440 px, which is converted to a dp value.
        translationXApp.animateTo(
            targetValue = with(density) { ((containerSize.width - measuredIconSize.width) /2f).toDp().value },
            animationSpec = spring(
                dampingRatio = Spring.DampingRatioLowBouncy,
                stiffness = 40f,
                visibilityThreshold = 2f
            )
        )

        // Holds the centred icon still before the second phase starts.
        delay(750)

        translationXText.snapTo(with(density) { ((containerSize.width - (measuredTextSize?.width?:0)) /2f).toDp().value })
        // The four animations below all last 1000 ms and are linear, so they move together. Here
        // the icon moves to the left edge of the centred pair: (1080-660)/2 = 210 px, plus the
        // icon offset resource.
        launch {
            translationXApp.animateTo(
                targetValue = with(density) { (((containerSize.width - imagesSize.width) / 2f) + context.resources.getDimension(R.dimen.splash_screen_icon_offset_x)).toDp().value },
                animationSpec = tween(
                    durationMillis = 1000,
                    easing = LinearEasing
                )
            )
        }
        launch { // Параллельная анимация для scaleXYApp
            scaleXYApp.animateTo(
                targetValue = 0.7f,
                animationSpec = tween(
                    durationMillis = 1000,
                    easing = LinearEasing
                )
            )
        }
        // The text grows from nothing to full size while it slides.
        launch{
            scaleXYText.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = 1000,
                    easing = LinearEasing
                )
            )
        }
        // Puts the text's right edge on the pair's right edge: (1080+660)/2 - 500 = 370 px. This
        // uses integer division.
        val targetX = (containerSize.width + imagesSize.width) / 2 - (measuredTextSize?.width?:0)
        // This call suspends for its 1000 ms, so the delay below starts when the parallel
        // animations end.
        translationXText.animateTo(
            targetValue = with(density) { (targetX).toDp().value },
            animationSpec = tween(
                durationMillis = 1000,
                easing = LinearEasing
            )
        )
        // The status flag and onAnimationComplete happen 1.5 s after the movement ends.
        delay(1500)
        isInfoTextVisible = true
        onAnimationComplete()
    }

    // onGloballyPositioned updates containerSize whenever the root size changes; the offsets below
    // and the animation targets read it directly.
    val modifier = Modifier
        .background(color = colorResource(R.color.colorSplashBackground))
        .fillMaxSize()
        .navigationBarsPadding()
        .onGloballyPositioned { containerSize = it.size }

    // TopStart alignment measures every x and y offset from the Box's top-left corner.
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = modifier
    ) {
        // Both images are drawn only once both sizes are known.
        if (measuredIconSize != null && measuredTextSize != null) {
            // If the sizes come from resources, the image is forced to those resource sizes so it
            // matches the reported size. The y offset centres it vertically by its measured
            // height.
            Image(
                painter = painterResource(R.drawable.splash_text),
                contentDescription = null,
                modifier = Modifier
                    .then(if (useInterpolator) Modifier else Modifier.size(
                        dimensionResource(R.dimen.splash_screen_text_width),
                        dimensionResource(R.dimen.splash_screen_text_height),
                    )
                    )
                    .offset(
                        x = translationXText.value.dp,
                        y = with(density) {
                            ((containerSize.height - measuredTextSize.height) / 2f).toDp()
                        }
                    )
                    .scale(scaleXYText.value)
            )
            // Drawn after the text image, so the logo is painted on top of it.
            Image(
                painter = painterResource(R.drawable.splash_logo),
                contentDescription = null,
                modifier = Modifier
                    .then(if (useInterpolator) Modifier else Modifier.size(
                        dimensionResource(R.dimen.splash_screen_icon_width),
                        dimensionResource(R.dimen.splash_screen_icon_height),
                    ))
                    .offset(
                        y = with(density) {
                            ((containerSize.height - measuredIconSize.height) / 2f).toDp()
                        }
                    )
                    .scale(scaleXYApp.value)
                    .offset(x = translationXApp.value.dp)
            )
        }
        // The fade waits 2000 ms after the flag is set and then lasts 250 ms.
        AnimatedVisibility(
            visible = isInfoTextVisible,
            modifier = Modifier
                .padding(bottom = 15.dp)
                .align(Alignment.BottomCenter),
            enter = fadeIn(
                animationSpec = tween(
                    delayMillis = 2000,
                    durationMillis = 250
                ),
                initialAlpha = 0f
            )
        ) {
            SplashScreenInfoText(isLoadingData = isLoadingData)
        }
    }
    
}
