// Stand-in for the platform's NwDataUtils: maps the @NwDataField fields of an object to and from a document.
package net.sysaza.utilities.data;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;

public final class NwDataUtils {

	private NwDataUtils() {
	}

	public static Document objectToDocument(Object object) throws NwSysDataUtilsException {
		Document doc = new Document();
		try {
			for (Field field : dataFields(object.getClass())) {
				Object value = field.get(object);
				if (value instanceof Enum<?> e) {
					value = e.name();
				} else if (value instanceof Map<?, ?> map && !(value instanceof Document)) {
					value = new Document((Map<String, Object>) map);
				}
				doc.put(field.getAnnotation(NwDataField.class).key(), value);
			}
		} catch (ReflectiveOperationException | RuntimeException ex) {
			throw new NwSysDataUtilsException("Cannot map " + object.getClass().getName() + " to a document", ex);
		}
		return doc;
	}

	public static <T> T documentToObject(Class<T> type, Document doc) throws NwSysDataUtilsException {
		try {
			Constructor<T> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			T object = constructor.newInstance();
			for (Field field : dataFields(type)) {
				String key = field.getAnnotation(NwDataField.class).key();
				if (doc.containsKey(key)) {
					Object value = doc.get(key);
					if (value != null && field.getType().isEnum()) {
						value = Enum.valueOf(field.getType().asSubclass(Enum.class), value.toString());
					}
					field.set(object, value);
				}
			}
			return object;
		} catch (ReflectiveOperationException | RuntimeException ex) {
			throw new NwSysDataUtilsException("Cannot map a document to " + type.getName(), ex);
		}
	}

	private static List<Field> dataFields(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(NwDataField.class) && !Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}
}
