package extensions

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * The text as a square black-on-white QR code, as wide as the view (or [QR_CODE_SIZE] pixels
 * while the view is absent or not laid out yet): the gated user token shown at the gate.
 */
fun String.toQrCode(view: View?): Bitmap {
    val size = view?.width?.takeIf { it > 0 } ?: QR_CODE_SIZE
    val matrix = QRCodeWriter().encode(this, BarcodeFormat.QR_CODE, size, size)
    val pixels = IntArray(size * size) { i -> if (matrix.get(i % size, i / size)) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

fun String.generateQrCode(view: View?): Bitmap = toQrCode(view)

private const val QR_CODE_SIZE = 512
