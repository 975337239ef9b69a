/* Stand-in for Compose's ui-tooling-preview (not served): the @Preview mark of composables that the IDE renders; nothing reads it at run time. */
package androidx.compose.ui.tooling.preview

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.ANNOTATION_CLASS)
annotation class Preview
