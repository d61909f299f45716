/*
 * Wraps any composable content in a box that the user can pinch-zoom, pan and rotate, and can
 * double-tap to zoom in or reset. Scale, rotation and offset live in remembered state. The
 * transformable gesture handler adds to them, and the double-tap handler drives them with platform
 * value animators. The graphics layer reads all three values, so changes from either path are
 * drawn the same way.
 */
package cn.velrevio.compose.photoview

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Holds the wrapper as a single lambda value, so every caller shares one instance of it.
 */
internal object ComposableSingletonsPhotoViewKt {

    /**
     * Takes the content to show and draws it inside the transformed box; each place that calls it
     * keeps its own remembered scale, rotation and offset.
     */
    internal val transformableWrapper: @Composable (@Composable () -> Unit) -> Unit = { content ->
        var scale by remember { mutableStateOf(1f) }
        var rotationZ by remember { mutableStateOf(0f) }
        var offset by remember { mutableStateOf(Offset.Zero) }
        val state = rememberTransformableState { zoomChange, offsetChange, rotationChange ->
            scale *= zoomChange
            rotationZ += rotationChange
            offset += offsetChange
        }
        Box(
            Modifier.pointerInput(Unit) {
                detectTapGestures(
                    // Double tap zooms in while the scale is within 1..4, otherwise resets the transform
                    onDoubleTap = {
                        if (scale in 1f..4f) {
                            // Repeated double taps take the scale from 1 to 2, then 4, then 8. At
                            // 8 the range check fails, so the next tap resets. A scale pinched
                            // below 1 also resets.
                            val newScale = scale * 2
                            ValueAnimator.ofFloat(scale, newScale).apply {
                                duration = 300
                                addUpdateListener {
                                    // Each frame writes the animated value into state, which makes
                                    // the graphics layer redraw with the new scale.
                                    scale = it.animatedValue as Float
                                }
                                start()
                            }
                        } else {
                            val scaleAnim = ValueAnimator.ofFloat(scale, 1f).apply {
                                duration = 300
                                addUpdateListener {
                                    scale = it.animatedValue as Float
                                }
                                start()
                            }
                            val rotationAnim =
                                ValueAnimator.ofFloat(rotationZ, 0F).apply {
                                    duration = 300
                                    addUpdateListener {
                                        rotationZ = it.animatedValue as Float
                                    }
                                    start()
                                }
                            // Offset is animated one axis at a time. Each listener rebuilds the
                            // Offset using the other axis's current value, so the two animators do
                            // not overwrite each other's progress.
                            val xAnim = ValueAnimator.ofFloat(offset.x, 0f).apply {
                                duration = 300
                                addUpdateListener {
                                    offset = Offset(it.animatedValue as Float, offset.y)
                                }
                                start()
                            }
                            val yAnim = ValueAnimator.ofFloat(offset.y, 0f).apply {
                                duration = 300
                                addUpdateListener {
                                    offset = Offset(offset.x, it.animatedValue as Float)
                                }
                                start()
                            }
                            // Groups the four reset animators so they run together over the same
                            // 300 ms.
                            AnimatorSet().apply {
                                playTogether(scaleAnim, rotationAnim, xAnim, yAnim)
                                start()
                            }
                        }
                    }
                )
            }.graphicsLayer(
                scaleX = scale,
                scaleY = scale,
                translationX = offset.x,
                translationY = offset.y,
                rotationZ = rotationZ
            ).transformable(state = state),
            content = { content() }
        )
    }
}
