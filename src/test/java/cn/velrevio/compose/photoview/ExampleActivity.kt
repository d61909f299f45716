/*
 * Fills a 50 by 25 pixel bitmap with blue and shows it as the activity's whole content in a
 * PhotoView. Its gesture detector is Transformable, which lets the fingers drag, zoom and turn the
 * picture.
 */
package cn.velrevio.compose.photoview

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.asImageBitmap

/**
 * README's example: a PhotoView of a small blue rectangle, made in code, that the fingers move.
 */
class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The picture is twice as wide as it is tall, so when it is fitted to the screen width it
        // is centred with blue-free bands above and below.
        val picture = Bitmap.createBitmap(50, 25, Bitmap.Config.ARGB_8888)
        picture.eraseColor(Color.BLUE)
        setContent {
            PhotoView(picture.asImageBitmap(), "A blue rectangle", gestureDetector = Transformable)
        }
    }
}
