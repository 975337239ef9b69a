/* Stand-in for firebase-common-ktx's Firebase entry point (not served); its extensions live beside each SDK's stand-in. */
package com.google.firebase.ktx

object Firebase
