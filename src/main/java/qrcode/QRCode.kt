package qrcode

import android.view.View
import extensions.toQrCode

/** The paywall's QR code of the gated user token (extensions' toQrCode). */
object QRCode {
    fun generate(text: String, view: View?) = text.toQrCode(view)
}
