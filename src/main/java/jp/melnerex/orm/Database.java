/*
 * Maps plain model classes onto SQLite tables through reflection, with a subclass naming the model
 * classes in onCreateTables. The constructor opens a writable database via the inner helper, which
 * creates missing tables on create, on every open and after an upgrade, and adds new columns on
 * upgrade. Table and column names come from camelToSnake of the class simple name and field names,
 * and isEnableField with getTypeString decides which fields get columns, both when tables are
 * built and when rows are written. createValues turns a model's fields into ContentValues for
 * insert and update, and rowToObject maps each column of a row back onto a field by converting its
 * name with snakeToCamel.
 */
package jp.melnerex.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Database {

    /**
     * Matches the text SQLite writes for CURRENT_TIMESTAMP, which is in UTC, so _created is parsed
     * with this pattern.
     */
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final boolean DEBUG = false;

    private String _dbName;
    private int _dbVersion;
    private Context _context = null;
    private SQLiteDatabase _db;

    protected Database(Context context, String dbName, int version) {
        _dbName = dbName;
        _dbVersion = version;
        _context = context;

        // _dbName and _dbVersion must already be set, because the helper reads them.
        // getWritableDatabase runs the helper callbacks before this constructor returns, so
        // onCreateTables is called while the subclass constructor has not yet run and must not
        // depend on subclass instance fields.
        DBHelper helper = new DBHelper(context);
        _db = helper.getWritableDatabase();
    }

    /**
     * Returns the model classes to build tables for; null means none. It is called on every open
     * as well as on create and upgrade.
     */
    protected abstract ArrayList<Class<? extends Model>> onCreateTables();

    public Context getContext() {
        return _context;
    }

    public void deleteDatabase() {
        getContext().deleteDatabase(_dbName);
    }

    public void close() {
        _db.close();
    }

    private static void log(String msg) {
        Log.d("db", msg);
    }

    /**
     * 保存できるフィールドか判定
     *
     * @param field フィールド
     * @return true:保存できるフィールド
     */
    private static boolean isEnableField(Field field) {
        // “_”から始まるフィールドはDBに保存しない。
        if (field.getName().startsWith("_")) return false;
        // Static fields, such as column name constants, belong to no row.
        if (Modifier.isStatic(field.getModifiers())) return false;
        // 対応している型か判定
        if (getTypeString(field.getType()) == null) return false;

        return true;
    }

    protected static String getColumnName(Field field) {
        return camelToSnake(field.getName());
    }

    protected static String getFieldName(String columnName) {
        return snakeToCamel(columnName);
    }

    /**
     * Splits an uppercase run before a capitalised word, then splits each lower-to-upper boundary,
     * then lowercases. For example, userName becomes user_name, and HTMLParser becomes HTML_Parser
     * and then html_parser.
     */
    public static String camelToSnake(String camelCase) {
        return camelCase.replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2").replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase();
    }

    /**
     * Lowercases the input, then turns each underscore that follows a character and precedes a
     * lowercase letter into the uppercase letter. For example, user_name becomes userName, while
     * _id and _created have nothing before their underscore and so stay unchanged, matching
     * Model's field names. html_parser gives htmlParser, so the mapping does not always lead back
     * to the original field name.
     */
    public static String snakeToCamel(String snakeCase) {
        Pattern p = Pattern.compile("(.)_([a-z])");
        Matcher m = p.matcher(snakeCase.toLowerCase());
        StringBuffer sb = new StringBuffer(snakeCase.length());
        while (m.find()) m.appendReplacement(sb, m.group(1) + m.group(2).toUpperCase());
        m.appendTail(sb);

        return sb.toString();
    }

    /**
     * Reflection failures are rethrown unchecked.
     */
    private static Object getFieldValue(Field field, Object object) {
        field.setAccessible(true);

        Object value;
        try {
            value = field.get(object);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return value;
    }

    private ContentValues createValues(Model item) {
        ContentValues values = new ContentValues();
        // Only fields declared on the concrete class are read. Model's _id and _created never go
        // into the values, and _id is left to autoincrement.
        for (Field field : item.getClass().getDeclaredFields()) {
            field.setAccessible(true);

            // コンテンツに加えるフィールドか判定
            if (!isEnableField(field)) continue;

            String columnName = getColumnName(field);
            Object value = getFieldValue(field, item);
            // Primitive fields are boxed, so a single comparison covers int and Integer alike.
            // Byte and char fields never get here because getTypeString rejects them.
            Class<?> type = toWrapperClass(field.getType());
            if (type == Integer.class) {
                // A null wrapper value is written as SQL NULL.
                values.put(columnName, (Integer) value);
            } else if (type == Long.class) {
                values.put(columnName, (Long) value);
            } else if (type == Short.class) {
                values.put(columnName, (Short) value);
            } else if (type == String.class) {
                values.put(columnName, (String) value);
            } else if (type == Float.class) {
                values.put(columnName, (Float) value);
            } else if (type == Double.class) {
                values.put(columnName, (Double) value);
            } else if (type == Boolean.class) {
                values.put(columnName, (Boolean) value);
            } else if (type == Date.class) {
                // A Date is stored as epoch milliseconds, and a null Date is stored as NULL like
                // null wrappers of the other types.
                Date date = (Date) value;
                values.put(columnName, date != null ? (Long) date.getTime() : null);
            }
        }
        return values;
    }

    protected void insert(Model item) {
        ContentValues values = createValues(item);
        long id = _db.insert(getTableName(item.getClass()), "", values);
        log("#insert id = " + id);
        // A failed insert returns -1, and in that case the model keeps its current id.
        if (id != -1) item.setId(id);
    }

    protected void update(Model item) {
        ContentValues values = createValues(item);
        // Matches on the model's id. An id with no row updates nothing, and the affected count is
        // ignored.
        String where = Model.COL_ID + " = ?";
        String[] args = {String.valueOf(item.getId())};
        _db.update(getTableName(item.getClass()), values, where, args);
    }

    /**
     * Chooses by id. A new model still holding -1 matches no row, because insert leaves _id to
     * SQLite's autoincrement, which starts at 1. The model is therefore inserted and receives its
     * new id.
     */
    public void put(Model item) {
        if (exist(item)) {
            update(item);
        } else {
            insert(item);
        }
    }

    public boolean delete(Model item) {
        String tableName = getTableName(item.getClass());
        String where = Model.COL_ID + " = ?";
        String[] args = {String.valueOf(item.getId())};
        // The model's id is not reset here. A later put finds no row, inserts again and assigns a
        // fresh id.
        int count = _db.delete(tableName, where, args);
        return count > 0;
    }

    public boolean exist(Model item) {
        String tableName = getTableName(item.getClass());
        String columnName = Model.COL_ID;
        String value = String.valueOf(item.getId());

        return exists(tableName, columnName, value);
    }

    protected boolean exists(String tableName, String columnName, String value) {
        // The id is bound as a text argument. The call returns true when at least one row matches.
        Cursor cursor = _db.query(tableName, null, columnName + "=?", new String[]{String.valueOf(value)}, null, null, null);
        try {
            if (cursor.getCount() == 0) return false;
            return true;
        } finally {
            cursor.close();
        }
    }

    /**
     * selection is a raw WHERE clause with no bound arguments, and null selects every row. Each
     * row becomes a fresh instance made through the class's no-argument constructor.
     */
    protected <T extends Model> ArrayList<T> select(Class<? extends T> c, String selection) {
        String tableName = getTableName(c);
        ArrayList<T> list = new ArrayList<T>();
        Cursor cursor = _db.query(tableName, null, selection, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                T object = newInstance(c);
                rowToObject(cursor, object);
                list.add(object);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public <T extends Model> ArrayList<T> selectAll(Class<? extends T> c) {
        return select(c, null);
    }

    /**
     * カーソルからオブジェクトへ
     *
     * @param c      カーソル
     * @param object オブジェクト
     */
    private static void rowToObject(Cursor c, Object object) {
        try {
            // カラム名一覧を取得
            String[] columns = c.getColumnNames();
            for (String column : columns) {
                String fieldName = getFieldName(column);
                // _id and _created are declared in Model, so the lookup walks up to superclasses.
                // A column without a matching field is skipped.
                Field field = getField(object.getClass(), fieldName);
                if (field == null) continue;
                Class<?> type = toWrapperClass(field.getType());
                int columnInx = c.getColumnIndex(column);

                // _created is checked by name before the type branches, because it holds
                // CURRENT_TIMESTAMP text rather than the epoch milliseconds used for other Date
                // fields.
                if (fieldName.equals(Model.CREATE_DATE)) {
                    // 登録日
                    String dateText = c.getString(columnInx);
                    log(column + "(Date) = " + dateText);
                    SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = format.parse(dateText);
                    field.set(object, date);
                } else if (type == Integer.class) {
                    // Reflection unboxes the value into primitive fields, which is how the _id
                    // column fills Model's long _id.
                    field.set(object, c.getInt(columnInx));
                } else if (type == Long.class) {
                    field.set(object, c.getLong(columnInx));
                } else if (type == Short.class) {
                    field.set(object, c.getShort(columnInx));
                } else if (type == String.class) {
                    field.set(object, c.getString(columnInx));
                } else if (type == Float.class) {
                    field.set(object, c.getFloat(columnInx));
                } else if (type == Double.class) {
                    field.set(object, c.getDouble(columnInx));
                } else if (type == Boolean.class) {
                    // ContentValues stores booleans as 1 or 0, and any positive value reads back
                    // as true.
                    field.set(object, c.getInt(columnInx) > 0);
                } else if (type == Date.class) {
                    // Reads back the epoch milliseconds that createValues wrote.
                    Long dateL = c.getLong(columnInx);
                    Date date = new Date(dateL);
                    field.set(object, date);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Searches the class and then each superclass in turn. The first declaration found wins, and
     * the method returns null when no class in the chain declares the name.
     */
    private static Field getField(Class<?> c, String fieldName) {
        Field field = null;
        while (c != null) {
            try {
                field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                break;
            } catch (NoSuchFieldException e) {
                // if not found, try super class
                c = c.getSuperclass();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return field;
    }

    private static <T> T newInstance(Class<T> c) {
        try {
            return c.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Commits only when exec returns true. Returning false, or throwing, makes endTransaction roll
     * back, and an exception still propagates to the caller. Calls made inside exec use the same
     * _db, so they join this transaction.
     */
    public void transaction(Transaction transaction) {
        _db.beginTransaction();
        try {
            if (transaction.exec()) {
                _db.setTransactionSuccessful();
            }
        } finally {
            _db.endTransaction();
        }
    }

    /**
     * Return true from exec to commit the work it does.
     */
    public interface Transaction {
        boolean exec();
    }

    public String getDbName() {
        return _dbName;
    }

    /**
     * Uses only the simple name, so two model classes with the same simple name in different
     * packages share one table.
     */
    private static String getTableName(Class<? extends Model> c) {
        return camelToSnake(c.getSimpleName());
    }

    /**
     * テーブルを作成
     *
     * @param db データベース
     * @param c  モデルクラス
     * @throws Exception
     */
    private static void createTable(SQLiteDatabase db, Class<? extends Model> c) throws Exception {
        StringBuilder colSql = new StringBuilder();
        // モデルのクラスフィールド一覧
        for (Field field : c.getDeclaredFields()) {
            field.setAccessible(true);
            log("field: " + field.getName() + " = " + isEnableField(field));
            // 保存できるフィールドか判定
            if (isEnableField(field)) {
                try {
                    String sql = getColumnCreateSql(field);
                    colSql.append(sql).append(",");
                } catch (Exception e) {
                    throw e;
                }
            }
        }
        // テーブル作成
        String sql = "create table if not exists " + getTableName(c) + "(_id integer primary key autoincrement," +
                colSql.toString() + "_created default CURRENT_TIMESTAMP)";
        log("create table: " + sql);
        db.execSQL(sql);
    }

    /**
     * カラム作成のためのSQL文を取得
     *
     * @param field フィールド
     * @return カラム作成SQL文
     * @throws Exception
     */
    private static String getColumnCreateSql(Field field) throws Exception {
        String name = getColumnName(field);
        String type = getTypeString(field.getType());
        if (type == null) throw new Exception("not support type." + field.getType().getSimpleName());
        StringBuilder builder = new StringBuilder();
        builder.append(name).append(" ").append(type);
        return builder.toString();
    }

    /**
     * Non-primitive types are returned unchanged.
     */
    private static Class<?> toWrapperClass(Class<?> type) {
        if (type == byte.class) {
            type = Byte.class;
        } else if (type == short.class) {
            type = Short.class;
        } else if (type == int.class) {
            type = Integer.class;
        } else if (type == long.class) {
            type = Long.class;
        } else if (type == float.class) {
            type = Float.class;
        } else if (type == double.class) {
            type = Double.class;
        } else if (type == char.class) {
            type = Character.class;
        } else if (type == boolean.class) {
            type = Boolean.class;
        }
        return type;
    }

    /**
     * Returns the SQLite column type for a field type, or null when the type is unsupported, and
     * isEnableField excludes fields that get null. Long, Short, Boolean and Date all map to
     * integer.
     */
    private static String getTypeString(Class<?> type) {
        Class wrapper = toWrapperClass(type);
        String typeString;
        if (wrapper == Integer.class) {
            typeString = "integer";
        } else if (wrapper == Long.class) {
            typeString = "integer";
        } else if (wrapper == Short.class) {
            typeString = "integer";
        } else if (wrapper == String.class) {
            typeString = "text";
        } else if (wrapper == Float.class) {
            typeString = "real";
        } else if (wrapper == Double.class) {
            typeString = "real";
        } else if (wrapper == Boolean.class) {
            typeString = "integer";
        } else if (wrapper == Date.class) {
            typeString = "integer";
        } else {
            typeString = null;
        }
        return typeString;
    }

    /**
     * Non-static, so it can read the enclosing instance's name, version and onCreateTables.
     */
    private class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            super(context, _dbName, null, _dbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // create tables
            try {
                // An exception is printed and swallowed. Classes after a failing one get no table,
                // and the Database constructor still succeeds.
                ArrayList<Class<? extends Model>> tables = onCreateTables();
                if (tables != null) {
                    for (Class<? extends Model> c : tables) {
                        createTable(db, c);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // creates the tables that a failed onCreate left missing
            onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // add new columns to existing tables, then create missing tables
            ArrayList<Class<? extends Model>> tables = onCreateTables();
            if (tables != null) {
                for (Class<? extends Model> c : tables) {
                    initField(db, c);
                }
            }
            onCreate(db);
        }
    }

    /**
     * マイグレーション用フィールドの初期化
     *
     * @param db  データベース
     * @param cls モデルクラス
     */
    private void initField(SQLiteDatabase db, Class<? extends Model> cls) {
        Field[] newFields = cls.getDeclaredFields();
        String sql = "PRAGMA TABLE_INFO(" + getTableName(cls) + ")";
        Cursor cursor = db.rawQuery(sql, null);

        //古いテーブルにあるフィールド一覧を取得
        ArrayList<String> oldColumnNames = new ArrayList<String>();
        if (cursor.moveToFirst()) {
            do {
                oldColumnNames.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        // No columns means the table does not exist yet. It is left for onCreate, which then
        // builds it with every column.
        if (oldColumnNames.isEmpty()) return;

        ArrayList<Field> addedFields = new ArrayList<Field>();
        //新しいクラスのフィールドが古いカラムとマッチするか
        for (Field newField : newFields) {
            newField.setAccessible(true);

            //保存できるフィールドか判定
            if (isEnableField(newField)) {
                String newColumnName = getColumnName(newField);
                boolean isDefField = true;
                for (String oldColumnName : oldColumnNames) {
                    if (newColumnName.equals(oldColumnName)) {
                        isDefField = false;
                        break;
                    }
                }
                //存在しないフィールドの場合
                if (isDefField) {
                    addedFields.add(newField);
                }
            }
        }

        addColumnToTable(db, cls, addedFields);
    }

    /**
     * 新しいフィールドをデータベースのテーブルに登録
     *
     * @param db        データベース
     * @param cls       クラスの定義
     * @param addFields フィールドリスト
     */
    private void addColumnToTable(SQLiteDatabase db, Class<? extends Model> cls, ArrayList<Field> addFields) {
        for (Field field : addFields) {
            String columnName = getColumnName(field);
            String type = getTypeString(field.getType());
            //非対応のデータ型の場合は登録しない
            if (type != null) {
                String sql = "alter table " + getTableName(cls) + " add column " + columnName + " " + type;
                db.execSQL(sql);
            }
        }
    }

}
