package ids

import io.parking.core.R

/** Ids of views that screens find by id. */
object ViewIds {
    /** The Conductor container of an activity's layout. */
    val root: Int = R.id.root

    /** The number pad's keys. */
    val button0: Int = R.id.button0
    val button1: Int = R.id.button1
    val button2: Int = R.id.button2
    val button3: Int = R.id.button3
    val button4: Int = R.id.button4
    val button5: Int = R.id.button5
    val button6: Int = R.id.button6
    val button7: Int = R.id.button7
    val button8: Int = R.id.button8
    val button9: Int = R.id.button9
    val buttonDelete: Int = R.id.button_delete
    val buttonConfirm: Int = R.id.button_confirm
}
