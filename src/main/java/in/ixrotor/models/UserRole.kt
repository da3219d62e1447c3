/*
 * Room entity for a role: its id, name, numeric type and active flag.
 */
package `in`.ixrotor.models

import android.arch.persistence.room.Entity

@Entity
data class UserRole(
        val roleId: Int,
        val name: String,
        val roleType: Int,
        val isActive: Boolean
)
