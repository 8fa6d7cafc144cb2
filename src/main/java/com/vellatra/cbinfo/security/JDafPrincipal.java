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

/**
 * The Class JDAF Principal.
 */
public class JDafPrincipal implements CBInfoPMPrincipalInterface {

	/**
	 * If principal is anonymous.
	 */
	private boolean anonymous = true;
	/**
	 * Name of principal.
	 */
	private String name = "";

	/**
	 * Id of principal.
	 */
	private String id = "";

	/**
	 * List of permissions of principal.
	 */
	private List<String> permissions = null;

	/**
	 * SAML token of principal.
	 */
	private String samlTokenString = null;
	/**
	 * Unlike CBInfoPrincipal, there is no separate long id; the id field serves as both.
	 */
	private String shortId = "";
	private Map<String, String> attributes;

	/**
	 * Principal element names.
	 */
	public static String PRINCIPAL_SAMLTOKEN = "samltoken";
	public static String PRINCIPAL_NAME = "name";
	public static String PRINCIPAL_ID = "id";
	public static String PRINCIPAL_SHORTID = "shortid";
	public static String PRINCIPAL_ISANONYMOUS = "isanonymous";
	/**
	 * Both principal classes read and write the permission list under this exact value, so both
	 * sides must keep it.
	 */
	public static String PRINCIPAL_PERMISSIONS = "permisions";
	/**
	 * Row-level column inside each permission row, separate from the principal's own "id" column.
	 */
	public static String PRINCIPAL_PERMISSIONS_ID = "id";
    public static String PRINCIPAL_ATTRIBUTE = "attribute";
    public static String PRINCIPAL_ATTRIBUTE_VALUE = "value";


	/**
	 * Creates principal from jdafcolect.
	 *
	 * @param pColPrincical
	 */
	public JDafPrincipal(PCollection pColPrincical) {

		// When built from null, permissions stay null, and addPermissions, hasPermission and
		// toPCol throw.
		if (pColPrincical != null) {

			PComposite pCom = pColPrincical.toPComposite();

			anonymous = pCom.get(PRINCIPAL_ISANONYMOUS).toColumn().toBoolean();
			name = pCom.get(PRINCIPAL_NAME).toColumn().toString();
			// "id" must be present; CBInfoPrincipal.toPCol writes its long id there.
			id = pCom.get(PRINCIPAL_ID).toColumn().toString();
			shortId = pCom.get(PRINCIPAL_SHORTID).toColumn().toString();
			if(pCom.get("samltoken") != null) {
				samlTokenString = pCom.get(PRINCIPAL_SAMLTOKEN).toColumn().toString();
			}
			permissions = new ArrayList<String>();
			RowList rows = pCom.get(PRINCIPAL_PERMISSIONS).toRowList();
			for (int i = 0; i < rows.size(); i++) {
				permissions.add(rows.row(i).column(PRINCIPAL_PERMISSIONS_ID).toString());
			}

			attributes = new HashMap<String, String>();
			RowList attRows = pCom.get("attributes") != null ? pCom.get("attributes").toRowList() : null;
			if (attRows != null) {
				for (int i = 0; i < attRows.size(); i++) {
					Row thisRow = attRows.row(i);
					attributes.put(thisRow.column(PRINCIPAL_ATTRIBUTE).toString(), thisRow.column(PRINCIPAL_ATTRIBUTE_VALUE).toString());
				}
			}

		}

	}

	/**
	 * Add a collection of permissions to current.
	 *
	 * @param permissions Premissions to add
	 */
	@Override
	public void addPermissions(List<String> permissions) {
		// Added as given, neither lowercased nor deduplicated.
		this.permissions.addAll(permissions);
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
	 * Get id of principal.
	 *
	 * @return The id
	 */
	@Override
	public String getId() {
		return id;
	}

    @Override
    public String getLongId() {
        return id;
    }

    /**
	 * Set shortid of principal.
	 *
	 * @param shortId The shortid
	 */
	public void setShortId(String shortId) {
		this.shortId =  shortId;
	}

	/**
	 * Get shortid of principal.
	 *
	 * @return The shortid
	 */
	@Override
	public String getShortId() {
		// No fallback to the id, unlike CBInfoPrincipal; a null set here is returned as null.
		return shortId;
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
	 * Checks if principal has a permission.
	 *
	 * @param id The permission to check
	 * @return boolean
	 */
	@Override
	public boolean hasPermission(String id) {
		// Case-sensitive, unlike CBInfoPrincipal. "Admin" does not match "admin".
		return permissions.contains(id);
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

	/**
	 * Sets the users SAML token.
	 *
	 * @param tokenString The string
	 */
	@Override
	public void addSamlToken(String tokenString) {

		// An empty token is ignored. A null token throws.
		if(tokenString.length() > 0) {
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

		RowMetadata rm = new RowMetadata("permission", new ColumnMetadata[] { new ColumnMetadata( PRINCIPAL_PERMISSIONS_ID, 5 ) } );

		Column col1 = new Column(new ColumnMetadata(PRINCIPAL_ISANONYMOUS,1));
		Column col2 = new Column(new ColumnMetadata(PRINCIPAL_NAME,5));

		RowList permissions = rm.createRowList();
		permissions.setName(PRINCIPAL_PERMISSIONS);
		Row row;

		Iterator<String> permit = this.permissions.iterator();

		while(permit.hasNext()) {
			row = permissions.createRow();
			row.column(0).set(permit.next().toString());
		}

		col1.set(this.isAnonymous());
		col2.set(getName());

		PComposite pCom = new PComposite("principal");
		pCom.add(permissions);
		pCom.add(col1);
		pCom.add(col2);

		if(samlTokenString != null) {
			Column col3 = new Column(new ColumnMetadata(PRINCIPAL_SAMLTOKEN,5));
			col3.set(samlTokenString);
			pCom.add(col3);
		}



		// No "longid" column is written, so a CBInfoPrincipal built from this keeps an empty long
		// id.
		Column col4 = new Column(new ColumnMetadata(PRINCIPAL_ID,5));
		col4.set(getId());
		pCom.add(col4);

		Column col5 = new Column(new ColumnMetadata(PRINCIPAL_SHORTID,5));
		col5.set(getShortId());
		pCom.add(col5);

        RowMetadata rmAtt = new RowMetadata("attribute", new ColumnMetadata[] { new ColumnMetadata(PRINCIPAL_ATTRIBUTE, 5 ), new ColumnMetadata(PRINCIPAL_ATTRIBUTE_VALUE, 5 ) } );
        RowList attributes = rmAtt.createRowList("attributes");

        if (this.attributes != null) {
            for (Map.Entry<String, String> att : this.attributes.entrySet()) {
                Row thisAttRow = attributes.createRow();
                Column attCol = thisAttRow.column(PRINCIPAL_ATTRIBUTE);
                attCol.set(att.getKey());
                attCol = thisAttRow.column(PRINCIPAL_ATTRIBUTE_VALUE);
                attCol.set(att.getValue());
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
		// Wraps a null value when no token was set.
		return new Column(samlTokenString);
	}

    @Override
    public String getAttribute(String attribute) {
        if (attributes == null) {
            return null;
        }
        return attributes.get(attribute);
    }
}
