/*
 * Keeps the Context given at construction in a private, immutable field.
 */
package app.format

import android.content.Context

class ContextHolder(private val context: Context)
