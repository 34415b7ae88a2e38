/*
 * Converts objects to and from Java serialization bytes. javaObj2binary writes one object with
 * ObjectOutputStream, and binary2javaObj reads it back through SafeObjectInputStream.
 */
package weaver.monitor.netty.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.apache.commons.configuration2.ex.ConfigurationException;

import weaver.monitor.util.SafeObjectInputStream;

public class ObjConverUtil {

	private ObjConverUtil(){
	}
	
	@SuppressWarnings("resource")
	public static <T> T binary2javaObj(byte[] bytes,T obj) throws IOException, ClassNotFoundException, ConfigurationException  {
		ByteArrayInputStream byteInt = new ByteArrayInputStream(bytes);
		SafeObjectInputStream objInt = new SafeObjectInputStream(byteInt);
		try {
			// The cast is unchecked, so a stored object of another type shows up as
			// ClassCastException only where the caller uses the result.
			obj = (T) objInt.readObject();
			return obj;
		} finally {
			objInt.close();
		}
	}

	public static <T> byte[] javaObj2binary(T body) throws IOException  {
		//本地转成二进制流
		ByteArrayOutputStream byt = new ByteArrayOutputStream();
		ObjectOutputStream obj = new ObjectOutputStream(byt);
		obj.writeObject(body);
		byte[] bytes = byt.toByteArray();
		return bytes;
	}
	
}
