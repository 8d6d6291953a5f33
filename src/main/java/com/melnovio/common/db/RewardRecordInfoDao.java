/*
 * Maps RewardRecordInfo objects to rows of the REWARD_RECORD_INFO SQLite table through greenDAO's
 * AbstractDao. createTable and dropTable manage the schema. The bindValues methods write entity
 * fields into statement parameters 1 to 6, in the same column order that the readEntity methods
 * read cursor columns offset+0 to offset+5, and the Properties indexes 0 to 5 follow that order
 * too. After an insert, updateKeyAfterInsert copies the new row id into the entity, which is what
 * getKey and hasKey then report.
 */
package com.melnovio.common.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.melnovio.common.ad.entity.RewardRecordInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class RewardRecordInfoDao extends AbstractDao<RewardRecordInfo, Long> {

  /**
   * Must match the quoted table name used in createTable and dropTable.
   */
  public static final String TABLENAME = "REWARD_RECORD_INFO";

  public RewardRecordInfoDao(DaoConfig config) {
    super(config);
  }

  public RewardRecordInfoDao(DaoConfig config, DaoSession daoSession) {
    super(config, daoSession);
  }

  /** Creates the underlying database table. */
  public static void createTable(Database db, boolean ifNotExists) {
    // With "IF NOT EXISTS", creating the table again is a no-op instead of an SQL error.
    String constraint = ifNotExists ? "IF NOT EXISTS " : "";
    // This column order is what bindValues, readEntity and Properties all assume. CUSTOM_DATA is
    // UNIQUE, so inserting a second row with the same non-null customData fails, while SQLite
    // still accepts several NULLs.
    db.execSQL(
        "CREATE TABLE "
            + constraint
            + "\"REWARD_RECORD_INFO\" ("
            + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"
            + // 0: id
            "\"CUSTOM_DATA\" TEXT UNIQUE ,"
            + // 1: customData
            "\"REWARD_TIME\" INTEGER NOT NULL ,"
            + // 2: rewardTime
            "\"REWARD_SECONDS\" INTEGER NOT NULL ,"
            + // 3: rewardSeconds
            "\"REWARD_TYPE\" INTEGER NOT NULL ,"
            + // 4: rewardType
            "\"REWARD_SUCCEED\" INTEGER NOT NULL );"); // 5: rewardSucceed
  }

  /** Drops the underlying database table. */
  public static void dropTable(Database db, boolean ifExists) {
    String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"REWARD_RECORD_INFO\"";
    db.execSQL(sql);
  }

  @Override
  protected final void bindValues(DatabaseStatement stmt, RewardRecordInfo entity) {
    // Clearing leaves parameters 1 and 2 as NULL when id or customData is null, instead of keeping
    // the previous entity's values. A NULL id lets AUTOINCREMENT choose the key.
    stmt.clearBindings();

    Long id = entity.getId();
    if (id != null) {
      stmt.bindLong(1, id);
    }

    String customData = entity.getCustomData();
    if (customData != null) {
      stmt.bindString(2, customData);
    }
    // Statement parameters are 1-based, so the column with Properties index k binds at k+1. For
    // example, REWARD_TIME at index 2 binds at parameter 3.
    stmt.bindLong(3, entity.getRewardTime());
    stmt.bindLong(4, entity.getRewardSeconds());
    stmt.bindLong(5, entity.getRewardType());
    stmt.bindLong(6, entity.getRewardSucceed());
  }

  @Override
  protected final void bindValues(SQLiteStatement stmt, RewardRecordInfo entity) {
    // Mirrors the DatabaseStatement overload for Android's SQLiteStatement, so both must change
    // together.
    stmt.clearBindings();

    Long id = entity.getId();
    if (id != null) {
      stmt.bindLong(1, id);
    }

    String customData = entity.getCustomData();
    if (customData != null) {
      stmt.bindString(2, customData);
    }
    stmt.bindLong(3, entity.getRewardTime());
    stmt.bindLong(4, entity.getRewardSeconds());
    stmt.bindLong(5, entity.getRewardType());
    stmt.bindLong(6, entity.getRewardSucceed());
  }

  @Override
  public Long readKey(Cursor cursor, int offset) {
    // The offset lets these columns start later in a row. With offset 3, the id is read from
    // cursor column 3.
    return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
  }

  @Override
  public RewardRecordInfo readEntity(Cursor cursor, int offset) {
    // Only the two nullable columns are checked with isNull. The NOT NULL columns are read
    // directly, and the last three are read as int.
    RewardRecordInfo entity =
        new RewardRecordInfo(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // customData
            cursor.getLong(offset + 2), // rewardTime
            cursor.getInt(offset + 3), // rewardSeconds
            cursor.getInt(offset + 4), // rewardType
            cursor.getInt(offset + 5) // rewardSucceed
            );
    return entity;
  }

  @Override
  public void readEntity(Cursor cursor, RewardRecordInfo entity, int offset) {
    // Refills an existing instance with the same offsets instead of constructing a new one.
    entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
    entity.setCustomData(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    entity.setRewardTime(cursor.getLong(offset + 2));
    entity.setRewardSeconds(cursor.getInt(offset + 3));
    entity.setRewardType(cursor.getInt(offset + 4));
    entity.setRewardSucceed(cursor.getInt(offset + 5));
  }

  @Override
  protected final Long updateKeyAfterInsert(RewardRecordInfo entity, long rowId) {
    // For this table rowId is the AUTOINCREMENT _id, and it is stored in the entity so later
    // updates and deletes can find the row.
    entity.setId(rowId);
    return rowId;
  }

  @Override
  public Long getKey(RewardRecordInfo entity) {
    // A null entity yields a null key rather than an exception.
    if (entity != null) {
      return entity.getId();
    } else {
      return null;
    }
  }

  @Override
  public boolean hasKey(RewardRecordInfo entity) {
    // A null id means the entity has no row yet.
    return entity.getId() != null;
  }

  @Override
  protected final boolean isEntityUpdateable() {
    // Returning true allows AbstractDao's update operations for this entity.
    return true;
  }

  /** Properties of entity RewardRecordInfo.<br> Can be used for QueryBuilder and for referencing column names.*/
  public static class Properties {
    /**
     * The first argument is the column ordinal matching createTable's order, true marks the
     * primary key, and the last argument is the SQL column name.
     */
    public static final Property Id =
        new Property(0, Long.class, "id", true, "_id");
    public static final Property CustomData =
        new Property(1, String.class, "customData", false, "CUSTOM_DATA");
    public static final Property RewardTime =
        new Property(2, long.class, "rewardTime", false, "REWARD_TIME");
    public static final Property RewardSeconds =
        new Property(3, int.class, "rewardSeconds", false, "REWARD_SECONDS");
    public static final Property RewardType =
        new Property(4, int.class, "rewardType", false, "REWARD_TYPE");
    public static final Property RewardSucceed =
        new Property(5, int.class, "rewardSucceed", false, "REWARD_SUCCEED");
  }
}
