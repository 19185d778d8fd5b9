/*
 * Maps bean classes onto SQLite tables by reflection, so each table is named after a class's
 * simple name and has one column per declared field, skipping any field named CREATOR. onCreate
 * builds the Parent, Sub and Download tables from getSql. add and the update overloads copy field
 * values into ContentValues as strings. Both query methods turn each cursor row into a JSONObject
 * keyed by column name and let the shared Jackson ObjectMapper bind it onto the target class, so
 * column names must match that class's properties.
 */
package com.zenderel.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenderel.bean.Download;
import com.zenderel.bean.Parent;
import com.zenderel.bean.Sub;
import com.zenderel.iface.Bean;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import net.sf.json.JSONObject;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class DBHelper extends SQLiteOpenHelper {
	private static final String TAG = DBHelper.class.getName();
	/**
	 * One mapper is created in the constructor and reused by both query methods.
	 */
	private ObjectMapper objectMapper;

	public DBHelper(Context context) {
		super(context, "zenderel2014.db", null, 1);
		objectMapper = new ObjectMapper();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(getSql(Parent.class));
		db.execSQL(getSql(Sub.class));
		db.execSQL(getSql(Download.class));
	}

	@SuppressLint("DefaultLocale")
	private String getSql(Class<?> bean) {
		String sql = "CREATE TABLE IF NOT EXISTS ";
		sql += bean.getSimpleName() + " (";
		Field[] fields = bean.getDeclaredFields();
		String tmp = null;
		for (int i = 0; i < fields.length; i++) {
			// Only a primitive int field prints as "int" and becomes INT; every other type,
			// including Integer or long, falls back to VARCHAR, e.g. int id and String name give
			// "id INT,name VARCHAR,".
			tmp = fields[i].getGenericType().toString().toUpperCase();
			if (!tmp.equals("INT")) {
				tmp = "VARCHAR";
			}

			if (!"CREATOR".equals(fields[i].getName())) {
				sql += fields[i].getName() + " " + tmp + ",";
			}
		}
		// Drops the trailing comma left by the last column before closing the parenthesis.
		sql = sql.substring(0, sql.length() - 1)+")";
		Log.i(TAG, bean.getSimpleName()+" Table Create - "+sql);
		return sql;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public boolean add(Object bean, Class<?> clazz) {
		ContentValues values = new ContentValues();
		// Values are read from clazz's declared fields, but the table name below comes from the
		// bean's runtime class; setAccessible is not called, so the fields must be readable from
		// here.
		Field[] fields = clazz.getDeclaredFields();
		try {
			for (int i = 0; i < fields.length; i++) {
				if (!"CREATOR".equals(fields[i].getName())) {
					Object value = fields[i].get(bean);
					values.put(fields[i].getName(), value == null ? null : String.valueOf(value));
				}
			}
		} catch (IllegalArgumentException e) {
			// On a reflection failure the insert still runs with whatever columns were collected
			// so far.
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		// SQLiteDatabase.insert returns -1 on error, so only a real row id yields true.
		return (getWritableDatabase().insert(bean.getClass().getSimpleName(),
				null, values) > 0);
	}

	public boolean delete(Object bean, String key, String table) {
		try {
			// A null or empty key deletes every row of the table; otherwise the row is matched on
			// that column against the bean's own field value, converted to a string.
			if (key != null && !key.equals("")) {
				return (getWritableDatabase().delete(table, key + "=?",
						new String[] { String.valueOf(bean.getClass()
								.getDeclaredField(key).get(bean)) }) > 0);
			} else {
				return (getWritableDatabase().delete(table, null, null) > 0);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return false;
	}

	public ArrayList<Bean> query(String sql, Class<?> clazz) {
		ArrayList<Bean> list = new ArrayList<Bean>();
		// Every column is read with getString, so Jackson must coerce the strings back into
		// numeric fields.
		Cursor cursor = getReadableDatabase().rawQuery(sql, null);
		while (cursor.moveToNext()) {
			JSONObject json = new JSONObject();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				json.put(cursor.getColumnName(i), cursor.getString(i));
			}
			try {
				// A row that fails to bind is logged and skipped rather than ending the whole
				// query.
				list.add((Bean) objectMapper.readValue(json.toString(), clazz));
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		return list;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T query(String sql, T clazz) {
		Cursor cursor = getReadableDatabase().rawQuery(sql, null);
		while (cursor.moveToNext()) {
			JSONObject json = new JSONObject();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				json.put(cursor.getColumnName(i), cursor.getString(i));
			}
			try {

				T bean = (T) objectMapper.readValue(json.toString(),
						clazz.getClass());
				// The cursor is closed here because the early return skips the close after the
				// loop.
				cursor.close();
				return bean;
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		return null;
	}

	public boolean update(Object bean, String key, String where, String table) {
		ContentValues values = new ContentValues();
		try {
			// Updates only the single column key, setting it to the bean's field of the same name
			// as a string.
			values.put(key,
					String.valueOf(bean.getClass().getDeclaredField(key)
							.get(bean)));

			// With no where column, every row in the table gets the new value.
			if (where == null || where.equals("")) {
				return getWritableDatabase().update(table, values, null, null) > 0;
			} else {

				return getWritableDatabase()
						.update(table, values, where + "=?",
								new String[] { String.valueOf(bean.getClass()
										.getDeclaredField(where).get(bean)) }) > 0;

			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 根据多个字段更新内容
	 * 
	 * @param bean
	 *            修改值的model 必须含有修改的字段
	 * @param wheres
	 *            需要根据这些字段为条件
	 * @param table
	 *            表
	 * @return 是否修改成功
	 */
	public boolean update(Object bean, String[] wheres, String table) {
		boolean flag = false;
		ContentValues values = new ContentValues();
		try {
			Field[] fields = bean.getClass().getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				// All fields, including the condition columns, are written back, so the matched
				// rows take every value the bean holds.
				if (!"CREATOR".equals(fields[i].getName())) {
					Object value = fields[i].get(bean);
					values.put(fields[i].getName(), value == null ? null : String.valueOf(value));
				}
			}

			String where = null;
			String[] whereValues = new String[wheres.length];
			// For wheres {"a","b"} this builds "a= ? AND b= ?" with the bean's a and b values as
			// arguments; an empty array leaves where null and updates every row.
			for (int i = 0; i < wheres.length; i++) {
				if (i == 0) {
					where = "";
				}
				if (i != wheres.length - 1) {

					where += wheres[i] + "= ? AND ";
				} else {
					where += wheres[i] + "= ?";
				}
				whereValues[i] = String.valueOf(bean.getClass()
						.getDeclaredField(wheres[i]).get(bean));
			}
			flag = getWritableDatabase()
					.update(table, values, where, whereValues) > 0;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * 根据条件更新单个字段
	 * 
	 * @param key
	 *            字段名
	 * @param value
	 *            字段值
	 * @param where
	 *            条件语句
	 * @param table
	 *            表
	 * @return 是否修改成功
	 */
	public boolean update(String key, String value, String where, String table) {
		boolean flag = false;
		ContentValues values = new ContentValues();
		try {
			values.put(key, value);
			// where is passed as raw SQL with no bind arguments, so any values in it must already
			// be literal and quoted.
			flag = getWritableDatabase().update(table, values, where, null) > 0;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return flag;
	}
}
