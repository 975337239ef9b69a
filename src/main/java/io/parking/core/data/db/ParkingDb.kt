package io.parking.core.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.termsconditions.TermsAndConditionsDao
import io.parking.core.data.user.User
import io.parking.core.data.user.UserDao

@Database(entities = [User::class, TermsAndConditions::class], version = 1, exportSchema = false)
abstract class ParkingDb : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun termsAndConditionsDao(): TermsAndConditionsDao
}
