/*
 * Robolectric tests that drive a PhotoView with real MotionEvents and check the result, by reading
 * drawn pixels or the picture's transformed box on screen. Each test first calls show, which
 * builds an activity, sets Compose content and runs the looper. It then sends touches through
 * touch, usually by way of gesture, doubleTap and fingers. The tracked modifier stores the
 * picture's latest layout coordinates in photo, which bounds and centre read. Every touch and
 * every wait advances the main looper in 10 ms steps, so taps and animations follow simulated
 * time.
 */
package cn.velrevio.compose.photoview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color.BLUE
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoViewTest {
    /**
     * A 2:1 blue picture shared by the tests, so sizes can be compared with the screen width.
     */
    private val picture = Bitmap.createBitmap(50, 25, Bitmap.Config.ARGB_8888)
        .apply { eraseColor(BLUE) }.asImageBitmap()
    /**
     * The picture is re-recorded at every layout, so bounds and centre only work after a show call
     * whose content uses this modifier.
     */
    private val tracked = Modifier.onGloballyPositioned { photo = it }
    private lateinit var activity: ComponentActivity
    private lateinit var photo: LayoutCoordinates
    /**
     * Every event in one gesture must carry the same down time, so this is set only on
     * ACTION_DOWN.
     */
    private var downTime = 0L

    /** Runs the main looper in steps of 10 ms, so that each step can draw a frame. */
    private fun idle(millis: Int) = repeat(millis / 10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }

    private fun show(
        type: Class<out ComponentActivity> = ComponentActivity::class.java,
        content: (@Composable () -> Unit)? = null
    ) {
        activity = Robolectric.buildActivity(type).setup().get()
        content?.let { activity.setContent(content = it) }
        // Lets the first frames compose and lay out; idle(50) runs five 10 ms steps, and any
        // remainder under 10 ms is dropped.
        idle(50)
    }

    private fun showTransformable(): Rect {
        show { PhotoView(picture, null, tracked, gestureDetector = Transformable) }
        // The starting box, which later checks compare against.
        return bounds()
    }

    /** The picture's box on screen, with the graphics layer's scale, rotation and offset. */
    private fun bounds() = photo.findRootCoordinates().localBoundingBoxOf(photo, false)

    private fun centre() = photo.boundsInWindow().center

    private fun touch(action: Int, points: List<Offset>) {
        val now = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) downTime = now
        // Each pointer's id is its index in points, so reordering the list moves a given id to
        // another place.
        activity.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, points.size,
            Array(points.size) { MotionEvent.PointerProperties().apply { id = it } },
            Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].x; y = points[it].y } },
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
        // Gives Compose 20 ms to handle the event and draw before the next one.
        idle(20)
    }

    /** Puts the fingers down at path(0), moves them along path in steps, and lifts them at path(1). */
    private fun gesture(steps: Int = 10, path: (Float) -> List<Offset>) {
        // With the default 10 steps, moves are sent at 0.1, 0.2 … 1.0 of the path; with 0 steps
        // only down and up are sent, which makes a tap.
        val (start, end) = path(0f) to path(1f)
        touch(MotionEvent.ACTION_DOWN, start.take(1))
        // The 0x100 puts pointer index 1 into the action's pointer-index bits, so this brings down
        // the second finger.
        if (start.size > 1) touch(MotionEvent.ACTION_POINTER_DOWN + 0x100, start)
        for (step in 1..steps) touch(MotionEvent.ACTION_MOVE, path(step / steps.toFloat()))
        if (end.size > 1) touch(MotionEvent.ACTION_POINTER_UP + 0x100, end)
        touch(MotionEvent.ACTION_UP, end.take(1))
    }

    private fun doubleTap() {
        gesture(0) { listOf(centre()) }
        // With the idle after each touch, the second tap starts about 70 ms after the first, which
        // is close enough to count as a double tap.
        idle(30)
        gesture(0) { listOf(centre()) }
    }

    /** Two fingers at radius on either side of at, turned by angle radians. */
    private fun fingers(radius: Float, angle: Float, at: Offset) =
        (Offset(cos(angle), sin(angle)) * radius).let { listOf(at - it, at + it) }

    @Test
    fun eachOverloadAndTheExampleFitAndCentreThePicture() {
        val vector = ImageVector.Builder("", 50.dp, 25.dp, 50f, 25f)
            .path(fill = SolidColor(Color.Blue)) { lineTo(50f, 0f); lineTo(50f, 25f); lineTo(0f, 25f) }.build()
        listOf(
            { show { PhotoView(BitmapPainter(picture), null) } },
            { show { PhotoView(picture, null) } },
            { show { PhotoView(vector, null) } },
            { show(ExampleActivity::class.java) }
        ).forEach { launch ->
            launch()
            val view = activity.findViewById<View>(android.R.id.content)!!
            val (width, height) = view.width to view.height
            val pixels = IntArray(width * height)
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                .apply { view.draw(Canvas(this)) }.getPixels(pixels, 0, width, 0, 0, width, height)
            val blue = pixels.indices.filter { pixels[it] == BLUE }
            // For example, in a 400 by 600 view the fitted picture is 200 tall, so its top row is
            // (600 - 200) / 2 = 200.
            val top = (height - width / 2) / 2
            // Pixel indices run row by row, so the first and last blue index give the top and
            // bottom rows, and their remainders modulo width give the columns.
            assertEquals(listOf(0, top, width - 1, top + width / 2 - 1), listOf(blue.minOf { it % width },
                blue.first() / width, blue.maxOf { it % width }, blue.last() / width))
        }
    }

    @Test
    fun fingersMoveZoomAndTurnThePicture() {
        val start = showTransformable()
        var centre = centre()
        gesture { listOf(centre + Offset(60f * it, 0f)) }
        // A 60 px drag must move the box by more than 30 px, without changing its size.
        assertTrue(bounds().left > start.left + 30 && bounds().size == start.size)
        centre = centre()
        gesture { fingers(20f + 80f * it, 0f, centre) }
        // Spreading the fingers from 20 to 100 px must more than double the width; the starting
        // box is taller than it is wide, so the later turn can be seen.
        assertTrue(bounds().width > 2 * start.width && start.width < start.height)
        centre = centre()
        // 1.6 radians is almost a quarter turn, so a box that was tall becomes wide.
        gesture { fingers(60f, 1.6f * it, centre) }
        assertTrue(bounds().width > bounds().height)
    }

    @Test
    fun doubleTapsZoomToTwoFourEightThenReset() {
        val start = showTransformable()
        // Each double tap steps the zoom through 2, 4 and 8 times, then back to 1, after a 400 ms
        // wait for the animation.
        for (scale in listOf(2f, 4f, 8f, 1f)) {
            doubleTap()
            idle(400)
            assertEquals(start.width * scale, bounds().width, 0.01f)
        }
    }

    @Test
    fun resetAfterPinchBelowOneTurnsBackSmoothly() {
        // With the choreographer paused, frames come only every 16 ms of looper time, so the reset
        // animation has steps that can be seen.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val start = showTransformable()
        val centre = centre()
        // Pinches to 0.6 of the finger spread while turning and sliding 40 px, which leaves a
        // smaller box that has been turned.
        gesture { fingers(100f - 40f * it, 1.6f * it, centre + Offset(40f * it, 0f)) }
        assertTrue(bounds().width < start.width && bounds().width > bounds().height)
        doubleTap()
        idle(100)
        // Part-way through the reset, most of the turn is still there.
        assertTrue(bounds().width > bounds().height)
        idle(400)
        // After the reset the box equals the starting box exactly: scale, turn and offset are all
        // undone.
        assertEquals(start, bounds())
    }

    @Test
    fun multitouchLeavesGesturesThatStartWithTwoFingers() {
        val events = mutableListOf<List<Boolean>>()
        show {
            Box(Modifier.fillMaxSize().pointerInput(Unit) {
                // Records the consumed flag of every pointer change that reaches the parent box,
                // after the PhotoView has seen it.
                awaitPointerEventScope { while (true) events += awaitPointerEvent().changes.map { it.isConsumed } }
            }) { PhotoView(picture, null, tracked) }
        }
        val centre = centre()
        gesture { fingers(20f + 40f * it, 0f, centre) }
        // A gesture that starts with two fingers must reach the parent with nothing consumed, and
        // a tap in between must not change that.
        assertTrue(events.flatten().none { it })
        gesture(0) { listOf(centre) }
        gesture { fingers(20f + 40f * it, 0f, centre) }
        assertTrue(events.flatten().none { it })
        events.clear()
        touch(MotionEvent.ACTION_DOWN, listOf(centre))
        // Moves the first finger to where the right finger will be, so that in the next event
        // pointer 0 keeps its place.
        touch(MotionEvent.ACTION_MOVE, fingers(20f, 0f, centre).drop(1))
        touch(MotionEvent.ACTION_POINTER_DOWN + 0x100, fingers(20f, 0f, centre).reversed())
        touch(MotionEvent.ACTION_MOVE, fingers(30f, 0f, centre).reversed())
        // After a one-finger start, both two-pointer events must have the second finger's change
        // consumed.
        assertTrue(events.filter { it.size == 2 }.run { size == 2 && all { it[1] } })
    }
}
