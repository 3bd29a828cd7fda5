/*
 * Stand-in for the maker's AMF helpers (ru.vallera.commons.amf.io), which are not published.
 * Written for this build from its callers in ServerConnector; the AMF3 encoding is BlazeDS's.
 */
package ru.vallera.commons.amf.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.Amf3Input;
import flex.messaging.io.amf.Amf3Output;

public class Utils {

	/**
	 * @return AMF3 bytes of the array; this stand-in writes the same bytes for every productVersion
	 */
	public static byte[] ser(Object[] params, long productVersion) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Amf3Output out = new Amf3Output(SerializationContext.getSerializationContext());
		out.setOutputStream(bytes);
		out.writeObject(params);
		out.flush();
		return bytes.toByteArray();
	}

	/**
	 * Reads back what {@link #ser} wrote; an AMF3 array comes back as Object[].
	 */
	public static Object des(byte[] data, long productVersion) throws IOException, ClassNotFoundException {
		Amf3Input in = new Amf3Input(SerializationContext.getSerializationContext());
		in.setInputStream(new ByteArrayInputStream(data));
		Object value = in.readObject();
		return value instanceof List ? ((List<?>) value).toArray() : value;
	}
}
