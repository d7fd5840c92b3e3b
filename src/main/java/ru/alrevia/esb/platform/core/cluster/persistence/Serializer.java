/*
 * Turns a value into Base64 text of its Java serialization and back, and checks the decoded object
 * against the class given at construction.
 */
package ru.alrevia.esb.platform.core.cluster.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Serializer<T> {
	private static final Logger log = LoggerFactory.getLogger(Serializer.class);

	private Class<T> dataClass;
	
	public Serializer(Class<T> clazz) {
		this.dataClass = clazz;
	}
	
	public String toString(T object) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos;
		try {
			oos = new ObjectOutputStream(baos);
			// Values must implement Serializable. If one does not, the cast throws
			// ClassCastException to the caller, because only IOException is caught.
			oos.writeObject((Serializable)object);
			// close flushes the buffered bytes into baos before they are encoded below.
			oos.close();
		} catch (IOException e) {
			log.error("Serializer.toString", e);
		}
		return Base64.getEncoder().encodeToString(baos.toByteArray());
	}
	
	public T fromString(String str) {
		byte[] data = Base64.getDecoder().decode(str);
		T result = null;
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			Object o  = ois.readObject();
			ois.close();
			// The cast throws when the object is of another type. The catch turns that, and any
			// read failure, into null.
			result = this.dataClass.cast(o);
		}
		catch (Exception e) {
			result = null;
		}
		return result;
	}
}
