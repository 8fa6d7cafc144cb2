/*
 * Mutable principal filled through setters and merging add methods, holding identity strings, an
 * anonymous flag, a permission list, an attribute map and an optional SAML token. The permission
 * list and attribute map start null and are created on the first add; until then hasPermission
 * answers false and getAttribute answers null. toPCol flattens the state into a PComposite whose
 * keys JDafPrincipal reads back, so the key strings must stay alike in both classes.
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

public class CBInfoPrincipal implements CBInfoPMPrincipalInterface
	{
	//Default values
	private boolean anonymous = true;
	private String name = "";
	/**
	 * Null until setPermissions or addPermissions runs, which is why hasPermission checks for null
	 * first.
	 */
	private List<String> permissions = null;

	/**
	 * Set only by addSamlToken with a non-empty string; while null, toPCol leaves out the
	 * samltoken entry.
	 */
	private String samlTokenString = null;

	private String id = "";
	private String shortId = "";
	/**
	 * Null until addAttributes runs, and getAttributes returns null rather than an empty map until
	 * then.
	 */
	private Map<String,String> attributes;

	//Tokens
	private static String PRINCIPAL_SAMLTOKEN = "samltoken";
	private static String PRINCIPAL_NAME = "name";
	private static String PRINCIPAL_ID = "id";
	private static String PRINCIPAL_SHORTID = "shortid";
	private static String PRINCIPAL_ISANONYMOUS = "isanonymous";
	/**
	 * This exact spelling is the key JDafPrincipal looks up, so changing it here alone breaks the
	 * round trip.
	 */
	private static String PRINCIPAL_PERMISSIONS = "permisions";
	private static String PRINCIPAL_PERMISSIONS_ID = "id";
	private static String PRINCIPAL_ATTRIBUTE ="attribute";
	private static String PRINCIPAL_ATTRIBUTE_VALUE ="value";


	public static final String CBINFO_PERMISSION_LEVEL_PUBLIC 				= "public";
	public static final String CBINFO_PERMISSION_LEVEL_AUTHENTICATED 		= "authenticated";
	public static final String CBINFO_PERMISSION_LEVEL_AUTHORIZED			= "authorized";

	public String getName()
		{
		return name;
		}

	public void setName(String name)
		{
		this.name = name;
		}

	public boolean isAnonymous()
		{
		return anonymous;
		}

	public void setAnonymous(boolean anonymous)
		{
		this.anonymous = anonymous;
		}

	public List<String> getPermissions()
		{
		return permissions;
		}

	public void setPermissions(List<String> permissions)
		{
		// Keeps the caller's list object itself, so a later addPermissions appends to that same
		// list.
		this.permissions = permissions;
		}

	public void addPermissions(List<String> permissions)
		{
		if (this.permissions == null)
			{
			this.permissions = new ArrayList();
			}

		// Entries are appended as given, duplicates included, in call order.
		this.permissions.addAll(permissions);
		}
	
	public void addAttributes(Map<String,String> attributes)
		{
		if (this.attributes == null)
			{
			this.attributes = new HashMap();
			}

		// putAll replaces the value of a name already present, so the last merge wins.
		this.attributes.putAll(attributes);
		}
	

	public boolean hasPermission(String id)
		{
		if (permissions == null)
			{
			return false;
			}
		else
			{
			// Uses equals on the stored strings, so the match is exact and case-sensitive.
			return permissions.contains(id);
			}
		}
	
	public Map<String,String> getAttributes()
	{
		return attributes;
	}
	
	public String getAttribute(String attribute)
	{
		if (attributes==null) return null;
		return attributes.get(attribute);
	}

	public void addSamlToken(String tokenString)
		{
		// An empty string is ignored, leaving any earlier token in place.
		if (tokenString.length() > 0)
			{
			samlTokenString = tokenString;
			}
		}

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
		if (this.permissions != null)
			{
			Iterator<String> permit = this.permissions.iterator();

			while (permit.hasNext())
				{
				Row row = permissions.createRow();
				// Column 0 is the single id column declared in rm above.
				row.column(0).set(permit.next().toString());
				}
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

		if (samlTokenString != null)
			{
			//Generate saml token string column only if samltoken present
			Column col3 = new Column(new ColumnMetadata(PRINCIPAL_SAMLTOKEN, 5));
			col3.set(samlTokenString);
			pCom.add(col3);
			}

		// The id and shortid entries come after the optional token and are always written, even at
		// their empty default.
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
		// The attributes list is added even when empty, and its name matches the one
		// JDafPrincipal's constructor looks for.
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
		// Wraps the raw token string, which is null when addSamlToken never stored one.
		return new Column(this.samlTokenString);
		}

	public void setId(String id)
		{
		this.id = id;
		}

	public String getId()
		{
		return id;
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
