/*
 * Room access to the stored legal documents: insert replaces rows with the same id, and unaccepted
 * reads those whose accepted flag is 0.
 */
package io.parking.core.data.termsconditions

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TermsAndConditionsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(documents: List<TermsAndConditions>)

    @Query("SELECT * FROM TermsAndConditions WHERE accepted = 0")
    fun unaccepted(): List<TermsAndConditions>
}
