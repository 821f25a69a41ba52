/* Stand-in for the LIMS server API (not the real one): an object passed to or from a client-side plugin dialog, kept in its serialized form. */
package com.renlavex.api.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ClientPluginTransferObject implements Serializable {
	private final String objectClassName;
	private final byte[] data;

	public ClientPluginTransferObject(Serializable object) {
		objectClassName = object == null ? null : object.getClass().getName();
		try (ByteArrayOutputStream out = new ByteArrayOutputStream(); ObjectOutputStream o = new ObjectOutputStream(out)) {
			o.writeObject(object);
			o.flush();
			data = out.toByteArray();
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getObjectClassName() {
		return objectClassName;
	}

	/** The object, read back as the class. */
	public <T> T deserializeObject(Class<T> objectClass) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return objectClass.cast(in.readObject());
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return String.valueOf(deserializeObject(Object.class));
	}
}
