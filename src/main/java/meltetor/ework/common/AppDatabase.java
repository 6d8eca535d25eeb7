/*
 * Defines the app's local SQLite schema through Room: nine entity classes map to tables, DAO
 * interfaces hold the SQL each feature runs, and a chain of migrations upgrades older database
 * files to version 19. getInstance lazily builds one shared database from the application context
 * and registers every migration, so Room can step an older file forward before first use.
 * closeInstance closes that database and clears the reference, so the next getInstance reopens the
 * file. Most assignment, reminder and attachment queries filter on a user_id string, and the
 * recipient tables filter on owner_user_id, so several accounts can share one file. The entity
 * annotations must agree with the tables the migrations leave behind, because Room checks the
 * schema when it opens the file.
 */
package meltetor.ework.common;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Dao;
import androidx.room.Database;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.PrimaryKey;
import androidx.room.Query;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.Update;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.List;

import org.json.JSONArray;

/**
 * Room database for the app.
 *
 * - All assignment, reminder and attachment data is scoped by user_id
 * - Each user sees only their own assignments, reminders, and attachments
 */
@Database(
    entities = {
        AppDatabase.User.class,
        AppDatabase.Assignment.class, 
        AppDatabase.Reminder.class, 
        AppDatabase.Attachment.class,
        AppDatabase.SavedRecipient.class,
        AppDatabase.IncomingAssignment.class,
        AppDatabase.PendingOperation.class,
        AppDatabase.RecipientGroup.class,
        AppDatabase.RecipientGroupMember.class
    },
    version = 19,
    exportSchema = false
)
public abstract class AppDatabase extends RoomDatabase {

    // ===== abstract DAO accessors =====
    public abstract UserDao userDao();
    // Room generates the bodies of these abstract accessors in the subclass that
    // Room.databaseBuilder builds. A DAO taken from an instance cannot run queries once
    // closeInstance has closed that instance.
    public abstract AssignmentDao assignmentDao();
    public abstract ReminderDao reminderDao();
    public abstract AttachmentDao attachmentDao();
    /** Saved recipient list — stores other users' IDs per owner (v14) */
    public abstract SavedRecipientDao savedRecipientDao();
    /** Incoming assignments cached for this user (v15) */
    public abstract IncomingAssignmentDao incomingAssignmentDao();
    /** 🔄 (versi 16): Operasi offline yang tertunda untuk sinkronisasi */
    public abstract PendingOperationDao pendingOperationDao();
    /** Recipient group header (v18) */
    public abstract RecipientGroupDao recipientGroupDao();

    // ===== singleton =====
    private static volatile AppDatabase INSTANCE;
    // File name passed to Room.databaseBuilder, which resolves it inside the app's private
    // database directory. Renaming it would open a new, empty file instead of upgrading the
    // existing one.
    private static final String DB_NAME = "eWork.db";

    // Creates the shared database lazily with double-checked locking. INSTANCE is volatile, so a
    // thread that sees it non-null also sees a fully built object, and the lock is taken only
    // while the field is still null. The context passed in is replaced by its application context,
    // so the static field keeps no activity alive.
    public static AppDatabase getInstance(Context context) {
        // Fast path without locking once the database exists.
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                // Checked again under the lock because another thread may have built the instance
                // while this one waited for the monitor. Without this check, two database objects
                // would be opened on the same file.
                if (INSTANCE == null) {
                    // Room chains the registered migrations by their start and end versions until
                    // it reaches 19. For example, a file at version 12 runs 12_13, then 13_14, and
                    // so on through 18_19, all inside the open helper's upgrade transaction. A
                    // file at a version that no chain reaches, such as 3, fails to open because no
                    // destructive fallback is set. allowMainThreadQueries turns off Room's check
                    // that would otherwise throw when a DAO runs on the main thread.
                    INSTANCE = Room.databaseBuilder(
                        context.getApplicationContext(), 
                        AppDatabase.class, 
                        DB_NAME)
                        .addMigrations(
                            MIGRATION_1_6, 
                            MIGRATION_6_7, 
                            MIGRATION_7_8, 
                            MIGRATION_8_9, 
                            MIGRATION_9_10,
                            MIGRATION_10_11,
                            MIGRATION_11_12,  // Multi-user support
                            MIGRATION_12_13,  // Rebuild users table
                            MIGRATION_13_14,  // Saved recipients table
                            MIGRATION_14_15,  // Incoming assignments cache
                            MIGRATION_15_16,  // 🔄 Operasi offline + sinkronisasi
                            MIGRATION_16_17,  // Column attachments_json
                            MIGRATION_17_18,  // Kumpulan penerima
                            MIGRATION_18_19   // Column custom_name
                        )
                        .allowMainThreadQueries()  // Note: For production, use background threads
                        .build();
                }
            }
        }
        // Every caller gets this same object until closeInstance clears it.
        return INSTANCE;
    }

    /**
     * Close database instance
     */
    public static void closeInstance() {
        // Only an open instance is closed and cleared, so a second call in a row does nothing.
        if (INSTANCE != null && INSTANCE.isOpen()) {
            INSTANCE.close();
            // Clearing the reference makes the next getInstance build and open a fresh database
            // object.
            INSTANCE = null;
        }
    }

    // ───────────────────────────────────────────────────────────
    // MIGRATIONS
    // ───────────────────────────────────────────────────────────

    /**
     * Migration from version 1 to 6:
     * Creates all base tables and their indexes if missing
     */
    public static final Migration MIGRATION_1_6 = new Migration(1, 6) {
        // Brings a version 1 file straight to version 6 by creating every base table and index
        // that is missing.
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // IF NOT EXISTS leaves a table that is already present untouched, even if its columns
            // differ from this definition, so the rows of an existing users table survive.
            db.execSQL("CREATE TABLE IF NOT EXISTS users (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "user_id TEXT NOT NULL, " +
                    "name TEXT, " +
                    "email TEXT NOT NULL, " +
                    "phone TEXT, " +
                    "password TEXT, " +
                    "device_id TEXT NOT NULL, " +
                    "device_model TEXT, " +
                    "created_at INTEGER NOT NULL DEFAULT 0, " +
                    "is_logged_in INTEGER NOT NULL DEFAULT 0, " +
                    "payment_license TEXT DEFAULT '', " +
                    "profile_image_path TEXT DEFAULT '')");
            // Assignments are created with user_id and the archive and trash flags already in
            // place. The NOT NULL columns with defaults let later inserts omit them.
            db.execSQL("CREATE TABLE IF NOT EXISTS assignments (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "user_id TEXT NOT NULL DEFAULT '', " +
                    "title TEXT NOT NULL, " +
                    "subject TEXT NOT NULL, " +
                    "description TEXT, " +
                    "due_date TEXT NOT NULL, " +
                    "priority TEXT DEFAULT 'medium', " +
                    "status TEXT DEFAULT 'pending', " +
                    "teacher_name TEXT, " +
                    "created_at TEXT, " +
                    "updated_at TEXT, " +
                    "is_synced INTEGER DEFAULT 0 NOT NULL, " +
                    "is_archived INTEGER DEFAULT 0 NOT NULL, " +
                    "is_trashed INTEGER DEFAULT 0 NOT NULL, " +
                    "trashed_at INTEGER DEFAULT 0 NOT NULL)");
            // ON DELETE CASCADE makes deleting an assignment also delete its reminders when SQLite
            // enforces foreign keys. The attachments table below follows the same rule.
            db.execSQL("CREATE TABLE IF NOT EXISTS reminders (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "user_id TEXT NOT NULL DEFAULT '', " +
                    "assignment_id INTEGER NOT NULL, " +
                    "reminder_time INTEGER NOT NULL, " +
                    "is_sent INTEGER DEFAULT 0 NOT NULL, " +
                    "FOREIGN KEY (assignment_id) REFERENCES assignments(id) ON DELETE CASCADE)");
            db.execSQL("CREATE TABLE IF NOT EXISTS attachments (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "user_id TEXT NOT NULL DEFAULT '', " +
                    "assignment_id INTEGER NOT NULL, " +
                    "file_path TEXT NOT NULL, " +
                    "file_type TEXT, " +
                    "file_name TEXT, " +
                    "created_at TEXT, " +
                    "FOREIGN KEY (assignment_id) REFERENCES assignments(id) ON DELETE CASCADE)");
            // Creates the unique email index. If the existing users table already holds two rows
            // with the same email, this statement fails and the whole upgrade rolls back.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_users_email ON users(email)");
            // These index names match the names in the entity @Index annotations, so Room's schema
            // check after migration finds them.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_assignment_due ON assignments(due_date)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_assignment_status ON assignments(status)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_assignment_trashed ON assignments(is_trashed)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_assignment_user ON assignments(user_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_reminder_assignment ON reminders(assignment_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_reminder_user ON reminders(user_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_attachment_assignment ON attachments(assignment_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_attachment_user ON attachments(user_id)");
        }
    };

    // Empty step that only lets Room find a path from 6 to 7. Room needs a registered migration
    // for every version change, even when the schema does not change.
    public static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // No changes - just version bump
        }
    };

    /**
     * Migration from version 7 to 8:
     * Creates assignment, reminder and attachment tables and indexes if missing
     */
    public static final Migration MIGRATION_7_8 = new Migration(7, 8) {
        // Repeats the assignment, reminder and attachment definitions from MIGRATION_1_6, so a
        // version 7 file that lacks any of these tables gains it. Tables that already exist keep
        // their rows and columns.
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS assignments (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "user_id TEXT NOT NULL DEFAULT '', " +
                    "title TEXT NOT NULL, " +
                    "subject TEXT NOT NULL, " +
                    "description TEXT, " +
                    "due_date TEXT NOT NULL, " +
                    "priority TEXT DEFAULT 'medium', " +
                    "status TEXT DEFAULT 'pending', " +
                    "teacher_name TEXT, " +
                    "created_at TEXT, " +
                    "updated_at TEXT, " +
                    "is_synced INTEGER DEFAULT 0 NOT NULL, " +
                    "is_archived INTEGER DEFAULT 0 NOT NULL, " +
                    "is_trashed INTEGER DEFAULT 0 NOT NULL, " +
                    "trashed_at INTEGER DEFAULT 0 NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS reminders (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "user_id TEXT NOT NULL DEFAULT '', " +
                    "assignment_id INTEGER NOT NULL, " +
                    "reminder_time INTEGER NOT NULL, " +
                    "is_sent INTEGER DEFAULT 0 NOT NULL, " +
                    "FOREIGN KEY (assignment_id) REFERENCES assignments(id) ON DELETE CASCADE)");
            db.execSQL("CREATE TABLE IF NOT EXISTS attachments (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "user_id TEXT NOT NULL DEFAULT '', " +
                    "assignment_id INTEGER NOT NULL, " +
                    "file_path TEXT NOT NULL, " +
                    "file_type TEXT, " +
                    "file_name TEXT, " +
                    "created_at TEXT, " +
                    "FOREIGN KEY (assignment_id) REFERENCES assignments(id) ON DELETE CASCADE)");
            // Every index statement uses IF NOT EXISTS, so running it against a file that already
            // has the index does nothing.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_assignment_due ON assignments(due_date)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_assignment_status ON assignments(status)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_assignment_trashed ON assignments(is_trashed)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_assignment_user ON assignments(user_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_reminder_assignment ON reminders(assignment_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_reminder_user ON reminders(user_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_attachment_assignment ON attachments(assignment_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_attachment_user ON attachments(user_id)");
        }
    };

    /**
     * Migration from version 9 to 10:
     * Adds assignment indexes for due date, status and trash flag
     */
    public static final Migration MIGRATION_9_10 = new Migration(9, 10) {
        // Adds the three assignment indexes behind due-date ordering, status filters and trash
        // queries. On files where MIGRATION_7_8 already created them, IF NOT EXISTS makes this
        // step do nothing.
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_assignment_due ON assignments(due_date)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_assignment_status ON assignments(status)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_assignment_trashed ON assignments(is_trashed)");
        }
    };

    /**
     * Migration from version 11 to 12:
     * Adds user_id columns to all tables for multi-user support
     */
    public static final Migration MIGRATION_11_12 = new Migration(11, 12) {
        // Introduces per-user scoping. It adds a user_id column and an index to each of the three
        // data tables, then fills in the owner of existing rows.
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // Add user_id to assignments
            db.execSQL("ALTER TABLE assignments ADD COLUMN user_id TEXT NOT NULL DEFAULT ''");
            // SQLite allows adding a NOT NULL column only when a default is given, so every
            // existing assignment first gets the empty string. The backfill statements below look
            // for that empty string.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_assignment_user ON assignments(user_id)");
            
            // Add user_id to reminders
            db.execSQL("ALTER TABLE reminders ADD COLUMN user_id TEXT NOT NULL DEFAULT ''");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_reminder_user ON reminders(user_id)");
            
            // Add user_id to attachments
            db.execSQL("ALTER TABLE attachments ADD COLUMN user_id TEXT NOT NULL DEFAULT ''");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_attachment_user ON attachments(user_id)");
            
            // Migrate existing data to current user (if logged in)
            // This assigns existing data to the currently logged-in user
            db.execSQL("UPDATE assignments SET user_id = (SELECT user_id FROM users WHERE is_logged_in = 1 LIMIT 1) WHERE user_id = '' AND (SELECT COUNT(*) FROM users WHERE is_logged_in = 1) > 0");
            // The same backfill for reminders. Rows that already carry a non-empty user_id are
            // excluded by the WHERE clause.
            db.execSQL("UPDATE reminders SET user_id = (SELECT user_id FROM users WHERE is_logged_in = 1 LIMIT 1) WHERE user_id = '' AND (SELECT COUNT(*) FROM users WHERE is_logged_in = 1) > 0");
            db.execSQL("UPDATE attachments SET user_id = (SELECT user_id FROM users WHERE is_logged_in = 1 LIMIT 1) WHERE user_id = '' AND (SELECT COUNT(*) FROM users WHERE is_logged_in = 1) > 0");
        }
    };

    // No schema change between 8 and 9. The empty migration only lets Room step across this
    // version.
    public static final Migration MIGRATION_8_9 = new Migration(8, 9) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // No changes - just version bump
        }
    };

    // Replaces the reminders table wholesale, so every existing reminder row is discarded. The
    // dropped table must go first; otherwise CREATE IF NOT EXISTS would keep the old one. The new
    // table has no user_id column, which MIGRATION_11_12 adds in the next step.
    public static final Migration MIGRATION_10_11 = new Migration(10, 11) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // Drop old reminders table if exists
            db.execSQL("DROP TABLE IF EXISTS reminders");
            
            // Recreate with correct schema
            db.execSQL("CREATE TABLE IF NOT EXISTS reminders (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "assignment_id INTEGER NOT NULL, " +
                    "reminder_time INTEGER NOT NULL, " +
                    "is_sent INTEGER NOT NULL DEFAULT 0, " +
                    "FOREIGN KEY (assignment_id) REFERENCES assignments(id) ON DELETE CASCADE)");
            
            // Dropping the table also removed its indexes, so the assignment lookup index has to
            // be created again.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_reminder_assignment ON reminders(assignment_id)");
        }
    };

    /**
     * Migration from version 12 to 13:
     * Rebuilds the users table so that user_id is a plain, non-unique column,
     * keeping all existing rows.
     */
    public static final Migration MIGRATION_12_13 = new Migration(12, 13) {
        // Rebuilds users with a create, copy, drop and rename sequence, because SQLite's ALTER
        // TABLE cannot change the constraints of an existing column. The copy must run before the
        // drop, or the rows would be lost. Listing the columns explicitly keeps every id
        // unchanged. users_new is created without IF NOT EXISTS, so a leftover table of that name
        // makes this step fail and the upgrade roll back.
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // 1. Create a new, temporary table with the corrected schema
            db.execSQL(
                "CREATE TABLE users_new (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "user_id TEXT NOT NULL, " +
                "name TEXT, " +
                "email TEXT NOT NULL, " +
                "phone TEXT, " +
                "password TEXT, " +
                "device_id TEXT NOT NULL, " +
                "device_model TEXT, " +
                "created_at INTEGER NOT NULL DEFAULT 0, " +
                "is_logged_in INTEGER NOT NULL DEFAULT 0, " +
                "payment_license TEXT DEFAULT '', " +
                "profile_image_path TEXT DEFAULT '')"
            );

            // 2. Copy all data from the old table to the new one
            db.execSQL(
                "INSERT INTO users_new (id, user_id, name, email, phone, password, device_id, device_model, created_at, is_logged_in, payment_license, profile_image_path) " +
                "SELECT id, user_id, name, email, phone, password, device_id, device_model, created_at, is_logged_in, payment_license, profile_image_path " +
                "FROM users"
            );

            // 3. Drop the old users table
            db.execSQL("DROP TABLE users");

            // 4. Rename the new table to 'users'
            db.execSQL("ALTER TABLE users_new RENAME TO users");

            // 5. Recreate the unique email index
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_users_email ON users(email)");
        }
    };

    /**
     * Menambahkan kolom custom_name ke saved_recipients.
     */
    public static final Migration MIGRATION_18_19 = new Migration(18, 19) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // custom_name is added as a nullable column with no default. Every existing saved
            // recipient therefore starts with NULL, and SavedRecipient.getDisplayName falls back
            // to recipient_name for it.
            db.execSQL("ALTER TABLE saved_recipients ADD COLUMN custom_name TEXT");
        }
    };

    // Creates the group header table and its member table. The members table declares no foreign
    // key to recipient_groups, so member rows are not removed automatically with their group.
    public static final Migration MIGRATION_17_18 = new Migration(17, 18) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS recipient_groups (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "owner_user_id TEXT NOT NULL, " +
                    "group_name TEXT NOT NULL, " +
                    "created_at INTEGER NOT NULL DEFAULT 0)");
            // The owner index backs the per-owner list, count and bulk delete queries in
            // RecipientGroupDao.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_group_owner " +
                    "ON recipient_groups(owner_user_id)");

            db.execSQL("CREATE TABLE IF NOT EXISTS recipient_group_members (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "group_id INTEGER NOT NULL, " +
                    "recipient_user_id TEXT NOT NULL)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_member_group " +
                    "ON recipient_group_members(group_id)");
            // The unique pair stops one user ID from appearing twice in the same group. Because
            // insertMember uses REPLACE, adding an existing member again replaces its row instead
            // of failing.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_member_unique " +
                    "ON recipient_group_members(group_id, recipient_user_id)");
        }
    };

    public static final Migration MIGRATION_16_17 = new Migration(16, 17) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // attachments_json is nullable with no default. Rows fetched before this step keep
            // NULL, which IncomingAssignment.getAttachments turns into an empty array.
            db.execSQL("ALTER TABLE incoming_assignments ADD COLUMN attachments_json TEXT");
        }
    };

    // Adds sync tracking: an is_synced flag on users and the queue table for operations waiting to
    // be sent. Existing users get is_synced 0, so after the upgrade every account counts as
    // unsynced and is returned by getUnsyncedUsers.
    public static final Migration MIGRATION_15_16 = new Migration(15, 16) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // Kolom is_synced di tabel users (lacak apakah pengguna ini sudah disinkronkan)
            db.execSQL("ALTER TABLE users ADD COLUMN is_synced INTEGER NOT NULL DEFAULT 0");

            // Antrean operasi tertunda
            db.execSQL("CREATE TABLE IF NOT EXISTS pending_operations (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "operation_type TEXT NOT NULL, " +
                    "user_id TEXT NOT NULL, " +
                    "payload_json TEXT, " +
                    "created_at INTEGER NOT NULL DEFAULT 0, " +
                    "attempts INTEGER NOT NULL DEFAULT 0, " +
                    "last_error TEXT)");
            // The index names match PendingOperation's @Index names and back the type and user
            // filters in PendingOperationDao.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_op_type ON pending_operations(operation_type)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_op_user ON pending_operations(user_id)");
        }
    };

    /**
     * Skema saved_recipients:
     *   id                 — PK
     *   owner_user_id      — Pemilik penerima yang disimpan
     *   recipient_user_id  — User ID dari pengguna yang disimpan
     *   recipient_name     — Nama tampilan (cache)
     *   added_at           — Stempel waktu penambahan
     *
     * Index unik komposit:
     *   (owner_user_id, recipient_user_id) — mencegah duplikat per pemilik,
     *   tetapi memungkinkan UID yang sama muncul di bawah pemilik yang berbeda.
     */
    public static final Migration MIGRATION_13_14 = new Migration(13, 14) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS saved_recipients (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "owner_user_id TEXT NOT NULL, " +
                    "recipient_user_id TEXT NOT NULL, " +
                    "recipient_name TEXT, " +
                    "added_at INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_recipient_pair " +
                    "ON saved_recipients(owner_user_id, recipient_user_id)");
            // A separate owner-only index for lookups that filter by owner alone, such as
            // getAllForOwner and countForOwner.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_recipient_owner " +
                    "ON saved_recipients(owner_user_id)");
        }
    };

    // Tugas yang masuk untuk pengguna
    public static final Migration MIGRATION_14_15 = new Migration(14, 15) {
        // Creates the local inbox cache. server_id defaults to 0 for rows inserted without one.
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS incoming_assignments (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "server_id INTEGER NOT NULL DEFAULT 0, " +
                    "recipient_user_id TEXT NOT NULL, " +
                    "sender_user_id TEXT NOT NULL, " +
                    "sender_name TEXT, " +
                    "title TEXT NOT NULL, " +
                    "subject TEXT NOT NULL, " +
                    "description TEXT, " +
                    "due_date TEXT NOT NULL, " +
                    "priority TEXT DEFAULT 'medium', " +
                    "teacher_name TEXT, " +
                    "sent_at INTEGER NOT NULL DEFAULT 0, " +
                    "is_read INTEGER NOT NULL DEFAULT 0, " +
                    "is_imported INTEGER NOT NULL DEFAULT 0, " +
                    "fetched_at INTEGER NOT NULL DEFAULT 0)");
            // Allows one row per server item per recipient. A second fetch of the same server_id
            // for the same user hits this index, and IncomingAssignmentDao.insert resolves the
            // clash by replacing the earlier row.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_incoming_server " +
                    "ON incoming_assignments(server_id, recipient_user_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_incoming_recipient " +
                    "ON incoming_assignments(recipient_user_id)");
            // Backs the unread filters and the unread badge count.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_incoming_read " +
                    "ON incoming_assignments(is_read)");
        }
    };

    // ───────────────────────────────────────────────────────────
    // ENTITIES
    // ───────────────────────────────────────────────────────────

    @Entity(tableName = "users",
            indices = {@Index(value = "email", unique = true)})
    public static class User {
        @PrimaryKey(autoGenerate = true)
        @NonNull
        @ColumnInfo(name = "id")
        public int id;

        /** Identitas utama pengguna */
        @NonNull
        @ColumnInfo(name = "user_id")
        public String userId = "";

        @ColumnInfo(name = "name")
        public String name;

        // The entity's unique index means two stored accounts can never share an email.
        // UserDao.insert aborts on a duplicate.
        @NonNull
        @ColumnInfo(name = "email")
        public String email = "";

        @ColumnInfo(name = "phone")
        public String phone;

        @ColumnInfo(name = "password")
        public String password;

        // Matched exactly by getAllByDeviceId and getUsersByDeviceId to list the accounts stored
        // for one device.
        @NonNull
        @ColumnInfo(name = "device_id")
        public String deviceId = "";

        @ColumnInfo(name = "device_model")
        public String deviceModel;

        // Sort key, newest first, for the device queries and getUnsyncedByEmail. The number means
        // whatever the inserting code stores.
        @ColumnInfo(name = "created_at", defaultValue = "0")
        public long createdAt;

        /** Hanya satu pengguna yang boleh memiliki nilai ini = true sekaligus */
        @ColumnInfo(name = "is_logged_in", defaultValue = "0")
        public boolean isLoggedIn;

        /** Nomor lisensi pembayaran */
        @ColumnInfo(name = "payment_license", defaultValue = "")
        public String paymentLicense = "";

        @ColumnInfo(name = "profile_image_path", defaultValue = "")
        public String profileImagePath = "";

        /**
         * 🔄 Kolom lacak sinkronisasi.
         * 1 = data pengguna sudah disinkronkan.
         * 0 = tertunda sinkronisasi.
         */
        @ColumnInfo(name = "is_synced", defaultValue = "0")
        public int isSynced = 0;
    }

    // Assignment row with two independent soft-delete flags, is_archived and is_trashed, so a row
    // can carry both. Archive queries require is_trashed = 0, so a trashed archived row appears
    // only in the trash. restoreFromTrash clears only the trash flag, which sends such a row back
    // to the archive.
    @Entity(
        tableName = "assignments",
        indices = {
            @Index(value = "user_id", name = "idx_assignment_user"),
            @Index(value = "due_date", name = "idx_assignment_due"),
            @Index(value = "status", name = "idx_assignment_status"),
            @Index(value = "is_trashed", name = "idx_assignment_trashed")
        }
    )
    public static class Assignment {
        // Both constructors leave this at 0, so AssignmentDao.insert assigns the key.
        @PrimaryKey(autoGenerate = true)
        @NonNull
        @ColumnInfo(name = "id")
        public int id;

        @NonNull
        @ColumnInfo(name = "user_id")
        public String userId = "";

        @NonNull
        @ColumnInfo(name = "title")
        public String title = "";

        @NonNull
        @ColumnInfo(name = "subject")
        public String subject = "";

        @ColumnInfo(name = "description")
        public String description;

        // Stored as TEXT, so ORDER BY due_date compares strings and getByMonth matches by string
        // prefix. Both give calendar order only when every due date is written in the same
        // fixed-width format.
        @NonNull
        @ColumnInfo(name = "due_date")
        public String dueDate = "";

        @ColumnInfo(name = "priority", defaultValue = "medium")
        public String priority = "medium";

        // The queries test for the status strings 'pending', 'in_progress' and 'completed'. A row
        // holding any other value still appears in getAllActive, but in neither getPending nor
        // getCompleted.
        @ColumnInfo(name = "status", defaultValue = "pending")
        public String status = "pending";

        @ColumnInfo(name = "teacher_name")
        public String teacherName;

        // Creation and update times are free-form strings, while trashed_at is a long. getArchived
        // sorts by updated_at as text.
        @ColumnInfo(name = "created_at")
        public String createdAt;

        @ColumnInfo(name = "updated_at")
        public String updatedAt;

        /** 🔄 1 kalau sudah disinkronkan */
        @ColumnInfo(name = "is_synced", defaultValue = "0")
        public int isSynced = 0;

        // Holds 0 or 1; archive sets it and unarchive clears it, both scoped to the owning user.
        @ColumnInfo(name = "is_archived", defaultValue = "0")
        public int isArchived = 0;

        @ColumnInfo(name = "is_trashed", defaultValue = "0")
        public int isTrashed = 0;

        // A value of 0 means no trash time. autoDeleteOldTrash skips rows whose trashed_at is 0,
        // so a trashed row saved with 0 is removed only by emptyTrash or deleteById.
        @ColumnInfo(name = "trashed_at", defaultValue = "0")
        public long trashedAt = 0L;

        // Konstruktor kosong
        public Assignment() {}

        // Konstruktor untuk input mudah
        public Assignment(String userId, String title, String subject, String description, 
                          String dueDate, String priority, String teacherName) {
            // Convenience constructor with no status parameter: status always starts as 'pending'.
            // id stays 0 so insert generates it, the flags stay 0, and createdAt and updatedAt
            // stay null until set.
            this.userId = userId;
            this.title = title; 
            this.subject = subject;
            this.description = description; 
            this.dueDate = dueDate;
            this.priority = priority; 
            this.status = "pending";
            this.teacherName = teacherName;
        }

        // Getter
        public int getId() { return id; }
        public String getUserId() { return userId; }
        public String getTitle() { return title; }
        public String getSubject() { return subject; }
        public String getDescription() { return description; }
        public String getDueDate() { return dueDate; }
        public String getPriority() { return priority; }
        public String getStatus() { return status; }
        public String getTeacherName() { return teacherName; }
        public String getCreatedAt() { return createdAt; }
        public String getUpdatedAt() { return updatedAt; }
        public int getIsSynced() { return isSynced; }
        public int getIsArchived() { return isArchived; }
        public int getIsTrashed() { return isTrashed; }
        public long getTrashedAt() { return trashedAt; }

        // Setter
        public void setId(int id) { this.id = id; }
        public void setUserId(String userId) { this.userId = userId; }
        public void setTitle(String title) { this.title = title; }
        public void setSubject(String subject) { this.subject = subject; }
        public void setDescription(String description) { this.description = description; }
        public void setDueDate(String dueDate) { this.dueDate = dueDate; }
        public void setPriority(String priority) { this.priority = priority; }
        public void setStatus(String status) { this.status = status; }
        public void setTeacherName(String teacherName) { this.teacherName = teacherName; }
        public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
        public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }
        public void setIsSynced(int isSynced) { this.isSynced = isSynced; }
        public void setIsArchived(int isArchived) { this.isArchived = isArchived; }
        public void setIsTrashed(int isTrashed) { this.isTrashed = isTrashed; }
        public void setTrashedAt(long trashedAt) { this.trashedAt = trashedAt; }
    }

    // Each reminder belongs to one assignment through a foreign key with ON DELETE CASCADE, so
    // deleting the assignment removes its reminders when foreign keys are enforced. The reminder
    // also carries its own user_id for the per-user queries in ReminderDao.
    @Entity(
        tableName = "reminders",
        foreignKeys = @ForeignKey(
            entity = Assignment.class,
            parentColumns = "id",
            childColumns = "assignment_id",
            onDelete = ForeignKey.CASCADE),
        indices = {
            @Index(value = "assignment_id", name = "idx_reminder_assignment"),
            @Index(value = "user_id", name = "idx_reminder_user")
        }
    )
    public static class Reminder {
        @PrimaryKey(autoGenerate = true)
        @NonNull
        @ColumnInfo(name = "id")
        public int id;

        @NonNull
        @ColumnInfo(name = "user_id")
        public String userId = "";

        // Must name an existing assignments.id. With foreign keys enforced, an insert that points
        // at a missing assignment fails.
        @ColumnInfo(name = "assignment_id")
        public int assignmentId;

        // getPending compares this with the caller's now argument, so both must use the same clock
        // and unit.
        @ColumnInfo(name = "reminder_time")
        public long reminderTime;

        // Stays 0 until ReminderDao.markAsSent sets it to 1.
        @ColumnInfo(name = "is_sent", defaultValue = "0")
        public int isSent = 0;
    }

    // Attachments hang off an assignment through the same cascading foreign key as reminders, so
    // they go when their assignment row is deleted.
    @Entity(
        tableName = "attachments",
        foreignKeys = @ForeignKey(
            entity = Assignment.class,
            parentColumns = "id",
            childColumns = "assignment_id",
            onDelete = ForeignKey.CASCADE),
        indices = {
            @Index(value = "assignment_id", name = "idx_attachment_assignment"),
            @Index(value = "user_id", name = "idx_attachment_user")
        }
    )
    public static class Attachment {
        @PrimaryKey(autoGenerate = true)
        @NonNull
        @ColumnInfo(name = "id")
        public int id;

        @NonNull
        @ColumnInfo(name = "user_id")
        public String userId = "";

        @ColumnInfo(name = "assignment_id")
        public int assignmentId;

        // Only a path string is stored. Deleting the row does not touch the file the path points
        // to.
        @NonNull
        @ColumnInfo(name = "file_path")
        public String filePath = "";

        @ColumnInfo(name = "file_type")
        public String fileType;  // "image" | "doc" | "pdf" | "voice" | "other"

        @ColumnInfo(name = "file_name")
        public String fileName;

        @ColumnInfo(name = "created_at")
        public String createdAt;

        // Static constants are not columns, because Room maps only instance fields. They name the
        // values expected in fileType.
        public static final String TYPE_IMAGE = "image";
        public static final String TYPE_PDF   = "pdf";
        public static final String TYPE_DOC   = "doc";
        public static final String TYPE_VOICE = "voice";
        public static final String TYPE_OTHER = "other";

        // Konstruktor kosong
        public Attachment() {}

        // Getter
        public int getId() { return id; }
        public String getUserId() { return userId; }
        public int getAssignmentId() { return assignmentId; }
        public String getFilePath() { return filePath; }
        public String getFileType() { return fileType; }
        public String getFileName() { return fileName; }
        public String getCreatedAt() { return createdAt; }

        // Setter
        public void setId(int id) { this.id = id; }
        public void setUserId(String userId) { this.userId = userId; }
        public void setAssignmentId(int assignmentId) { this.assignmentId = assignmentId; }
        public void setFilePath(String filePath) { this.filePath = filePath; }
        public void setFileType(String fileType) { this.fileType = fileType; }
        public void setFileName(String fileName) { this.fileName = fileName; }
        public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    }

    // ───────────────────────────────────────────────────────────
    // DAOs
    // ───────────────────────────────────────────────────────────

    @Dao
    public interface UserDao {
        /**
         * ABORT makes an insert whose email is already in the table throw a constraint exception
         * instead of overwriting the row. The returned long is the new row id.
         */
        @Insert(onConflict = OnConflictStrategy.ABORT) long insert(User user);
        /**
         * Matches the row by primary key id and rewrites every column from the object.
         */
        @Update void update(User user);

        /**
         * Returns null when nobody is logged in. If several rows carry the flag, LIMIT 1 returns
         * one of them in no guaranteed order.
         */
        @Query("SELECT * FROM users WHERE is_logged_in = 1 LIMIT 1")
        User getLoggedInUser();

        /**
         * Email is unique, so at most one row matches. Returns null when none does.
         */
        @Query("SELECT * FROM users WHERE email = :email LIMIT 1")
        User getByEmail(String email);

        /**
         * user_id has no unique index, so several rows can match, and LIMIT 1 picks one of them.
         */
        @Query("SELECT * FROM users WHERE user_id = :userId LIMIT 1")
        User getByUserId(String userId);

        /** Semua pengguna yang tersimpan. */
        @Query("SELECT * FROM users")
        List<User> getAllUsers();

        /** Kembalikan SEMUA akun yang terdaftar di perangkat ini — untuk dialog pemilih pengguna. */
        @Query("SELECT * FROM users WHERE device_id = :deviceId ORDER BY created_at DESC")
        List<User> getAllByDeviceId(String deviceId);

        /** Alias kompatibilitas — mengembalikan semua pengguna per perangkat. */
        @Query("SELECT * FROM users WHERE device_id = :deviceId ORDER BY created_at DESC")
        List<User> getUsersByDeviceId(String deviceId);

        /**
         * Returns null when no user has this user_id. A user that exists may still hold the empty
         * string, which is the column default.
         */
        @Query("SELECT payment_license FROM users WHERE user_id = :userId LIMIT 1")
        String getPaymentLicense(String userId);

        /** 🔍 Temukan akun yang belum disinkronkan berdasarkan userId — null jika tidak ada */
        @Query("SELECT * FROM users WHERE user_id = :userId AND is_synced = 0 LIMIT 1")
        User getUnsyncedByUserId(String userId);

        /** 🔍 Temukan akun yang belum disinkronkan berdasarkan email */
        @Query("SELECT * FROM users WHERE email = :email AND is_synced = 0 ORDER BY created_at DESC LIMIT 1")
        User getUnsyncedByEmail(String email);

        // Semua baris diatur ulang menjadi "keluar" sebelum masuk baru
        @Query("UPDATE users SET is_logged_in = 0")
        void logoutAll();

        /**
         * Counts every stored account, logged in or not, on any device.
         */
        @Query("SELECT COUNT(*) FROM users")
        int getUserCount();

        /** Cari pengguna berdasarkan primary key lokal. */
        @Query("SELECT * FROM users WHERE id = :id LIMIT 1")
        User getById(int id);

        /**
         * Jumlah pengguna yang sedang masuk dengan lisensi pembayaran ini.
         */
        @Query("SELECT COUNT(*) FROM users WHERE payment_license = :paymentLicense AND is_logged_in = 1")
        int countLicenseUsage(String paymentLicense);

        /**
         * Changes every row that shares this user_id, not one account picked by primary key.
         */
        @Query("UPDATE users SET payment_license = :paymentLicense WHERE user_id = :userId")
        void updatePaymentLicense(String userId, String paymentLicense);

        /** 🔄 Ambil pengguna yang belum sinkron untuk disinkronkan ulang saat online */
        @Query("SELECT * FROM users WHERE is_synced = 0")
        List<User> getUnsyncedUsers();

        /** 🔄 Tandai pengguna sebagai sudah sinkron setelah sukses */
        @Query("UPDATE users SET is_synced = 1 WHERE user_id = :userId")
        void markUserSynced(String userId);

        /** 🔄 Jumlah pengguna yang belum sinkron */
        @Query("SELECT COUNT(*) FROM users WHERE is_synced = 0")
        int getUnsyncedCount();
    }

    // Assignment queries, nearly all scoped by user_id. Listing queries exclude trashed and
    // archived rows unless they ask for them. searchAssignments treats each empty string argument
    // as no filter: query '' with status 'completed' returns all of the user's active completed
    // rows. A non-empty query matches as a substring of title, description or teacher_name, and
    // because SQLite's LIKE ignores ASCII case, 'math' also finds 'Math'.
    @Dao
    public interface AssignmentDao {
        // ── tugas aktif
        @Query("SELECT * FROM assignments WHERE is_trashed = 0 AND is_archived = 0 AND user_id = :userId " +
               "ORDER BY due_date ASC")
        List<Assignment> getAllActive(String userId);

        /**
         * Exact, case-sensitive match on status. Trashed and archived rows are never returned.
         */
        @Query("SELECT * FROM assignments WHERE is_trashed = 0 AND is_archived = 0 AND user_id = :userId AND status = :status " +
               "ORDER BY due_date ASC")
        List<Assignment> getByStatus(String userId, String status);

        /**
         * Uses exact string equality, so the date argument must be written exactly as the stored
         * due_date.
         */
        @Query("SELECT * FROM assignments WHERE due_date = :date AND is_trashed = 0 AND is_archived = 0 AND user_id = :userId")
        List<Assignment> getByDate(String userId, String date);

        /**
         * Matches rows whose due_date begins with monthPrefix. An empty prefix matches every due
         * date, and a '%' or '_' inside the prefix acts as a LIKE wildcard.
         */
        @Query("SELECT * FROM assignments WHERE due_date LIKE :monthPrefix || '%' " +
               "AND is_trashed = 0 AND is_archived = 0 AND user_id = :userId ORDER BY due_date ASC")
        List<Assignment> getByMonth(String userId, String monthPrefix);

        /**
         * Not scoped by user, so it returns a row from any account with this id. Returns null when
         * the id is missing.
         */
        @Query("SELECT * FROM assignments WHERE id = :id LIMIT 1")
        Assignment getById(int id);

        /**
         * Counts exactly the rows that getAllActive would return.
         */
        @Query("SELECT COUNT(*) FROM assignments WHERE is_trashed = 0 AND is_archived = 0 AND user_id = :userId")
        int getActiveCount(String userId);

        // Mengembalikan semua tugas yang belum selesai (tertunda + berlangsung)
        @Query("SELECT * FROM assignments WHERE is_trashed = 0 AND is_archived = 0 AND user_id = :userId " +
               "AND status IN ('pending', 'in_progress') ORDER BY due_date ASC")
        List<Assignment> getPending(String userId);

        // Mengembalikan tugas yang sudah selesai yang belum diarsipkan
        @Query("SELECT * FROM assignments WHERE is_trashed = 0 AND is_archived = 0 AND user_id = :userId " +
               "AND status = 'completed' ORDER BY due_date ASC")
        List<Assignment> getCompleted(String userId);

        // ── tugas yang diarsipkan
        @Query("SELECT * FROM assignments WHERE is_archived = 1 AND is_trashed = 0 AND user_id = :userId " +
               "ORDER BY updated_at DESC")
        List<Assignment> getArchived(String userId);

        /**
         * Counts exactly the rows that getArchived lists.
         */
        @Query("SELECT COUNT(*) FROM assignments WHERE is_archived = 1 AND is_trashed = 0 AND user_id = :userId")
        int getArchiveCount(String userId);

        // ── sampah
        @Query("SELECT * FROM assignments WHERE is_trashed = 1 AND user_id = :userId ORDER BY trashed_at DESC")
        List<Assignment> getTrashed(String userId);

        /**
         * Counts every trashed row of the user, whatever its archive flag, which matches
         * getTrashed.
         */
        @Query("SELECT COUNT(*) FROM assignments WHERE is_trashed = 1 AND user_id = :userId")
        int getTrashCount(String userId);

        // ── operasi tulis ──────────────────────────────────
        @Insert long insert(Assignment assignment);
        /**
         * Rewrites every column by primary key, including user_id and all flags, from the object
         * passed in.
         */
        @Update void update(Assignment assignment);
        /**
         * Hard delete by id with no user check. Cascading foreign keys also remove the
         * assignment's reminders and attachments.
         */
        @Query("DELETE FROM assignments WHERE id = :id") void deleteById(int id);

        /**
         * Scoped by both id and user_id, so an id owned by another account updates nothing.
         * unarchive, moveToTrash and restoreFromTrash follow the same rule.
         */
        @Query("UPDATE assignments SET is_archived = 1, updated_at = :updatedAt WHERE id = :id AND user_id = :userId")
        void archive(int id, String userId, String updatedAt);

        @Query("UPDATE assignments SET is_archived = 0, updated_at = :updatedAt WHERE id = :id AND user_id = :userId")
        void unarchive(int id, String userId, String updatedAt);

        /**
         * Moving to trash keeps the row and its archive flag. trashedAt is the value
         * autoDeleteOldTrash later compares with its cutoff.
         */
        @Query("UPDATE assignments SET is_trashed = 1, trashed_at = :trashedAt, updated_at = :updatedAt WHERE id = :id AND user_id = :userId")
        void moveToTrash(int id, String userId, long trashedAt, String updatedAt);

        /**
         * Clears both the flag and trashed_at, so a restored row is exempt from automatic deletion
         * until it is trashed again.
         */
        @Query("UPDATE assignments SET is_trashed = 0, trashed_at = 0, updated_at = :updatedAt WHERE id = :id AND user_id = :userId")
        void restoreFromTrash(int id, String userId, String updatedAt);

        /**
         * Permanently removes every trashed row of the user, regardless of age. autoDeleteOldTrash
         * below deletes only rows with 0 < trashed_at < cutoff. With cutoff 1000, a row trashed at
         * 999 is deleted, while rows at 1000 and at 0 stay.
         */
        @Query("DELETE FROM assignments WHERE is_trashed = 1 AND user_id = :userId")
        void emptyTrash(String userId);

        // Hapus PERMANEN tugas di sampah lebih awal dari stempel waktu
        @Query("DELETE FROM assignments WHERE is_trashed = 1 AND trashed_at > 0 AND trashed_at < :cutoff AND user_id = :userId")
        void autoDeleteOldTrash(String userId, long cutoff);

        // ── pencarian ---------------------------------------------
        // Penyaringan dinamis — parameter kosong berarti "semuanya"
        @Query("SELECT * FROM assignments WHERE is_trashed = 0 AND is_archived = 0 " +
               "AND user_id = :userId " +
               "AND (:query = '' OR title LIKE '%' || :query || '%' OR description LIKE '%' || :query || '%' OR teacher_name LIKE '%' || :query || '%') " +
               "AND (:subjectType = '' OR subject = :subjectType) " +
               "AND (:status = '' OR status = :status) " +
               "AND (:priority = '' OR priority = :priority) " +
               "ORDER BY due_date ASC")
        List<Assignment> searchAssignments(String userId, String query, String subjectType, String status, String priority);

        // Nama guru yang berbeda (tidak kosong) untuk dropdown
        @Query("SELECT DISTINCT teacher_name FROM assignments WHERE is_trashed = 0 AND teacher_name IS NOT NULL AND teacher_name != '' AND user_id = :userId ORDER BY teacher_name")
        List<String> getUniqueTeachers(String userId);

        // Subjek aktif yang berbeda untuk pengguna tertentu
        @Query("SELECT DISTINCT subject FROM assignments WHERE is_trashed = 0 AND is_archived = 0 AND user_id = :userId ORDER BY subject")
        List<String> getUniqueSubjects(String userId);
    }

    // Reminder access, mostly scoped by user_id. getPending returns reminders with is_sent 0 whose
    // reminder_time is at or before now. With now 500, a reminder at 500 is due and one at 501 is
    // not.
    @Dao
    public interface ReminderDao {
        /**
         * A new reminder needs user_id and an existing assignment_id set. The returned long is the
         * row id.
         */
        @Insert long insert(Reminder r);
        @Query("SELECT * FROM reminders WHERE assignment_id = :assignmentId AND user_id = :userId")
        List<Reminder> getByAssignment(String userId, int assignmentId);
        /**
         * Removes only this user's reminders for the assignment. Deleting the assignment row
         * itself removes them through the cascade as well.
         */
        @Query("DELETE FROM reminders WHERE assignment_id = :assignmentId AND user_id = :userId")
        void deleteByAssignment(String userId, int assignmentId);
        // Pengingat tertunda: belum terkirim dan waktunya sudah lewat
        @Query("SELECT * FROM reminders WHERE is_sent = 0 AND reminder_time <= :now AND user_id = :userId")
        List<Reminder> getPending(String userId, long now);

        /**
         * After this update the reminder no longer appears in getPending. This update and
         * deleteById are not scoped by user.
         */
        @Query("UPDATE reminders SET is_sent = 1 WHERE id = :id") void markAsSent(int id);
        @Query("DELETE FROM reminders WHERE id = :id") void deleteById(int id);
        /**
         * Clears every reminder of one account, whichever assignment each belongs to.
         */
        @Query("DELETE FROM reminders WHERE user_id = :userId")
        void deleteAllForUser(String userId);
    }

    /** Operasi DAO tugas masuk */
    @Dao
    public interface IncomingAssignmentDao {
        /**
         * REPLACE works with the unique (server_id, recipient_user_id) index: it deletes an
         * existing row for the same server item and recipient, then inserts. The old row's is_read
         * and is_imported values are lost unless the new object carries them, and getByServerId
         * lets the caller read the current row first. Two items with server_id 0 for one recipient
         * collide the same way.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        long insert(IncomingAssignment item);

        /** Semua tugas yang masuk untuk pengguna ini, terbaru terlebih dahulu. */
        @Query("SELECT * FROM incoming_assignments WHERE recipient_user_id = :userId ORDER BY sent_at DESC")
        List<IncomingAssignment> getAllForUser(String userId);

        /** Tugas masuk yang belum dibaca, terbaru terlebih dahulu. */
        @Query("SELECT * FROM incoming_assignments WHERE recipient_user_id = :userId AND is_read = 0 ORDER BY sent_at DESC")
        List<IncomingAssignment> getUnreadForUser(String userId);

        /** Hitung yang belum dibaca untuk lencana kotak masuk. */
        @Query("SELECT COUNT(*) FROM incoming_assignments WHERE recipient_user_id = :userId AND is_read = 0")
        int getUnreadCount(String userId);

        /**
         * Counts read and unread rows alike, including rows already imported.
         */
        @Query("SELECT COUNT(*) FROM incoming_assignments WHERE recipient_user_id = :userId")
        int getTotalCount(String userId);

        /** Tandai sebagai telah diimpor ke tugas pengguna. */
        @Query("UPDATE incoming_assignments SET is_imported = 1 WHERE id = :id")
        void markImported(int id);

        @Query("UPDATE incoming_assignments SET is_read = 1 WHERE id = :id")
        void markRead(int id);

        /**
         * Marks all of one recipient's rows as read, which brings getUnreadCount to 0 for that
         * user.
         */
        @Query("UPDATE incoming_assignments SET is_read = 1 WHERE recipient_user_id = :userId")
        void markAllRead(String userId);

        @Query("DELETE FROM incoming_assignments WHERE id = :id")
        void deleteById(int id);

        /**
         * Empties one recipient's inbox cache, imported or not.
         */
        @Query("DELETE FROM incoming_assignments WHERE recipient_user_id = :userId")
        void deleteAllForUser(String userId);

        /** Hapus semua yang sudah diimpor dari tampilan masuk */
        @Query("DELETE FROM incoming_assignments WHERE recipient_user_id = :userId AND is_imported = 1")
        void deleteImported(String userId);

        // Cek apakah baris sudah ada (server_id + recipient_user_id adalah kunci alami)
        @Query("SELECT * FROM incoming_assignments WHERE server_id = :serverId AND recipient_user_id = :userId LIMIT 1")
        IncomingAssignment getByServerId(int serverId, String userId);
    }

    /**
     * DAO untuk saved_recipients.
     * Semua kueri diberi cakupan owner_user_id.
     */
    @Dao
    public interface SavedRecipientDao {

        /** Semua penerima yang disimpan pemilik, terbaru terlebih dahulu. */
        @Query("SELECT * FROM saved_recipients WHERE owner_user_id = :ownerUserId ORDER BY added_at DESC")
        List<SavedRecipient> getAllForOwner(String ownerUserId);

        /**
         * Ambil penerima tertentu yang disimpan berdasarkan UID mereka untuk pemilik tersebut.
         * Mengembalikan null jika belum disimpan.
         */
        @Query("SELECT * FROM saved_recipients WHERE owner_user_id = :ownerUserId AND recipient_user_id = :recipientUserId LIMIT 1")
        SavedRecipient getOne(String ownerUserId, String recipientUserId);

        /**
         * REPLACE works with the unique (owner_user_id, recipient_user_id) index. Saving a
         * recipient the owner already has deletes the old row and inserts the new one, which gets
         * a fresh id and takes custom_name and added_at from the new object. A stored custom name
         * is therefore dropped unless it is copied over.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        long insert(SavedRecipient recipient);

        /**
         * Updates by primary key id, so the object needs the id of an existing row, such as one
         * returned by getOne.
         */
        @Update
        void update(SavedRecipient recipient);

        /**
         * Passing null clears the custom name, so getDisplayName falls back to recipient_name. At
         * most one row changes because of the unique pair index.
         */
        @Query("UPDATE saved_recipients SET custom_name = :customName WHERE owner_user_id = :ownerUserId AND recipient_user_id = :recipientUserId")
        void updateCustomName(String ownerUserId, String recipientUserId, String customName);

        /** Hapus satu penerima tersimpan milik pemilik ini. */
        @Query("DELETE FROM saved_recipients WHERE owner_user_id = :ownerUserId AND recipient_user_id = :recipientUserId")
        void deleteOne(String ownerUserId, String recipientUserId);

        /** Hapus semua penerima tersimpan milik pemilik. */
        @Query("DELETE FROM saved_recipients WHERE owner_user_id = :ownerUserId")
        void deleteAllForOwner(String ownerUserId);

        /**
         * Counts one owner's saved recipients, using the owner index.
         */
        @Query("SELECT COUNT(*) FROM saved_recipients WHERE owner_user_id = :ownerUserId")
        int countForOwner(String ownerUserId);

        /** Perbarui nama tampilan yang di-cache. */
        @Query("UPDATE saved_recipients SET recipient_name = :name WHERE owner_user_id = :ownerUserId AND recipient_user_id = :recipientUid")
        void updateRecipientName(String ownerUserId, String recipientUid, String name);

        /** Ambil beberapa penerima sekaligus berdasarkan UID mereka untuk pemilik tertentu. */
        @Query("SELECT * FROM saved_recipients WHERE owner_user_id = :ownerUserId AND recipient_user_id IN (:uids)")
        List<SavedRecipient> getByIds(String ownerUserId, List<String> uids);
    }

    // Attachment rows are read and bulk-deleted per assignment, scoped by user_id. Single rows are
    // read and deleted by id without a user check.
    @Dao
    public interface AttachmentDao {
        /**
         * With foreign keys enforced, assignment_id must name an existing assignment or the insert
         * fails. The returned long is the row id.
         */
        @Insert long insert(Attachment a);
        @Query("SELECT * FROM attachments WHERE assignment_id = :assignmentId AND user_id = :userId")
        List<Attachment> getByAssignment(String userId, int assignmentId);
        @Query("SELECT COUNT(*) FROM attachments WHERE assignment_id = :assignmentId AND user_id = :userId")
        int getCountByAssignment(String userId, int assignmentId);
        /**
         * Returns null when no row has this id.
         */
        @Query("SELECT * FROM attachments WHERE id = :id") Attachment getById(int id);
        @Query("DELETE FROM attachments WHERE id = :id") void deleteById(int id);
        /**
         * Removes only this user's rows for the assignment. The cascade removes them anyway when
         * the assignment itself is deleted.
         */
        @Query("DELETE FROM attachments WHERE assignment_id = :assignmentId AND user_id = :userId")
        void deleteByAssignment(String userId, int assignmentId);

    }

    /* 🔄 Operasi yang tertunda — melacak operasi offline yang perlu disinkronkan */
    @Entity(tableName = "pending_operations",
            indices = {@Index(value = "operation_type", name = "idx_op_type"),
                       @Index(value = "user_id", name = "idx_op_user")})
    public static class PendingOperation {
        // Queue key. deleteById and incrementAttempts target this value, so an entry has to be
        // read back from the table to learn it.
        @PrimaryKey(autoGenerate = true)
        @NonNull
        @ColumnInfo(name = "id")
        public int id;

        /** Jenis operasi. */
        @NonNull
        @ColumnInfo(name = "operation_type")
        public String operationType = "";

        /** Pengguna target operasi ini */
        @NonNull
        @ColumnInfo(name = "user_id")
        public String userId = "";

        /** JSON payload untuk menyimpan data yang relevan untuk operasi */
        @ColumnInfo(name = "payload_json")
        public String payloadJson;

        /** Stempel waktu penciptaan antrean */
        @ColumnInfo(name = "created_at", defaultValue = "0")
        public long createdAt;

        /** Ada berapa kali operasi ini dicoba? */
        @ColumnInfo(name = "attempts", defaultValue = "0")
        public int attempts = 0;

        /** Pesan error dari percobaan terakhir, jika ada */
        @ColumnInfo(name = "last_error")
        public String lastError;
    }

    /**
     * Operasi DAO yang tertunda
     */
    @Dao
    public interface PendingOperationDao {
        /**
         * REPLACE only matters when an entry with an existing id is inserted again; there is no
         * other unique index, so a new entry with id 0 is always appended. Reads sort by
         * created_at ascending, and entries with equal created_at come back in no guaranteed
         * order. incrementAttempts overwrites last_error with whatever it receives, including
         * null.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        long insert(PendingOperation operation);

        /** Semua operasi dalam urutan eksekusi (antrean FIFO - first-in-first-out) */
        @Query("SELECT * FROM pending_operations ORDER BY created_at ASC")
        List<PendingOperation> getAll();

        /** Dapatkan operasi untuk tipe khusus */
        @Query("SELECT * FROM pending_operations WHERE operation_type = :operationType ORDER BY created_at ASC")
        List<PendingOperation> getByType(String operationType);

        /** Dapatkan operasi untuk pengguna khusus */
        @Query("SELECT * FROM pending_operations WHERE user_id = :userId ORDER BY created_at ASC")
        List<PendingOperation> getByUser(String userId);

        /** Hapus operasi setelah sinkronisasi berhasil */
        @Query("DELETE FROM pending_operations WHERE id = :id")
        void deleteById(int id);

        /** Hapus semua entri dengan tipe tertentu untuk pengguna tertentu */
        @Query("DELETE FROM pending_operations WHERE operation_type = :operationType AND user_id = :userId")
        void deleteByTypeAndUser(String operationType, String userId);

        /** Hapus semua operasi */
        @Query("DELETE FROM pending_operations")
        void deleteAll();

        /** Tambah counter percobaan dan simpan kesalahan terakhir */
        @Query("UPDATE pending_operations SET attempts = attempts + 1, last_error = :lastError WHERE id = :id")
        void incrementAttempts(int id, String lastError);

        /** Hitung total operasi yang tertunda */
        @Query("SELECT COUNT(*) FROM pending_operations")
        int getCount();

        /** Hitung operasi berdasarkan tipe */
        @Query("SELECT COUNT(*) FROM pending_operations WHERE operation_type = :operationType")
        int getCountByType(String operationType);
    }

    /**
     * Header grup penerima — hanya menyimpan nama grup dan pemiliknya;
     * anggotanya berada di tabel anak `recipient_group_members`.
     */
    @Entity(tableName = "recipient_groups",
            indices = {@Index(value = "owner_user_id", name = "idx_group_owner")})
    public static class RecipientGroup {
        @PrimaryKey(autoGenerate = true)
        @NonNull
        @ColumnInfo(name = "id")
        public int id;

        /** User ID dari pengguna yang memiliki grup ini. */
        @NonNull
        @ColumnInfo(name = "owner_user_id")
        public String ownerUserId = "";

        /** Nama tampilan grup yang ditetapkan oleh pengguna. */
        @NonNull
        @ColumnInfo(name = "group_name")
        public String groupName = "";

        // Defaults to 0 in the column. getAllGroups sorts by group_name, not by this value.
        @ColumnInfo(name = "created_at", defaultValue = "0")
        public long createdAt;
    }

    /**
     * Anggota grup penerima, dirujuk berdasarkan user ID penerima.
     */
    @Entity(tableName = "recipient_group_members",
            indices = {@Index(value = "group_id", name = "idx_member_group"),
                       @Index(value = {"group_id", "recipient_user_id"},
                              name = "idx_member_unique",
                              unique = true)})
    public static class RecipientGroupMember {
        // Surrogate key; the unique index on (group_id, recipient_user_id) is what identifies a
        // membership.
        @PrimaryKey(autoGenerate = true)
        @NonNull
        @ColumnInfo(name = "id")
        public int id;

        // Matches recipient_groups.id only by convention, so a value naming a group that does not
        // exist is accepted.
        @ColumnInfo(name = "group_id")
        public int groupId;

        /** User ID penerima. */
        @NonNull
        @ColumnInfo(name = "recipient_user_id")
        public String recipientUserId = "";
    }

    // Group headers and their members are written through separate calls, and no query here joins
    // the two tables.
    @Dao
    public interface RecipientGroupDao {
        // ── satu grup ───────────────────────────────────

        /** Ambil satu grup berdasarkan id, null jika tidak ada. */
        @Nullable
        @Query("SELECT * FROM recipient_groups WHERE id = :id LIMIT 1")
        RecipientGroup getGroupById(int id);

        // ── operasi grup ──────────────────────────────────────────────

        @Query("SELECT * FROM recipient_groups WHERE owner_user_id = :ownerUserId "
                + "ORDER BY group_name")
        List<RecipientGroup> getAllGroups(String ownerUserId);

        /**
         * REPLACE on the primary key: inserting a group object that still carries an existing id
         * replaces that row, while id 0 adds a new group. Group names need not be unique.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        long insertGroup(RecipientGroup group);

        @Update
        void updateGroup(RecipientGroup group);

        /**
         * Deletes only the header. The group's member rows remain until deleteAllMembers is called
         * with the same id.
         */
        @Query("DELETE FROM recipient_groups WHERE id = :id")
        void deleteGroup(int id);

        // ── operasi anggota ──────────────────────────

        @Query("SELECT * FROM recipient_group_members WHERE group_id = :groupId "
                + "ORDER BY id")
        List<RecipientGroupMember> getMembers(int groupId);

        /**
         * REPLACE works with the unique (group_id, recipient_user_id) index. Adding a member twice
         * leaves one row, with a new id, instead of failing.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        long insertMember(RecipientGroupMember member);

        @Query("DELETE FROM recipient_group_members WHERE group_id = :groupId AND recipient_user_id = :recipientUserId")
        void deleteMember(int groupId, String recipientUserId);

        /**
         * Removes every member of one group. Called alone, it leaves the group header in place.
         */
        @Query("DELETE FROM recipient_group_members WHERE group_id = :groupId")
        void deleteAllMembers(int groupId);

        // ── agregasi ───────────────────────────────────────────────

        @Query("SELECT COUNT(*) FROM recipient_group_members WHERE group_id = :groupId")
        int getMemberCount(int groupId);

        @Query("SELECT COUNT(*) FROM recipient_groups WHERE owner_user_id = :ownerUserId")
        int getGroupCount(String ownerUserId);

        /**
         * Deletes all of an owner's group headers but not their member rows, because members carry
         * no owner column.
         */
        @Query("DELETE FROM recipient_groups WHERE owner_user_id = :ownerUserId")
        void deleteAllGroupsForOwner(String ownerUserId);
    }

    /**
     * Tugas yang dikirim oleh pengguna lain (pengirim) kepada pengguna ini,
     * disimpan secara lokal untuk kotak masuk.
     */
    @Entity(tableName = "incoming_assignments",
            indices = {@Index(value = {"server_id", "recipient_user_id"}, name = "idx_incoming_server", unique = true),
                       @Index(value = "recipient_user_id", name = "idx_incoming_recipient"),
                       @Index(value = "is_read", name = "idx_incoming_read")})
    public static class IncomingAssignment {
        // Local key only; the server identity is server_id paired with recipient_user_id.
        @PrimaryKey(autoGenerate = true)
        @ColumnInfo(name = "id")
        public int id;

        /** ID baris ini di server — bukan kunci asing ke tabel ini */
        @ColumnInfo(name = "server_id", defaultValue = "0")
        public int serverId;

        /** User ID penerima */
        @NonNull
        @ColumnInfo(name = "recipient_user_id")
        public String recipientUserId = "";

        /** User ID pengirim */
        @NonNull
        @ColumnInfo(name = "sender_user_id")
        public String senderUserId = "";

        /** Nama tampilan pengirim — disimpan untuk tampilan langsung */
        @ColumnInfo(name = "sender_name")
        public String senderName;

        @NonNull
        @ColumnInfo(name = "title")
        public String title = "";

        @NonNull
        @ColumnInfo(name = "subject")
        public String subject = "";

        @ColumnInfo(name = "description")
        public String description;

        // Stored as text, like Assignment.dueDate, so an imported copy can keep the value
        // unchanged.
        @NonNull
        @ColumnInfo(name = "due_date")
        public String dueDate = "";

        // Defaults to 'medium' both in Java and in the column, the same default the assignments
        // table uses.
        @ColumnInfo(name = "priority", defaultValue = "medium")
        public String priority = "medium";

        @ColumnInfo(name = "teacher_name")
        public String teacherName;

        /** Metadata lampiran dalam bentuk JSON array */
        @ColumnInfo(name = "attachments_json")
        public String attachmentsJson;

        /** Kapan baris ini dikirim (stempel waktu dari server) */
        @ColumnInfo(name = "sent_at", defaultValue = "0")
        public long sentAt;

        /** 0 = belum dibaca, 1 = sudah dibaca */
        @ColumnInfo(name = "is_read", defaultValue = "0")
        public int isRead = 0;

        // Stays 0 until markImported sets it. deleteImported removes the rows set to 1.
        @ColumnInfo(name = "is_imported", defaultValue = "0")
        public int isImported = 0;

        /** Kapan baris ini diambil oleh perangkat */
        @ColumnInfo(name = "fetched_at", defaultValue = "0")
        public long fetchedAt;

        /** Metadata lampiran yang diurai. Tidak pernah null. */
        public JSONArray getAttachments() {
            // Null and empty strings skip parsing and give an empty array.
            if (attachmentsJson == null || attachmentsJson.isEmpty()) {
                return new JSONArray();
            }
            try {
                // Parsed anew on each call, so the returned array is a fresh object, and changing
                // it does not alter attachmentsJson.
                return new JSONArray(attachmentsJson);
            } catch (Exception e) {
                // Malformed JSON, or valid JSON that is not an array such as '{}', gives an empty
                // array instead of an exception. The caller therefore always gets a non-null
                // value.
                return new JSONArray();
            }
        }

        /** Jumlah lampiran; 0 jika kosong atau JSON tidak valid. */
        public int getAttachmentCount() {
            // Follows the same rules as getAttachments: '[{},{}]' gives 2, while null, '' or 'not
            // json' give 0.
            if (attachmentsJson == null || attachmentsJson.isEmpty()) return 0;
            try {
                return new JSONArray(attachmentsJson).length();
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * Penerima yang disimpan, dalam cakupan setiap pengguna pemilik.
     */
    @Entity(tableName = "saved_recipients",
            indices = {@Index(value = {"owner_user_id", "recipient_user_id"},
                              name = "idx_recipient_pair",
                              unique = true),
                       @Index(value = "owner_user_id", name = "idx_recipient_owner")})
    public static class SavedRecipient {
        // Local key only; lookups identify a row by the owner and recipient user ID pair.
        @PrimaryKey(autoGenerate = true)
        @ColumnInfo(name = "id")
        public int id;

        /**
         * User ID pemilik yang telah menyimpan baris ini.
         */
        @NonNull
        @ColumnInfo(name = "owner_user_id")
        public String ownerUserId = "";

        /**
         * User ID dari pengguna yang disimpan sebagai penerima.
         */
        @NonNull
        @ColumnInfo(name = "recipient_user_id")
        public String recipientUserId = "";

        /**
         * Nama yang dapat dibaca manusia yang dikenal pada saat penyimpanan.
         */
        @ColumnInfo(name = "recipient_name")
        public String recipientName;

        /** Nama khusus yang ditentukan pengguna — diprioritaskan sebelum nama tampilan penerima. */
        @ColumnInfo(name = "custom_name")
        public String customName;

        // Sort key, newest first, for getAllForOwner.
        @ColumnInfo(name = "added_at", defaultValue = "0")
        public long addedAt;

        /** Nama tampilan terbaik yang tersedia tanpa perlu dicari ulang. */
        @NonNull
        public String getDisplayName() {
            // Prefers customName when it has any non-space character, and returns it as stored,
            // spaces included. With customName '  ' and recipientName 'Class rep', the result is
            // 'Class rep'.
            if (customName != null && !customName.trim().isEmpty()) return customName;
            if (recipientName != null && !recipientName.trim().isEmpty()) return recipientName;
            // Falls back to the raw user ID when neither name has visible text. For example,
            // customName null and recipientName '' returns recipientUserId.
            return recipientUserId;
        }
    }
}
