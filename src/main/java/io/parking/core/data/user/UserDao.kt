/*
 * Room access to the stored user: load observes the first row, insert replaces the row with the
 * same id, and clear empties the table.
 */
package io.parking.core.data.user

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UserDao {
    @Query("SELECT * FROM User LIMIT 1")
    fun load(): LiveData<User?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(user: User)

    @Query("DELETE FROM User")
    fun clear()
}
