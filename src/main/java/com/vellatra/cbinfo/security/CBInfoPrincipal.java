/*
 * Holds a user principal in memory and converts it to and from a PComposite named "principal",
 * using the element names that JDafPrincipal defines. The PCollection constructor and toPCol are
 * the two directions of that conversion. The setters and add methods fill an instance made by the
 * no-arg constructor, as CBInfoPrincipalProvider does when it copies a principal. addPermissions
 * stores entries in lower case and hasPermission lower-cases its argument, so a check is
 * case-insensitive only against entries added that way.
 */
package com.vellatra.cbinfo.security;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CBInfoPrincipal implements CBInfoPMPrincipalInterface {

	/**
	 * Element name for the long id; the constructor reads it, and toPCol writes it next to the
	 * "id" column.
	 */
	private static final String PRINCIPAL_LONGID = "longid";
	public static final String CBINFO_PERMISSION_LEVEL_PUBLIC = "public";
	public static final String CBINFO_PERMISSION_LEVEL_AUTHENTICATED = "authenticated";
	public static final String CBINFO_PERMISSION_LEVEL_AUTHORIZED = "authorized";
	/**
	 * A new instance is anonymous, with an empty name and ids, and has null permissions and
	 * attributes until they are read, set or added.
	 */
	private boolean anonymous = true;
	private String name = "";
	private List<String> permissions = null;
	private String samlTokenString = null;
	private String longid = "";
	private String shortId = "";
	private Map<String, String> attributes;

	/**
	 * Creates empty principal.
	 *
	 */
	public CBInfoPrincipal() {

	}

	/**
	 * Creates principal from jdafcolect.
	 *
	 * @param pColPrincical
	 */
	public CBInfoPrincipal(PCollection pColPrincical) {

		if (pColPrincical != null) {

			PComposite pCom = pColPrincical.toPComposite();

			anonymous = pCom.get(JDafPrincipal.PRINCIPAL_ISANONYMOUS).toColumn().toBoolean();
			name = pCom.get(JDafPrincipal.PRINCIPAL_NAME).toColumn().toString();
			shortId = pCom.get(JDafPrincipal.PRINCIPAL_SHORTID).toColumn().toString();

			// The token element is optional; without it samlTokenString stays null, and toPCol
			// then leaves the token column out.
			if(pCom.get("samltoken") != null) {
				samlTokenString = pCom.get(JDafPrincipal.PRINCIPAL_SAMLTOKEN).toColumn().toString();
			}
			// Also optional; when it is absent, longid keeps its empty-string default.
			if (pCom.get(PRINCIPAL_LONGID) != null) {
				longid = pCom.get(PRINCIPAL_LONGID).toColumn().toString();

			}
			// Each permission row contributes its id column in the case it was stored, not
			// lower-cased as in addPermissions.
			permissions = new ArrayList<String>();
			RowList rows = pCom.get(JDafPrincipal.PRINCIPAL_PERMISSIONS).toRowList();
			for (int i = 0; i < rows.size(); i++) {
				permissions.add(rows.row(i).column(JDafPrincipal.PRINCIPAL_PERMISSIONS_ID).toString());
			}

			attributes = new HashMap<String, String>();
			RowList attRows = pCom.get("attributes").toRowList();
			// A null row list leaves the attribute map empty but still created.
			if (attRows != null) {
				for (int i = 0; i < attRows.size(); i++) {
					Row thisRow = attRows.row(i);
					attributes.put(thisRow.column(JDafPrincipal.PRINCIPAL_ATTRIBUTE).toString(), thisRow.column(JDafPrincipal.PRINCIPAL_ATTRIBUTE_VALUE).toString());
				}
			}

			// If the short id read is null, the long id stands in for it, the same fallback
			// getShortId applies.
			if(shortId == null) {
				shortId = longid;
			}


		}

	}

	/**
	 * Get name of principal.
	 *
	 * @return The names
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Set name of principal.
	 *
	 * @param name The name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Is principal anonymous.
	 *
	 * @return The value
	 */
	@Override
	public boolean isAnonymous() {
		return anonymous;
	}

	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	/**
	 * Get permissions of principal.
	 *
	 * @return The permissions
	 */
	@Override
	public List<String> getPermissions() {
		return permissions;
	}

	/**
	 * @param permissions The permissions
	 */
	public void setPermissions(List<String> permissions) {
		this.permissions = permissions;
	}

	/**
	 * Add a collection of permissions to current.
	 *
	 * @param permissions Premissions to add
	 */
	@Override
	public void addPermissions(List<String> permissions) {
		// Creates the list lazily, so this also works on an empty instance. Entries are
		// lower-cased, so "Admin" is stored as "admin" and hasPermission("ADMIN") then matches.
		if (this.permissions == null) {
			this.permissions = new ArrayList<String>();
		}

		for (String permission : permissions) {
			this.permissions.add(permission.toLowerCase());
		}
	}

	/**
	 * Add attributes to principal.
	 *
	 * @param attributes The values to add
	 */
	public void addAttributes(Map<String, String> attributes) {
		// Creates the map lazily; putAll lets a later value for an existing key replace the
		// earlier one.
		if (this.attributes == null) {
			this.attributes = new HashMap<String, String>();
		}
		this.attributes.putAll(attributes);

	}

	/**
	 * Checks if principal has a permission.
	 *
	 * @param id The permission to check
	 * @return boolean
	 */
	@Override
	public boolean hasPermission(String id) {
		// With no permission list, the answer is false. Because the argument is lower-cased, it
		// matches only stored entries that are lower case.
		if (permissions == null) {
			return false;
		}
		return permissions.contains(id.toLowerCase());
	}





	/**
	 * Returns the map itself, not a copy, or null if none was set.
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}

	@Override
	public String getAttribute(String attribute) {
		if (attributes == null) {
			return null;
		}
		return attributes.get(attribute);
	}

	/**
	 * Sets the users SAML token.
	 *
	 * @param tokenString The string
	 */
	@Override
	public void addSamlToken(String tokenString) {

		// An empty string is ignored, so any token already set is kept.
		if (tokenString.length() > 0) {
			samlTokenString = tokenString;
		}
	}

	/**
	 * Converts a CBInfoPMPrincipalInterface object to a JDAF PCollection.
	 *
	 * @return the converted object
	 */
	@Override
	public PCollection toPCol() {

		// Permission rows are written in list order under JDafPrincipal.PRINCIPAL_PERMISSIONS with
		// an "id" column, the shape the constructor reads back.
		RowMetadata rm = new RowMetadata("permission",
				new ColumnMetadata[] { new ColumnMetadata("id", 5) });

		Column col1 = new Column(new ColumnMetadata("isanonymous", 1));
		Column col2 = new Column(new ColumnMetadata("name", 5));

		RowList permissions = rm.createRowList();
		permissions.setName(JDafPrincipal.PRINCIPAL_PERMISSIONS);
		Row row;

		// Null permissions give an empty row list, which is still added to the composite.
		if (this.permissions != null) {
			Iterator<String> permit = this.permissions.iterator();

			while (permit.hasNext()) {
				row = permissions.createRow();
				row.column(0).set(permit.next().toString());
			}
		}

		col1.set(this.isAnonymous());
		col2.set(getName());

		PComposite pCom = new PComposite("principal");
		pCom.add(permissions);
		pCom.add(col1);
		pCom.add(col2);

		if (samlTokenString != null) {
			Column col3 = new Column(new ColumnMetadata(JDafPrincipal.PRINCIPAL_SAMLTOKEN, 5));
			col3.set(samlTokenString);
			pCom.add(col3);
		}

		// The long id is written twice: as "id", which JDafPrincipal reads, and as "longid", which
		// this class's constructor reads.
		Column col4 = new Column(new ColumnMetadata("id", 5));
		col4.set(getLongId());
		pCom.add(col4);

		Column col5 = new Column(new ColumnMetadata(PRINCIPAL_LONGID, 5));
		col5.set(getLongId());
		pCom.add(col5);

		// Goes through getShortId, so a null short id is written as the long id.
		Column col6 = new Column(new ColumnMetadata(JDafPrincipal.PRINCIPAL_SHORTID, 5));
		col6.set(getShortId());
		pCom.add(col6);

		// The attribute list is always added, empty if there are no attributes; its column names
		// match the ones the constructor reads.
		RowMetadata rmAtt = new RowMetadata("attribute", new ColumnMetadata[] { new ColumnMetadata("attribute", 5), new ColumnMetadata("value", 5) });
		RowList attributes = rmAtt.createRowList("attributes");

		if (this.attributes != null) {
			for (Map.Entry<String, String> att : this.attributes.entrySet()) {
				Row thisAttRow = attributes.createRow();
				thisAttRow.column("attribute").set(att.getKey());
				thisAttRow.column("value").set(att.getValue());
			}
		}
		pCom.add(attributes);

		return pCom;
	}

	/**
	 * Gets the SAML token string.
	 *
	 * @return The string
	 */
	@Override
	public PCollection getTokenPCol() {
		// Wraps the token as a Column, even when no token has been set.
		return new Column(samlTokenString);
	}

	/**
	 * setId and setLongId write the same field, so getId and getLongId always agree.
	 */
	public void setId(String id) {
		this.longid = id;
	}

	/** {@inheritDoc} */
	@Override
	public String getId() {
		return longid;
	}
	
	/** {@inheritDoc} */
	@Override
	public String getLongId() {
		return longid;
	}

	public void setLongId(String id) {
		this.longid = id;
	}

	public void setShortId(String shortId) {
		this.shortId = shortId;
	}

	/** {@inheritDoc} */
	@Override
	public String getShortId() {
		// Only null falls back to the long id; an empty short id is returned as it is.
		if(shortId != null) {
			return shortId;
		}
		return longid;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("CbinfoPrincipal:\n");

		// Each section has its own catch, so a failure while listing one section still lets the
		// later sections print.
		try {
			if (attributes != null) {
				sb.append("Attributes:\n");
				for (Map.Entry<String, String> e : attributes.entrySet()) {
					sb.append(" " + e.getKey() + ": " + e.getValue() + "\n");
				}
			}

		} catch (RuntimeException re) {
			sb.append(" Error listing attributes: " + re.getMessage() + "\n");
		}

		try {
			if (permissions != null) {
				sb.append("Roles:\n");
				for (String role : permissions) {
					sb.append(role + "\n");
				}
			}
		} catch (RuntimeException re) {
			sb.append(" Error listing roles: " + re.getMessage() + "\n");
		}

		// Lists the same permissions list again, under the Permissions heading.
		try {
			if (permissions != null) {
				sb.append("Permissions:\n");
				for (String permission : permissions) {
					sb.append(permission + "\n");
				}
			}
		} catch (RuntimeException re) {
			sb.append(" Error listing roles: " + re.getMessage() + "\n");
		}

		return sb.toString();
	}
}
