/*
 * Swing table model over a list of row objects of type C, where each column reads and writes one
 * property through a Getter chosen by reflection at construction. Column names can be turned into
 * camel-case field names that map to getX/setX methods. A column with no such getter falls back to
 * a public field of that name. Row-editing methods change the list and fire the matching table
 * event, and a column is editable only when it has a setter or a non-final field.
 */
package com.seltezo.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * 
 * {@code RecordTableModel} shows objects as table rows, reading each column
 * through a public getter (and setter, if there is one) or a public field.
 *
 */
public class RecordTableModel<C> extends AbstractTableModel {
	private static final Class<?>[] PRIMITIVES = { boolean.class, char.class, byte.class,
			short.class, int.class, long.class, float.class, double.class, };

	private static final Class<?>[] WRAPPERS = { Boolean.class, Character.class, Byte.class,
			Short.class, Integer.class, Long.class, Float.class, Double.class, };

	/**
	 * Maps each primitive type to its wrapper, so getColumnClass reports Integer rather than int.
	 */
	public static Map<Class<?>, Class<?>> wrapMap;

	static {
		wrapMap = Collections.synchronizedMap(new HashMap<Class<?>, Class<?>>());

		for (int i = 0; i < PRIMITIVES.length; i++)
			wrapMap.put(PRIMITIVES[i], WRAPPERS[i]);
	}

	/**
	 * Trims, splits on runs of spaces, lowercases the first word and capitalises each later word's
	 * first letter, so "Last  NAME" becomes "lastName".
	 */
	public static String toField(String name) {
		StringBuilder ret = new StringBuilder();

		String split[] = name.trim().split(" ++");

		for (int i = 0; i < split.length; i++) {
			String part = split[i];
			if (i == 0)
				ret.append(part.toLowerCase());
			else
				ret.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1)
						.toLowerCase());
		}

		return ret.toString();
	}

	/**
	 * Prefixes "get" and capitalises the first character, so "lastName" becomes "getLastName". An
	 * empty name throws StringIndexOutOfBoundsException.
	 */
	public static String toGetter(String fieldName) {
		return "get" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
	}

	public static String toSetter(String fieldName) {
		return "set" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
	}

	static String[] makeFields(String[] colNames) {
		String[] ret = new String[colNames.length];
		for (int i = 0; i < colNames.length; i++)
			ret[i] = toField(colNames[i]);
		return ret;
	}

	/**
	 * fieldNames needs at least as many entries as colNames; extra entries are ignored.
	 */
	public static <C> RecordTableModel<C> create(Class<C> c, String[] colNames, String[] fieldNames) {
		return new RecordTableModel<C>(c, colNames, fieldNames);
	}

	public static <C> RecordTableModel<C> create(Class<C> c, String[] colNames) {
		return new RecordTableModel<C>(c, colNames, makeFields(colNames));
	}

	private final String[] cols;

	private final Getter<C>[] colGetters;

	/**
	 * For each column, looks up a public no-argument getter, then a setter taking exactly the
	 * getter's return type. Without a getter, a public field is used, and a missing field is
	 * rethrown as a RuntimeException.
	 */
	private RecordTableModel(Class<C> c, String[] cols, String[] fields) {
		super();

		this.cols = cols;

		// Unchecked generic array creation, since a Getter<C>[] cannot be created directly.
		this.colGetters = new Getter[cols.length];

		for (int i = 0; i < cols.length; i++)
			try {
				Method meth = c.getMethod(toGetter(fields[i]));
				Method setMeth = null;
				try {
					setMeth = c.getMethod(toSetter(fields[i]), meth.getReturnType());
				} catch (NoSuchMethodException noSetException) {
					// Nothing to do. use a null set method.
				}
				colGetters[i] = new MethodGetter<C>(meth, setMeth);
			} catch (SecurityException e) {
				throw new RuntimeException(e);
			} catch (NoSuchMethodException e) {
				Field f;
				try {
					f = c.getField(fields[i]);
				} catch (SecurityException e1) {
					throw new RuntimeException(e1);
				} catch (NoSuchFieldException e1) {
					throw new RuntimeException(e1);
				}
				colGetters[i] = new FieldGetter<C>(f);
			}
	}

	@Override
	public int getColumnCount() {
		return cols.length;
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	/**
	 * Rows in display order. Each mutating method below fires the table event that matches its
	 * change.
	 */
	ArrayList<C> rows = new ArrayList<C>();

	public C getValueAt(int rowIndex) {
		return rows.get(rowIndex);
	}

	@Override
	public Object getValueAt(int rowIndex, int colIndex) {
		return colGetters[colIndex].get(rows.get(rowIndex));
	}

	@Override
	public Class<?> getColumnClass(int colIndex) {
		return colGetters[colIndex].resultClass();
	}

	public String getColumnName(int colIndex) {
		return cols[colIndex];
	}

	/**
	 * Copies the array's elements into the list; the array itself is not kept.
	 */
	public void setData(C[] newRows) {
		rows.clear();
		rows.addAll(Arrays.asList(newRows));

		this.fireTableDataChanged();
	}

	public void addRow(C row) {
		int retPos = rows.size();

		rows.add(row);

		// retPos is the old size, which is the new row's index: 3 for a list that held 3 rows.
		fireTableRowsInserted(retPos, retPos);
	}

	public void insertRow(int pos, C row) {
		rows.add(pos, row);

		fireTableRowsInserted(pos, pos);
	}

	public void removeRow(int delRowIndex) {
		rows.remove(delRowIndex);

		fireTableRowsDeleted(delRowIndex, delRowIndex);
	}

	public boolean isCellEditable(int rowIndex, int colIndex) {
		return colGetters[colIndex].hasSetter();
	}

	/**
	 * Does nothing on read-only columns. A value whose type does not fit the setter or field makes
	 * reflection fail, wrapped in a RuntimeException.
	 */
	public void setValueAt(Object aValue, int rowIndex, int colIndex) {
		Getter<C> getter = colGetters[colIndex];

		if (!getter.hasSetter())
			return;

		getter.set(rows.get(rowIndex), aValue);

		fireTableCellUpdated(rowIndex, colIndex);
	}

	static class MethodGetter<C> extends Getter<C> {
		Method meth;

		Method setMeth;

		public MethodGetter(Method meth, Method setMeth) {
			super();
			this.meth = meth;
			this.setMeth = setMeth;
		}

		/**
		 * Any reflection failure, including an exception thrown by the getter itself, is wrapped
		 * in a RuntimeException.
		 */
		Object get(C row) {
			try {
				return meth.invoke(row);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
		}

		Class<?> resultClass() {
			Class<?> c = meth.getReturnType();

			Class<?> wrap = wrapMap.get(c);

			if (wrap != null)
				return wrap;
			else
				return c;
		}

		void set(C row, Object val) {
			if (setMeth != null)
				try {
					setMeth.invoke(row, val);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e);
				}
			else
				throw new IllegalStateException("No setter defined for column");
		}

		boolean hasSetter() {
			return setMeth != null;
		}
	}

	/**
	 * Reads and writes a public field directly. Field.get boxes primitive values and Field.set
	 * unboxes them.
	 */
	static class FieldGetter<C> extends Getter<C> {
		Field f;

		public FieldGetter(Field f) {
			super();
			this.f = f;
		}

		Object get(C row) {
			try {
				return f.get(row);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}

		Class<?> resultClass() {
			Class<?> c = f.getType();

			Class<?> wrap = wrapMap.get(c);

			if (wrap != null)
				return wrap;
			else
				return c;
		}

		void set(C row, Object val) {
			try {
				f.set(row, val);
				return;
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Public fields are editable unless they are final.
		 */
		boolean hasSetter() {
			return !Modifier.isFinal(f.getModifiers());
		}
	}

	/**
	 * Per-column accessor. resultClass reports wrapper types in place of primitives, and
	 * setValueAt calls set only after hasSetter returns true.
	 */
	private static abstract class Getter<C> {
		abstract Object get(C row);

		abstract Class<?> resultClass();

		abstract void set(C row, Object val);

		abstract boolean hasSetter();
	}

}
