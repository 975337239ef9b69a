/*
 * Declares the Room database that holds users, terms and conditions, and vehicles. GatedConverter
 * converts a column type for Room, and each DAO is obtained from this class.
 */
package io.parking.core.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.user.GatedConverter
import io.parking.core.data.termsconditions.TermsAndConditionsDao
import io.parking.core.data.user.User
import io.parking.core.data.user.UserDao
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.vehicle.VehicleDao

/**
 * Any change to these entities' columns needs the version raised with a migration, or Room fails
 * when it opens the database.
 */
@Database(entities = [User::class, TermsAndConditions::class, Vehicle::class], version = 1, exportSchema = false)
@TypeConverters(GatedConverter::class)
abstract class ParkingDb : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun vehicleDao(): VehicleDao
    abstract fun termsAndConditionsDao(): TermsAndConditionsDao
}
