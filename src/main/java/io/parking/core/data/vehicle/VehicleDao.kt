package io.parking.core.data.vehicle

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** The vehicles last read from the server, kept for when the server can't be reached. */
@Dao
interface VehicleDao {
    @Query("SELECT * FROM Vehicle ORDER BY id")
    fun getAll(): List<Vehicle>

    /** The same list, read again whenever the table changes. */
    @Query("SELECT * FROM Vehicle ORDER BY id")
    fun observeAll(): LiveData<List<Vehicle>>

    @Query("SELECT * FROM Vehicle WHERE id = :id")
    fun get(id: Long): Vehicle?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vehicles: List<Vehicle>)

    @Query("DELETE FROM Vehicle WHERE id = :id")
    fun delete(id: Long)

    @Query("DELETE FROM Vehicle")
    fun clear()
}
