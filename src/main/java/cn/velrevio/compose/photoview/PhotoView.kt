/*
 * Wraps a painter, bitmap or vector image in a gesture wrapper that fills the available space and
 * lays the image under it. Multitouch stacks the content under a transparent overlay of the same
 * size, and the overlay watches each gesture. Each gesture is sorted, by its first event after the
 * first touch, as single-pointer or multi-pointer. The three PhotoView overloads differ only in
 * the image source and hand their Image to the chosen wrapper.
 */
package cn.velrevio.compose.photoview

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.forEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale

/**
 * propagateMinConstraints passes the outer box's full-size minimums to its children, so both inner
 * boxes cover the same area.
 */
val Multitouch: @Composable (content: @Composable () -> Unit) -> Unit =
    @Composable { content ->
        Box(
            modifier = Modifier.fillMaxSize(),
            propagateMinConstraints = true
        ) {
            // The content box comes first, so the overlay declared after it is drawn on top of it.
            Box(
                modifier = Modifier.matchParentSize()
            ) {
                content()
            }
            // Tracks whether the current gesture started with more than one pointer;
            // extra pointers added to a single-pointer gesture are consumed.
            var isMultitouch: Boolean? by remember { mutableStateOf(null) }
            // The overlay draws nothing and only observes and consumes pointer changes.
            Box(
                modifier = Modifier.matchParentSize()
                    .pointerInput(Unit) {
                        // The block reruns for each new gesture, so the flag is reset once per
                        // gesture.
                        forEachGesture {
                            awaitPointerEventScope {
                                // requireUnconsumed = false lets a gesture start even when its
                                // down was already consumed.
                                awaitFirstDown(requireUnconsumed = false)
                                // Clears the leftover flag from an earlier gesture that ended
                                // without hitting the break.
                                isMultitouch = null
                                do {
                                    val event = awaitPointerEvent()
                                    val pointerCount = event.changes.size
                                    // The first event decides the mode. For example, a one-finger
                                    // touch gives 1 change and sets false, while two fingers
                                    // landing together give 2 changes and set true.
                                    if (isMultitouch == null) {
                                        isMultitouch = pointerCount > 1
                                    } else if (isMultitouch == true && pointerCount == 1) {
                                        // A multi-pointer gesture that falls to one pointer ends
                                        // early, so the remaining finger cannot turn it into a
                                        // pan.
                                        isMultitouch = null
                                        break
                                    } else if (isMultitouch == false && pointerCount > 1) {
                                        // A finger added to a single-pointer gesture has all its
                                        // changes consumed, and the mode stays false until the
                                        // gesture ends.
                                        event.changes.forEach { pointerInputChange ->
                                            pointerInputChange.consume()
                                        }
                                    }
                                } while (event.changes.any { it.pressed })
                            }
                        }
                    }
            )
        }
    }

/**
 * Wraps content so that it pinch-zooms, rotates and pans, and zooms in or resets on a double tap.
 */
val Transformable: @Composable (content: @Composable () -> Unit) -> Unit =
    ComposableSingletonsPhotoViewKt.transformableWrapper

/**
 * The modifier is extended with fillMaxSize so the image fills the wrapper, and alignment and
 * contentScale then place the image inside that area.
 */
@Composable
fun PhotoView(
    painter: Painter,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null,
    gestureDetector: @Composable (content: @Composable () -> Unit) -> Unit = Multitouch
) = gestureDetector {
    Image(
        painter,
        contentDescription,
        modifier.fillMaxSize(),
        alignment,
        contentScale,
        alpha,
        colorFilter
    )
}

/**
 * Same as the painter overload, but draws an ImageBitmap.
 */
@Composable
fun PhotoView(
    bitmap: ImageBitmap,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null,
    gestureDetector: @Composable (content: @Composable () -> Unit) -> Unit = Multitouch
) = gestureDetector {
    Image(
        bitmap,
        contentDescription,
        modifier.fillMaxSize(),
        alignment,
        contentScale,
        alpha,
        colorFilter
    )
}

/**
 * Same as the painter overload, but draws an ImageVector.
 */
@Composable
fun PhotoView(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null,
    gestureDetector: @Composable (content: @Composable () -> Unit) -> Unit = Multitouch
) = gestureDetector {
    Image(
        imageVector,
        contentDescription,
        modifier.fillMaxSize(),
        alignment,
        contentScale,
        alpha,
        colorFilter
    )
}
