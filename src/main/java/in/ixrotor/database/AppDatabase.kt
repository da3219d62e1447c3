/*
 * Empty abstract Room database class that declares no tables or members.
 */
package `in`.ixrotor.database

import android.arch.persistence.room.RoomDatabase

abstract class AppDatabase : RoomDatabase() {

}
