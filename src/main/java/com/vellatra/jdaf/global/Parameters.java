package com.vellatra.jdaf.global;

import com.vellatra.jdaf.exception.CbinfoConfigurationException;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.paramencryption.JDAFParamEncrypter;
import com.vellatra.jdaf.paramencryption.ParamEncrypter;
import com.tormeria.lib.util.StringBuilderWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

public class Parameters
{
private static final String	DESCRIPTION	= "description";
private static final String	READONLY	= "readonly";
private static final String	HIDDEN	= "hidden";
private static final String	ENCRYPTED	= "encrypted";
private static final String	NAME	= "name";
private static final String	PARAM	= "param";
   private static final String IGNORE = "ignore";
   private static final String OVERRIDE = "override"; //! By default, Cbinfo Parameters files override environment variables. Set to 'false' to disallow.
   private static final String JAVAPROPERTY = "javaproperty";
private static final JdafLogger logger = new JdafLogger(Parameters.class);

/**
 * Marker stored for names for which no value was found.
 */
private static final String MISSING = "<!-- MISSING -->";

private Properties used = new Properties();		// evaluated names we will use
private Properties values = new Properties();	// input values
private Properties defaults = new Properties(); // default values
private Properties hidden = new Properties(); // display
private Properties readonly = new Properties();
private Properties encrypted = new Properties();
private Properties ciphertext = new Properties();
private Properties description = new Properties(); // display
private Properties source = new Properties(); // display
private DefaultEnvironment defaultEnv = null;
private String oldFilename = null;
private long oldLastModified = 0;

/**
 * Creates an empty set of Parameters, you will still need to
 * load the actual values.
 */
public Parameters()
	{
	}

/**
 * Creates and immediately loads the contents of the
 * Parameters from an XML file.
 * @param filename The name of the XML file to load (e.g. "C:\myFile.xml").
 */
public Parameters(String filename) throws Exception
	{
	loadFromXMLFile(filename);
	}

public void clear()
	{
	/**
	 * Note - do not clear JDAFParams list of parameter names that may have
	 * specified values in configuration files.
	 */
	used = new Properties();
	values = new Properties();
	description = new Properties();
	source = new Properties();
	readonly = new Properties();
	encrypted = new Properties();
	hidden = new Properties();
	defaults = new Properties();
	ciphertext = new Properties();
	oldLastModified = 0;
	}

/**
 * Is this parameter defined?
 * @param name The name of the parameter in question.
 * @return true If the parameter is defined, false if not.
 */
public boolean isDefined(String name)
	{
	return getStringValue(name) != null;
	}

/**
 * Returns the value of the given parameter.
 * Normally you would not use this method, but rather the
 * appropriate typed method (eg. getLongValue).
 * @param name The name of the parameter in question.
 * @return The value of the parameter.
 */
public String getStringValue(String name)
	{
	if(nameNotValid(name))
		return null;
	
	name = name.toLowerCase();
	
	String value = used.getProperty(name);

	if (value == null || value.equalsIgnoreCase(MISSING))
		{
		prepareName(name); // Reload with newer environment, etc.
		value = used.getProperty(name);
		}

	if (value != null && value.equalsIgnoreCase(MISSING))
		return null;

	if(value != null)
		return value.trim(); // needs trimming because of the XML format
	else
		return null;
	}

	private boolean nameNotValid(String name)
		{
		if(name == null)
			return true;
		
		if(name.trim().isEmpty())
			return true;
		
		if(name.indexOf(' ') >= 0)
			return true;
		
		if(name.indexOf('<') >= 0)
			return true;
		
		if(name.indexOf('[') >= 0)
			return true;
		
		if(name.indexOf('(') >= 0)
			return true;
		
		if(name.indexOf('{') >= 0)
			return true;
		
		return false;
		}

public void prepareName(String name)
	{
	// Make sure we know this name
	if(nameNotValid(name))
		{
		logger.error("Invalid parameter name '" + name + "'");
		return;
		}
	
	// Don't continue until we get lower-case name
	name = name.toLowerCase();
	
	// - - -
	// For each name, we start with the "used" Property unset.
	// Then, by priority invocation order, set the "used" Property
	// to whatever we find.
	//
	// If we find nothing, set the "used" Property to MISSING (<!-- MISSING -->).
	// - - -
	
	// Start with nothing
	used.remove(name);
	
	// Starting point: the name we need to value
	String value = null;
	
	if(StringUtil.isTrue(System.getProperty("cbinfo.use.environment")))
		{
		// See if we've set this value in Java's system properties
		if(value == null)
			{
			value = System.getProperty(name);
			
			if(value == null)
				value = System.getProperty(name.trim().toUpperCase());
			}
			
		// See whether the OS Environment clears things up for us
		if (value == null || value.equalsIgnoreCase(MISSING))
			{
			if(defaultEnv != null)
				{
				value = defaultEnv.getProperty(name);

				String n = name.replace('.','_');

				if(value == null)
					value = defaultEnv.getProperty(n);

				if(value == null)
					value = defaultEnv.getProperty(n.toUpperCase());
				}
			}
		}
		
	// If we still haven't found a value,
	// try values from configuration files (as opposed to environment variables)
	if (value == null || value.equalsIgnoreCase(MISSING))
		{
		value = values.getProperty(name);
		}
		
	// As a last resort, use the default
	if (value == null || value.equalsIgnoreCase(MISSING))
		{
		value = defaults.getProperty(name);
		}
		
	// Store our final decision in the "used" array.  If we "lost", then we
	// need to maybe redo the search again down the road.
	if(value != null)
		used.setProperty(name, value);
	else
		used.setProperty(name, MISSING);
	}

// Registers the name with JDAFParam, which may throw
public void setStringValue(String name, String value) throws Exception
	{
	if(nameNotValid(name))
		return;

	JDAFParam.addName(name);
	
	name = name.toLowerCase();
	
	if(name == null || value == null)
		return;

	values.setProperty(name, value.trim()); // helps prevent garbage in format files

	prepareName(name); // Load new value if we need it, or at least clear out all MISSINGs
	}

/** 
 * Returns the value of the given parameter as a long integer.
 * @param name The name of the parameter in question.
 * @return The value of the parameter.
 */
public long getLongValue(String name)
	{
	return toLong(getStringValue(name));
	}

/**
 * Returns the value of a parameter as a long.
 * @param s The value of the property
 * @return The value as a long
 */
public long toLong(String s)
	{
	if(s != null)
		return Long.parseLong(s);
	else
		return Long.MIN_VALUE;
	}


/** 
 * Returns the value of the given parameter as a boolean.
 * @param name The name of the parameter in question.
 * @return The value of the parameter.
 */
public boolean getBooleanValue(String name)
	{
	return toBoolean(getStringValue(name));
	}

/**
 * Returns the value of a parameter as a boolean.
 * @param s The value of the property
 * @return The value as a boolean
 */
public boolean toBoolean(String s)
	{
	if(s != null)
		return s.trim().equalsIgnoreCase("true");
	else
		return false;
	}



/**
 * Sets a default value for the parameter.  The default is used when
 * no other value is found for the parameter.
 * Note that this is only stored on the object - it is not written
 * to an XML file.  Also, if "value" is null, then any default that
 * was set is cleared out.
 *
 * @param name The name of the parameter to set as a default.
 * @param value The Default value.
 */
public void setDefault(String name, String value)
	{
	if(nameNotValid(name))
		return;
	
	name = name.toLowerCase();
	
	if(value == null)
		defaults.remove(name);
	else
		defaults.setProperty(name, value.trim()); // helps prevent garbage in format files

	prepareName(name); // Load new value if we need it, or at least clear out all MISSINGs
	}



/**
 * Is this parameter set to its default value?  This compares the current value
 * to the value in "defaults" to determine if this was the default.
 * If both the value and the default are null, then it is considered
 * to be a default.
 *
 * @param name The name of the parameter to test if it is set to default.
 * @return Returns 'true' if the parameter is set to default, 'false' if not.
 */
public boolean isDefault(String name)
	{
	if(nameNotValid(name))
		return false;
	
	name = name.toLowerCase();
	
	String s1 = getStringValue(name);
	String s2 = defaults.getProperty(name);

	if(s1 == null)
		{
		if(s2 == null)
			return true;
		else
			return false;
		}
	else
		{
		if(s2 == null)
			return false;

		return s1.equalsIgnoreCase(s2);
		}
	}



/**
 * Sets the parameter to be hidden - it will not be shown where
 * Parameters are normally displayed.
 *
 * @param name The name of the parameter to hide.
 */
public void setHidden(String name)
	{
	setHidden(name, true);
	}



/**
 * Sets the parameter to be hidden - it will not be shown where
 * Parameters are normally displayed.
 *
 * @param name The name of the parameter to hide.
 * @param isHidden Boolean value - true if it is to be hidden, false if not.
 */
public void setHidden(String name, boolean isHidden)
	{
	if(nameNotValid(name))
		return;
	
	name = name.toLowerCase();
	
	hidden.setProperty(name, ""+isHidden);
	}



/**
 * Returns true if the specified parameter is hidden.
 *
 * @param name The name of the parameter to check for hidden-ness
 * @return returns true if a parameter is hidden, false if not
 */
public boolean isHidden(String name)
	{
	if(nameNotValid(name))
		return false;
	
	name = name.toLowerCase();
	
	String s = hidden.getProperty(name);
	
	return (s != null && s.equalsIgnoreCase("true"));
	}



/**
 * Sets the parameter to be readonly.
 *
 * @param name The name of the parameter to mark as readonly.
 */
public void setReadonly(String name)
	{
	setReadonly(name, true);
	}



/**
 * Sets the parameter to be readonly.
 *
 * @param name The name of the parameter to mark as readonly.
 * @param value Boolean value - true if it is to be readonly, false if not.
 */
public void setReadonly(String name, boolean value)
	{
	if(nameNotValid(name))
		return;
	
	name = name.toLowerCase();
	
	readonly.setProperty(name, ""+value);
	}



/**
 * Returns true if the specified parameter is readonly.
 *
 * @param name The name of the parameter to check if it is readonly.
 * @return boolean value.  true if it is read-only, false if not.
 */
public boolean isReadonly(String name)
	{
	if(nameNotValid(name))
		return false;
	
	name = name.toLowerCase();
	
	String value = readonly.getProperty(name);
	
	return (value != null && value.equalsIgnoreCase("true"));
	}



/**
 * Sets the parameter to be encrypted.
 *
 * @param name The name of the parameter to mark as encrypted.
 */
public void setEncrypted(String name)
	{
	setEncrypted(name, true);
	}



/**
 * Sets the parameter to be encrypted.
 *
 * @param name The name of the parameter to mark as encrypted.
 * @param value Boolean - true if it is to be encrypted, false if not.
 */
public void setEncrypted(String name, boolean value)
	{
	if(nameNotValid(name))
		return;
	
	name = name.toLowerCase();
	
	encrypted.setProperty(name, ""+value);
	}



/**
 * Determines if a parameter is encrypted.
 *
 * @param name The name of the parameter to determine if it is encrypted.
 * @return Boolean - true if it is encrypted, false if not.
 */
public boolean isEncrypted(String name)
	{
	if(nameNotValid(name))
		return false;
	
	name = name.toLowerCase();
	
	String value = encrypted.getProperty(name);
	
	return (value != null && value.equalsIgnoreCase("true"));
	}



/**
 * Sets the parameter's ciphertext value.  This is only useful
 * if the parameter is encrypted and you want to use its ciphertext
 * (encrypted) value.
 *
 * @param name The name of the parameter to set the ciphertext value for.
 * @param value The ciphertext value of the property.
 */
public void setCiphertext(String name, String value)
	{
	if(nameNotValid(name))
		return;
	
	name = name.toLowerCase();
	
	ciphertext.setProperty(name.toLowerCase(), value);
	}



/**
 * Gets the parameter's ciphertext value.  This is useful if the
 * parameter is encrypted and you do not want its plaintext value.
 * Call this method to get its ciphertext (encrypted) value.
 *
 * @param name The name of the parameter to retrieve the ciphertext value for.
 * @return String The ciphertext value of the property.
 */
public String getCiphertext(String name)
	{
	name = name.toLowerCase();
	return ciphertext.getProperty(name);
	}

/**
 * Sets the description for this parameter.
 *
 * @param name The name of the parameter to set a description for.
 * @param value The new description for the parameter to use.
 */
public void setDescription(String name, String value)
	{
	if(nameNotValid(name))
		return;
	
	name = name.toLowerCase();
	
	description.setProperty(name, value);
	}



/**
 * Gets the description for the given parameter.
 *
 * @param name The name of the parameter to get the description of.
 * @return String The description of the parameter
 */
public String getDescription(String name)
	{
	name = name.toLowerCase();
	return description.getProperty(name);
	}



/**
 * Sets which file this parameter came from.
 *
 * @param name The name of the parameter to set source for.
 * @param value the value of the source of the parameter.
 */
public void setSource(String name, String value)
	{
	if(nameNotValid(name))
		return;
	
	name = name.toLowerCase();
	
	source.setProperty(name, value);
	}



/**
 * Gets the file that this parameter came from.
 *
 * @param name The name of the parameter to to get source from.
 * @return String The source of the parameter
 */
public String getSource(String name)
	{
	name = name.toLowerCase();
	return source.getProperty(name);
	}



/**
 * Uses the system environment (known as the "OS Environment")
 * to supplement our own personal parameters list.  The environment
 * is only consulted when the "cbinfo.use.environment" system property
 * is true.  Turning it on or off clears the evaluated values.
 *
 * @param use Set to true or false
 */
public void useEnvironment(boolean use)
	{
	if(use && defaultEnv == null)
		{
		try
			{
			defaultEnv = DefaultEnvironment.getInstance();
			used = new Properties();
			}
		catch(Exception e)
			{
			logger.error("Error loading OS environment variables: " + e.getMessage());
			}
		}
	else if(!use)
		{
		defaultEnv = null;
		used = new Properties();
		}
	}



/**
 * Returns a list of all Parameters.  This list is sorted
 * alphabetically.
 *
 * @return Iterator Contains all the parameters
 */
public Iterator getParameterNames()
	{
	return getSortedIterator();
	}



/**
 * Logs all the parameters and their values.
 */
public void showParam()
	{
	showParam(null);
	}



/**
 * Logs all the parameters and their values.
 * If jdafParam is given, values containing "[" are also shown evaluated.
 */
public void showParam(JDAFParam jdafParam)
	{
	Iterator iter = getSortedIterator();

	while(iter.hasNext())
		{
		String name = (String)iter.next();
		String value = "";
		String def = "";

		if(name == null)
			continue;

		// Don't show hidden parameters in the list
		if(!isHidden(name))
			{
			value = getStringValue(name);
				
			if(isDefault(name))
				{
				if(value != null && value.length() > 0)
					def = " (default)";
					
				else
					def = "";
				}
			else
				def="";
				
			if(value == null)
				value = "";
			else
				value = value.trim();

			String fill = "";
			
			for(int h=name.length(); h < 35; h++)
				fill+=" ";

			String evaluatedStr="";
			if (jdafParam != null && value.indexOf("[")>=0)
				{
				String s = jdafParam.getLocalStringValue(name);
				if(s!=null)
					{
					evaluatedStr=" = \""+s+"\"";
					}
				}
			logger.info(name + fill + "= " + value + def+evaluatedStr);
			}
		}
	}



/**
 * Loads the contents of the Parameters from an XML file.
 *
 * @param filename The name of the XML file to load (e.g. "C:\myFile.xml")
 */
public synchronized void loadFromXMLFile(String filename) throws Exception
	{
	oldLastModified = new File(filename).lastModified();
	oldFilename = filename;
	SAXBuilder builder = new SAXBuilder();
	builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
	builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	
	FileInputStream fis = new FileInputStream(filename);
	Document doc;
	try {doc = builder.build(new InputSource(fis));}
	finally {try {fis.close();} catch(Exception e) {}}
	loadFromJDOM(doc, filename);
	}



/**
 * Returns true if the XML file from which these Parameters originally
 * came has since been modified.  If it returns true, then you should
 * reload this Parameters with loadFromXMLFile(...) to ensure that you
 * are going by the most up-to-date values.  False means that
 * the original Parameters XML file has not changed.
 *
 * @return boolean True if the file from which these Parameters originally
 * came has been modified - false if not.
 */
public boolean isDirty() throws Exception
	{
	if(oldFilename != null && oldLastModified < new File(oldFilename).lastModified())
		{
		return true;
		}
	
	return false;
	}



/**
 * Reloads this Parameters from its original XML file if it has changed.
 */
public synchronized void reloadFromXMLFile() throws Exception
	{
	if(isDirty())
		{
		loadFromXMLFile(oldFilename);
		}
	}



/**
 * Writes the parameters to an XML file.
 *
 * @param filename The name of the file (e.g. "C:\myFile.xml")
 */
public void saveToXMLFile(String filename) throws Exception
	{
	PrintWriter writer = new PrintWriter(new FileWriter(filename));
	writer.print(toXML());
	writer.close();
	}



/**
 * Loads the contents of the Parameters from a JDOM Document.
 *
 * @param doc The JDOM Document.
 * @param filename Used as the file name in log messages and as the parameters' source.
 */
public synchronized void loadFromJDOM(Document doc, String filename) throws Exception
	{
	ParamEncrypter paramenc = new JDAFParamEncrypter();
	
	Element root = doc.getRootElement();
	List l = root.getChildren();

	for(int i = 0; i < l.size(); i++)
		{
		Element e = (Element)l.get(i);

		if (e == null)
			continue;
		
		String name = e.getAttribute(NAME).getValue();
		String value = e.getTextTrim();

		if	(e.getName().equalsIgnoreCase(PARAM))
			{
			if	(!e.getName().equals(PARAM))
				{
				if (!JDAFParam.getBooleanValue("dev.parameters.param.tag.casing.check.disabled"))
					{
					String mesg = "Parameter '" + name + "' uses a <" + PARAM + "> tag without all-lowercase letters, which is deprecated.  Fix the configuration error.  To"
						+ " temporarily disable this check, set the Cbinfo parameter \"dev.parameters.param.tag.casing.check.disabled\" to 'true'.";
					logger.fatal(mesg);
					throw new CbinfoConfigurationException(mesg); // Do not let the operation proceed if this is not specifically enabled
					}
					
				else // allowed, but still a big problem.  Do catch the exception above in production.
					{
					String mesg = "Parameter '" + name + "' uses a <" + PARAM + "> tag without all-lowercase letters, which is deprecated.  Fix the configuration error."
						+ "  Proceeding anyway.";
					logger.error(mesg);
					}
				}

		   if (e.getAttribute(IGNORE)!=null)
			   {
			   if (!JDAFParam.getBooleanValue("dev.parameters.ignore.attribute.check.disabled"))
				   {
				   String mesg = "Parameter '" + name + "' uses 'ignore' attribute, which is not supported in parameter files.  Fix the configuration error.  To"
				        + " temporarily disable this check, set the Cbinfo parameter \"dev.parameters.ignore.attribute.check.disabled\" to 'true'.";
				   logger.fatal(mesg);
				   throw new CbinfoConfigurationException(mesg); // Do not let the operation proceed if this is not specifically enabled
				   }

			   else // allowed, but still a big problem.  Do catch the exception above in production.
				   {
				   String mesg = "Parameter '" + name + "' uses 'ignore' attribute, which is not supported in parameter files.  Fix the configuration error."
				        + "  Proceeding anyway.";
				   logger.error(mesg);
				   }
			   }

		   if (e.getAttribute(OVERRIDE)!=null)
			   {
			   boolean override=StringUtil.isTrue(e.getAttribute(OVERRIDE).getValue(),true);
			   if (getStringValue(name)!=null && override==false)
				   {
				   continue; // leave current value as already set
				   }
			   }
		   if (e.getAttribute(ENCRYPTED) != null)
				{			
				int v = StringUtil.trueOrFalse(e.getAttribute(ENCRYPTED).getValue());
				if(v < 0)
					logger.error(filename + ": parameter \"" + name + "\"." + ENCRYPTED + ": \"" + e.getAttribute(ENCRYPTED).getValue() + "\": Not a boolean value");
				else
					setEncrypted(name, v == 1);

				setCiphertext(name, value);

				try
					{
					value = paramenc.decrypt(value);
					}
				catch(Exception exp)
					{
					logger.error(exp);
					}
				}


			if(name != null && value != null)
				setStringValue(name, value);


			if(e.getAttribute(HIDDEN) != null)
				{			
				int v = StringUtil.trueOrFalse(e.getAttribute(HIDDEN).getValue());
				if(v < 0)
					logger.error(filename + ": parameter \"" + name + "\"." + HIDDEN + ": \"" + e.getAttribute(HIDDEN).getValue() + "\": Not a boolean value");
				else
					setHidden(name, v == 1);
				}


			if(e.getAttribute(READONLY) != null)
				{
				int v = StringUtil.trueOrFalse(e.getAttribute(READONLY).getValue());
				if(v < 0)
					logger.error(filename + ": parameter \"" + name + "\"." + READONLY + ": \"" + e.getAttribute(READONLY).getValue() + "\": Not a boolean value");
				else
					setReadonly(name, v == 1);
				}

			if(e.getAttribute(DESCRIPTION) != null)
				setDescription(name, e.getAttribute(DESCRIPTION).getValue());

			setSource(name, filename);
			}
			else if	(e.getName().equals(JAVAPROPERTY))
			{

			boolean hidden = false;
			
			if(e.getAttribute(HIDDEN) != null)
			    {			
			    int v = StringUtil.trueOrFalse(e.getAttribute(HIDDEN).getValue());
			    if(v < 0)
			        logger.error(filename + ": parameter \"" + name + "\"." + HIDDEN + ": \"" + e.getAttribute(HIDDEN).getValue() + "\": Not a boolean value");
			    else
			        hidden = v == 1;
			    }

			if(name != null && value != null)
				{
				value=JDAFParam.getInstance().replaceLocalVars(value);

				System.setProperty(name,value);

				if (hidden)
					logger.info("Setting Java property '" + name + "' (in '" + basename(filename) + "')");
				else
					logger.info("Setting Java property '" + name + "' to '" + value + "' (in '" + basename(filename) + "')");
				}
			}
		}
	}



    /**
     * Return the final part of a filename.
     * 
     * For example, return "c:/foo/bar/baz.txt" as "baz.txt".  Take care of both backslashes and forward slashes so the transform will return the same result
     * regardless of what platform parameters were instantiated on.
     */
    public static String basename(String filename)
        {
        assert(filename != null);
               
        int slashIndex = filename.lastIndexOf('/');
        int backslashIndex = filename.lastIndexOf('\\');
        
        // Adding 1 puts it after the found character, even if -1 was returned (not found)
        int index = Math.max(slashIndex, backslashIndex) + 1;
        
        return filename.substring(index);
        }
    
    
    
public String toXML()
	{
	try
		{
		Element elm = new Element("parameters");
		Iterator iter = getSortedIterator();

		while(iter.hasNext())
			{
			String key = (String)iter.next();
			if(key == null)
				continue;
			
			if(!isHidden(key))
				{
				String value = values.getProperty(key);
	
				if(value != null)
					{
					Element param = new Element(PARAM);
					param.setAttribute(NAME, key);

					if(isEncrypted(key) && getCiphertext(key) != null)
						{
						param.setAttribute(ENCRYPTED, "true");
						value = getCiphertext(key);
						}
					
					if(value != null)
						param.setText(value);
			
					elm.addContent(param);
					}
				}
			}
			
		StringBuilderWriter sw = new StringBuilderWriter();
		XMLOutputter out = new XMLOutputter();
		out.setLineSeparator("\n");
		out.setIndent("  ");
		out.setNewlines(true);
		out.output(elm, sw);

		return sw.toString();
		}
	catch(Exception ex)
		{
		logger.error(ex);
		}

	return null;
	}



/**
 *  Return a sorted iterator over all keys in properties.
 */
protected Iterator getSortedIterator()
	{
	Enumeration e = used.keys();
	Vector <String> v = new Vector<String>();
	while(e.hasMoreElements())
	v.add((String)e.nextElement());
	v.addAll(values.stringPropertyNames());
	v.addAll(defaults.stringPropertyNames());
	TreeSet <String> ts = new TreeSet<String>(v);

	// Drops the empty name, the only one sorting before "\0".
	SortedSet <String> ss = ts.tailSet("\u0000");
	return ss.iterator();
	}

}
