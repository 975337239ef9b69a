/*
 * The DisplayState for when neither SMS preferences nor an app review should be shown.
 */
package app.display

data class DisplayNothing(val unit: Unit = Unit) : DisplayState()
