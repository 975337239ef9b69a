package extensions

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** The text as a square QR code, as wide as the view (512 px while the view has no width yet). */
fun String.toQrCode(view: View?): Bitmap {
    val size = view?.width?.takeIf { it > 0 } ?: 512
    val matrix = QRCodeWriter().encode(this, BarcodeFormat.QR_CODE, size, size)
    val pixels = IntArray(size * size) { i -> if (matrix[i % size, i / size]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
