/* Stand-in for the LIMS server API (not the real one): the content of attachment records (kept in Server.attachments). */
package com.renlavex.api.datamanager;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackRMI;
import com.renlavex.host.Server;

import java.rmi.RemoteException;

public class DataManager {
	private final Server server;

	public DataManager(Server server) {
		this.server = server;
	}

	/** Stores the file's bytes as the attachment record's content. */
	public void uploadAttachment(User user, DataRecord attachment, byte[] data, String fileName, ClientCallbackRMI clientCallback)
			throws RemoteException {
		attachment.setAttachmentData(data);
	}

	// ---- record export and import ----
	// The export is a zip of one XML file: a SapioSciences root holding a DataRecord element per
	// record, with its DataTypeName, a DataField (DataFieldName, Value) per field and, with the
	// children, a DataRecord element per child in it.

	/** The records (with their descendants when asked) as a zipped XML file of the name. */
	public byte[] exportToXml(User user, String fileName, DataRecord[] records, boolean includeChildren, ClientCallbackRMI clientCallback)
			throws RemoteException {
		try {
			org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			org.w3c.dom.Element root = doc.createElement("SapioSciences");
			doc.appendChild(root);
			for (DataRecord record : records) {
				root.appendChild(toXml(doc, record, includeChildren, user));
			}
			java.io.ByteArrayOutputStream xml = new java.io.ByteArrayOutputStream();
			javax.xml.transform.TransformerFactory.newInstance().newTransformer()
					.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(xml));
			java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
			try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
				out.putNextEntry(new java.util.zip.ZipEntry(fileName.endsWith(".zip") ? fileName.substring(0, fileName.length() - 4) : fileName));
				out.write(xml.toByteArray());
				out.closeEntry();
			}
			return zip.toByteArray();
		} catch (javax.xml.parsers.ParserConfigurationException | javax.xml.transform.TransformerException | java.io.IOException e) {
			throw new com.renlavex.api.util.ServerException(e.getMessage(), e);
		}
	}

	private org.w3c.dom.Element toXml(org.w3c.dom.Document doc, DataRecord record, boolean includeChildren, User user) throws RemoteException {
		org.w3c.dom.Element element = doc.createElement("DataRecord");
		org.w3c.dom.Element type = doc.createElement("DataTypeName");
		type.setTextContent(record.getDataTypeName());
		element.appendChild(type);
		for (com.renlavex.host.Field f : server.getDataType(record.getDataTypeName()).getFields()) {
			org.w3c.dom.Element field = doc.createElement("DataField");
			org.w3c.dom.Element name = doc.createElement("DataFieldName");
			name.setTextContent(f.name());
			org.w3c.dom.Element value = doc.createElement("Value");
			Object v = record.getDataField(f.name(), user);
			if (v != null) {
				value.setTextContent(v.toString());
			}
			field.appendChild(name);
			field.appendChild(value);
			element.appendChild(field);
		}
		if (includeChildren) {
			for (DataRecord child : record.getChildren(user)) {
				element.appendChild(toXml(doc, child, true, user));
			}
		}
		return element;
	}

	/** Makes the records of a zipped XML export as new records, the top ones children of the parent (when one is given). */
	public void importFromXml(User user, DataRecord parent, byte[] zipData, String fileName, boolean keepRecordIds, ClientCallbackRMI clientCallback)
			throws RemoteException {
		try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zipData))) {
			if (in.getNextEntry() == null) {
				throw new com.renlavex.api.util.ServerException("No content in " + fileName);
			}
			javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			org.w3c.dom.Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
			for (org.w3c.dom.Element element : childElements(root, "DataRecord")) {
				DataRecord record = fromXml(element, user);
				if (parent != null) {
					server.link(parent, record);
				}
			}
		} catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException | java.io.IOException e) {
			throw new com.renlavex.api.util.ServerException(e.getMessage(), e);
		}
	}

	private DataRecord fromXml(org.w3c.dom.Element element, User user) {
		String type = childElements(element, "DataTypeName").get(0).getTextContent();
		DataRecord record = server.newRecord(type, user);
		for (org.w3c.dom.Element field : childElements(element, "DataField")) {
			String name = childElements(field, "DataFieldName").get(0).getTextContent();
			String value = childElements(field, "Value").get(0).getTextContent();
			if (!com.renlavex.host.Server.isSystemField(name)
					&& server.getDataType(type).getField(name) != null) {
				record.setDataField(name, value.isEmpty() ? null : value, user);
			}
		}
		for (org.w3c.dom.Element child : childElements(element, "DataRecord")) {
			server.link(record, fromXml(child, user));
		}
		return record;
	}

	private static java.util.List<org.w3c.dom.Element> childElements(org.w3c.dom.Element parent, String name) {
		java.util.List<org.w3c.dom.Element> list = new java.util.ArrayList<>();
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof org.w3c.dom.Element e && e.getNodeName().equals(name)) {
				list.add(e);
			}
		}
		return list;
	}
}
