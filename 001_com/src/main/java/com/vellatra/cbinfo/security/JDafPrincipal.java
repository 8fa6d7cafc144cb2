/*
 * Principal rebuilt from a PCollection in the layout CBInfoPrincipal.toPCol produces, and able to
 * write itself back into the same layout. Identity, the anonymous flag and attributes are filled
 * only by the constructor. Afterwards only permissions, the SAML token and shortId can change.
 * With a null source every field keeps its default, and permissions and attributes stay null.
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

public class JDafPrincipal implements CBInfoPMPrincipalInterface
	{
	//Default values
	private boolean anonymous = true;
	private String name = "";
	private String id = "";
	/**
	 * Filled by the constructor only when a source collection is given, otherwise null.
	 */
	private List<String> permissions = null;

	/**
	 * Taken from the source's samltoken entry when present, or later from addSamlToken.
	 */
	private String samlTokenString = null;

	private String shortId = "";
	private Map<String,String> attributes;

	//Tokens
	private static String PRINCIPAL_SAMLTOKEN = "samltoken";
	private static String PRINCIPAL_NAME = "name";
	private static String PRINCIPAL_ID = "id";
	private static String PRINCIPAL_SHORTID = "shortid";
	private static String PRINCIPAL_ISANONYMOUS = "isanonymous";
	private static String PRINCIPAL_PERMISSIONS = "permisions";
	private static String PRINCIPAL_PERMISSIONS_ID = "id";
	private static String PRINCIPAL_ATTRIBUTE = "attribute";
	private static String PRINCIPAL_ATTRIBUTE_VALUE = "value";
	
	public JDafPrincipal(PCollection pColPrincical)
		{

		// isanonymous, name, id, shortid and permisions are read without null checks, so a
		// non-null source must contain all of them; samltoken and attributes may be absent.
		if (pColPrincical != null)
			{
			PComposite pCom = pColPrincical.toPComposite();
			anonymous = pCom.get(PRINCIPAL_ISANONYMOUS).toColumn().toBoolean();
			name = pCom.get(PRINCIPAL_NAME).toColumn().toString();
			id      = pCom.get(PRINCIPAL_ID).toColumn().toString();
			shortId = pCom.get(PRINCIPAL_SHORTID).toColumn().toString();

			if (pCom.get(PRINCIPAL_SAMLTOKEN) != null)
				{
				samlTokenString = pCom.get(PRINCIPAL_SAMLTOKEN).toColumn().toString();
				}

			// A fresh list receives one string per permission row, in row order.
			permissions = new ArrayList(); //Populate permission
			RowList rows = pCom.get(PRINCIPAL_PERMISSIONS).toRowList();

			for (int i = 0; i < rows.size(); i++)
				{
				// Each row's id column holds one permission, as CBInfoPrincipal.toPCol writes it.
				permissions.add(rows.row(i).column(PRINCIPAL_PERMISSIONS_ID).toString());
				}
			// The map is created even when no attributes list is present, so getAttribute returns
			// null per missing key rather than for a missing map.
			attributes = new HashMap(); // Populate attributes
			RowList attRows = pCom.get("attributes") != null ? pCom.get("attributes").toRowList() : null;
			if (attRows != null)
			for (int i = 0; i < attRows.size(); i++)
				{
				Row thisRow = attRows.row(i);
				// If two rows share an attribute name, the later row's value wins.
				attributes.put(thisRow.column(PRINCIPAL_ATTRIBUTE).toString(), thisRow.column(PRINCIPAL_ATTRIBUTE_VALUE).toString());
				}
			}
		}

	public void addPermissions(List<String> permissions)
		{
		// Appends to the list built by the constructor, duplicates kept.
		this.permissions.addAll(permissions);
		}

	public String getName()
		{
		return name;
		}

	public String getId()
		{
		return id;
		}

	public List<String> getPermissions()
		{
		return permissions;
		}
	
	public String getAttribute(String attribute) {
		if (attributes==null) return null;
		return attributes.get(attribute);
	}

	public boolean hasPermission(String id)
		{
		// Exact, case-sensitive match via equals on the stored strings.
		return permissions.contains(id);
		}

	public boolean isAnonymous()
		{
		return anonymous;
		}

	public void addSamlToken(String tokenString)
		{
		// An empty string is ignored, keeping the token read from the source or set earlier.
		if (tokenString.length() > 0)
			{
			samlTokenString = tokenString;
			}
		}

	/**
	 * Writes the same keys in the same order as CBInfoPrincipal.toPCol, so a principal survives a
	 * round trip through this constructor and back.
	 */
	public PCollection toPCol()
		{
		//Create rowmetadata for the permission, ONLY the ID
		RowMetadata rm = new RowMetadata("permission", new ColumnMetadata[]
				{
						new ColumnMetadata(PRINCIPAL_PERMISSIONS_ID, 5)
				});

		//Generate default columns
		Column col1 = new Column(new ColumnMetadata(PRINCIPAL_ISANONYMOUS, 1));
		Column col2 = new Column(new ColumnMetadata(PRINCIPAL_NAME, 5));
		RowList permissions = rm.createRowList();
		permissions.setName(PRINCIPAL_PERMISSIONS);

		//Add the permissions
		Iterator<String> permit = this.permissions.iterator();

		while (permit.hasNext())
			{
			Row row = permissions.createRow();
			// Column 0 is the only column, the permission id.
			row.column(0).set(permit.next().toString());
			}

		//Add values to columns
		col1.set(isAnonymous());
		col2.set(getName());

		//Generate Pcomposite
		PComposite pCom = new PComposite("principal");

		//Add lists, columns
		pCom.add(permissions);
		pCom.add(col1);
		pCom.add(col2);

		// The samltoken entry appears only when a token was read or added, matching the optional
		// read in the constructor.
		if (samlTokenString != null)
			{
			//Generate saml token string column only if samltoken present
			Column col3 = new Column(new ColumnMetadata(PRINCIPAL_SAMLTOKEN, 5));
			col3.set(samlTokenString);
			pCom.add(col3);
			}

		Column col4 = new Column(new ColumnMetadata(PRINCIPAL_ID, 5));
		col4.set(getId());
		pCom.add(col4);
		Column col5 = new Column(new ColumnMetadata(PRINCIPAL_SHORTID, 5));
		col5.set(getShortId());
		pCom.add(col5);
		
		RowMetadata rmAtt = new RowMetadata("attribute",new ColumnMetadata[]
				{ 
					new ColumnMetadata(PRINCIPAL_ATTRIBUTE, 5),
					new ColumnMetadata(PRINCIPAL_ATTRIBUTE_VALUE, 5)
				});
		// Always added, even when empty, under the name the constructor looks up.
		RowList attributes = rmAtt.createRowList("attributes");
		if (this.attributes != null)
		for (Map.Entry<String, String> att : this.attributes.entrySet())
		{
			Row thisAttRow = attributes.createRow();
			thisAttRow.column(PRINCIPAL_ATTRIBUTE).set(att.getKey());
			thisAttRow.column(PRINCIPAL_ATTRIBUTE_VALUE).set(att.getValue());
		}
		pCom.add(attributes);

		return pCom;
		}

	public PCollection getTokenPCol()
		{
		// Wraps the raw token string, which is null when none was read or added.
		return new Column(this.samlTokenString);
		}

	public void setShortId(String shortId)
		{
		this.shortId = shortId;
		}

	public String getShortId()
		{
		return shortId;
		}

	}
