/*
 * Converts objects to Java-serialized byte arrays and back. Reading goes through
 * SafeObjectInputStream instead of a plain ObjectInputStream.
 */
package weaver.monitor.netty.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.apache.commons.configuration2.ex.ConfigurationException;

import weaver.monitor.util.SafeObjectInputStream;

public class ObjConverUtil {

	private ObjConverUtil() {

	}

	/**
	 * The value passed as obj is discarded and only fixes T. Under erasure the cast is unchecked,
	 * so a type mismatch surfaces as ClassCastException where the caller uses the result.
	 */
	public static <T> T binary2javaObj(byte[] bytes, T obj)
			throws IOException, ClassNotFoundException, ConfigurationException {
		ByteArrayInputStream byteInt = new ByteArrayInputStream(bytes);
		SafeObjectInputStream objInt = new SafeObjectInputStream(byteInt);
		try {
			obj = (T) objInt.readObject();
		} finally {
			// This runs even when readObject throws.
			objInt.close();
		}
		return obj;
	}

	public static <T> byte[] javaObj2binary(T body) throws IOException {
		ByteArrayOutputStream byt = new ByteArrayOutputStream();
		ObjectOutputStream obj = new ObjectOutputStream(byt);
		// Throws NotSerializableException unless body's classes implement Serializable.
		obj.writeObject(body);
		byte[] bytes = byt.toByteArray();
		return bytes;
	}

}
