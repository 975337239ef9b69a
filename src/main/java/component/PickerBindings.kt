package component

import dagger.Module
import dagger.android.ContributesAndroidInjector
import ui.session.ratepicker.RatePickerV3Fragment

/** The duration picker: the v3 picker fragment that add time and the park flow host. */
@Module
abstract class PickerBindings {
    @ContributesAndroidInjector abstract fun ratePickerV3Fragment(): RatePickerV3Fragment
}
